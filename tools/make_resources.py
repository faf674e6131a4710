#!/usr/bin/env python3
"""Writes the wrapper's binary resources into src/main/resources: the blank single-colour PNGs
dreiLogo.png (brand logo) and icon.png (suite icon), and the sound bank "sounds" in
SoundManager.loadSounds' format: short count, then per sound a type byte (5 = tone: byte note,
short duration ms, byte volume), a short id count, the id bytes and a short that is skipped."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


def png(path, width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def sounds(path):
    # (note, duration ms, volume, ids): 0 menu music, 1 race music, 2 a hit in the race
    tones = [(72, 150, 60, [0]), (60, 150, 60, [1]), (40, 80, 80, [2])]
    data = struct.pack(">h", len(tones))
    for note, ms, vol, ids in tones:
        data += struct.pack(">bbhb", 5, note, ms, vol) + struct.pack(">h", len(ids)) + bytes(ids) + struct.pack(">h", 0)
    with open(path, "wb") as f:
        f.write(data)


png(os.path.join(OUT, "dreiLogo.png"), 24, 16, (224, 80, 0))
png(os.path.join(OUT, "icon.png"), 32, 32, (48, 96, 160))
sounds(os.path.join(OUT, "sounds"))
