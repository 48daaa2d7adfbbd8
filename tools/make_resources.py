#!/usr/bin/env python3
"""Writes the game's run-time resources (placeholder data) into src/main/resources.

Formats: GameCanvas.java (readers), SpriteFont.load, and the comment at the top of Actor.java
for actor data. Standard library only; deterministic.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def b(*v):
    return bytes(x & 0xFF for x in v)


def h(*v):
    return struct.pack('<%dH' % len(v), *(x & 0xFFFF for x in v))


def pack(blocks):
    """u16 N, N x u32 absolute offset (the last one only ends the last block), then the blocks."""
    n = len(blocks) + 1
    offs, pos = [], 2 + 4 * n
    for blk in blocks:
        offs.append(pos)
        pos += len(blk)
    offs.append(pos)
    return h(n) + struct.pack('<%dI' % n, *offs) + b''.join(blocks)


def png(w, hgt, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgb) * w) * hgt
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, hgt, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- sprites (SpriteFont.load)

def sprite(frames, groups, pals=None, anims=None, rect=False):
    """frames: (w, h, colour): colour = palette index (pixel frames) or 0xRRGGBB (rect=True).
    groups: lists of (frame, dx, dy). anims: lists of (group, value, dx, dy).
    pals: lists of ARGB4444 colours; None leaves out the pixel section (composite bodies)."""
    flags = 0x1 | 0x100 | (0x10000 if anims is not None else 0) | (0x1000000 if pals else 0)
    out = b(0, 0) + struct.pack('<I', flags) + h(len(frames))
    for w, hh, c in frames:
        out += b(0xFE, c, c >> 8, c >> 16, 0xFF, w, hh) if rect else b(w, hh)
    entries = [e for g in groups for e in g]
    out += h(len(entries)) + b''.join(b(f, dx, dy, 0) for f, dx, dy in entries)
    out += h(len(groups))
    start = 0
    for g in groups:
        out += b(len(g), 0) + h(start)
        start += len(g)
    for g in groups:   # bounds: the union of the group's frames
        if not g:
            out += b(0, 0, 0, 0)
            continue
        x0 = min(dx for f, dx, dy in g)
        y0 = min(dy for f, dx, dy in g)
        x1 = max(dx + frames[f][0] for f, dx, dy in g)
        y1 = max(dy + frames[f][1] for f, dx, dy in g)
        out += b(x0, y0, x1 - x0, y1 - y0)
    if anims is not None:
        aent = [e for a in anims for e in a]
        out += h(len(aent)) + b''.join(b(g, v, dx, dy, 0) for g, v, dx, dy in aent)
        out += h(len(anims))
        start = 0
        for a in anims:
            out += b(len(a), 0) + h(start)
            start += len(a)
    if pals:
        out += h(0x4444) + b(len(pals), len(pals[0])) + b''.join(h(*p) for p in pals) + h(0x1600)
        for w, hh, c in frames:
            px = b'' if rect else bytes([c * 17]) * ((w * hh + 1) // 2)
            out += h(len(px)) + px
    return out


def ui(count, special, marker, anims=None):
    """A sprite of rectangle frames: every group is one filled rectangle, a small marker
    unless special gives (x, y, w, h, rgb); anim k shows group anims[k]."""
    rects = [special.get(i, marker) for i in range(count)]
    frames = sorted(set(r[2:] for r in rects))
    groups = [[(frames.index(r[2:]), r[0], r[1])] for r in rects]
    return sprite(frames, groups, [[0xF000] * 2], anims and [[(g, 1, 0, 0)] for g in anims], rect=True)


# sprite 1: frame 0 gives the space width and line height, frame 1 is the block every
# character maps to (/d0 4); palettes 0 black, 1 white, 2 yellow, 3 grey (disabled items)
FONT = sprite([(4, 8, 0), (4, 6, 1)], [[(0, 1, 0), (1, 0, 1)]],
              [[0, c] for c in (0xF000, 0xFFFF, 0xFFF0, 0xF888)])
HUES = [(15, 15, 15), (2, 2, 2), (15, 2, 2), (2, 12, 2), (2, 4, 15), (15, 15, 2), (15, 8, 2), (10, 2, 12),
        (2, 14, 14), (15, 8, 12), (8, 5, 2), (8, 8, 8), (4, 8, 4), (2, 2, 8), (12, 10, 6), (6, 2, 2)]


def argb(r, g, bb):
    return 0xF000 | r << 8 | g << 4 | bb


def shades(c, n):
    return [argb(*(max(0, v - 4 * k) for v in c)) for k in range(n)]


COLOURS = sprite([(4, 6, 1)], [[(0, 0, 0)]], [shades(c, 3) for c in HUES])                  # sprite 3
SKINS = sprite([(5, 6, 1)], [[(0, 0, 0)]], [shades((15, 12 - s, 9 - s), 6) for s in range(8)])  # sprite 4
BASE_PAL = [0, 0xF000, 0xF888] + shades((12, 12, 12), 3) + [0xF444] * 4 + shades((15, 12, 9), 6)

# Composite figure: band i of the body's frames is drawn from part sprite spriteIds[i + 1]
# (SpriteFont.drawSubEntry, partBounds = /d0 16/17 = 0..5, so body frame i is frame 0 of part i).
# Per band: part frame (w, h, palette index) and its place in the figure (dx, dy from the feet).
BANDS = [((6, 6, 12), -3, -32), ((10, 10, 4), -5, -26), ((8, 12, 4), -4, -16),
         ((10, 4, 4), -5, -4), ((8, 3, 4), -4, -34), ((12, 3, 12), -6, -22)]
LAYER_BOUNDS = bytes(range(6))
# Group 0 is the figure, group 1 the head; anims 0-3 (stand/walk/actions, one per facing)
# show the figure, anim 4 (the face) the head.
BODY = sprite([f for f, dx, dy in BANDS], [[(i, dx, dy) for i, (f, dx, dy) in enumerate(BANDS)], [(0, -3, -6)]],
              anims=[[(0, 1, 0, 0)]] * 4 + [[(1, 1, 0, 0)]])
FACE_ANIM = 4


def part(band):
    return sprite([BANDS[band][0]], [[(0, 0, 0)]], [BASE_PAL])


# Part sprite ids. Character 0: body 5, outfit slot 0 = 6, slots 1-4 = two ids each from 7;
# character 1 the same from body 69. Id 15 is the extra part (spriteIds[6]) of every figure.
BODIES = (5, 69)
EXTRA = 15
RANGES = [[b0 + 1, b0 + 2, b0 + 4, b0 + 6, b0 + 8, b0 + 10] for b0 in BODIES]   # /d0 14, 15
PART_BAND = {}
for c in range(2):
    PART_BAND[RANGES[c][0]] = 0
    for slot in range(1, 5):
        for pid in range(RANGES[c][slot], RANGES[c][slot + 1]):
            PART_BAND[pid] = slot
PART_BAND[EXTRA] = 5

BOX = 0xF0E8D0     # light: under black text (font palette 0)
PANEL = 0x8098B8   # mid: under black and white text
MARK = (-3, -3, 6, 6, 0x4060C0)
# 116 is also the HUD's sprite: group 12 its strip, anims 4/5 the destination marker.
S116 = ui(94, {8: (0, 0, 80, 13, BOX), 9: (-2, -1, 76, 9, 0xFFFFFF), 10: (0, 0, 80, 3, BOX),
               12: (0, 0, 128, 13, 0x808080), 13: (-4, -4, 8, 8, 0xFFFF00),
               23: (-62, -14, 124, 44, BOX), 24: (-60, -12, 120, 12, BOX), 37: (-64, -5, 128, 10, BOX),
               85: (-64, -64, 128, 128, 0x304060), 86: (-64, -64, 128, 128, 0x304060)}, MARK,
          [93, 93, 93, 93, 93, 13])
S117 = ui(37, {0: (-40, -85, 80, 20, 0x804020), 1: (-50, -1, 100, 9, 0xFFFFFF),
               2: (-64, -69, 128, 140, 0x6080A0), 3: (-60, -49, 120, 66, PANEL), 4: (-60, -49, 120, 66, PANEL),
               5: (-60, -49, 120, 66, PANEL), 17: (-62, -50, 124, 100, PANEL), 35: (-58, -25, 116, 75, BOX)}, MARK,
          [36])
S118 = ui(4, {3: (-12, -12, 24, 24, 0xC0C040)}, (-4, -4, 8, 8, 0xC04040), [3, 0, 0, 0, 0, 3])
SCENERY = 120   # location pictures: group 0 the ground, 1 a house, 2 nothing
S120 = ui(3, {0: (0, 0, 128, 128, 0x60A060), 1: (0, 0, 32, 24, 0x906030)}, (0, 0, 0, 0, 0))
S119 = ui(54, {52: (0, 0, 10, 14, 0xC02020), 53: (0, 0, 128, 128, 0x207020)}, (0, 0, 10, 14, 0xFFFFFF))
# every id that nothing here uses: a blank sprite with many groups and anims (/s3 block 0)
BLANK = sprite([(0, 0, 0)], [[(0, 0, 0)]] * 128, [[0] * 16], anims=[[(0, 1, 0, 0)]] * 16)

# sheet of each sprite id; the block is the id's rank in its sheet, so blocks rise with ids
SPRITES = {1: (0, FONT), 3: (0, COLOURS), 4: (0, SKINS), 116: (0, S116), 117: (0, S117), 118: (0, S118),
           119: (2, S119), SCENERY: (0, S120)}
for c in range(2):
    SPRITES[BODIES[c]] = (1, BODY)
for pid, band in PART_BAND.items():
    SPRITES[pid] = (1, part(band))


def sheets():
    table, files = bytearray(), [[BLANK] if k == 3 else [] for k in range(4)]
    for sid in range(267):
        if sid in SPRITES:
            k, data = SPRITES[sid]
            table += b(k, len(files[k]))
            files[k].append(data)
        else:
            table += b(3, 0)
    return bytes(table), [pack(f) for f in files]


# ---------------------------------------------------------------- /d0

def strings(t, n, extra=None):
    s = [('%d:%d' % (t, i)).encode() for i in range(n)]
    for i, v in (extra or {}).items():
        s[i] = v
    return h(n) + b''.join(x + b'\0' for x in s)


def menus():
    ring = list(range(46, 53))
    subs = [[60 + 3 * k, 61 + 3 * k] for k in range(7)]
    ms = [[15, 16, 18, 19, 20, 21], list(range(33, 46)), ring] + subs + [[22, 23], [28, 31], [123, 124, 125, 234], [80, 81]]
    out = b(len(ms))
    for items in ms:
        out += b(len(items), 0, 0, (1 << min(len(items), 8)) - 1) + bytes(items)
    ring_xy = [35, 26, 57, 36, 57, 60, 35, 72, 13, 60, 13, 36, 35, 50]
    return out + b(len(ring_xy)) + bytes(ring_xy), subs


def shop(rows):
    return b''.join(b(1, 13, -10 * (i + 1)) for i in range(rows))


def outfit(n):
    c = n & 1
    ids = [RANGES[c][0]] + [RANGES[c][slot] + (n >> 1) % 2 for slot in range(1, 5)]
    return b''.join(b(pid, (n + slot) % 16 | (n % 5) << 4) for slot, pid in enumerate(ids))


def presets(c):
    return b''.join(b(RANGES[c][slot] + k % 2, (k * 3 + slot) % 16) for k in range(5) for slot in range(1, 5))


QUEST = 200


def branch(conds, effects):
    """A branch record that runs its effects (scene bytes 255, 255): conditions and effects are
    (source/target, op, width, value) plus their extra bytes."""
    c = b''.join(b(*x) for x in conds)
    return b(len(c)) + c + b(255, 255, 0, 0) + b''.join(b(*x) for x in effects)


def branches():
    """/d0 10: L, L condition bytes, scene, scene of character 1, portrait, unused, effects. The
    first matching record wins, and the story's records stand in rising level order (a level test
    above level + 1 ends the search)."""
    recs = [
        # talking to character 2 the first time (storyFlags bit 0x80 clear): dialog 2:1 with its
        # face, then the bit is set, 30 money is added and outfit preset 1 is unlocked (unlockedPresets bit 1)
        b(8, 6, 0, 1, 2, 1, 4, 1, 0x80, 1, 255, 2, 0, 1, 3, 1, 0x80, 21, 5, 1, 0, 30, 11, 0, 1, 1),
        # at level 0 between 1:00 and 1:59 on the clock, no scene: level 1, location 1 unlocked
        branch([(0, 0, 1, 0), (21, 1, 1, 1, 60), (21, 2, 1, 1, 119)], [(0, 0, 1, 1), (4, 3, 1, 1)]),
        # at level 1, scene 1 with character 2; closing it sets level 6 (levels 2-5 would need
        # actor 37 at every location for swapActionAnims), which shows the map's soft key, adds 20 to the
        # money, starts script 5, opens locations 0, 5 and 9 (the first of each region) and puts
        # text 2:QUEST in the quest log (in-game menu tab 1)
        b(4, 0, 0, 1, 1, 1, 1, 2, 0, 0, 0, 1, 6, 21, 5, 1, 0, 20, 5, 0, 1, 5,
          4, 3, 1, 0, 4, 3, 1, 5, 4, 3, 1, 9, 26, 0, 1, QUEST),
        # reaching location 5 at level 6 gives level 9 (location 0's fee), reaching location 9
        # at level 9 gives 250 money and level 10
        branch([(0, 0, 1, 6), (3, 0, 1, 5)], [(0, 0, 1, 9)]),
        branch([(0, 0, 1, 9), (3, 0, 1, 9)], [(21, 5, 1, 0, 250), (0, 0, 1, 10)]),
        # reaching location 1 at level 10 gives level 38, where the table opens (next record)
        branch([(0, 0, 1, 10), (3, 0, 1, 1)], [(0, 0, 1, 38)]),
        # blackjack at levels 38-62 and (two records on) at level 63: once a game each (storyFlags
        # bit 0x20 / 0x10 clear, then set), a purse of 1000 for the stakes and script 4 (startEventScript 4)
        b(12, 1, 4, 1, 0x20, 0, 1, 1, 38, 0, 2, 1, 62, 255, 255, 255, 0, 1, 3, 1, 0x20, 21, 5, 3, 0) + h(1000) + b(5, 0, 1, 4),
        # the table's money goal met (level 39), reaching location 5 gives level 63: the table again
        branch([(0, 0, 1, 39), (3, 0, 1, 5)], [(0, 0, 1, 63)]),
        b(8, 1, 4, 1, 0x10, 0, 0, 1, 63, 255, 255, 255, 0, 1, 3, 1, 0x10, 21, 5, 3, 0) + h(1000) + b(5, 0, 1, 4),
        # the bank broken (level 65): script 6
        branch([(0, 0, 1, 65)], [(5, 0, 1, 6)]),
    ]
    return b(len(recs)) + b''.join(b(len(r)) + r for r in recs)


def d0():
    menu, subs = menus()
    blk = [b''] * 35
    blk[0] = strings(0, 116)
    blk[1] = strings(1, 235, {171: b'1:171' + b'.' * 27})
    blk[2] = strings(2, 256, {QUEST: b'2:%d' % QUEST + b'\n.' * 12})   # the quest text runs over three pages
    blk[4] = bytes(1 if c > 32 else 0 for c in range(256))
    blk[5], s = sheets()
    blk[6] = menu
    blk[7] = bytes([2, 7, 12, 17, 22, 27, 32, 37])
    blk[8] = b''.join(outfit(n) for n in range(41))
    blk[10] = branches()
    # event scripts: 3 x 3 sections; script index 2 starts a new game at location 0 with
    # record 0 of its 8-byte records (op 2 first, so the record read is not the one before).
    # Script 4 (index 3) opens the blackjack table (op 27 17).
    # Script 5: wait 3 s, character 2 walks to 60,90; scene 2, bars, marker on place 0;
    # cutscene style 2 for 2 s, sound 1, companion 3, location 0 again.
    # Script 6 ends the story: its last section sets level 205 (saved) and opens the closing text
    # (op 27 18) in one frame, before play's check of level 205 could open the end, and the script is
    # over; continuing the saved game then reaches the end (state 15).
    scripts = [[b'', b'', b''], [b'', b'', b''], [b(2, 0, 0, 1, 0), b'', b''], [b(27, 17), b'', b''],
               [b(9, 3, 7, 2, 30, 45), b(8, 2, 2, 16, 8, 24, 0, 0), b(12, 2, 9, 2, 12, 0, 11, 1, 15, 3, 1, 0)],
               [b'', b'', b(10, 205, 27, 18)]]
    blk[11] = b(len(scripts)) + b''.join(b(len(x)) + x for sc in scripts for x in sc)
    blk[12] = actor_template()
    blk[13] = actor_preview()
    blk[14], blk[15] = bytes(RANGES[0]), bytes(RANGES[1])
    blk[16] = blk[17] = LAYER_BOUNDS
    blk[18] = bytes([0, 32, 40, 5, 96, 48, 9, 64, 100])
    blk[19] = bytes([0] * 5 + [1] * 4 + [2] * 4)
    blk[20] = b(0, 0, 0, 0, 0)
    blk[21] = actor_hud()
    blk[22], blk[23] = presets(0), presets(1)
    blk[24] = actor_companion()
    blk[25] = actor_region()
    blk[27], blk[31], blk[29] = shop(len(subs[4])), shop(len(subs[5])), shop(len(subs[6]))
    blk[33], blk[34] = presets(0), presets(1)
    return pack(blk), s


# ---------------------------------------------------------------- actor data (Actor.java)

def header(kind, spr, anim=0, x=0, y=0, speed=0, shadow=0):
    """kind, speed, shadow anim, flags 0, palette key 0 (own colours), sprite, anim, x, y, facing 0."""
    return b(kind, speed, shadow, 0, 0, spr, anim) + h(x, y) + b(0)


def character(kind, n, x=0, y=0, ident=0):
    """Kinds 1/3: outfit of actor n (parts 0-4), the extra part twice (records 5 and 6), the
    body's anims (stand, walk, face, actions 1-7), no waypoints, the id last."""
    parts = outfit(n) + b(EXTRA, 0, EXTRA, outfit(n)[1])
    recs = b''.join(parts[i:i + 2] + b(0) for i in range(0, 14, 2))
    return (header(kind, BODIES[n & 1], 0, x, y, 2, 255) + recs + b(0, 0, FACE_ANIM) + bytes(7)
            + b(0, ident))


