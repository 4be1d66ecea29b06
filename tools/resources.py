#!/usr/bin/env python3
"""Writes the game's placeholder resources under src/main/resources.

Art is blank: flat images of the sizes the code cuts. Data files follow the
formats the loaders read (big-endian shorts, strings as u2 length + UTF-8).
Run: python3 tools/resources.py
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def out(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def png(path, w, h, rgba=(0x40, 0x40, 0x40, 0xFF), cells=1):
    """a flat w x h image; with cells > 1, side by side cells of alternating shade"""
    shade = bytes(max(0, c - 0x20) for c in rgba[:3]) + bytes(rgba[3:])
    row = b"\0" + b"".join(bytes(rgba) if x * cells // w % 2 == 0 else shade for x in range(w))
    raw = row * h

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    out(path, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
        + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def midi(path):
    """one quiet note, a valid type-0 MIDI file"""
    track = bytes([0x00, 0x90, 60, 0x20, 0x83, 0x60, 0x80, 60, 0x00, 0x00, 0xFF, 0x2F, 0x00])
    out(path, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track)


def text(path, body):
    out(path, body.encode("utf-8"))


# ---------------------------------------------------------------- binary writers
def b(*values):
    """signed bytes"""
    return b"".join(struct.pack(">b", v) if v < 128 else struct.pack(">B", v) for v in values)


def h(*values):
    """big-endian shorts"""
    return b"".join(struct.pack(">h", v) for v in values)


def utf(value):
    data = value.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def frame(parts, rect=None, boxes=()):
    """one frame: parts are (image index, module index, dx, dy, transform); rect the bounds"""
    data = b(0, 0, 0, 0, 0) + b(len(boxes))
    for box in boxes:
        data += b(*box)
    data += b(1) + b(*rect) if rect else b(0)
    data += b(len(parts))
    for part in parts:
        data += b(*part)
    return data


def sprite(images, animations):
    """a sprite block: images are (id, file, [(x, y, w, h)]), animations lists of frames"""
    data = b(len(images))
    for image_id, name, modules in images:
        data += b(image_id) + utf(name) + b(len(modules))
        for module in modules:
            data += bytes(v & 0xFF for v in module)
    data += b(len(animations))
    for frames in animations:
        data += b(0, 0, 0, 0) + b(len(frames))
        for f in frames:
            data += f
    return data


def figure(name, w, h_, animations, rgba=(0x80, 0x60, 0x40, 0xFF), folder="/actor/"):
    """a one-image sprite of w x h, drawn with its feet on the position, each animation two frames"""
    png(folder + name, w, h_, rgba)
    still = frame([(0, 0, -w // 2, -h_, 0)], rect=(-w // 2, -8, w, 8))
    step = frame([(0, 0, -w // 2, -h_ - 1, 0)], rect=(-w // 2, -8, w, 8))
    return sprite([(0, name, [(0, 0, w, h_)])], [[still, step] for _ in range(animations)])


def with_length(block):
    return h(len(block)) + block


# ---------------------------------------------------------------- the menu
def menu():
    text("/txt/config.txt", "moto=0\r\nuseBackLayerCache=0\r\nkeyset=-1,-2,-3,-4,-5,-6,-7\r\n")
    png("/logo/logo.png", 120, 60, (0xC0, 0x30, 0x30, 0xFF))
    png("/logo/logo2.png", 120, 60, (0x30, 0x30, 0xC0, 0xFF))
    png("/frame/loading.png", 30, 12, (0x80, 0x80, 0x80, 0xFF))
    png("/frame/phase.png", 40, 6, (0x60, 0x60, 0x60, 0xFF))
    png("/frame/cover.png", 240, 320, (0x20, 0x30, 0x50, 0xFF))
    png("/frame/lunhui.png", 48, 48, (0x50, 0x50, 0x70, 0xFF))
    png("/frame/menu.png", 64, 6 * 20, (0x90, 0x70, 0x30, 0xFF))
    for i in range(4):
        png("/frame/par%d.png" % i, 4, 4, (0xFF, 0xFF, 0xC0, 0xFF))
    for i in range(2):
        png("/frame/yan%d.png" % i, 3 * 30, 30, (0xA0, 0xA0, 0xA0, 0x80))
    png("/frame/ok.png", 40, 20, (0x30, 0x90, 0x30, 0xFF))
    png("/frame/cancel.png", 40, 20, (0x90, 0x30, 0x30, 0xFF))
    png("/frame/frame1.png", 24, 24, (0x20, 0x40, 0x80, 0xFF))
    midi("/music/cover.mid")
    midi("/music/battle.mid")


# ---------------------------------------------------------------- the intro
def intro():
    png("/flash/cartoonback.png", 240, 480, (0x30, 0x50, 0x30, 0xFF))
    png("/flash/startskill1.png", 121 * 4, 121, (0xE0, 0xE0, 0x40, 0xC0), cells=4)
    png("/flash/startskill2.png", 96 * 4, 96, (0x40, 0xE0, 0xE0, 0xC0), cells=4)
    out("/flash/gonggong.bin", figure("gonggong.png", 24, 40, 6, (0xC0, 0x40, 0x40, 0xFF), "/flash/") + h(-1))
    out("/flash/zhuanxu.bin", figure("zhuanxu.png", 24, 40, 6, (0x40, 0x40, 0xC0, 0xFF), "/flash/") + h(-1))
    monster(20, "\u9b51", 30, 40, level=5, drops=((item_id("\u8349\u836f"), 50), (0, 0), (0, 0), (0, 0)))
    skill(1, "\u706b\u7130", aim=1, range_=1, kind=1)
    skill(3, "\u706d\u795e\u5492", aim=1, range_=2, kind=1)
    png("/frame/dialogframe.png", 24, 24, (0x10, 0x20, 0x40, 0xFF))
    png("/frame/stone.png", 8, 8, (0xFF, 0xFF, 0xFF, 0xFF))
    png("/frame/rolehead.png", 4 * 48, 48, (0x90, 0x70, 0x60, 0xFF), cells=4)


def monster(monster_id, name, w, h_, level=1, hp=60, attack=12, defence=4, gold=20, exp=15, drops=((0, 0),) * 4,
            magic_defence=2, crit=500, dodge=500):
    block = figure("monster%d.png" % monster_id, w, h_, 3, (0x70, 0x30, 0x70, 0xFF), "/monster/")
    stats = h(hp, hp, attack, defence, magic_defence, gold, exp, 0, crit, dodge)
    extra = utf(name) + h(level) + stats + b"".join(h(i, r) for i, r in drops)
    out("/monster/monster%d.bin" % monster_id, h(len(block)) + block + h(len(extra)) + extra)


def skill(skill_id, name, aim=1, range_=1, kind=1, power=(120, 140, 160, 180), extra=(10, 15, 20, 25), mp=(5, 6, 7, 8)):
    png("/skill/skill%d.png" % skill_id, 32, 32, (0xF0, 0xA0, 0x20, 0xC0))
    part = frame([(0, 0, -16, -32, 0)], rect=(-16, -32, 32, 32))
    block = sprite([(0, "skill%d.png" % skill_id, [(0, 0, 32, 32)])], [[part, part, part]])
    data = h(len(block)) + block + h(-1) + utf(name)
    data += b"".join(utf("%s %d" % (name, level)) for level in range(1, 5))
    data += h(*mp) + h(*power) + h(*extra) + h(aim, range_, kind, 0)
    out("/skill/skill%d.bin" % skill_id, data)


# ---------------------------------------------------------------- items
# instruc.bin ids, from 1: (name, description, item file, row in that file, row values {column: value})
# item files: 1-12 equipment by category, 13 consumables, 14 quest items; column 1 price,
# 2 rank, 3-5 base values, 6-7 property counts, 14 icon (the id unless given), 15 the item's instruc id
ITEMS = [
    ("\u8349\u836f", "\u6062\u590d\u5c11\u91cf\u751f\u547d", 13, 1, {1: 30}),
    ("\u7389\u4f69", "\u6751\u957f\u7684\u7389\u4f69", 14, 1, {}),
]
BLANK = ("", "", 13, 0, {})  # an unused id
EXTRA_ROWS = {}  # (item file, row): the 16 values of rows that no ITEMS record names


def items():
    records = b""
    starts = []
    for item_id, (name, desc, item_file, row, _) in enumerate(ITEMS, 1):
        starts.append(2 + 2 * len(ITEMS) + len(records))
        records += h(item_id) + utf(name) + utf(desc) + h(item_file, row)
    offsets = h(*(start - (2 + 2 * item_id) for item_id, start in enumerate(starts, 1)))
    out("/data/instruc.bin", h(len(ITEMS)) + offsets + records + h(-1))
    files = {}
    for (item_file, row), cells in EXTRA_ROWS.items():
        files.setdefault(item_file, {})[row] = cells
    for item_id, (_, _, item_file, row, values) in enumerate(ITEMS, 1):
        rows = files.setdefault(item_file, {})
        cells = [0] * 16
        for column, value in values.items():
            cells[column] = value
        cells[14] = values.get(14, item_id)
        cells[15] = item_id
        rows[row] = cells
    for item_file, rows in files.items():
        out("/data/item%d.bin" % item_file, b(max(rows)) + b"".join(h(*rows.get(r, [0] * 16)) for r in range(1, max(rows) + 1)))


# ---------------------------------------------------------------- the world
def actor(actor_id, name, stats=None, w=16, h_=24, rgba=(0xD0, 0xA0, 0x60, 0xFF)):
    """an actor: 8 animations (walk up/down/left/right, stand up/down/left/right), stats for heroes"""
    block = figure("actor%d.png" % actor_id, w, h_, 8, rgba)
    data = h(len(block)) + block + h(-1) + utf(name)
    if stats:
        base, rates, level, slots, skills = stats
        data += b(1) + h(*base) + h(*rates) + h(level) + h(*slots)
        data += b"".join(h(i, l) for i, l in skills) + h(0)
    else:
        data += b(0)
    out("/actor/actor%d.bin" % actor_id, data)


def tiles(path, wall_cells, gather=()):
    """a tiled map: 24px grass tiles with the given wall cells, which are also walls (tag 11);
    gather points are (x, y, item id, rarity, w, h, quest-only)"""
    cols, rows, size = 20, 20, 24
    png("/map/tiles1.png", 2 * size, size, (0x50, 0x90, 0x40, 0xFF), cells=2)
    data = b(1) + h(cols * size, rows * size) + b(size, size)
    data += b(2) + b(1) + b(1) + utf("tiles1.png")
    data += b(3) + h(2) + h(1) + b(1) + h(0, 0, size, size) + b(0, 0) + h(2) + b(1) + h(size, 0, size, size) + b(0, 0)
    cells = [(c, r, 2 if (c, r) in wall_cells else 1) for c in range(cols) for r in range(rows)]
    data += b(7) + b(1) + h(len(cells)) + b"".join(h(*cell) for cell in cells)
    data += b(11) + h(len(wall_cells)) + b"".join(h(c * size, r * size, size, size) + b(0) for c, r in sorted(wall_cells))
    data += b(12) + b(1) + b(1)
    if gather:
        data += b(5) + b(len(gather)) + b"".join(h(g[2]) + b(*g[3:]) for g in gather)
        data += b(10) + b(len(gather)) + b"".join(h(g[0], g[1]) + b(i) for i, g in enumerate(gather))
    out(path, data + b(-1))


def script(line_id, *body):
    data = b"".join(body)
    return h(line_id) + h(len(data)) + data


# script commands (the cases of GameScene.runCommand)
def say(speaker, text, face=0):
    return b(1, face, speaker) + utf(text)


def choose(*options):
    return b(3) + b"".join(utf(o) for o in options)


def chose(option, then):
    return b(4) + utf(option) + then


def message(text):
    return b(55) + utf(text)


def op(code, *shorts):
    return b(code) + h(*shorts)


def lines(*bodies):
    """a script: its lines numbered from 0"""
    return b(len(bodies)) + b"".join(script(i, body) for i, body in enumerate(bodies))


def event(flags, name, area, scripts, auto=0, locked=0, kind=0):
    return (b(1) + h(flags) + b(2) + utf(name) + b(3) + h(*area) + b(4, auto) + b(5, locked) + b(6, 1)
            + b(12, kind) + b(9) + scripts)


def chat(role_id, scripts):
    return b(1, role_id) + b(5) + scripts


def chest(chest_id, item_ids, x, y, style=1):
    return h(chest_id) + b(0) + b(len(item_ids)) + h(*item_ids) + b(style) + h(x, y)


def switch(slot, x, y, w, h_, scripts, variant=0):
    return h(slot) + b(0, variant, 0) + h(x, y) + b(w, h_) + scripts


def door(door_id, x, y, w, h_, image=0):
    return h(door_id) + b(image) + h(x, y) + b(w, h_)


SCENES = {}


def scene(camp, name, stage, roles=(), events=(), chats=(), chests=(), switches=(), doors=(), battle=None, gather=0, rain=0, music=1):
    SCENES[camp] = dict(locals())  # what quests() appends to
    data = b(0) + b(camp) + utf(name) + b(stage) + b(1 if battle else 0) + b(gather) + b(rain)
    if battle:
        monsters, difficulty = battle
        data += b(len(monsters)) + b(*monsters) + b(difficulty)
    data += b(music) + b(len(events), len(roles), len(chats), len(chests), len(switches), len(doors))
    for event in events:
        data += b(1) + event
    for role_id, x, y, direction, patrol in roles:
        data += b(2) + h(role_id, x, y) + b(direction, patrol)
    for chat in chats:
        data += b(3) + chat
    for chest in chests:
        data += b(5) + chest
    for switch in switches:
        data += b(6) + switch
    for door in doors:
        data += b(7) + door
    out("/event/scene%d.bin" % camp, data + b(-1))


def world():
    out("/data/attribuT.bin", h(*([0] * 40)) * 154)
    actor(13, "\u5171\u5de5", stats=((120, 40, 10, 8, 6, 6, 5, 8, 12, 5, 5), (2,) * 14, 1, (1, 5, 7, 8), ((1, 1), (2, 1), (4, 1), (3, 2))))
    for i in range(6):
        png("/frame/%d.png" % i, 6, 6, (0xFF, 0xFF, 0xA0, 0xFF))
    png("/frame/errandTip.png", 36, 18, (0xF0, 0xD0, 0x20, 0xFF), cells=3)
    png("/sys/face.png", 20 * 4, 16 * 4, (0xF0, 0xF0, 0xF0, 0xFF), cells=4)
    walls = {(c, 0) for c in range(20)} | {(8, r) for r in range(3, 9)}
    tiles("/map/map1.map", walls)
    tiles("/map/map2.map", {(c, 0) for c in range(20)},
          gather=[(60 + 40 * i, 300, 1, 0, 16, 16, 0) for i in range(8)] + [(60, 400, 2, 0, 16, 16, 1)])
    midi("/music/scene1.mid")
    midi("/music/scene2.mid")
    actor(14, "\u6751\u957f", rgba=(0x60, 0x60, 0xA0, 0xFF))
    actor(15, "\u963f\u9752", stats=((100, 60, 6, 9, 10, 10, 4, 6, 10, 5, 8), (2,) * 14, 1, (4, 6, 7, 8), ((1, 1),)),
          rgba=(0x60, 0xA0, 0x60, 0xFF))
    png("/sys/box.png", 2 * 24, 24, (0xA0, 0x70, 0x20, 0xFF), cells=2)
    png("/sys/switch0.png", 2 * 16, 16, (0x80, 0x80, 0x80, 0xFF), cells=2)
    png("/sys/door0.png", 2 * 24, 48, (0x60, 0x40, 0x20, 0xFF), cells=2)
    scene(39, "\u5171\u5de5\u6751", 1, music=1,
          roles=[(13, 120, 200, 1, 0), (14, 120, 264, 0, 0), (15, 360, 120, 1, 0)],
          chats=[chat(14, lines(say(14, "\u4f60\u597d\uff0c\u5e74\u8f7b\u4eba\u3002"),
                                choose("\u5e2e\u5fd9", "\u79bb\u5f00"),
                                chose("\u5e2e\u5fd9", message("\u8c22\u8c22\u4f60\uff01")),
                                chose("\u79bb\u5f00", message("\u6162\u8d70\u3002")))),
                 chat(15, lines(say(15, "\u6211\u4e5f\u53bb\uff01"), op(18, 15)))],
          events=[event(101, "trap", (264, 264, 48, 48), lines(message("\u8e29\u5230\u4e86\u673a\u5173")), auto=1),
                  event(102, "well", (24, 360, 48, 48), lines(
                      op(42, 100), op(43, 1, 1), op(35, 1) + message("\u6709\u8349\u836f"), op(39, 1, 1),
                      op(36, 1) + message("\u8349\u836f\u6ca1\u4e86"), b(41, 1) + h(500) + message("\u5f88\u5bcc\u6709"),
                      op(42, -50)), kind=1),
                  event(103, "stone", (360, 360, 48, 48), lines(message("\u53c8\u8e29\u5230\u4e86")), auto=1, locked=1),
                  event(0, "gate", (420, 420, 48, 48), lines(
                      op(23, 400, 100), op(24), op(64, 5), op(25), op(56), op(57), op(49, 8),
                      message("\u4e0d\u8be5\u770b\u5230"), b(22, 40) + h(120, 120) + b(1))),
                  event(105, "leader", (24, 200, 24, 48), lines(b(66, 15), b(66, 13), op(19, 15))),
                  event(0, "save", (420, 100, 48, 48), lines(op(51)))],
          chests=[chest(1, [1], 48, 96)],
          switches=[switch(1, 300, 48, 16, 16, lines(message("\u673a\u5173\u5f00\u542f\u4e86"), op(34, 1)))],
          doors=[door(1, 384, 216, 24, 48)])
    scene(40, "\u5c71\u8c37", 2, music=2, gather=1, rain=1,
          roles=[(13, 120, 120, 1, 0)],
          events=[event(0, "back", (24, 440, 48, 40), lines(b(22, 39) + h(120, 200) + b(1))),
                  event(0, "title", (420, 440, 48, 40), lines(op(58)))])


# ---------------------------------------------------------------- battles
def battle_event(area, scripts, auto=0, flags=0, name=""):
    """an event record (tag 1 body): area x, y, w, h; auto 1 fires on stepping in, 0 on FIRE"""
    data = b(1) + h(flags) + b(2) + utf(name) + b(3) + h(*area) + b(4, auto) + b(5, 0) + b(6, 1)
    return data + b(9) + bytes([len(scripts)]) + b"".join(scripts)


def battle_items():
    """battle consumables and drops: 回春丹 (item file 13), attribute row 100; row 130 for the swords' 青铜剑"""
    attributes = [[0] * 40 for _ in range(154)]
    heal = attributes[100]  # main attribute 12 (额外恢复生命), 50 at either level, no replacements
    heal[15:19] = [50, 51, 50, 51]
    heal[36:40] = [-1, -1, -1, 12]
    strength = attributes[130]  # the one random property of item file 1 (swords): 力量 +5, always kept
    strength[1], strength[35], strength[15:35], strength[36:40] = 1, 500, [5, 6] * 10, [-1, -1, -1, 2]
    out("/data/attribuT.bin", b"".join(h(*row) for row in attributes))
    # item row: -, price, rank, base 3-5, min/max properties, extra property 100 at 100%, -, -, icon, instruc id
    ITEMS.append(("\u56de\u6625\u4e39", "\u6062\u590d\u751f\u547d", 13, 2,
                  dict(enumerate((0, 30, 1, 0, 0, 0, 0, 0, 100, 100, -1, 0, -1, 0, 1)))))


