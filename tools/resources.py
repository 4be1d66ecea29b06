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
    monster(20, "\u9b51", 30, 40, level=5)
    skill(1, "\u706b\u7130", aim=1, range_=1, kind=1)
    skill(3, "\u706d\u795e\u5492", aim=1, range_=2, kind=1)
    png("/frame/dialogframe.png", 24, 24, (0x10, 0x20, 0x40, 0xFF))
    png("/frame/stone.png", 8, 8, (0xFF, 0xFF, 0xFF, 0xFF))
    png("/frame/rolehead.png", 4 * 48, 48, (0x90, 0x70, 0x60, 0xFF), cells=4)


def monster(monster_id, name, w, h_, level=1, hp=60, attack=12, defence=4, gold=20, exp=15, drops=((0, 0),) * 4):
    block = figure("monster%d.png" % monster_id, w, h_, 3, (0x70, 0x30, 0x70, 0xFF), "/monster/")
    stats = h(hp, hp, attack, defence, 2, gold, exp, 0, 500, 500)
    extra = utf(name) + h(level) + stats + b"".join(h(i, r) for i, r in drops)
    out("/monster/monster%d.bin" % monster_id, h(len(block)) + block + h(len(extra)) + extra)


def skill(skill_id, name, aim=1, range_=1, kind=1, power=(120, 140, 160, 180), extra=(10, 15, 20, 25), mp=(5, 6, 7, 8)):
    png("/skill/skill%d.png" % skill_id, 32, 32, (0xF0, 0xA0, 0x20, 0xC0))
    part = frame([(0, 0, -16, -32, 0)], rect=(-16, -32, 32, 32))
    block = sprite([(0, "skill%d.png" % skill_id, [(0, 0, 32, 32)])], [[part, part, part]])
    data = h(len(block)) + block + h(-1) + utf(name)
    data += b"".join(utf("%s %d" % (name, level)) for level in range(1, 5))
    data += h(*power) + h(*extra) + h(*mp) + h(aim, range_, kind, 0)
    out("/skill/skill%d.bin" % skill_id, data)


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


def tiles(path, wall_cells):
    """a tiled map: 24px grass tiles with the given wall cells, which are also walls (tag 11)"""
    cols, rows, size = 20, 20, 24
    png("/map/tiles1.png", 2 * size, size, (0x50, 0x90, 0x40, 0xFF), cells=2)
    data = b(1) + h(cols * size, rows * size) + b(size, size)
    data += b(2) + b(1) + b(1) + utf("tiles1.png")
    data += b(3) + h(2) + h(1) + b(1) + h(0, 0, size, size) + b(0, 0) + h(2) + b(1) + h(size, 0, size, size) + b(0, 0)
    cells = [(c, r, 2 if (c, r) in wall_cells else 1) for c in range(cols) for r in range(rows)]
    data += b(7) + b(1) + h(len(cells)) + b"".join(h(*cell) for cell in cells)
    data += b(11) + h(len(wall_cells)) + b"".join(h(c * size, r * size, size, size) + b(0) for c, r in sorted(wall_cells))
    data += b(12) + b(1) + b(1)
    out(path, data + b(-1))


def script(line_id, *body):
    data = b"".join(body)
    return h(line_id) + h(len(data)) + data


def scene(camp, name, stage, roles=(), events=(), chats=(), chests=(), switches=(), doors=(), battle=None, gather=0, rain=0, music=1):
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
    # /data/instruc.bin is written by instruc() from every part's records (see __main__)
    actor(13, "\u5171\u5de5", stats=((120, 40, 10, 8, 6, 6, 5, 8, 12, 5, 5), (2,) * 14, 1, (1, 5, 7, 8), ((1, 1),)))
    for i in range(6):
        png("/frame/%d.png" % i, 6, 6, (0xFF, 0xFF, 0xA0, 0xFF))
    png("/frame/errandTip.png", 36, 18, (0xF0, 0xD0, 0x20, 0xFF), cells=3)
    png("/sys/face.png", 20 * 4, 16 * 4, (0xF0, 0xF0, 0xF0, 0xFF), cells=4)
    walls = {(c, 0) for c in range(20)} | {(8, r) for r in range(3, 9)}
    tiles("/map/map1.map", walls)
    midi("/music/scene1.mid")
    scene(39, "\u5171\u5de5\u6751", 1, roles=[(13, 120, 200, 1, 0)], chests=SCENE39_CHESTS)


