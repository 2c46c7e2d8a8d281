#!/usr/bin/env python3
"""Writes the sprite bank /a.bin and the actor scripts /script<id>.bin into src/main/resources.

a.bin (GameCanvas.loadAnimations, big-endian): u16 spriteCount; per sprite (index = actor kind):
u16 imageId, u16 moduleCount, modules {u8 x,y,w,h}, u16 frameCount, frames {u8 0, u8 pieceCount,
pieces {u8 module, u8 transform, s8 dx, s8 dy}, s8 body l,t,r,b, s8 attack l,t,r,b},
u16 actionCount, actions {u8 blockLen, u8 stepCount, steps {u8 frame, s8 ticks}, u8 0,
s16 velX, velY, accX, accY (8 fraction bits)}.
script<id>.bin (loadScript / Actor.decode): s16 length, then 19-byte records: kind, action, flags
(1 mirror, 4 keep, 8 present, 0x10 resident), level, subLevel, warp0, warp1, u16 x, y, limitLeft,
limitRight, 4 attack-step bytes. The origin is at the feet; the ground surface is y=160.
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
GY = 159                        # origin y of an actor standing on the ground
MIR, PRES, RES = 1, 8, 0x14     # record flag bits; RES = resident and never released (siblings stay in cells[])

# ---------------------------------------------------------------- sprites

def std_frames(w, h, d):
    """The nine frames every body sheet has; d is the way the art faces (1 right, -1 left)."""
    body = (-(w // 2 - 2), 2 - h, w // 2 - 2, 0)
    # The player's sword (d > 0) reaches 8 px further than an enemy's blow, the 50 px at which
    # enemies start attacking.
    atk = (w // 2 - 6, 4 - h, w // 2 + 30, -4) if d > 0 else (-w // 2 - 22, 4 - h, -w // 2 + 6, -4)
    shot = (-6, -h // 2 - 6, 6, 2 - h // 2)
    modules = [(0, 0, w, h), (0, 0, w, h - 6), (40, 0, 24, 16), (40, 16, 16, 8), (40, 24, 24, 24), (32, 0, 32, 12)]
    frames = {
        'stand': ([(0, 0, -w // 2, -h)], body, None),
        'pose': ([(1, 0, -w // 2, 6 - h)], body, None),
        'atk': ([(0, 0, -w // 2, -h), (5, 0, w // 2 - 2, -h * 2 // 3) if d > 0 else (2, 0, -w // 2 - 20, -h * 2 // 3)],
                body, atk),
        'hurt': ([(1, 1, -w // 2, 6 - h)], body, None),
        'shot': ([(3, 0, -8, -h // 2 - 4)], shot, shot),
        'none': ([], (0, 0, 0, 0), None),
        'block': ([(4, 0, -12, -24)], (-12, -24, 12, 0), (-12, -24, 12, 0)),
        'mark': ([(3, 0, -8, -8)], (-12, -8, 12, 0), None),
        'fly': ([(4, 0, -12, -12)], (-14, -12, 14, 12), (-14, -12, 14, 12)),
    }
    return modules, frames


def A(steps, vx=0, vy=0, ax=0, ay=0):
    """One action: steps is 'frame:ticks frame:ticks ...'."""
    return ([(f, int(t)) for f, t in (s.split(':') for s in steps.split())], (vx, vy, ax, ay))


def sheet(image, actions, w=24, h=36, d=-1, custom=None):
    modules, frames = custom if custom else std_frames(w, h, d)
    return image, modules, frames, actions


G = 64                                              # enemy gravity (lets dropped minions fall)
PLAYER = [A('stand:8 pose:8'), A('stand:4 pose:4', vy=-384), A('stand:4 pose:4', vy=384),
          A('stand:4 pose:4', vx=640), A('pose:6', 512, -1536, 0, 128), A('stand:4', 512, -512, 0, 128),
          A('stand:4', 512, 0, 0, 128), A('stand:8'), A('pose:4'),
          A('hurt:8', -384, 0, 48), A('hurt:8', -384, 0, 48), A('hurt:8', 384, 0, -48), A('hurt:8', 384, 0, -48),
          A('hurt:6 pose:6'), A('pose:10'), A('stand:6 pose:6'), A('pose:4 stand:4'), A('stand:4', ay=128),
          A('stand:6', vy=-768), A('pose:6'), A('stand:2 atk:3 stand:2')]                     # 0..20
HELPER = [A('pose:4 stand:4 pose:4'), A('fly:3 fly:3', vx=768), A('stand:6 pose:6'), A('block:4', vy=1024),
          A('mark:4 mark:4'), A('pose:4'), A('stand:4'), A('pose:4'), A('stand:4'), A('stand:6 pose:6'),
          A('stand:4 pose:4', vx=640), A('stand:4 pose:4', vy=-640), A('stand:4 pose:4', vy=640), A('hurt:6')]
NPC = [A('stand:10 pose:10')] * 4 + [A('stand:5 pose:5', vx=-384)]
DOOR = [A('stand:10 pose:10'), A('pose:4 hurt:4 pose:4 stand:4'), A('stand:4 pose:4 hurt:4 pose:4')]
MELEE = [A('stand:6 pose:6', ay=G), A('stand:5 pose:5', -256, 0, 0, G), A('stand:3 atk:4 stand:3'),
         A('pose:5 atk:6 stand:3'), A('hurt:8', 256, 0, -32), A('hurt:10', 512, 0, -48), A('pose:8')]
RANGED = MELEE[:3] + [A('pose:5 stand:6')] + MELEE[4:] + [A('shot:4', vx=-768)]
B58 = [A('stand:6 pose:6'), A('stand:5 pose:5', vx=-320)] + MELEE[2:] + [
    A('pose:6'), A('atk:10', vx=-1024), A('pose:6'), A('hurt:12'), A('stand:5 pose:5', vx=-512)]       # 0..11
B59 = [A('stand:6 pose:6'), A('pose:4 stand:4', vy=-512), A('stand:4', ay=G), A('pose:6 stand:6'),
       A('hurt:8'), A('hurt:10'), A('pose:8'), A('shot:4', vx=-768), A('hurt:8'), A('hurt:8'),
       A('stand:4 pose:4', vx=-640), A('pose:8'), A('shot:4', -512, 512), A('hurt:4', ay=G),
       A('hurt:10 pose:10'), A('stand:5 pose:5', vx=-512)]                                            # 0..15
B60 = B58[:7] + [A('pose:4 atk:8', vx=-768), A('stand:10 pose:10'), A('hurt:10'), A('pose:6 stand:6'),
                 A('hurt:10'), A('stand:5 pose:5', vx=512)]           # 0..12; 12 leaves right, off the arena
B61 = [A('stand:8 pose:8'), A('pose:4 none:4'), A('none:4 pose:4'), A('hurt:8'), A('hurt:8'),
       A('pose:5 stand:5'), A('shot:4'), A('none:8'), A('stand:8 pose:8'), A('pose:6 stand:6'),
       A('stand:8 pose:8'), A('pose:6 stand:6'), A('hurt:12')]                                        # 0..12
B65 = [A('stand:6 pose:6'), A('stand:5 pose:5', vx=-320), A('atk:8'), A('pose:10'), A('pose:10'),
       A('pose:10'), A('hurt:8'), A('hurt:4', ay=G), A('hurt:8 pose:8'), A('pose:12'), A('hurt:12'),
       A('mark:10'), A('block:6'), A('block:4', vx=-1024), A('mark:8'), A('block:10'), A('mark:8'),
       A('mark:6'), A('stand:8 pose:8')]                                                              # 0..18
B66 = B58[:7] + [A('pose:6 stand:6'), A('block:4', vy=768), A('pose:6 stand:6'), A('fly:4', vx=-896),
                 A('hurt:10 pose:10'), A('hurt:12'), A('hurt:10 pose:10')]                            # 0..13
PLATFORM = [A('stand:10', vx=v) for v in (256, -256, 512, -512)] + \
           [A('stand:10', vy=v) for v in (-256, 256, -512, 512)]
SCENE = [A('stand:8 pose:8'), A('stand:6 pose:6'), A('pose:6 stand:6'), A('stand:10')]
LOOP = [A('stand:10 pose:10')]
MINIMAL = [A('stand:10')]

BARRIER = ([(0, 0, 20, 60)], {'stand': ([(0, 0, -10, -20), (0, 0, -10, 40), (0, 0, -10, 67)], (-10, -20, 10, 127), None),
                              'pose': ([(0, 0, -10, 67)], (-10, -20, 10, 127), None)})   # origin y=32, reaches the ground
FLAT = lambda w, atk: ([(0, 0, w, 8)], {'stand': ([(0, 0, -w // 2, -8)], (-w // 2, -8, w // 2, 0),
                                                  (-w // 2, -8, w // 2, 0) if atk else None)})

# Image ids (Sprite.applyImage): 24 magicdoor, 27 ceo, 32 zhujiao1 (loaded everywhere but ceo in 0/608-610),
# 26/33/36/37/40/41 enemy1/2/5/6/9/10, 42 dici, 43 save, 44-47/49/50 boss1-4/6/7, 52 door,
# 11-23/25 npc14..npc1 (23 npc2, 17 npc1, 22 npc3, 21 npc4, 20 npc5, 25 npc6, 19 npc7, 18 npc8, 16 npc9,
# 15 npc10, 14 npc11, 13 npc12, 12 npc13, 11 npc14).
SPRITES = {0: sheet(32, PLAYER, 20, 40, 1), 4: sheet(32, HELPER, 20, 40, 1), 8: sheet(24, DOOR, 20, 40),
           6: sheet(24, MINIMAL), 23: sheet(24, MINIMAL),
           58: sheet(44, B58, 36, 52), 59: sheet(45, B59, 36, 52), 60: sheet(46, B60, 36, 52),
           61: sheet(47, B61, 28, 44), 65: sheet(49, B65, 36, 52), 66: sheet(50, B66, 36, 52),
           67: sheet(24, PLATFORM, custom=FLAT(48, False)), 68: sheet(42, MINIMAL, custom=FLAT(24, True)),
           69: sheet(43, LOOP, 20, 32), 70: sheet(27, SCENE, 20, 40), 71: sheet(27, SCENE, 20, 40),
           72: sheet(27, SCENE, 20, 40), 73: sheet(32, SCENE, 20, 40), 74: sheet(52, SCENE, custom=BARRIER)}
SPRITES.update({k: SPRITES[0] for k in (1, 2, 3)})
SPRITES.update({k: sheet(img, NPC, 20, 36) for k, img in {5: 17, 9: 22, 10: 23, 11: 21, 12: 20, 13: 16, 14: 25,
                15: 19, 16: 18, 17: 15, 18: 14, 19: 13, 20: 12, 21: 11}.items()})
SPRITES.update({k: sheet(img, MELEE) for k, img in {7: 36, 24: 40, 25: 26, 26: 37, 27: 33, 28: 33, 29: 26, 30: 37,
                31: 26, 32: 33, 33: 26, 34: 26, 35: 27, 36: 27, 37: 26, 50: 41, 51: 45, 52: 27}.items()})
SPRITES.update({k: sheet(img, RANGED) for k, img in {38: 33, 39: 41, 40: 41, 41: 33, 42: 36, 43: 40, 44: 26,
                45: 33, 46: 26, 47: 27, 48: 27}.items()})


def encode_sprite(spr):
    image, modules, frames, actions = spr
    names = list(frames)
    out = struct.pack('>HH', image, len(modules)) + b''.join(struct.pack('4B', *m) for m in modules)
    out += struct.pack('>H', len(names))
    for n in names:
        pieces, body, atk = frames[n]
        out += struct.pack('BB', 0, len(pieces)) + b''.join(struct.pack('BBbb', *p) for p in pieces)
        out += struct.pack('8b', *(body + (atk or (0, 0, 0, 0))))
    out += struct.pack('>H', len(actions))
    for steps, motion in actions:
        out += struct.pack('BB', 10 + 2 * len(steps), len(steps))
        out += b''.join(struct.pack('Bb', names.index(f), t) for f, t in steps)
        out += b'\0' + struct.pack('>4h', *motion)
    return out


def write_bank():
    n = max(SPRITES) + 1
    data = struct.pack('>H', n) + b''.join(encode_sprite(SPRITES.get(k, sheet(24, MINIMAL))) for k in range(n))
    with open(os.path.join(OUT, 'a.bin'), 'wb') as fh:
        fh.write(data)

# ---------------------------------------------------------------- scripts

def R(kind, action=0, flags=0, x=64, y=GY, level=0, sub=0, warp=0, lim=(0, 0)):
    return struct.pack('>bbBBbbbHHHH4b', kind, action, flags, level, sub, warp, 0, x, y, lim[0], lim[1], 0, 0, 0, 0)


FILL = R(23, x=512)                                         # absent marker: not drawn, no behaviour
def door(x, target):                                        # kind-8 entrance and its "enter" record
    cid, warp = target                                      # chapter -1 = level select (state 22)
    return [R(8, 0, PRES, x), R(8, 1, 0, x, level=max(cid, 0) // 100, sub=cid % 100 if cid >= 0 else -1, warp=warp)]
arrive = lambda x: R(8, 2, RES, x)                          # arrival point (player placement, resident)
npc = lambda k, x, f=PRES: R(k, 0, f, x)
helpers = [R(4, 1, RES), R(4, 3, RES)]                      # support flyer and global-strike records


def foe(kind, x, level, i):
    """An enemy (and its projectile record at index+1 for ranged kinds), facing alternately."""
    f = PRES | (MIR if i % 2 else 0)
    recs = [R(kind, 0, f, x, level=level, lim=(x - 100, x + 100))]
    if 38 <= kind <= 49:
        recs.append(R(kind, 7, f & MIR, x, level=level))
    return recs


def player(x=64, present=False):
    return [R(0, 0, PRES if present else 0, x)] + [R(k, 0, 0, x) for k in (1, 2, 3, 4)]


def stage(back, fwd, level, foes=(), extra=(), save=None, hazard=None, slots=None):
    """Standard chapter: 0-4 player side, 5/6 back door, 7 left arrival, 8 right arrival, 9/10 forward door
    (gated doors are slot 9), 11/12 helper records, 13-17 spare, 18 left arrival, then extras and enemies."""
    recs = player() + door(40, back) + [arrive(64), arrive(956)]
    recs += door(980, fwd) if fwd else [FILL, FILL]
    recs += helpers + [FILL] * 5 + [arrive(64)]
    recs += list(extra)
    if save:
        recs.append(R(69, 0, PRES, save))
    if hazard:
        recs.append(R(68, 0, PRES, hazard, level=level))
    for i, (k, x) in enumerate(foes):
        recs += foe(k, x, level, i)
    for i, rec in sorted((slots or {}).items()):
        recs += [FILL] * (i + 1 - len(recs))
        recs[i] = rec
    return recs


def lower(recs, dy, keep=(), width=1024):
    """Moves the records (but those in keep) dy px down, for a map whose floor is lower, and those
    at the right end (exit door, arrival) to x = width - 1024 + x."""
    def move(r):
        x, y = struct.unpack_from('>HH', r, 7)
        return r[:7] + struct.pack('>HH', x - 1024 + width if x > 900 else x, y + dy) + r[11:]
    return [r if i in keep else move(r) for i, r in enumerate(recs)]


V = (0, 18)                                                 # village arrival record
M = (-1, 7)                                                 # level select; it places the player on record 7
def area(ids, first_back, last_fwd, levels, specs):
    """Chains the chapters of one area: each back door leads to the previous one's right arrival (8),
    each forward door to the next one's left arrival (7)."""
    out = {}
    for n, cid in enumerate(ids):
        back = (ids[n - 1], 8) if n else first_back
        fwd = (ids[n + 1], 7) if n + 1 < len(ids) else last_fwd
        out[cid] = stage(back, fwd, levels[n], **specs.get(cid, {}))
    return out


