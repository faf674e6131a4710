#!/usr/bin/env python3
"""Writes the race data into src/main/resources: the career (/career), the track records (/t<k>),
layer maps (/b<id>), the tile image (/bg1), section files (/sec<id>), sprite templates (/spr) and
frames (/s<t>). Tiles and sprites are plain single-colour PNGs. Run: python3 tools/race_data.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
T = 26  # TileMap.tileSize


def png(w, h, colours):  # colours: one RGB per tile, laid side by side, each T wide (or w wide)
    step = w // len(colours)
    row = b"".join(struct.pack(">I", colours[x // step])[1:] for x in range(w))
    raw = b"".join(b"\0" + row for _ in range(h))
    chunk = lambda k, d: struct.pack(">I", len(d)) + k + d + struct.pack(">I", zlib.crc32(k + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def frames(*images):  # GameMidlet.loadFrames' format
    return struct.pack(">b", len(images)) + b"".join(struct.pack(">h", len(i)) + i for i in images)


def shorts(*v):  # RaceEngine.readShorts' format
    return struct.pack(">h", len(v)) + struct.pack(">%dh" % len(v), *v)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# tile id: (colour, cell flags) - 1 rough (obstacle), 2 / 4 top / bottom edge, 16 rough, 32 drift
TILES = {1: (0x555555, 0), 2: (0x6A6A6A, 0), 3: (0x2E8B2E, 16), 4: (0x7A4A20, 1), 5: (0xB03030, 2),
         6: (0xB03030, 4), 7: (0x383838, 0), 8: (0x484848, 0), 9: (0xD2B060, 16), 10: (0x604030, 1),
         11: (0xA8E0F0, 32), 12: (0x3050B0, 2), 13: (0x3050B0, 4), 14: (0x20C0FF, 0)}
W, H = 40, 8  # one lap: 40 x 8 tiles

# per section: road tiles, verge, wall top/bottom, obstacle, rough cells, drift cells, obstacles
SECTIONS = [
    dict(road=(1, 2), verge=3, walls=(5, 6), rock=4, rough=[(17, 4), (18, 4), (26, 2), (27, 2)], drift=[],
         rocks=[(14, 2), (22, 5), (31, 5)], qualify=2, factors=(102, 100, 100)),
    dict(road=(7, 8), verge=9, walls=(12, 13), rock=10, rough=[(24, 5), (25, 5), (34, 3)],
         drift=[(8, 3), (9, 3), (8, 4), (9, 4)], rocks=[(14, 3), (19, 5), (28, 2), (33, 4)], qualify=1,
         factors=(108, 100, 100)),
]
START_X, START_Y, LAPS = 260, 104, 3

write("bg1", frames(png(T * len(TILES), T, [TILES[i][0] for i in sorted(TILES)])))
career = struct.pack(">bb", len(SECTIONS), len(SECTIONS)) + bytes(range(1, len(SECTIONS) + 1))
for k, s in enumerate(SECTIONS):
    career += struct.pack(">bb", s["qualify"], 3)
    cells = []
    for y in range(H):
        for x in range(W):
            t = s["road"][(x // 4) % 2] if 2 <= y <= 5 else s["verge"]
            t = s["walls"][0] if y == 0 else s["walls"][1] if y == 7 else t
            t = s["rock"] if (x, y) in s["rocks"] else s["verge"] if (x, y) in s["rough"] else t
            t = 11 if (x, y) in s["drift"] else 14 if x in (36, 37) and 2 <= y <= 5 else t
            cells.append(t)
    flagged = [i for i in sorted(TILES) if TILES[i][1]]
    write("b%d" % (k + 1), struct.pack(">bhhhbbbhh", 1, 0, 0, 256, 1, 0, 0, W, H) + bytes(cells)
          + struct.pack(">BB", len(TILES) - 2, max(TILES) - 3)
          + b"".join(struct.pack(">hB", i, i) for i in sorted(TILES) if i > 2)
          + struct.pack(">bh", 0, len(flagged)) + b"".join(struct.pack(">Bb", i, TILES[i][1]) for i in flagged)
          + struct.pack(">hh", 0, 0))
    # Track.load's record: header, then properties (id, payload)
    props = [struct.pack(">bh", 6, START_X + LAPS * W * T), struct.pack(">b", 24) + shorts(520),
             struct.pack(">bb", 32, 5), struct.pack(">b", 41) + shorts(1536, 896, 512, 384),
             struct.pack(">b", 42) + shorts(*s["factors"]), struct.pack(">bh", 45, START_Y),
             struct.pack(">bh", 49, 115), struct.pack(">bh", 50, 90)]
    write("t%d" % k, struct.pack(">bb", k, -1) + shorts() + struct.pack(">hhhbb", START_X, 0, 0, 0, 0) + shorts()
          + struct.pack(">hhh", 0, 0, len(props)) + b"".join(props))
    # section: a nitro trigger on the cyan cells, the opponents' path, trees on the verges
    trig = struct.pack(">ih", 36 | 2 << 12 | 1 << 24, 4 | 2 << 6)
    path = [(100, 80, (1, 2)), (400, 120, (3,)), (400, 140, (3,)), (700, 75, (4,)), (1000, 110, ())]
    sec = struct.pack(">bh", 0, 1) + trig + struct.pack(">hh", sum(len(p[2]) for p in path), len(path))
    for x, y, b in path:
        sec += struct.pack(">hhb", x, y, len(b)) + b"".join(struct.pack(">h", i) for i in b)
    trees = [(x, y) for x in range(60, W * T, 130) for y in (39, 169)]
    sec += struct.pack(">hhh", 0, 0, len(trees)) + b"".join(struct.pack(">bhhbbb", 6, x, y, 0, 0, 0) for x, y in trees)
    write("sec%d" % (k + 1), sec + struct.pack(">h", 0))
write("career", career)

# sprite templates: slot, width, height, repeat, animations; 0 player, 1-3 opponents, 4 shadow, 5 dust, 6 tree
SPRITES = [(0xE02020, 40, 20), (0x2060E0, 40, 20), (0xE0C020, 40, 20), (0xE0E0E0, 40, 20), (0x202020, 44, 24),
           (0xC8A070, 8, 6), (0x0A5A0A, 24, 24)]
spr = struct.pack(">b", len(SPRITES))
for t, (colour, w, h) in enumerate(SPRITES):
    anims = [[0, 0, 0]] * 3 if t == 5 else [[0]]
    spr += struct.pack(">bbbbb", 6 + t, w, h, 1 if t == 5 else 0, len(anims))
    spr += b"".join(struct.pack(">b", len(a)) + bytes(a) for a in anims)
    write("s%d" % t, frames(png(w, h, [colour])))
write("spr", spr)