def battle():
    png("/sys/slash.png", 32, 32, (0xFF, 0xFF, 0xFF, 0xC0))
    png("/sys/arrow.png", 4 * 11, 12, (0xFF, 0xE0, 0x20, 0xFF), cells=4)
    png("/sys/numdamage.png", 11 * 8, 11, (0xFF, 0x40, 0x40, 0xFF), cells=11)
    png("/sys/numhealth.png", 11 * 8, 11, (0x40, 0xFF, 0x40, 0xFF), cells=11)
    png("/sys/duckcri.png", 40, 2 * 12, (0xFF, 0xFF, 0x80, 0xFF))
    png("/battle/battleback1.png", 240, 320 - 30 - 70, (0x30, 0x40, 0x30, 0xFF))
    png("/frame/bar.png", 4, 9, (0xC0, 0xC0, 0xC0, 0xFF))
    png("/frame/comFrame.png", 40, 30, (0x50, 0x40, 0x20, 0xFF))
    png("/frame/comStr.png", 2 * 28, 5 * 14, (0xE0, 0xD0, 0x90, 0xFF), cells=2)
    png("/frame/blood.png", 6, 7, (0xFF, 0x00, 0x00, 0xFF))
    png("/actor/battlehead.png", 4 * 40, 40, (0x90, 0x70, 0x60, 0xFF), cells=4)
    png("/frame/skillname.png", 48, 4 * 14, (0x60, 0x60, 0x90, 0xFF))
    png("/frame/rolenameframe.png", 56, 18, (0x30, 0x30, 0x60, 0xFF))
    out("/actor/actorattack13.bin", figure("actorattack13.png", 24, 32, 9, (0xD0, 0xA0, 0x60, 0xFF)) + h(-1))
    # hero 17 (no scene holds her; the battle tests add her) has no skill until 火焰 at level 2
    actor(17, "\u5c0f\u86ee", stats=((100, 60, 6, 9, 10, 10, 4, 6, 10, 5, 8), (2,) * 14, 1, (4, 6, 7, 8), ((1, 2),)))
    out("/actor/actorattack17.bin", figure("actorattack17.png", 24, 32, 9) + h(-1))
    skill(2, "\u56de\u6625\u672f", aim=2, range_=1, kind=3, power=(100, 110, 120, 130), extra=(30, 40, 50, 60), mp=(8, 9, 10, 11))
    skill(4, "\u70c8\u7130\u9635", aim=1, range_=2, kind=1, power=(100, 110, 120, 130), extra=(0, 0, 0, 0), mp=(30, 32, 34, 36))
    battle_items()
    # every monster drops something: BattleScene.endBattle reads the drops of each one beaten
    monster(21, "\u5c71\u9b48", 32, 32, hp=120, attack=2, defence=10, gold=10, exp=5, crit=0, dodge=1000,
            drops=((item_id("\u8349\u836f"), 30), (0, 0), (0, 0), (0, 0)))
    monster(22, "\u6811\u7cbe", 32, 32, hp=110, attack=2, defence=20, gold=10, exp=5, crit=0, dodge=1000,
            drops=((item_id("\u56de\u6625\u4e39"), 20), (0, 0), (0, 0), (0, 0)))
    monster(23, "\u5c0f\u5996", 24, 24, hp=5, attack=2, defence=0, magic_defence=0, gold=25, exp=100,
            drops=((item_id("\u56de\u6625\u4e39"), 100), (0, 0), (0, 0), (0, 0)), crit=0, dodge=0)
    # the boss outlasts a level 2 hero; a hero of level 4 or 5 (the fight below gives a level at a time) can beat it
    monster(24, "\u9955\u992e", 40, 40, level=5, hp=300, attack=80, defence=10, gold=200, exp=300, crit=0, dodge=0,
            drops=((item_id("\u56de\u6625\u4e39"), 100), (0, 0), (0, 0), (0, 0)))
    # scene 41: random encounters with monsters 21 and 22 (1 to 4 of them); beside the arrival point three
    # scripted fights that FIRE starts: below two weak ones (opcode 10, then 12/13 test the result), left an
    # opcode-17 fight the story survives, right an opcode-10 boss fight
    won, lost = b(12, 55) + utf("\u51fb\u9000\u4e86\u5c0f\u5996"), b(13, 55) + utf("\u8d25\u4e86\uff0c\u6545\u4e8b\u7ee7\u7eed")
    scene(41, "\u8352\u91ce", 1, battle=((21, 22), 4), events=[
        battle_event((104, 244, 32, 30), [script(0, b(10, 23, 23)), script(1, won), script(2, lost)]),
        battle_event((60, 220, 44, 32), [script(0, b(17, 24)), script(1, lost)]),
        battle_event((136, 220, 44, 32), [script(0, b(10, 24)), script(1, b(12, 55) + utf("\u6218\u80dc\u4e86\u9955\u992e"))]),
    ])
    village = SCENES[39]
    village["events"] = list(village["events"]) + [battle_door()]
    scene(**village)


