#!/usr/bin/env python3
"""Writes the placeholder maps (p<id>.DAT) and images (*.png) into src/main/resources.

Map format (TileMap.java, big-endian): u8 tileW, u8 tileH, u16 cols, u16 rows,
cols*rows graphic indexes, cols*rows collision types (0 air, 3 solid, 4 platform,
5 "/" slope, 6 "\\" slope, 7 ladder).
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
T, COLS = 16, 64


def png(name, w, h, pixel):
    """pixel is an (r,g,b) tuple or a function (x, y) -> (r,g,b)."""
    f = pixel if callable(pixel) else (lambda x, y: pixel)
    raw = b''.join(b'\0' + bytes(c for x in range(w) for c in f(x, y)) for y in range(h))
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    with open(os.path.join(OUT, name), 'wb') as fh:
        fh.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                 + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def colour(i):
    """A distinct bright colour for sprite sheet number i."""
    h = (i * 0.618034) % 1.0
    k = int(h * 6); v = h * 6 - k
    r, g, b = [(1, v, 0), (1 - v, 1, 0), (0, 1, v), (0, 1 - v, 1), (v, 0, 1), (1, 0, 1 - v)][k]
    return tuple(int(60 + 180 * c) for c in (r, g, b))


# Collision type -> graphic index in the tile set: 0 sky, 1 ground, 2 platform, 3 ladder, 4 "/", 5 "\".
GFX = {0: 0, 3: 1, 4: 2, 7: 3, 5: 4, 6: 5}


# Ground surface row where a boss script needs a lower floor: 107's trio stands at y=239 (and
# on a platform at y=159), 608's beaten boss falls until it lands below y=272.
FLOOR = {107: 15, 608: 18}


def write_map(cid):
    floor, cols = FLOOR.get(cid, 10), COLS
    rows = floor + 3
    types = [[3 if r >= floor else 0 for c in range(cols)] for r in range(rows)]
    if cid == 101:
        for c in range(18, 27):
            types[4][c] = 4          # one-way platform, top surface y=64 (a lift rises beside it)
        for r in range(1, 10):
            types[r][20] = 7         # ladder from the ground through the platform to above it
        types[9][37] = 5             # "/" up to a one-cell step (top y=144) and "\" back down;
        types[9][38] = 4             # its top is a platform tile: the slope code leaves the feet
        types[9][39] = 6             # 2 px low at the "\" top, where a solid tile would block
        for c in range(44, 48):
            types[6][c] = 4          # ledge (top y=96): too high to jump onto, a jump grabs it
    if cid == 107:
        for c in range(14, 20):
            types[10][c] = 4         # the trio's middle spot (266, 159)
    cells = [t for row in types for t in row]
    with open(os.path.join(OUT, 'p%d.DAT' % cid), 'wb') as fh:
        fh.write(struct.pack('>BBHH', T, T, cols, rows) + bytes(GFX[t] for t in cells) + bytes(cells))


def tile_set(name, sky, ground):
    plat, ladder = (200, 150, 60), (150, 90, 30)
    def px(x, y):
        n, x = divmod(x, T)
        if n == 1 or (n == 4 and y >= 15 - x) or (n == 5 and y >= x):
            return ground
        if (n == 2 and y < 5) or (n == 3 and (x in (2, 3, 12, 13) or y % 5 == 0) and 2 <= x <= 13):
            return plat if n == 2 else ladder
        return sky
    png(name, 6 * T, T, px)


os.makedirs(OUT, exist_ok=True)
for cid in [0] + [c + 100 * s for s, n in ((1, 7), (2, 8), (3, 4), (4, 4), (5, 5), (6, 10), (7, 2)) for c in range(1, n + 1)]:
    write_map(cid)

for i, (sky, ground) in zip((1, 2, 3, 4, 6, 7, 8), [((120, 190, 240), (90, 160, 60)), ((100, 170, 230), (120, 90, 50)),
                                                 ((150, 200, 200), (70, 110, 70)), ((90, 90, 140), (110, 100, 90)),
                                                 ((200, 160, 120), (140, 80, 40)), ((60, 40, 80), (90, 90, 90)),
                                                 ((230, 210, 150), (160, 120, 70))]):
    tile_set('level%d_tile.png' % i, sky, ground)

sheets = ['zhujiao1', 'magicdoor', 'ceo', 'save', 'dici', 'door', 'story2'] + ['npc%d' % i for i in range(1, 15)] \
    + ['enemy%d' % i for i in range(1, 11)] + ['boss%d' % i for i in range(1, 8)]
for i, name in enumerate(sheets):
    png(name + '.png', 64, 64, colour(i))

# UI images, sized to what the drawing code cuts from them.
for name, w, h, c in [('num', 77, 7, (255, 255, 255)), ('point', 44, 11, (255, 220, 0)), ('money', 16, 16, (240, 200, 0)),
                      ('kuang1', 44, 24, (120, 60, 30)), ('tash', 48, 17, (255, 90, 90)), ('cool2', 25, 117, (60, 60, 160)),
                      ('head0', 56, 31, (230, 180, 140)), ('res', 36, 12, (80, 200, 255)), ('key', 44, 31, (90, 90, 90)),
                      ('splash1', 176, 204, (20, 40, 80)), ('bbox', 96, 48, (200, 60, 60)), ('red', 96, 48, (220, 30, 30)),
                      ('king86', 96, 48, (60, 60, 200))]:
    png(name + '.png', w, h, c)