def actor_template():
    return character(3, 0)


def actor_preview():
    return header(4, 117, 0, -78, 0)


def actor_hud():
    parts = [(0, 0, 0, 12, 0), (1, 2, 3, 255, 0), (2, 80, 3, 255, 0)]
    return header(2, 116) + b(len(parts)) + b''.join(b(*p) for p in parts)


def actor_companion():
    return character(3, 2, 40, 100)


def actor_region():
    return header(4, 118, 0)


def scenery(loc):
    """World 128 x 128, location 0 two screens wide (256 x 128): the ground, location 0 a house
    (solid in the grid), two spare slots."""
    slots = [(-1, 0, 0, 0, 0)] + ([(-1, 0, 128, 0, 0), (-1, 1, 32, 24, 0)] if loc == 0 else []) + [(-1, 2, 0, 0, 0x80)] * 2
    out = bytes(12) + h(0, 0, 256 if loc == 0 else 128, 128) + b(len(slots))
    out += b''.join(h(SCENERY) + b(anim, g) + h(x, y, f) for anim, g, x, y, f in slots)
    if loc != 0:
        return out + b(16, 0, 0)
    return out + b(16, 8, 8) + bytes(2 if y == 2 and x in (2, 3) else 0 for y in range(8) for x in range(8))


# ---------------------------------------------------------------- /r0

