#!/usr/bin/env python3
"""The scene graph SceneController reads (new SceneController(0x30000, view)).

Writes src/main/resources/res/30000.bin from the description below, in the format that
SceneController.load and update read:

  header  u8 results, u8 0, s16 target node per result (-1 none),
          u8 groups, u8 menus, u8 screens, u8 links,
          s8 group per node, s16 offset of each node's record, u8 start node
  menu    u8 items, u8 mode (0 list, 1 text), u8 align (1 across, 2 down), u8 style (1 no body, 4 modal),
          s32 title text, image (s32 id, s8 type; 2 a sprite), u8 title align,
          s8 left soft key, u8 its result, s8 right soft key, u8 its result (255 none: a "back"
          command then goes back), then per item a u8 kind:
            0 choice   s32 text, 3 images, u8 result
            1 toggle   s32 text, 4 images, u8 n, n x s32 value texts, n images, u8 result
            2 unused   27 bytes (keeps the item's number free)
            4 text     s32 text, 1 image
  screen  u8 n, n x u8 result (the first is taken when the screen is done)
  link    u8 result if GameScreen3.isFeatureEnabled(node), u8 result if not

A result r goes to node TARGETS[r]; GameScreen3.onStateChanged(r) does its side work.
Item numbers are the ids GameScreen3.isActionEnabled(menu, item) and the toggles use.
"""
import os
import struct

NONE = 255

# result -> target node (-1: stay); the comments name who returns it
TARGETS = {
    1: 0,    # to the main menu
    3: 38,   # continue
    4: 38,   # start chosen (GameScreen3 keeps the item in startChoice and saves)
    5: 4,    # options
    6: 0,    # ScrollMenu: back
    7: 31,   # LevelMenu: level chosen
    8: 38,   # LevelMenu: back
    9: 10,   # game: pause
    10: 7,   # help
    11: 31,  # UpgradeMenu: next level
    12: 38,  # UpgradeMenu: world done
    13: 52,  # UpgradeMenu: to the menu (the ending after the last level)
    14: 31,  # resume
    15: -1,  # in-game sound toggle
    19: 31,  # restart the level (UpgradeMenu retry too)
    20: 40,  # ScrollMenu: world chosen
    21: 2,   # new game over a saved one: progress cleared
    22: -1,  # options sound toggle
    27: 4,   # reset progress confirmed: progress cleared
    31: 53,  # new game
    32: 8,   # about
    33: 26,  # more games
    34: 6,   # exit: SceneController.applyResult asks through SplashScreen instead
    35: 23,  # reset progress
    36: 30,  # the trial's page
    37: 25,  # intro done
    38: 28,  # the trial's screen
    39: 43,  # title done
    40: 39,  # the ending
    41: 2,   # no game yet: choose the start
    42: 3,   # a game is saved: ask first
}
RESULTS = 43

CMD_SELECT, CMD_BACK, CMD_EXIT = 0, 5, 6

# menus 0..23: (group, mode, align, style, title text, title sprite, left, left result, right,
# right result, items); items by number: ('item', text, result), ('toggle', text, [texts], result),
# ('text', text); missing numbers are unused
MENUS = {
    0: (0, 0, 3, 0, -1, 131083, CMD_SELECT, None, CMD_EXIT, 34, {
        0: ('item', 51, 36),     # the trial's title (GameScreen3 shows it while the trial is on)
        3: ('item', 300, 3),     # continue
        4: ('item', 301, 31),    # new game
        6: ('item', 302, 5),     # options
        8: ('item', -2, 33),     # more games (setting 6)
        9: ('item', 303, 10),    # help
        11: ('item', 304, 32),   # about
        13: ('item', 305, 34),   # exit
    }),
    2: (0, 0, 3, 0, 301, -1, CMD_SELECT, None, CMD_BACK, None, {
        0: ('item', 307, 4),
        2: ('item', 308, 4),     # startChoice 2: more points at the start
    }),
    3: (0, 0, 1, 4, 301, -1, CMD_SELECT, None, CMD_BACK, None, {
        0: ('text', 309),        # 26 while the trial is on
        1: ('item', 311, 1),
        2: ('item', 310, 21),
    }),
    4: (0, 0, 3, 0, 302, -1, CMD_SELECT, None, CMD_BACK, None, {
        0: ('toggle', 312, [313, 314], 22),
        5: ('item', 315, 35),
    }),
    7: (0, 1, 0, 1, 303, -1, -1, None, CMD_BACK, None, {0: ('text', 317)}),
    8: (0, 1, 0, 1, 304, -1, -1, None, CMD_BACK, None, {0: ('text', 318)}),
    10: (2, 0, 3, 0, 319, -1, CMD_SELECT, None, CMD_BACK, 14, {
        0: ('item', 320, 14),
        1: ('toggle', 312, [313, 314], 15),
        5: ('item', 321, 19),
        6: ('item', 322, 1),
    }),
    23: (0, 0, 1, 4, 315, -1, CMD_SELECT, None, CMD_BACK, None, {
        0: ('text', 316),
        1: ('item', 311, 5),
        2: ('item', 310, 27),
    }),
}

