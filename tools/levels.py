#!/usr/bin/env python3
"""The 40 level maps (4 worlds of 10), written to src/main/resources/res/10001.bin .. 10028.bin.

Run: python3 tools/levels.py

Map file (read by TileMap.load): u8 width, u8 rows, then width * rows tile bytes, row by row.
Tile 0 is empty; tile t is drawn from cell t-1 of the world's tile image (48x36 cells).
Enemies come from the top; rows 0-3 are their ground, row 4 holds the base (Actor type 38), the player's
units stand on the field rows (5 .. rows-5), row rows-4 is the last lane (GameBoard.lane1Y), and the
rows below it are home. Columns 0 and 6 lie half off the 240 pixel screen; the first three levels
(TileMap: index < 3) fight on the middle three columns only, so their columns 1 and 5 are edge too.
"""
import os

TILES = {
    '.': 1,  # field, light
    ':': 2,  # field, dark
    '#': 3,  # edge
    '^': 4,  # enemy ground
    '*': 5,  # rocks on the enemy ground
    '=': 6,  # the base's row
    '-': 7,  # lane ground
    '_': 8,  # home ground
    'o': 9,  # houses
}

# Each world: its rows, the enemy ground (rows 0-4), a field row pair (repeated), the lane row, home (3 rows)
WORLDS = [
    dict(rows=14, top=['#^^*^^#', '#^^^^*#', '#^*^^^#', '#^^^^^#', '#=====#'],
         field=['#.:.:.#', '#:.:.:#'], lane='#-----#', home=['#__o__#', '#o___o#', '#_o_o_#']),
    dict(rows=15, top=['#^*^^^#', '#^^^*^#', '#*^^^^#', '#^^^^^#', '#=====#'],
         field=['#.:.:.#', '#:.:.:#'], lane='#-----#', home=['#_o_o_#', '#__o__#', '#o___o#']),
    dict(rows=16, top=['#^^^*^#', '#*^^^^#', '#^^*^^#', '#^^^^^#', '#=====#'],
         field=['#.:.:.#', '#:.:.:#'], lane='#-----#', home=['#o___o#', '#_o_o_#', '#__o__#']),
    dict(rows=16, top=['#*^^^*#', '#^^*^^#', '#^*^*^#', '#^^^^^#', '#=====#'],
         field=['#.:.:.#', '#:.:.:#'], lane='#-----#', home=['#__o__#', '#_o_o_#', '#o___o#']),
]


def rotate(row, n):
    """Shift the inner columns of a row by n (a level's own look)."""
    inner = row[1:-1]
    n %= len(inner)
    return row[0] + inner[n:] + inner[:n] + row[-1]


def level_map(index):
    world, level = divmod(index, 10)
    w = WORLDS[world]
    field_rows = w['rows'] - len(w['top']) - 1 - len(w['home'])
    rows = [rotate(r, level) for r in w['top'][:4]] + [w['top'][4]]
    rows += [w['field'][i % 2] for i in range(field_rows)]
    rows += [w['lane']] + [rotate(r, level) for r in w['home']]
    if index < 3:
        rows = ['##' + r[2:5] + '##' if r[1] in '.:' else r for r in rows]
    return rows


def main():
    res = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
    os.makedirs(res, exist_ok=True)
    for index in range(40):
        rows = level_map(index)
        data = bytes([len(rows[0]), len(rows)]) + bytes(TILES[c] for r in rows for c in r)
        with open(os.path.join(res, '%x.bin' % (0x10001 + index)), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
