#!/usr/bin/env python3
# Makes the game's binary resources in src/main/resources: python3 resources.py
# k: key codes; i: the pictures (blank placeholder boxes); l: the level.
# Every block is an int byte count, then the bytes (GameCanvas.readBlock / readIntArray).
import struct, zlib

OUT = 'src/main/resources/'


def block(data):
    return struct.pack('>i', len(data)) + bytes(data)


# k: one int per key, the index is what GameCanvas.isKeyDown takes: 0-9 digits, 10 up, 11 down,
# 12 left, 13 right, 14 left soft, 15 right soft, 16 *, 17 #, 18 fire (MicroEmulator's codes)
keys = list(range(48, 58)) + [-1, -2, -3, -4, -6, -7, 42, 35, -5]
open(OUT + 'k', 'wb').write(block(b''.join(struct.pack('>i', c) for c in keys)))

# i: 8-bit palette PNGs sharing signature, IHDR, PLTE and IEND (GameCanvas.readHeader), then per picture
# (readImageData) a short count, the IDAT's data (a zlib stream of one stored block), width and height as shorts.
PALETTE = [(0, 0, 0), (150, 90, 40), (230, 200, 60), (200, 40, 40), (120, 30, 30), (40, 160, 60),
           (240, 240, 240), (120, 120, 130), (60, 60, 200), (220, 120, 0), (160, 60, 200)]
# (width, height, palette colour) of each picture, in the order MainCanvas reads them
PICTURES = ([(8, 8, 1)]                                         # tile
            + [(12, 16, 2), (12, 16, 9)]                         # hero, attacking
            + [(22, 20, 3)] * 6 + [(22, 20, 4)] * 4              # enemy 0-5, glide x2, knocked, stunned
            + [(18, 20, 9)] * 3                                  # enemy's dive effect
            + [(32, 24, 10)] + [(16, 16, 5)] * 3 + [(16, 16, 6)]  # pickups: exit; phase 1 (touched: frame 3)
            + [(16, 16, 8), (16, 16, 6), (16, 16, 8)]            # phase 2
            + [(16, 16, 7), (16, 16, 9), (16, 16, 2)] + [(16, 16, 10)]  # phase 3, phase 4 (door)
            + [(24, 8, 7), (24, 8, 6)] + [(16, 16, 8), (16, 16, 6)] * 2 + [(16, 16, 2)]  # objects 0, 1, 2
            + [(16, 16, 7)] + [(16, 8, 9)] * 3 + [(24, 8, 5)] * 3 + [(16, 16, 10), (16, 16, 6), (16, 16, 10)])


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


plte = chunk(b'PLTE', bytes(c for rgb in PALETTE for c in rgb))
out = (b'\x89PNG\r\n\x1a\n' + bytes([13]) + b'IHDR' + struct.pack('>IIBB', 0, 0, 8, 3) + b'IDAT'
       + struct.pack('>H', len(plte) - 13) + plte + chunk(b'IEND', b''))
for w, h, colour in PICTURES:
    raw = (b'\0' + bytes([colour]) * w) * h
    data = b'\x78\xda\x01' + struct.pack('<HH', len(raw), 0xFFFF ^ len(raw)) + raw + struct.pack('>I', zlib.adler32(raw))
    out += struct.pack('>H', len(data)) + data + struct.pack('>HH', w, h)
open(OUT + 'i', 'wb').write(out)

# l: the map (columns, rows, hero's start column and row, then the tiles row by row, # solid),
# enemies (column, row of the feet, flags: 1 leap, 2 glide, 4 duck, 8 hidden, 16 crouching),
# pickups (phase, variant, column, row, momentum, timer, rising), objects (state, column, row),
# and ShooterEnemy.bobTable. Columns and rows are tiles of 8 pixels.
MAP = [
    '#' + ' ' * 98 + '#',
] * 11 + [
    '#' + ' ' * 80 + '####' + ' ' * 14 + '#',
] * 3 + [
    '#' + ' ' * 51 + '#########' + ' ' * 20 + '####' + ' ' * 14 + '#',
] + [
    '#' + ' ' * 80 + '####' + ' ' * 14 + '#',
] * 6 + [
    '#' + ' ' * 15 + '##' + ' ' * 63 + '####' + ' ' * 14 + '#',
    '#' * 31 + ' ' * 7 + '##' + ' ' * 7 + '#' * 53,
    '#' * 31 + ' ' * 7 + '##' + ' ' * 7 + '#' * 53,
    '#' * 31 + ' ' * 7 + '##' + ' ' * 7 + '#' * 53,
    '#' * 31 + ' ' * 7 + '#' * 62,
]
tiles = [len(MAP[0]), len(MAP), 3, 21] + [c == '#' for row in MAP for c in row]
enemies = [13, 22, 0, 28, 22, 1, 56, 22, 2, 62, 22, 4, 70, 22, 8, 76, 22, 16]
pickups = [1, 1, 19, 20, 0, 0, 0, 3, 0, 66, 20, 0, 0, 0, 4, 0, 79, 20, 88, 21, 0,
           2, 2, 92, 20, -1, 0, 0, 2, 3, 57, 12, 0, 0, 1, 0, 0, 96, 19, 0, 0, 0]
objects = [0, 5, 19, 2, 21, 20, 3, 25, 18, 1, 33, 21, 5, 41, 21, 4, 50, 21, 6, 24 + 36, 20]
bob = [-1, -1, -1, -1, 0, 0, 1, 1, 1, 1, 0, 0]
open(OUT + 'l', 'wb').write(b''.join(block(bytes(b & 255 for b in part))
                                     for part in (tiles, enemies, pickups, objects, bob)))