# ---------------------------------------------------------------- equipment, materials, forge, the menu
def item_row(rank, icon, serial, attack=(0, 0), defence=0, price=10):
    """one row of /data/item<n>.bin: 16 shorts; no random properties (6, 7 = 0; 8, 10, 12 = -1)"""
    return (0, price, rank, attack[0], attack[1], defence, 0, 0, -1, 0, -1, 0, -1, 0, icon, serial)


def item_file(n, rows):
    out("/data/item%d.bin" % n, b(len(rows)) + b"".join(h(*row) for row in rows))


def instruc(records):
    """/data/instruc.bin from {id: (name, desc, itemFile, row)}; ids run from 1, a gap gets a blank record"""
    count = max(records) if records else 0
    body, offsets = b"", []
    for i in range(1, count + 1):
        name, desc, item_file_, row = records.get(i, ("", "", 14, 1))
        offsets.append(2 + 2 * count + len(body) - (2 + 2 * i))  # loadInstruction skips from after the offset
        body += h(i) + utf(name) + utf(desc) + h(item_file_, row)
    out("/data/instruc.bin", h(count) + h(*offsets) + body + h(-1))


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
# forged items: recipe r makes a row 7.. (SaveData.gameSpeed + 6) of /data/item<r>.bin, named by id 120 + r
FORGED = ["\u7cbe\u94a2\u5200", "\u7cbe\u94a2\u5251", "\u7cbe\u94a2\u67aa", "\u7cbe\u94a2\u65a7",
          "\u7cbe\u94a2\u7532", "\u7cbe\u94a2\u76fe", "\u7cbe\u94a2\u76d4", "\u7cbe\u94a2\u6756"]
# recipe r: materials per column (categories 8..12), then the main column
FORGE = [(2, 1, 0, 0, 0, 0), (1, 1, 0, 0, 0, 0), (2, 0, 1, 0, 0, 0), (3, 0, 0, 0, 0, 0),
         (0, 0, 2, 0, 0, 2), (0, 1, 1, 0, 0, 2), (0, 0, 1, 1, 0, 3), (0, 1, 0, 1, 1, 1)]


# scene 39's chest just below the hero's start (FIRE opens it): the items the equipment menu's tests use
SCENE39_CHESTS = [h(1) + b(0) + b(8) + h(101, 102, 103, 111, 111, 111, 112, 112) + b(1) + h(112, 202)]


