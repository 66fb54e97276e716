#!/usr/bin/env python3
"""Placeholder art: plain one-colour rectangles, written to src/main/resources/.

Run: python3 tools/art.py   (writes res/<hex id>.bin sprites, res/<hex id>.png tile sets, logo2/*.png)

Sprite file (/res/<hex id>.bin, big-endian, read by Sprite, MapData and Track); one file is one Sprite,
i.e. one set of a SpritePlayer (a SpritePlayer made from an int[] of ids has one set per id):
  u8 flags (bit0 set: coordinates are s16, else bytes; bit1 set: frame times are u16, else u8) -- here 3
  u8 frame count, u8 looping (1 = loops when played without a repeat flag), u8 mirrored (0)
  s16 minX, minY, maxX, maxY: the frame box drawn at (x - minX, y - minY), maxX wide, maxY high
  u8 0 (unused), then per frame u8 0xFF (its own data; else the index of a frame it shares)
  per frame u16 time in ms (0 = shown for ever), u8 0 (no modifier tracks)
  per frame (MapData): s16 offsetX, offsetY (SpritePlayer.getPartX/Y: an advance or spacing),
    u8 part count (1): u8 type 0, s16 x, y, w, h (the frame box; SpritePlayer.getPart(0)),
    u16 event count, events: u8 2 (fillRect) or 5 (drawRect), s32 colour, s16 x, y, w, h.

The table: id  w  h  colour  frames  ms  [pivotX pivotY [offsetX offsetY]]  (offset defaults to w h).
Frame i is drawn lighter by 24 per channel per (i % 4), so frames can be told apart. '#' starts a comment.
A line 'digits' after the numbers draws frames 0..9 as seven-segment digits and frame 10 as '/'.
To add a sprite: add a line to TABLE (or just its id under MORE for the default look) and run the script.
"""
import os, struct, zlib

DEFAULT = '24 24 808080 1 100'