def battle_door():
    """scene 39's bottom left corner leads to the battle scene 41"""
    return battle_event((0, 432, 24, 48), [script(0, b(22, 41) + h(120, 240) + b(1))], auto=1)


# ---------------------------------------------------------------- equipment, materials, forge, the menu
def item_row(rank, icon, serial, attack=(0, 0), defence=0, price=10, properties=0):
    """one row of /data/item<n>.bin: 16 shorts; that many random properties (6, 7), no extra ones (8, 10, 12 = -1)"""
    return (0, price, rank, attack[0], attack[1], defence, properties, properties, -1, 0, -1, 0, -1, 0, icon, serial)


def item_file(n, rows):
    """rows of an item file that no ITEMS record names (items() writes them with the rest)"""
    for row, cells in enumerate(rows, 1):
        EXTRA_ROWS.setdefault((n, row), list(cells))


def put(item_id, name, desc, item_file_, row, cells):
    """an ITEMS record at a fixed id; the ids below it that are still free get blank records"""
    while len(ITEMS) < item_id:
        ITEMS.append(BLANK)
    ITEMS[item_id - 1] = (name, desc, item_file_, row, dict(enumerate(cells)))


# ids 101.. are the equipment menu's; other ranges belong to other parts of the game
EQUIP_ITEMS = {
    # equipment: item file = category (hero 13's slots take 1, 5, 7, 8), row, rank (level needed)
    101: ("\u94c1\u5251", "\u4e00\u628a\u94c1\u5251", 1, 1),
    102: ("\u9752\u94dc\u5251", "\u4e94\u7ea7\u624d\u80fd\u7528\u7684\u5251", 1, 2),
    103: ("\u5e03\u8863", "\u4e00\u4ef6\u5e03\u8863", 5, 1),
    # materials: categories 8..12 are the forge's five columns
    111: ("\u94c1\u77ff", "\u953b\u9020\u6750\u6599", 8, 1),
    112: ("\u6728\u6750", "\u953b\u9020\u6750\u6599", 9, 1),
    113: ("\u517d\u76ae", "\u953b\u9020\u6750\u6599", 10, 1),
    114: ("\u6c34\u6676", "\u953b\u9020\u6750\u6599", 11, 1),
    115: ("\u7075\u77f3", "\u953b\u9020\u6750\u6599", 12, 1),
}
# forged items: recipe r makes a row 7.. (SaveData.forgeLevel + 6) of /data/item<r>.bin, named by id 116 + r
FORGED = ["\u7cbe\u94a2\u5200", "\u7cbe\u94a2\u5251", "\u7cbe\u94a2\u67aa", "\u7cbe\u94a2\u65a7",
          "\u7cbe\u94a2\u7532", "\u7cbe\u94a2\u76fe", "\u7cbe\u94a2\u76d4", "\u7cbe\u94a2\u6756"]