# screens 24..41 the view draws: (group, results; the first when the screen is done)
SCREENS = {
    24: (4, [37]),  # intro animation
    25: (4, [39]),  # title
    26: (1, []),    # more games: opens the page, goes back
    27: (1, [1]), 28: (3, [1]), 29: (3, [1]), 30: (3, []),  # 28..33 the trial's screens
    31: (2, []),    # the game
    32: (3, [1]), 33: (3, [1]),
    34: (1, [1]), 35: (1, [1]), 36: (1, [1]), 37: (1, []),  # black; 37 saves and exits
    38: (5, []),    # world select
    39: (4, [1]),   # the ending
    40: (5, []), 41: (5, []),  # level select
}

# links 42..54: (result if GameScreen3.isFeatureEnabled(node), result if not)
LINKS = {43: (38, 1), 52: (40, 1), 53: (41, 42)}
START = 24
GROUPS = 6


def image(id=-1, kind=0):
    return struct.pack('>ib', id, kind)


def menu(m):
    group, mode, align, style, title, sprite, left, lres, right, rres, items = m
    n = max(items) + 1 if items else 0
    b = struct.pack('>BBBBi', n, mode, align, style, title)
    b += image(sprite, 2) if sprite != -1 else image()
    b += struct.pack('>BbBbB', 1, left, NONE if lres is None else lres, right, NONE if rres is None else rres)
    for i in range(n):
        it = items.get(i)
        if it is None:
            b += bytes([2]) + bytes(27)
        elif it[0] == 'item':
            b += struct.pack('>Bi', 0, it[1]) + image() * 3 + bytes([it[2]])
        elif it[0] == 'toggle':
            b += struct.pack('>Bi', 1, it[1]) + image() * 4 + bytes([len(it[2])])
            b += b''.join(struct.pack('>i', t) for t in it[2]) + image() * len(it[2]) + bytes([it[3]])
        else:
            b += struct.pack('>Bi', 4, it[1]) + image()
    return b


def build():
    records, groups = [], []
    for n in range(24):
        m = MENUS.get(n)
        groups.append(m[0] if m else -1)
        records.append(menu(m) if m else menu((-1, 0, 0, 0, -1, -1, -1, None, -1, None, {})))
    for n in range(24, 42):
        g, res = SCREENS[n]
        groups.append(g)
        records.append(bytes([len(res)] + res))
    for n in range(42, 55):
        groups.append(-1)
        records.append(bytes(LINKS.get(n, (1, 1))))
    head = struct.pack('>BB', RESULTS, 0)
    head += b''.join(struct.pack('>h', TARGETS.get(r, -1)) for r in range(RESULTS))
    head += struct.pack('>BBBB', GROUPS, 24, 18, 13)
    head += struct.pack('>%db' % len(groups), *groups)
    base = len(head) + 2 * len(records) + 1
    offsets, body, seen = [], b'', {}
    for r in records:
        if r not in seen:
            seen[r] = base + len(body)
            body += r
        offsets.append(seen[r])
    return head + b''.join(struct.pack('>h', o) for o in offsets) + bytes([START]) + body


if __name__ == '__main__':
    out = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res', '%x.bin' % 0x30000)
    data = build()
    with open(out, 'wb') as f:
        f.write(data)
    print(os.path.normpath(out), len(data), 'bytes')