def chapters():
    c = {}
    mini = lambda k, x, lv: foe(k, x, lv, 0)                # story mini-boss (ceo sheet)
    c.update(area([101, 102, 103, 104], M, (701, 7), [2, 3, 4, 5], {
        101: dict(foes=[(7, 460), (24, 760), (7, 880)], extra=[R(67, 4, PRES, 456, 149, lim=(64, 150))]),  # lift
        102: dict(foes=[(7, 380), (38, 620), (7, 840)], save=200),
        103: dict(foes=[(25, 400), (25, 640), (25, 860)]),
        104: dict(extra=mini(47, 600, 7), foes=[(52, 350)])}))
    c.update(area([201, 202, 203, 204], M, V, [5, 6, 7, 8], {
        201: dict(foes=[(26, 380), (39, 620), (26, 860)]),
        202: dict(foes=[(27, 380), (26, 620), (27, 860)], save=200),
        203: dict(foes=[(27, 400), (27, 640), (27, 860)]),
        204: dict(extra=mini(35, 600, 10), foes=[(48, 350)])}))
    c.update(area([301, 302, 304, 303], M, V, [9, 10, 11, 14], {
        301: dict(foes=[(28, 380), (40, 620), (28, 860)], save=200, hazard=740),
        302: dict(foes=[(28, 380), (40, 620), (28, 860)], save=200, hazard=740),
        304: dict(extra=[npc(71, 300)], foes=[(52, 560), (48, 800)]),
        303: dict(extra=[R(58, 0, PRES | RES, 420, level=14)])}))       # no limits: it walks off when beaten
    b59 = [R(59, 0, PRES | RES, 420, level=17, lim=(140, 540)), R(59, 7, RES, 420, level=17)] + \
          [R(51, 0, RES, 420, level=12) for _ in range(4)]          # boss, projectile, four minions
    c.update(area([205, 206, 208, 207], M, (702, 7), [12, 13, 14, 17], {
        205: dict(foes=[(29, 380), (30, 620), (29, 860)], hazard=740),
        206: dict(foes=[(41, 380), (30, 620), (41, 860)], save=200, hazard=740),
        208: dict(foes=[(52, 400), (48, 700)]),
        207: dict(extra=b59)}))
    c.update(area([401, 402, 403, 404], M, V, [15, 16, 19, 17], {
        401: dict(foes=[(31, 380), (42, 620), (31, 860)], hazard=740),
        402: dict(foes=[(32, 380), (42, 620), (7, 860)], save=200, hazard=740),
        403: dict(extra=[R(60, 8, PRES | RES, 420, level=19)]),
        404: dict(extra=[npc(73, 300)], foes=[(52, 600), (48, 800)])}))
    trio = {24: R(61, 10, PRES | RES, 266, level=22),                       # intro actor
            25: R(61, 2, RES, 344, 239, 22), 27: R(61, 2, RES, 266, 159, 22), 29: R(61, 2, RES, 186, 239, 22),
            26: R(61, 6, RES, 344, 239, 22), 28: R(61, 6, RES, 266, 159, 22), 30: R(61, 6, RES, 186, 239, 22),
            31: R(10, 0, PRES | RES, 900)}                                  # story NPC of dialogs 42/43
    c.update(area([105, 106, 107], M, (501, 7), [18, 19, 22], {
        105: dict(foes=[(33, 380), (43, 620), (24, 860)], save=200, hazard=740),
        106: dict(foes=[(33, 380), (43, 620), (24, 860)], save=200, hazard=740),
        107: dict(slots=trio)}))
    c[106][10] = door(980, (107, 8))[1]                     # arrive on the right, east of the trio's NPC
    c[107] = lower(c[107], 80, keep=range(24, 31))          # floor at y=240 (make_maps.FLOOR)
    # 501: the way on to 502 (door at 600, arrival record 24) lies before the barrier, which guards
    # the door to area 8 until quest 29, whose enemies stand in 502-505, is done.
    c[501] = stage((107, 8), (601, 7), 21, save=700, extra=[R(74, 0, PRES | RES, 940, 32), npc(20, 300),
                                                             npc(21, 500)] + door(600, (502, 7)) + [arrive(624)])
    c.update(area([502, 503, 504, 505], (501, 24), V, [21, 22, 22, 23], {
        502: dict(foes=[(34, 380), (44, 620), (34, 860)], hazard=740),
        503: dict(foes=[(34, 380), (44, 620), (34, 860)], hazard=740),
        504: dict(foes=[(52, 400), (48, 700)]),
        505: dict(extra=mini(36, 300, 26), foes=[(52, 700)])}))
    b65 = {22: R(65, 0, PRES | RES, 300, level=31, lim=(90, 480)),         # boss and its three attacks
           23: R(65, 13, RES, 300, level=31), 24: R(65, 14, RES, 300, level=31), 25: R(65, 11, RES, 300, level=31)}
    b66 = {20: R(73, 0, RES, 400), 21: R(10, 4, RES, 400),                  # index-2 companion, index-1 NPC
           22: R(66, 0, PRES | RES, 400, level=33, lim=(10, 610))}
    b66.update({i: R(66, 8, RES, 400, level=33) for i in range(23, 31)})   # index+1..+8 falling objects
    b66[31] = R(66, 10, RES, 400, level=33)                                # index+9 flyer
    c.update(area([601, 602, 603, 604, 605, 606, 607, 608, 609], (501, 8), None,
                  [24, 25, 26, 26, 27, 27, 28, 31, 33], {
        601: dict(extra=[npc(17, 300), npc(18, 450), npc(19, 600)], save=750),
        602: dict(foes=[(37, 380), (45, 620), (37, 860)], hazard=740),
        603: dict(foes=[(37, 380), (45, 620), (37, 860)], hazard=740),
        604: dict(foes=[(50, 380), (46, 620), (37, 860)], hazard=740),
        605: dict(foes=[(50, 380), (46, 620), (37, 860)], hazard=740),
        606: dict(foes=[(52, 400), (48, 700)]),
        607: dict(foes=[(52, 400), (48, 700)]),
        608: dict(slots=b65),
        609: dict(slots=b66)}))
    c[608] = lower(c[608], 128, width=496)                  # floor at y=288; exit within scrollTo(0, 490)
    # Village: NPCs, story NPC in slot 7 (dialogs 18/19 walk it right to the player at the exit door),
    # the exit door that checks items 32/33 and leads to the level select, arrival 18, save point.
    c[0] = player(500) + [npc(5, 280), npc(9, 360), R(10, 0, PRES | RES, 720)] + door(980, M) + \
        [npc(11, 200), npc(13, 120), npc(12, 580), npc(14, 650), npc(15, 800), npc(16, 880), R(69, 0, PRES, 430)] + \
        helpers[:1] + [arrive(956)] + helpers[1:]
    # Specials (no player placement): 701 cutscene followed on slot 8, 702 on slot 5 (camera anchor).
    c[701] = player(120, True) + door(270, V) + [FILL, R(70, 0, PRES | RES, 200)] + helpers
    c[702] = player(240, True) + [R(6, 0, RES, 300), FILL, R(72, 0, RES, 330)] + door(380, V) + helpers
    c[610] = player(480, True) + [npc(k, x) for k, x in ((5, 200), (9, 280), (10, 360), (12, 600), (14, 680),
                                                          (15, 760), (16, 840))]
    return c


def write_scripts():
    for cid, recs in chapters().items():
        data = b''.join(recs)
        with open(os.path.join(OUT, 'script%d.bin' % cid), 'wb') as fh:
            fh.write(struct.pack('>h', len(data)) + data)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write_bank()
    write_scripts()