# recipe r: materials per column (categories 8..12), then the main column
FORGE = [(2, 1, 0, 0, 0, 0), (1, 1, 0, 0, 0, 0), (2, 0, 1, 0, 0, 0), (3, 0, 0, 0, 0, 0),
         (0, 0, 2, 0, 0, 2), (0, 1, 1, 0, 0, 2), (0, 0, 1, 1, 0, 3), (0, 1, 0, 1, 1, 1)]


# scene 39's chest at (168, 300) (FIRE opens it): the items the equipment menu's tests use
EQUIP_CHEST = chest(2, [101, 102, 103, 111, 111, 111, 112, 112], 168, 300)


def equipment():
    records = dict(EQUIP_ITEMS)
    # a second hero, for the menu's LEFT/RIGHT between heroes (hero 13's stats, skills 1 and 3)
    actor(16, "\u7941\u6b4c", stats=((100, 60, 8, 8, 10, 10, 4, 6, 10, 5, 5), (2,) * 14, 1, (1, 5, 7, 8), ((1, 1), (3, 1))),
          rgba=(0x60, 0xA0, 0xD0, 0xFF))
    for r, name in enumerate(FORGED):
        records[116 + r] = (name, "\u953b\u9020\u7684\u88c5\u5907", r, 7)
    weapon = lambda r: r in (0, 1, 2, 3, 7)
    for r in range(8):
        rows = [item_row(1, 1 + r, 116 + r, attack=(4, 8) if weapon(r) else (0, 0), defence=0 if weapon(r) else 5)] * 6
        if r == 1:
            rows[0] = item_row(1, 1, 101, attack=(10, 20))
            rows[1] = item_row(5, 2, 102, attack=(30, 40), properties=1)
        if r == 5:
            rows[0] = item_row(1, 3, 103, defence=8)
        forged = item_row(1, 1 + r, 116 + r, attack=(20, 30) if weapon(r) else (0, 0), defence=0 if weapon(r) else 20, price=100)
        item_file(r, rows + [forged] * 3)
    for c in range(5):
        item_file(8 + c, [item_row(1, 9 + c, 111 + c, attack=(1, 2), defence=1, price=5)])
    out("/data/forge.bin", b"".join(h(0) + b(*recipe) for recipe in FORGE))
    for item_id_, (name, desc, item_file_, row) in sorted(records.items()):
        put(item_id_, name, desc, item_file_, row, EXTRA_ROWS.pop((item_file_, row)))
    village = SCENES[39]
    village["chests"] = list(village["chests"]) + [EQUIP_CHEST]
    scene(**village)

    png("/frame/title.png", 80, 6 * 16, (0xE0, 0xC0, 0x60, 0xFF))
    png("/frame/titleframe.png", 120, 24, (0x60, 0x40, 0x20, 0xFF))
    png("/frame/dragon.png", 30, 20, (0xC0, 0x80, 0x20, 0xFF))
    png("/frame/menuback.png", 80, 200, (0x30, 0x30, 0x50, 0xFF))
    png("/frame/menuframe.png", 76, 20, (0x80, 0x80, 0xC0, 0x80))
    png("/frame/menustr.png", 2 * 60, 7 * 20, (0xF0, 0xF0, 0xF0, 0xFF), cells=2)
    png("/frame/menusys.png", 2 * 60, 3 * 20, (0xF0, 0xF0, 0xF0, 0xFF), cells=2)
    png("/frame/ifmusic.png", 2 * 60, 2 * 20, (0xF0, 0xF0, 0xF0, 0xFF), cells=2)
    png("/frame/ifexit.png", 2 * 60, 2 * 20, (0xF0, 0xF0, 0xF0, 0xFF), cells=2)
    png("/frame/levelnum.png", 10 * 10, 13, (0xFF, 0xFF, 0x80, 0xFF), cells=10)
    png("/frame/level.png", 20, 14, (0xFF, 0xFF, 0x80, 0xFF))
    png("/frame/huabian.png", 100, 6, (0xC0, 0xA0, 0x40, 0xFF))
    png("/frame/statusstr.png", 40, 12 * 14, (0xF0, 0xF0, 0xF0, 0xFF))
    png("/frame/arrow.png", 12, 15, (0xF0, 0xF0, 0x40, 0xFF))
    png("/frame/nameframe.png", 2 * 50, 24, (0x40, 0x60, 0x90, 0xFF), cells=2)
    png("/frame/equip.png", 150, 180, (0x30, 0x40, 0x60, 0xFF))
    png("/frame/arr.png", 10, 10, (0xF0, 0xF0, 0x40, 0xFF))
    png("/frame/nameframe1.png", 2 * 44, 20, (0x40, 0x60, 0x90, 0xFF), cells=2)
    png("/frame/biankuang.png", 70, 8, (0xC0, 0xA0, 0x40, 0xFF))
    png("/frame/equipName.png", 40, 8 * 12, (0xF0, 0xF0, 0xF0, 0xFF))
    png("/frame/materialName.png", 40, 5 * 12, (0xF0, 0xF0, 0xF0, 0xFF))
    png("/frame/forge.png", 60, 24, (0xC0, 0x40, 0x20, 0xFF))
    for i in range(3):
        png("/frame/star%d.png" % i, 6, 6, (0xFF, 0xFF, 0xA0, 0xFF))