def equipment():
    records = dict(EQUIP_ITEMS)
    png("/sys/box.png", 2 * 24, 24, (0x90, 0x60, 0x20, 0xFF), cells=2)
    # a second hero, for the menu's LEFT/RIGHT between heroes (hero 13's stats, skills 1 and 3)
    actor(14, "\u7941\u6b4c", stats=((100, 60, 8, 8, 10, 10, 4, 6, 10, 5, 5), (2,) * 14, 1, (1, 5, 7, 8), ((1, 1), (3, 1))),
          rgba=(0x60, 0xA0, 0xD0, 0xFF))
    for r, name in enumerate(FORGED):
        records[120 + r] = (name, "\u953b\u9020\u7684\u88c5\u5907", r, 7)
    weapon = lambda r: r in (0, 1, 2, 3, 7)
    for r in range(8):
        rows = [item_row(1, 1 + r, 120 + r, attack=(4, 8) if weapon(r) else (0, 0), defence=0 if weapon(r) else 5)] * 6
        if r == 1:
            rows[0] = item_row(1, 1, 101, attack=(10, 20))
            rows[1] = item_row(5, 2, 102, attack=(30, 40))
        if r == 5:
            rows[0] = item_row(1, 3, 103, defence=8)
        forged = item_row(1, 1 + r, 120 + r, attack=(20, 30) if weapon(r) else (0, 0), defence=0 if weapon(r) else 20, price=100)
        item_file(r, rows + [forged] * 3)
    for c in range(5):
        item_file(8 + c, [item_row(1, 9 + c, 111 + c, attack=(1, 2), defence=1, price=5)])
    out("/data/forge.bin", b"".join(h(0) + b(*recipe) for recipe in FORGE))

    png("/frame/title.png", 80, 6 * 16, (0xE0, 0xC0, 0x60, 0xFF))
    png("/frame/titleframe.png", 120, 24, (0x60, 0x40, 0x20, 0xFF))
    png("/frame/dragon.png", 30, 20, (0xC0, 0x80, 0x20, 0xFF))
    png("/frame/menuback.png", 80, 200, (0x30, 0x30, 0x50, 0xFF))
    png("/frame/menuframe.png", 76, 20, (0x80, 0x80, 0xC0, 0x80))
    png("/frame/menustr.png", 2 * 60, 7 * 20, (0xF0, 0xF0, 0xF0, 0xFF), cells=2)
    png("/frame/menusys.png", 2 * 60, 3 * 20, (0xF0, 0xF0, 0xF0, 0xFF), cells=2)
    png("/frame/ifmusic.png", 2 * 60, 2 * 20, (0xF0, 0xF0, 0xF0, 0xFF), cells=2)
    png("/frame/ifexit.png", 2 * 60, 2 * 20, (0xF0, 0xF0, 0xF0, 0xFF), cells=2)
    png("/frame/num1.png", 12 * 6, 9, (0xFF, 0xFF, 0xFF, 0xFF), cells=12)
    png("/frame/levelnum.png", 10 * 10, 13, (0xFF, 0xFF, 0x80, 0xFF), cells=10)
    png("/frame/level.png", 20, 14, (0xFF, 0xFF, 0x80, 0xFF))
    png("/frame/bar.png", 8, 9, (0xA0, 0xA0, 0xA0, 0xFF))
    png("/sys/slash.png", 6, 9, (0xFF, 0xFF, 0xFF, 0xFF))
    png("/frame/headframe.png", 24, 24, (0x60, 0x40, 0x20, 0xFF))
    png("/frame/huabian.png", 100, 6, (0xC0, 0xA0, 0x40, 0xFF))
    png("/frame/statusstr.png", 40, 12 * 14, (0xF0, 0xF0, 0xF0, 0xFF))
    png("/frame/arrow.png", 12, 15, (0xF0, 0xF0, 0x40, 0xFF))
    png("/frame/nameframe.png", 2 * 50, 24, (0x40, 0x60, 0x90, 0xFF), cells=2)
    png("/frame/skillname.png", 40, 4 * 14, (0xF0, 0xF0, 0xF0, 0xFF))
    png("/frame/equip.png", 150, 180, (0x30, 0x40, 0x60, 0xFF))
    png("/frame/arr.png", 10, 10, (0xF0, 0xF0, 0x40, 0xFF))
    png("/frame/materialFrame.png", 24, 24, (0x50, 0x50, 0x50, 0xFF))
    png("/frame/itemframe.png", 24, 24, (0x20, 0x30, 0x50, 0xFF))
    png("/sys/itemicon.png", 8 * 20, 2 * 20, (0xC0, 0x90, 0x50, 0xFF), cells=8)
    png("/frame/moneyframe.png", 80, 18, (0x80, 0x60, 0x20, 0xFF))
    png("/frame/nameframe1.png", 2 * 44, 20, (0x40, 0x60, 0x90, 0xFF), cells=2)
    png("/frame/biankuang.png", 70, 8, (0xC0, 0xA0, 0x40, 0xFF))
    png("/frame/equipName.png", 40, 8 * 12, (0xF0, 0xF0, 0xF0, 0xFF))
    png("/frame/materialName.png", 40, 5 * 12, (0xF0, 0xF0, 0xF0, 0xFF))
    png("/frame/forge.png", 60, 24, (0xC0, 0x40, 0x20, 0xFF))
    for i in range(3):
        png("/frame/star%d.png" % i, 6, 6, (0xFF, 0xFF, 0xA0, 0xFF))
    return records


if __name__ == "__main__":
    menu()
    intro()
    world()
    instruc(equipment())
