#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: EN.pak, 0.pak ... 9.pak, logo.png.

Run from the repository root:  python3 data/make_paks.py   (Python 3 standard library only)

Container (.pak): 1 ignored byte, int16 BE chunk count N, N x int32 BE END offset of each chunk
(counted from the data start), then the chunk data. All numbers are big-endian except 0.pak's
tables, which are little-endian int32.

String tables: data/EN.0.txt (menu labels), EN.1.txt (hints), EN.2.txt (in-game texts), one
string per line, index = line number - 1. Escapes: \\s = a space (use it for a trailing space),
\\n = a newline, \\\\ = a backslash. Strings must be ASCII. Each EN.pak chunk is an int16 count
followed by that many readUTF strings (u2 length + bytes).

Sprite chunks (1.pak ... 5.pak, read by Sprite.load):
  u8 paletteCount, paletteCount x (u8 r, u8 g, u8 b)        text colour of palette 0, 1, 2 ...
  u8 animCount, per animation: u8 frameCount, per frame:
     u8 w, u8 h, s8 ox, s8 oy, u8 duration, u8 r, u8 g, u8 b
A frame is a filled w x h rectangle at (x+ox, y+oy); w or h 0 draws nothing. duration = ticks.

Other layouts: see the comment above each writer below.
"""
import math
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


# ----------------------------------------------------------------------------------------------
# container

def pak(chunks):
    out = bytearray(b"\0") + struct.pack(">h", len(chunks))
    end = 0
    for c in chunks:
        end += len(c)
        out += struct.pack(">i", end)
    for c in chunks:
        out += c
    return bytes(out)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ----------------------------------------------------------------------------------------------
# EN.pak

def unescape(line):
    out, i = [], 0
    while i < len(line):
        c = line[i]
        if c == "\\" and i + 1 < len(line):
            n = line[i + 1]
            out.append({"s": " ", "n": "\n", "\\": "\\"}.get(n, "\\" + n))
            i += 2
        else:
            out.append(c)
            i += 1
    return "".join(out)


def read_table(name, minimum):
    with open(os.path.join(HERE, name), encoding="ascii") as f:
        lines = [unescape(l.rstrip("\r\n")) for l in f.read().split("\n")]
    if lines and lines[-1] == "":
        lines.pop()
    assert len(lines) >= minimum, (name, len(lines))
    return lines


def string_chunk(strings):
    out = bytearray(struct.pack(">h", len(strings)))
    for s in strings:
        b = s.encode("ascii")
        out += struct.pack(">H", len(b)) + b
    return bytes(out)


def en_pak():
    labels = read_table("EN.0.txt", 98)
    hints = read_table("EN.1.txt", 24)
    texts = read_table("EN.2.txt", 58)
    assert "XXXX" in hints[5]
    for i in range(78, 88, 2):          # character names: 6-byte name slots
        assert len(labels[i]) <= 6, labels[i]
    return pak([string_chunk(labels), string_chunk(hints), string_chunk(texts)])


# ----------------------------------------------------------------------------------------------
# 0.pak: cos, sin, an unused 258-entry table (atan), in 16.16 fixed point (the game divides by
# 1024 with rounding, so 1.0 = 64), then the square-root table floor(16*sqrt(j)) stored raw.
# Angle unit: 256 per turn, 0 = +x, 64 = +y. Little-endian int32.

def math_pak():
    le = lambda v: struct.pack("<i", v)
    cos = b"".join(le(round(65536 * math.cos(2 * math.pi * i / 256))) for i in range(256))
    sin = b"".join(le(round(65536 * math.sin(2 * math.pi * i / 256))) for i in range(256))
    atan = b"".join(le(round(65536 * math.atan(i / 256.0) * 256 / (2 * math.pi)))
                    for i in range(258))
    sqrt = b"".join(le(int(16 * math.sqrt(j))) for j in range(256))
    return pak([cos, sin, atan, sqrt])


# ----------------------------------------------------------------------------------------------
# Sprite chunks

def rgb(c):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255)


def frame(w, h, ox, oy, dur, colour):
    return (w, h, ox, oy, dur, colour)


def box(w, h, colour, dur=1, anchor="c"):
    """A rectangle anchored at its centre ("c"), bottom centre ("b") or top left ("tl")."""
    if anchor == "c":
        return frame(w, h, -(w // 2), -(h // 2), dur, colour)
    if anchor == "b":
        return frame(w, h, -(w // 2), -h, dur, colour)
    return frame(w, h, 0, 0, dur, colour)


BLANK = frame(0, 0, 0, 0, 1, 0)


def sheet(palettes, anims):
    out = bytearray([len(palettes)])
    for p in palettes:
        out += bytes(rgb(p))
    out.append(len(anims))
    for frames in anims:
        assert 1 <= len(frames) <= 255
        out.append(len(frames))
        for (w, h, ox, oy, dur, colour) in frames:
            out += struct.pack(">BBbbB", w, h, ox, oy, dur) + bytes(rgb(colour))
    return bytes(out)


WHITE = 0xFFFFFF
BALL_COLOURS = [0xE326B1, 0xCC2D34, 0x398766, 0x2D5CCC]   # the four cells of the colour menu
BALL_FRAMES = 8          # anims 0 and 1 of slots 1 and 2 (the rolling code reads these counts)


def font_sheet():
    # 1.pak chunk 0: text colours of palettes 0 (normal), 1 (highlight), 2 (special); no glyphs.
    return sheet([0xFFFFFF, 0xFFE040, 0x7CFF7C], [])


def menu_icons():
    # 2.pak chunk 0 -> slot 0. 0/1 left/right arrows, 2-5 and 9-12 box corners (TL, TR, BL, BR;
    # drawn at the corner pixel), 6/7 up/down arrows, 8 coin (frames 0, 1).
    def corner(k, colour):
        ox = 0 if k in (0, 2) else -3
        oy = 0 if k in (0, 1) else -3
        return [frame(4, 4, ox, oy, 1, colour)]
    anims = [[box(5, 7, 0xFFE040)], [box(5, 7, 0xFFE040)]]
    anims += [corner(k, 0xEDAB31) for k in range(4)]          # 2-5: highlighted box
    anims += [[box(7, 5, 0xFFE040)], [box(7, 5, 0xFFE040)]]   # 6, 7
    anims += [[box(7, 7, 0xF0C020, 4), box(5, 7, 0xD0A010, 4)]]  # 8: coin, two frames
    anims += [corner(k, 0x179EE9) for k in range(4)]          # 9-12: plain box
    return sheet([WHITE], anims)


def ball_sheet():
    # 3.pak chunk 0 -> slot 1 (palette row = chosen ball colour). 0: rolling, one frame per
    # stretch of lane, shrinking with distance; 1: at the pins; 2: ball in hand; 3: shadow.
    # Drawn at the projected ground point, so anchored at the bottom centre.
    red = BALL_COLOURS[1]
    rolling = [box(max(9 - f, 3), max(9 - f, 3), red, 1, "b") for f in range(BALL_FRAMES)]
    at_pins = [box(4, 4, red, 1, "b") for f in range(BALL_FRAMES)]
    return sheet(BALL_COLOURS, [rolling, at_pins, [box(8, 8, red, 1, "b")],
                                [frame(8, 3, -4, -1, 1, 0x202020)]])


def bowler_sheet():
    # 3.pak chunk 1 -> slot 2. Arm: 0 throw, 1 stand, 2 walk, 3 wind-up. Bowler: 2 throw,
    # 3 stand, 4 walk-in, 5 wind-up. Drawn at the ball's projected spot (bottom centre). 0 and 1
    # keep the ball frame count; 2, 4 and 5 end so the code can wait for them.
    arm, body = 0xE0B080, 0x2D5CCC
    throw_arm = [frame(3, 10, 4, -24 + f, 1, arm) for f in range(BALL_FRAMES)]
    stand_arm = [frame(3, 10, 4, -22, 2, arm) for f in range(BALL_FRAMES)]
    throw = [box(12, 30 - 2 * f, body, 2, "b") for f in range(4)]
    stand = [box(12, 30, body, 4, "b"), box(12, 29, body, 4, "b")]
    walk = [box(12, 30 - (f & 1), body, 2, "b") for f in range(4)]
    windup = [box(12, 29 - f, body, 2, "b") for f in range(3)]
    return sheet([WHITE], [throw_arm, stand_arm, throw, stand, walk, windup])


def pin_sheet():
    # 3.pak chunk 2 -> slot 3 (palette row 0). 0 standing; 1-5 falling/lying states, frames
    # 0-13 tipping from upright to flat; 6 marker dot. Bottom-centre anchored.
    def tipping(f):
        w = 4 + (6 * f) // 13
        h = 10 - (6 * f) // 13
        return box(w, h, WHITE, 1, "b")
    anims = [[box(4, 10, WHITE, 1, "b")] + [box(4, 10, WHITE, 1, "b")] * 13]
    anims += [[tipping(f) for f in range(14)] for _ in range(5)]
    anims += [[box(3, 3, 0xFF4040)]]
    return sheet([WHITE], anims)


def hud_sheet():
    # 3.pak chunk 3 -> slot 4. 0 default sequence (frames 4, 5, 10, 11 repeat the meter and key
    # hints); 4 power meter back, 5 meter fill (drawn at 112,24, clipped); 7 digits 0-9 and 10
    # (zero mark), top-left anchored, the width is the digit advance; 8 pin marks (0 standing,
    # 1 down); 9 hit effect; 10/11 key hints; 12/13 left/right arrows (0 plain, 1 pressed),
    # placed left/right of the bowler; 14 header plate at (64, 0); 15/16 lane-side posts (7.pak).
    meter_back = frame(16, 54, 0, -1, 1, 0x303030)
    meter_fill = frame(12, 52, 2, 0, 1, 0xF04020)
    hint_a = frame(18, 10, 0, 0, 1, 0x60BED9)
    hint_b = frame(20, 14, 0, 0, 1, 0x60BED9)
    default = [BLANK] * 14
    default[4], default[5], default[10], default[11] = meter_back, meter_fill, hint_a, hint_b
    digits = [frame(3 if d == 1 else 5, 7, 0, 0, 1, WHITE) for d in range(10)]
    digits.append(frame(5, 1, 0, 3, 1, WHITE))
    anims = [default, [BLANK], [BLANK], [BLANK], [meter_back], [meter_fill], [BLANK], digits,
             [box(4, 4, 0xFFE040), box(4, 4, 0x505050)],
             [box(7, 7, 0xFFF080), box(5, 5, 0xFFD040), box(3, 3, 0xFFA020), box(1, 1, 0xFF8000)],
             [hint_a], [hint_b],
             [frame(6, 7, -22, -3, 1, 0xFFE040), frame(6, 7, -22, -3, 1, 0xFF8000)],
             [frame(6, 7, 16, -3, 1, 0xFFE040), frame(6, 7, 16, -3, 1, 0xFF8000)],
             [frame(34, 22, -17, 0, 1, 0x343C80)],
             [box(4, 14, 0x80C0FF, 1, "b")],
             [box(4, 14, 0xFFA060, 1, "b")]]
    return sheet([WHITE], anims)


def backdrop_sheet(colour):
    # 3.pak chunks 4 and 5 -> slots 5 (odd levels) and 6 (even levels). 0: wall behind the pins,
    # drawn centred on the lane top.
    return sheet([WHITE], [[frame(128, 36, -64, -36, 1, colour)]])


CHARACTER_COLOURS = [0xD04040, 0xD040C0, 0x40A040, 0xE09030, 0x8060E0]


def portrait_sheet(k):
    # 4.pak chunk k -> slot 7+k: portrait of character k inside the 28x28 tile (top-left at x,y).
    return sheet([WHITE], [[frame(26, 26, 1, 1, 1, CHARACTER_COLOURS[k])]])


def grid_sheet():
    # 5.pak chunk 0 -> slot 12: level grid icons, top-left anchored. 3-7 plain row icons, 8-12
    # the same selected, 13 cleared mark, 14/15 final-match icon plain/selected, 16 lock.
    # 0-2 are not drawn.
    row_colours = [0x3060C0, 0xC03030, 0x30A050, 0xC08020, 0x8040C0]
    anims = [[BLANK], [BLANK], [BLANK]]
    anims += [[frame(20, 20, 0, 0, 1, c)] for c in row_colours]
    anims += [[frame(22, 22, -1, -1, 1, c | 0x404040)] for c in row_colours]
    anims += [[frame(7, 7, 13, 0, 1, 0x40FF40)]]
    anims += [[frame(36, 42, 0, 0, 1, 0xA08020)], [frame(38, 44, -1, -1, 1, 0xF0C040)]]
    anims += [[frame(9, 10, 0, 0, 1, 0xC0C0C0)]]
    return sheet([WHITE], anims)


def background_sheet():
    # 5.pak chunk 1 -> slot 13: full-screen background, painted at (64, 64).
    return sheet([WHITE], [[frame(128, 128, -64, -64, 1, 0x1A2A6A)]])


# ----------------------------------------------------------------------------------------------
# PNG (6.pak, logo.png): 8-bit RGB, no filter.

def png(w, h, pixel):
    def chunk(tag, data):
        return (struct.pack(">I", len(data)) + tag + data
                + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF))
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            raw += bytes(rgb(pixel(x, y)))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def lane_png(wood, board):
    # 189 wide (the width the lane code draws), 96 rows (it reads rows up to 89).
    def px(x, y):
        if x < 12 or x > 176:
            return 0x303030                       # gutters
        return board if (x - 12) % 15 == 0 else wood
    return png(189, 96, px)


def deck_png(colour):
    # 71 rows: drawPinDeck fills the sky only above clipBottom - 71, so the deck covers the rest.
    return png(140, 71, lambda x, y: 0xE0E0E0 if y >= 67 else colour)


# ----------------------------------------------------------------------------------------------
# 7.pak: lane decoration objects, 8-byte records: int16 x, y, z (lane units), int8 sheet slot,
# int8 sequence. Chunk 0 serves levels 1-2, chunk 1 levels 3-5 (loadObjectSet(level - 1)), so
# both parities read each chunk; the objects use slot 4, which every level loads.

def objects_chunk(sequence):
    out = bytearray()
    for y in (400, 900, 1400):
        for x in (-95, 95):
            out += struct.pack(">hhhbb", x, y, 0, 4, sequence)
    return bytes(out)


# ----------------------------------------------------------------------------------------------
# 8.pak

def bits(*pins):
    """Pin numbers 1-10 (1 = head pin, 7-10 = back row left to right) -> standing mask."""
    m = 0
    for p in pins:
        m |= 1 << (p - 1)
    return m


ANY = -1


def rules_chunk():
    # Chunk 0: roll messages, 6 int16 per rule: ball (-1 any, 0 first, 1 second), pins before
    # (-1 any), pins after (exact), message id (EN.2), 0, reaction (0 split, 1 plain, 2 strike,
    # 3 none, 4 spare). Every matching rule queues its message; the last one sets the reaction.
    # Messages 17 and 26 are never shown as text: those rules only set the reaction, which
    # shows "Strike!"/"Turkey!" (41/45) or "Spare!" (42). A roll with no pin down shows 40.
    rules = [
        (0, ANY, 0, 17, 2),                                  # strike
        (1, ANY, 0, 26, 4),                                  # spare
        (0, ANY, bits(7, 10), 18, 0),                        # 7-10 split
        (0, ANY, bits(4, 6, 7, 10), 19, 0),                  # big four
        (0, ANY, bits(2, 7), 20, 0),                         # baby splits
        (0, ANY, bits(3, 10), 20, 0),
        (0, ANY, bits(2, 4, 5, 8), 21, 3),                   # bucket
        (0, ANY, bits(3, 5, 6, 9), 21, 3),
        (0, ANY, bits(1, 2, 10), 22, 3),                     # washout
        (0, ANY, bits(1, 2, 4, 10), 22, 3),
        (0, ANY, bits(10), 25, 3),                           # single corner pins
        (0, ANY, bits(7), 27, 3),
        (1, bits(7, 10), 0, 23, 4),                          # splits converted
        (1, bits(4, 6, 7, 10), 0, 24, 4),
        (1, bits(2, 7), 0, 24, 4),
        (1, bits(3, 10), 0, 24, 4),
    ]
    return b"".join(struct.pack(">6h", b, pb, pa, msg, 0, r) for (b, pb, pa, msg, r) in rules)


def gate(cx, y, half=24):
    """Two posts (odd unit = left, even unit = right); the ball scores passing between them."""
    return [(cx - half, y), (cx + half, y)]


def track(points, end=(0, 1700)):
    out = bytearray(struct.pack(">h", len(points)))
    for x, y in points:
        out += struct.pack(">hh", x, y)
    return bytes(out + struct.pack(">hh", *end))


def tracks_chunk():
    # Chunk 1: groups of 5 track records: int16 p, p x (x, y), end x, end y. Group 0 is read for
    # the practice variant (at most 4 points), group 1 for the challenge (at most 9 points).
    practice = [gate(0, 900), gate(-20, 1000), gate(20, 800) + gate(0, 1300),
                gate(-25, 700) + gate(15, 1250), gate(30, 900) + gate(-10, 1350)]
    challenge = [gate(0, 1000), gate(-20, 800) + gate(0, 1300), gate(25, 700) + gate(0, 1200),
                 gate(-30, 600) + gate(10, 1000) + gate(0, 1400),
                 gate(20, 600) + gate(-20, 1000) + gate(0, 1400)]
    for t in practice:
        assert len(t) <= 4
    return b"".join(track(t) for t in practice + challenge)


# characters: name text id (EN.0), skill (shown only), power 1-5 (throw power x power/5),
# control (shown; 0 would widen the aim swing)
CHARACTERS = [(78, 3, 4, 3), (80, 4, 3, 4), (82, 2, 5, 2), (84, 5, 4, 5), (86, 5, 5, 4)]


def characters_chunk():
    # Chunk 2: 4 signed bytes per character.
    return b"".join(struct.pack(">4b", *c) for c in CHARACTERS)


def options_chunk():
    # Chunk 3: 10-byte records for career map options 0-5 (0 = profile, 1-5 = tournaments):
    # [0] title text id (EN.0; +1 = description, +2 = next tournament's title, shown when a final
    # is won), [1]-[2] 0, [3] int16 74 (the game writes 74 into record 0), [5] int16 0, [7] 0,
    # [8] computer skill x10 + opponent digit, [9] 0.
    out = bytearray()
    skills = [1, 2, 3, 5, 7, 9]
    for k in range(6):
        title = 66 if k == 0 else 68 + 2 * (k - 1)
        digit = 0 if k == 0 else k - 1
        out += struct.pack(">bbbhhbbb", title, 0, 0, 74, 0, 0, skills[k] * 10 + digit, 0)
    return bytes(out)


# Chunk 4 pin setups (preset-rack game type; frame f uses row f % 5, one random mask per frame)
RACKS = [
    [bits(1, 2, 3), bits(1, 2, 4), bits(1, 3, 6), bits(1, 2, 3, 5)],
    [bits(2, 4, 5, 8), bits(3, 5, 6, 9), bits(1, 2, 4, 7), bits(1, 3, 6, 10)],
    [bits(4, 7, 8), bits(6, 9, 10), bits(2, 4, 5), bits(3, 5, 6)],
    [bits(2, 7), bits(3, 10), bits(4, 5), bits(5, 6), bits(2, 8), bits(3, 9)],
    [bits(4, 6), bits(2, 3), bits(5, 7), bits(5, 10)],
]


def racks_chunk():
    # int8 n, then n x (int8 m, m x int16 BE standing-pin mask).
    out = bytearray([len(RACKS)])
    for row in RACKS:
        out.append(len(row))
        for m in row:
            out += struct.pack(">h", m)
    return bytes(out)


WIN, SCORE, COINS, NONE = 0, 1, 2, -1
UNLOCK = 1          # reward type 1: id = group*10 + game type -> opens that row type there

# row -> game type: 0 single, 1 versus CPU, 2 challenge, 3 pin racks (1 player on row 2,
# 2 players elsewhere), 4 duel. Row 6 is the final; it is played as row 1's type.
ROW_MODES = [0, 1, 3, 4, 2, 0, 1]
SINGLE_GOAL = [60, 80, 100, 120, 140]
RACK_GOAL = [3, 4, 5, 6, 7]
CHALLENGE_GOAL = [10, 10, 15, 15, 20]
HIGH_GOAL = [90, 110, 130, 150, 170]
COIN_GOAL = [0, 6, 14, 22, 30]


def level_record(k):
    g, row = k // 7, k % 7            # group 0-4 (shown as 1-5), row 0-6
    mode = ROW_MODES[row]
    conds = []
    if row in (1, 3, 6):
        conds.append((WIN, 0))
    elif row == 2:
        conds.append((SCORE, RACK_GOAL[g]))
    elif row == 4:
        conds.append((SCORE, CHALLENGE_GOAL[g]))
    elif row == 0:
        conds.append((SCORE, SINGLE_GOAL[g]))
    else:
        conds.append((SCORE, HIGH_GOAL[g]))
        if COIN_GOAL[g]:
            conds.append((COINS, COIN_GOAL[g]))
    cpu = 0
    if mode in (1, 3, 4) and row != 2:
        cpu = (20 * (g + 1)) if row == 6 else (10 * (2 * g + 1))
    rewards = []
    if g < 4:
        rewards.append((UNLOCK, (g + 2) * 10 + (0 if row == 6 else mode)))
    r = bytearray(22)
    r[0], r[1], r[2], r[3] = k, g + 1, mode, cpu
    for i in range(3):
        cid, val = conds[i] if i < len(conds) else (NONE, 0)
        struct.pack_into(">bh", r, 4 + 3 * i, cid, val)
    for i in range(3):
        rt, rid = rewards[i] if i < len(rewards) else (NONE, 0)
        struct.pack_into(">bb", r, 13 + 2 * i, rt, rid)
    return bytes(r)


def levels_chunk():
    # Chunk 5: 34 career levels (group g row r = record 7(g-1)+r), 22 bytes each: [0] index,
    # [1] group 1-5, [2] game type, [3] computer skill x10, [4]/[7]/[10] goal id (0 win, 1 score
    # at least, 2 coins at least, -1 none) with int16 values at [5]/[8]/[11] (the first goal is
    # the one shown, so it is never the coin goal), [13..18] three (type, id) rewards, [19..21] 0.
    # The last final (group 5 row 6, level 34) has no record: winning it leaves currentLevel at
    # levelCount, which is how advanceLevel knows the career is over (sub-screen 5).
    return b"".join(level_record(k) for k in range(34))


def order_chunk():
    # Chunk 6: int8 c = 2 (-> 6.pak holds 4/2 = 2 images per level parity), c x int32.
    return bytes([2]) + struct.pack(">ii", 0, 1)


# ----------------------------------------------------------------------------------------------
# 9.pak: Standard MIDI files, format 0, one track. 0-2 music, 3-5 effects.

def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.append(0x80 | (n & 0x7F))
        n >>= 7
    return bytes(reversed(out))


def midi(notes, program=0, tempo=500000, step=96):
    ev = bytearray()
    ev += vlq(0) + b"\xff\x51\x03" + tempo.to_bytes(3, "big")
    ev += vlq(0) + bytes([0xC0, program])
    for note, length in notes:
        ev += vlq(0) + bytes([0x90, note, 100])
        ev += vlq(step * length // 2) + bytes([0x80, note, 0])
    ev += vlq(0) + b"\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(ev)) + bytes(ev))


def sound_pak():
    return pak([
        midi([(60, 2), (64, 2), (67, 2), (72, 4), (67, 2), (72, 4)], program=0),
        midi([(57, 2), (60, 2), (64, 2), (62, 2), (60, 4)], program=4, tempo=600000),
        midi([(55, 2), (59, 2), (62, 2), (67, 4)], program=11, tempo=450000),
        midi([(72, 1), (76, 1), (79, 2)], program=9, tempo=300000),
        midi([(40, 1), (38, 1)], program=116, tempo=300000),
        midi([(84, 1)], program=13, tempo=300000),
    ])


# ----------------------------------------------------------------------------------------------

def main():
    os.makedirs(OUT, exist_ok=True)
    write("EN.pak", en_pak())
    write("0.pak", math_pak())
    write("1.pak", pak([font_sheet()]))
    write("2.pak", pak([menu_icons()]))
    write("3.pak", pak([ball_sheet(), bowler_sheet(), pin_sheet(), hud_sheet(),
                        backdrop_sheet(0x604020), backdrop_sheet(0x205060)]))
    write("4.pak", pak([portrait_sheet(k) for k in range(5)]))
    write("5.pak", pak([grid_sheet(), background_sheet()]))
    write("6.pak", pak([lane_png(0xD8A868, 0xC89858), deck_png(0x202020),
                        lane_png(0xC8B890, 0xB8A880), deck_png(0x182838)]))
    write("7.pak", pak([objects_chunk(15), objects_chunk(16)]))
    write("8.pak", pak([rules_chunk(), tracks_chunk(), characters_chunk(), options_chunk(),
                        racks_chunk(), levels_chunk(), order_chunk()]))
    write("9.pak", sound_pak())
    write("logo.png", png(96, 32, lambda x, y: 0xFFFFFF))


if __name__ == "__main__":
    main()