# ---------------------------------------------------------------- shop, memory game and quests
# The shop's fixed consumables stock (ShopScreen.itemIdTable) are instruc ids 127..138: unused ids
# below them are filled with blank records. Equipment stock is row 1 of item files 0-7, materials
# row 1 of files 8-12 (ShopScreen picks a file and a row below its category).
SHOP_CONSUMABLES = [("\u91d1\u521b\u836f", 20), ("\u56de\u6c14\u4e39", 30), ("\u5927\u8fd8\u4e39", 60),
                    ("\u89e3\u6bd2\u8349", 15), ("\u6e05\u5fc3\u6563", 25), ("\u8fd8\u9b42\u9999", 120),
                    ("\u96ea\u83b2", 80), ("\u4eba\u53c2", 90), ("\u7075\u829d", 100),
                    ("\u4f55\u9996\u4e4c", 110), ("\u4ed9\u6843", 150), ("\u4e5d\u8f6c\u4e39", 240)]
SHOP_EQUIPMENT = ["\u6728\u5251", "\u94c1\u5251", "\u957f\u67aa", "\u6cd5\u6756", "\u77ed\u5200", "\u5e03\u8863", "\u76ae\u7532", "\u62a4\u7b26",
                  "\u94c1\u77ff", "\u517d\u76ae", "\u6728\u6750", "\u7075\u77f3", "\u4e1d\u7ebf"]