TABLE = '''
# menus, title and ending (Panel, GameScreen3; 131083/131084 also the main menu title in the scene graph)
20007 160 100 204080  8 200   80 50          # Panel.introSprite, the intro animation (must end)
20008 200  24 305090  1 100  100  0          # Panel.headerSprite
20009  60  20 406080  5 200   30 10          # introAnimation (waited for)
2000a 200 120 406030  8 150  100 120         # titlePicture, rising from the bottom
2000b 180  40 c0a020  1 100   90  0          # game name (English)
2000c 180  40 c0a020  1 100   90  0          # game name (French)
4004f  16  16 a04040  1 100                  # loadingTiles sets 0..2: the loading bar's tiles, empty, full, the middle one
40050  16  16 40a040  1 100
40051  16  16 4040a0  1 100
400d1 200 160 303060 12 1000 100 80          # endingAnimation, the ending (runs past 10 s)
400d2 200  40 806020  1 100  100  0          # endingCaption (English)
400da 200  40 806020  1 100  100  0          # endingCaption (French)
# world and level select (ScrollMenu, LevelMenu)
40054  40  40 3070b0  1 100   20 20          # world picture
40055  18  18 d0a030  1 100                  # a locked level's place, level icon
40053  18  18 f0e040  1 100                  # star on
40052  18  18 505050  1 100                  # star off
# result and upgrade screens (UpgradeMenu, GameScreen story scenes)
400be  20  20 f0f0f0  4 150   10 10          # levelMarkSprite
40068  32  32 60a060  5 150   16 16          # upgrade icons, drawn centred
40069  32  32 60a060  5 150   16 16
4006a  32  32 60a060  5 150   16 16
4006b  32  32 60a060  5 150   16 16
40067 120  80 504080  4 150   60 40          # story frame
4005d  32  32 c08040  3 150   16 16          # story pictures
40062  32  32 c08040  3 150   16 16
3002b  32  32 c08040  3 150   16 16
2002b  32  32 c08040  3 150   16 16
4004d  32  32 c08040  3 150   16 16
4004e  32  32 c08040  3 150   16 16
400c2  32  32 c08040  3 150   16 16
40042  40  12 e0e0e0  2 200                  # tutorialPointer
# the board (GameBoard)
20036  10  36 604020  1 100                  # backdropLeft, at the left of the last lane
20037  10  36 604020  2 300 -230  0          # backdropRight, at its right
20038 240   6 604020  1 100                  # backdropTop
2003b  48  36 386838  5 100                  # laneTiles, a frame per cell state 0..4 (also an upgrade icon)
2003c  48   6 c03030  4 100                  # laneOverlay set 0, a timed lock
2003d  48   6 c03030  4 100                  # laneOverlay set 1
2003e  48  36 285028  1 100                  # cellSprites
# the HUD (GameScreen2, HudRenderer)
4004c   7  10 ffffff 11 100    0  0   8 10  digits   # digitFont: 0..9 and '/'
4004b  80  14 2060c0  2 150    0  0  80  0   # scorePanel
40044 100  24 204060  2 150  110  0          # footerBar, drawn from the right edge
40045  24  24 e0c020  3 100   24  0          # killsIcon
40046  40  40 304050  2 100                  # cellFrame: a slot box and its spacing
40043  24  10 405060  1 100                  # titleBar sets 0, 1 (tiled)
400d8  24  10 506070  1 100
2002a  20  20 c0c0c0  2 100    0 20          # pauseSprite, at the bottom left
30021  48  16 f0f0a0  2 150   24 20          # cursorSprite sets 0, 1 (bubble over the cursor)
3002a  48  16 f0a0a0  2 150   24 20
30028  16  12 f0f0f0  2 150    8 14          # arrow up   (arrowSprites[0], sets 0, 1)
30029  16  12 ffff80  2 150    8 14
30022  16  12 f0f0f0  2 150    8 -38         # arrow down (arrowSprites[2])
30023  16  12 ffff80  2 150    8 -38
30024  12  16 f0f0f0  2 150   38  -10        # arrow left (arrowSprites[1])
30025  12  16 ffff80  2 150   38  -10
30026  12  16 f0f0f0  2 150  -26  -10        # arrow right (arrowSprites[3])
30027  12  16 ffff80  2 150  -26  -10
40047   8   8 f0f0f0  2 200    4  4          # cornerTiles (drawCorners)
40048   8   8 f0f0f0  2 200    4  4
40049   8   8 f0f0f0  2 200    4  4
4004a   8   8 f0f0f0  2 200    4  4
40064   8   8 c0a040  1 100    4  4          # frameTiles 0..7: a box's edges and corners
40066   8   8 c0a040  1 100    4  4
40063   8   8 c0a040  1 100    4  4
40060   8   8 c0a040  1 100    4  4
4005e   8   8 c0a040  1 100    4  4
4005f   8   8 c0a040  1 100    4  4
40061   8   8 c0a040  1 100    4  4
40065   8   8 c0a040  1 100    4  4
20032  16  10 f0f0f0  2 150    8  0          # scrollArrows, 2 sets each
20033  16  10 ffff80  2 150    8  0
2002c  16  10 f0f0f0  2 150    8  0
2002d  16  10 ffff80  2 150    8  0
2002e  16  10 f0f0f0  2 150    8  0
2002f  16  10 ffff80  2 150    8  0
20030  16  10 f0f0f0  2 150    8  0
20031  16  10 ffff80  2 150    8  0
40030  36  36 4080c0  3 150                  # unitSprites: the slot bar's unit pictures
40031  36  36 40c080  3 150
40032  36  36 c08040  3 150
40033  36  36 c04080  3 150
40034  36  36 80c040  3 150
40035  36  36 8040c0  3 150
40036  36  36 4040c0  3 150
40037  36  36 c04040  3 150
40038  36  36 40c040  3 150
40039  36  36 a0a0a0  3 150
4003a  16  16 f0e040  3 150                  # iconSprites
4003b  16  16 f0e040  3 150
4003c  16  16 f0e040  3 150
4003d  16  16 f0e040  3 150
# counterSprite (counterFrames sets) and highlightSprite (cursorFrames sets)
3006c  36  36 6080a0  2 150   18  0
30077  36  36 6080a0  2 150   18  0
3002c  36  36 6080a0  2 150   18  0
4000f  36  36 6080a0  2 150   18  0
3003a  36  36 6080a0  2 150   18  0
30048  36  36 6080a0  2 150   18  0
30051  36  36 6080a0  2 150   18  0
400bf  36  36 6080a0  2 150   18  0
# units on the board (Actor.loadSprites: id 0x50000 + type, one looping set; the box as Actor.BOXES)
50000  40  30 3060c0  2 300   -4 -3          # 0 gunner
50001  40  30 304090  2 300   -4 -3          # 1 cannon
50002  40  30 706030  2 300   -4 -3          # 2 mine
50003  40  30 4080e0  2 300   -4 -3          # 3 blaster
50004  40  30 30a0c0  2 300   -4 -3          # 4 rapid gun
50005  40  30 506080  2 300   -4 -3          # 5 mortar
50006 240  24 e0e040  2 100   96  0          # 6 the special unit, sweeping the field
50007  40  30 c0c040  2 300   -4 -3          # 7 bank
50008  24  24 c04040  2 200   -6  0          # 8 grunt
50009  20  20 e06040  2 150   -7  0          # 9 runner
5000a  32  30 a03030  2 250   -4  0          # 10 brute
5000b  24  26 c04080  2 200   -6  0          # 11 spitter
5000c  28  20 e080a0  2 150   -5  0          # 12 flyer
5000d  24  24 806040  2 200   -6  0          # 13 digger
5000e  36  32 802020  2 300   -3  0          # 14 tank
5000f  28  24 e04020  2 120    0  0          # 15 raider
50010  40  40 c02060  2 300   -4  0          # 16..18 bosses
50011  44  44 a02080  2 300   -2  0
50012  88  48 802060  2 300   -4  0
50015   6  10 ffff80  1 100                  # shots 21, 22, 23, 25, 31
50016  10  10 ffc040  1 100
50017   4   8 ffffff  1 100
50019   4   6 80ffff  1 100
5001f  10  10 ff8040  1 100
50022  48  36 ff8000  4 100                  # 34 blast
50026 336  36 503020  1 100                  # 38 the base
'''