PLACE_MENU = 13   # the 14th menu of /d0 6 lists the place's two items


def location(loc):
    """Level script (placements), one 8-byte record, placements, places and items."""
    # location 0: talkable characters 2 and 13 (13 makes the offer); its place's item 0 costs 5
    # and adds 10 to stat 1 once a day, item 1 is free (0x400) and opens the outfit change (0x800)
    people = [(0, 30, 50, 0, 0)] + ([(2, 45, 40, 0, 1), (13, 10, 55, 0, 1)] if loc == 0 else [])
    places = [b(PLACE_MENU, 0, 24, 30, 0, 0, 1)] if loc == 0 else []
    items = [b(255) + h(0, -5) + b(0, 1, 10), b(255) + h(0xC00, 0)] if loc == 0 else []
    cmd = b(4, len(people)) + b''.join(b(*p) for p in people)
    out = b(1) + b(3, 2, 0, 255) + b(len(cmd)) + cmd
    out += b(1) + struct.pack('<q', (1 << len(people)) - 1)
    out += b(len(people)) + b''.join(b(i, f, b6, x, y) for i, x, y, b6, f in people)
    out += b(0) + b(len(places)) + b(0) * len(places) + b''.join(b(len(p)) + p for p in places)
    return out + b(len(items)) + b''.join(b(len(i)) + i for i in items)


def main():
    os.makedirs(OUT, exist_ok=True)
    d, s = d0()
    files = {'d0': d, 'r0': pack([x for loc in range(13) for x in (scenery(loc), location(loc))]),
             'n0': pack([b'\0'] * 10), 'c0': png(128, 140, (0, 0, 0)), 'c1': png(128, 140, (255, 218, 107)),
             'c2': png(128, 128, (96, 160, 96))}
    files.update(('s%d' % k, data) for k, data in enumerate(s))
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-3s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