def item_id(name):
    return [row[0] for row in ITEMS].index(name) + 1


def quest_chat(role_id, scripts, offers=(), errands=()):
    """a chat with errand tips: offers are errand ids shown as available, errands those shown as taken"""
    tips = [v for errand in offers for v in (0, errand)]
    return b(1, role_id) + b(2, len(tips)) + h(*tips) + b(3, len(errands)) + b(*errands) + b(5) + scripts


def errand(errand_id, name, note, kind, target, count, money, exp, item1=0, item2=0):
    return b(errand_id) + utf(name) + utf(note) + h(kind, target, count, money, exp, item1, item2)


def quests():
    png("/frame/itemframe.png", 24, 24, (0x30, 0x40, 0x60, 0xFF))
    png("/frame/materialFrame.png", 28, 28, (0x50, 0x50, 0x50, 0xFF))
    png("/frame/moneyframe.png", 64, 21, (0x60, 0x50, 0x20, 0xFF))
    png("/frame/headframe.png", 24, 24, (0x20, 0x30, 0x60, 0xFF))
    png("/frame/num1.png", 12 * 6, 9, (0xFF, 0xFF, 0xFF, 0xFF), cells=12)
    png("/sys/itemicon.png", 8 * 24, 16 * 24, (0xA0, 0x80, 0x60, 0xFF), cells=8)
    used = {(row[2], row[3]) for row in ITEMS} | set(EXTRA_ROWS)
    for item_file, name in enumerate(SHOP_EQUIPMENT):
        if (item_file, 1) not in used:
            base = {3: 8, 4: 14} if item_file < 5 else {5: 6} if item_file < 8 else {}
            ITEMS.append((name, name, item_file, 1, {**base, 1: 40 + 10 * item_file, 2: 1, 8: -1, 10: -1, 12: -1, 14: 1 + item_file % 8}))
    assert len(ITEMS) < 127
    ITEMS.extend([BLANK] * (126 - len(ITEMS)))
    row = max(r for f, r in used if f == 13)
    for i, (name, price) in enumerate(SHOP_CONSUMABLES, 1):
        ITEMS.append((name, name, 13, row + i, {1: price, 8: -1, 10: -1, 12: -1, 14: 1 + i % 8}))
    items()
    jade, herb = item_id("\u7389\u4f69"), item_id("\u8349\u836f")
    out("/event/errand.bin", errand(1, "\u5bfb\u627e\u7389\u4f69", "\u6751\u5987\u7684\u7389\u4f69\u4e22\u5728\u5c71\u8c37\u91cc\u4e86\uff0c\u53bb\u5c71\u8c37\u628a\u5b83\u627e\u56de\u6765\u3002", 0, jade, 1, 100, 200, herb)
        + errand(2, "\u62a4\u9001\u963f\u79c0", "\u963f\u79c0\u5728\u6751\u91cc\u7b49\u7740\uff0c\u5e26\u5979\u56de\u5230\u5976\u5976\u8eab\u8fb9\u3002", 2, 36, 1, 60, 80)
        + errand(3, "\u8ba8\u4f10\u9b51", "\u5c71\u8c37\u91cc\u7684\u9b51\u4f24\u4e86\u4eba\uff0c\u6740\u4e24\u53ea\u3002", 1, 20, 2, 80, 60, item_id("\u91d1\u521b\u836f"))
        + b(-1))
    for actor_id, name in ((31, "\u5546\u4eba"), (32, "\u8001\u8005"), (33, "\u6751\u5987"), (34, "\u730e\u4eba"), (35, "\u8001\u5987"), (36, "\u963f\u79c0")):
        actor(actor_id, name, rgba=(0x40 + 0x18 * (actor_id - 30), 0x80, 0x80, 0xFF))
    village = SCENES[39]
    village["roles"] = list(village["roles"]) + [(31, 120, 440, 1, 0), (32, 180, 440, 1, 0), (33, 240, 440, 1, 0),
                                                 (34, 300, 440, 1, 0), (35, 360, 440, 1, 0), (36, 180, 360, 1, 0)]
    village["chats"] = list(village["chats"]) + [
        chat(31, lines(say(31, "\u5ba2\u5b98\u8981\u70b9\u4ec0\u4e48\uff1f"), choose("\u4e70\u836f", "\u4e70\u88c5\u5907", "\u4e70\u6750\u6599", "\u5356\u4e1c\u897f"),
                       chose("\u4e70\u836f", b(63, 1, 3, 0)), chose("\u4e70\u88c5\u5907", b(63, 0, 1, 0)),
                       chose("\u4e70\u6750\u6599", b(63, 2, 1, 0)), chose("\u5356\u4e1c\u897f", b(63, 1, 1, 1)),
                       say(31, "\u6b22\u8fce\u518d\u6765\u3002"))),
        chat(32, lines(say(32, "\u5e74\u8f7b\u4eba\uff0c\u6765\u8003\u8003\u4f60\u7684\u8bb0\u6027\u3002"), b(31, 0, 1),
                       b(32) + say(32, "\u597d\u8bb0\u6027\uff01\u8fd9\u4e9b\u62ff\u53bb\u3002"), b(32) + op(42, 200),
                       b(33) + message("\u518d\u63a5\u518d\u5389\u3002"))),
        quest_chat(33, lines(b(28, 1) + say(33, "\u8c22\u8c22\u4f60\u627e\u56de\u4e86\u7389\u4f69\u3002"),
                             b(27, 1) + b(59, 1, 0) + say(33, "\u7389\u4f69\u5c31\u6389\u5728\u5c71\u8c37\u91cc\u3002"),
                             b(27, 1) + b(59, 1, 1) + b(30, 1),
                             b(26, 1) + say(33, "\u6211\u7684\u7389\u4f69\u4e22\u5728\u5c71\u8c37\u91cc\u4e86\uff0c\u80fd\u5e2e\u6211\u627e\u56de\u6765\u5417\uff1f"),
                             b(26, 1) + b(29, 1)), offers=[1], errands=[1]),
        quest_chat(34, lines(b(28, 3) + say(34, "\u5c71\u8c37\u6e05\u51c0\u591a\u4e86\uff0c\u591a\u8c22\u3002"),
                             b(65, 3) + b(27, 3) + b(59, 3, 0) + say(34, "\u8fd8\u6ca1\u6740\u591f\u4e24\u53ea\u9b51\u3002"),
                             b(65, 3) + b(27, 3) + b(59, 3, 1) + b(30, 3),
                             b(26, 3) + say(34, "\u5c71\u8c37\u91cc\u7684\u9b51\u4f24\u4e86\u4eba\uff0c\u53bb\u6740\u4e24\u53ea\u6765\u3002"),
                             b(26, 3) + b(29, 3)), offers=[3], errands=[3]),
        quest_chat(35, lines(b(28, 2) + say(35, "\u963f\u79c0\u5230\u5bb6\u4e86\uff0c\u8c22\u8c22\u4f60\u3002"),
                             b(27, 2) + b(59, 2, 0) + say(35, "\u963f\u79c0\u5728\u6751\u91cc\uff0c\u5e26\u5979\u56de\u6765\u5427\u3002"),
                             b(27, 2) + b(59, 2, 1) + b(30, 2),
                             b(26, 2) + say(35, "\u6211\u5b59\u5973\u963f\u79c0\u8fd8\u5728\u6751\u91cc\uff0c\u5e2e\u6211\u5e26\u5979\u56de\u6765\u3002"),
                             b(26, 2) + b(29, 2)), offers=[2], errands=[2]),
        chat(36, lines(b(27, 2) + b(59, 2, 0) + say(36, "\u5976\u5976\u8ba9\u4f60\u6765\u63a5\u6211\uff1f\u8d70\u5427\u3002"),
                       b(27, 2) + b(59, 2, 0) + b(60, 2),
                       b(65, 2) + b(26, 2) + say(36, "\u6211\u5728\u7b49\u5976\u5976\u3002")))]
    # FIRE east of the door sends 村妇 to the valley (opcode 62); her chat, with its tip, stays in the village
    village["events"] = list(village["events"]) + [event(0, "away", (420, 280, 48, 48), lines(op(62, 33, 400, 200, 1, 0, 40)))]
    scene(**village)
    # the hunter's 魑 are in the valley: FIRE in front of its arrival point fights one (opcode 17: a defeat is survived)
    png("/battle/battleback2.png", 240, 320 - 30 - 70, (0x40, 0x40, 0x30, 0xFF))
    valley = SCENES[40]
    valley["events"] = list(valley["events"]) + [battle_event((104, 124, 32, 30), [script(0, b(17, 20))])]
    scene(**valley)


if __name__ == "__main__":
    menu()
    intro()
    world()
    battle()
    equipment()
    quests()