# Sprites drawn with the default look (DEFAULT above): menu icons, tabs, unlock icons, cursors.
DEFAULTS = '''
2004b
4001d 4001f 40021 40023 40025 40027 40029 4002b
4001e 40020 40022 40024 40026 40028 4002a 400c0
400b2 40080 4008b 400a6 4009a 40073 4006d 400b4 400b6 400b8 400ba 4008e 40091 40094 40097
'''

# More sprites with the default look can be listed here, one or more ids a line.
MORE = '''
'''

SEGMENTS = ['abcdef', 'bc', 'abdeg', 'abcdg', 'bcfg', 'acdfg', 'acdefg', 'abc', 'abcdefg', 'abcdfg']


def digit_rects(i, w, h):
    """Rectangles of a seven-segment digit i in w x h (frame 10: a slash)."""
    m = h // 2
    seg = {'a': (0, 0, w, 2), 'b': (w - 2, 0, 2, m + 1), 'c': (w - 2, m, 2, h - m), 'd': (0, h - 2, w, 2),
           'e': (0, m, 2, h - m), 'f': (0, 0, 2, m + 1), 'g': (0, m - 1, w, 2)}
    if i == 10:
        return [(w - 2 - k * (w - 2) // 4, k * h // 5, 2, h // 5 + 1) for k in range(5)]
    return [seg[s] for s in SEGMENTS[i]]


def sprite(w, h, colour, frames, ms, px=0, py=0, ox=None, oy=None, style=''):
    ox = w if ox is None else ox
    oy = h if oy is None else oy
    b = struct.pack('>BBBB4hB', 3, frames, 1, 0, px, py, w, h, 0)
    b += bytes([0xFF] * frames) + b''.join(struct.pack('>H', ms) for _ in range(frames)) + b'\0'
    for f in range(frames):
        c = sum(min(255, (colour >> s & 255) + 24 * (f % 4)) << s for s in (0, 8, 16))
        if style == 'digits':
            ev = [(2, colour, r) for r in digit_rects(f, w, h)]
        else:
            dark = (c >> 1) & 0x7f7f7f
            ev = [(2, c, (-px, -py, w, h)), (5, dark, (-px, -py, w - 1, h - 1))]
        b += struct.pack('>hhBB4h', ox, oy, 1, 0, -px, -py, w, h) + struct.pack('>H', len(ev))
        for t, col, r in ev:
            b += struct.pack('>Bi4h', t, col, *r)
    return b


def png(w, h, pixel):
    """An RGB PNG of w x h whose colour at (x, y) is pixel(x, y)."""
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', pixel(x, y))[1:] for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def box(w, h, colour, border=0x000000):
    return png(w, h, lambda x, y: border if x in (0, w - 1) or y in (0, h - 1) else colour)


def main():
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
    res, logo = os.path.join(root, 'res'), os.path.join(root, 'logo2')
    os.makedirs(res, exist_ok=True)
    os.makedirs(logo, exist_ok=True)
    lines = [l.split('#')[0].split() for l in TABLE.splitlines()]
    lines += [[i] + DEFAULT.split() for i in (DEFAULTS + MORE).split()]
    for l in filter(None, lines):
        style = l.pop() if l[-1] == 'digits' else ''
        n = [int(v, 16 if i == 2 else 10) for i, v in enumerate(l[1:])]
        with open(os.path.join(res, '%x.bin' % int(l[0], 16)), 'wb') as f:
            f.write(sprite(*n, style=style))
    # the worlds' tile sets: 48x36 cells, 6, 5, 6, 6 columns, 4 rows (tiles 1..24, world 2 1..20)
    for world, (tid, cols) in enumerate(((65577, 6), (65578, 5), (65579, 6), (131072, 6))):
        base = [0x4a7a3a, 0x8a7a4a, 0x5a6a8a, 0x7a4a6a][world]
        shade = lambda x, y: base + (x // 48 + y // 36 * cols) * 0x030303 if x % 48 and y % 36 else base >> 1 & 0x7f7f7f
        with open(os.path.join(res, '%x.png' % tid), 'wb') as f:
            f.write(png(cols * 48, 4 * 36, shade))
    # the splash screen's pictures (SplashScreen.loadImages)
    for name, w, h, c in [('gameLogo', 240, 320, 0x203060), ('soundAsk', 240, 59, 0x305090), ('bg', 240, 320, 0x102040),
                          ('logo51', 50, 60, 0xd0d0d0), ('logo52', 50, 60, 0xb0b0b0), ('last', 240, 320, 0x000000),
                          ('levelstar', 16, 16, 0xf0e040), ('hotG', 22, 50, 0xf08020)] + \
                         [('logo%d' % i, 48, 40, 0x404040 + 0x202020 * i) for i in range(6)]:
        with open(os.path.join(logo, name + '.png'), 'wb') as f:
            f.write(box(w, h, c, 0xffffff if c == 0 else 0))


if __name__ == '__main__':
    main()
