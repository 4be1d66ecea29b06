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
    out("/data/instruc.bin", h(0) + h(-1))
    actor(13, "\u5171\u5de5", stats=((120, 40, 10, 8, 6, 6, 5, 8, 12, 5, 5), (2,) * 14, 1, (1, 5, 7, 8), ((1, 1), (2, 1), (4, 1), (3, 2))))
    for i in range(6):
        png("/frame/%d.png" % i, 6, 6, (0xFF, 0xFF, 0xA0, 0xFF))
    png("/frame/errandTip.png", 36, 18, (0xF0, 0xD0, 0x20, 0xFF), cells=3)
    png("/sys/face.png", 20 * 4, 16 * 4, (0xF0, 0xF0, 0xF0, 0xFF), cells=4)
    walls = {(c, 0) for c in range(20)} | {(8, r) for r in range(3, 9)}
    tiles("/map/map1.map", walls)
    midi("/music/scene1.mid")
    scene(39, "\u5171\u5de5\u6751", 1, roles=[(13, 120, 200, 1, 0)], events=[battle_door()])


# ---------------------------------------------------------------- battles
def battle_event(area, scripts, auto=0, flags=0, name=""):
    """an event record (tag 1 body): area x, y, w, h; auto 1 fires on stepping in, 0 on FIRE"""
    data = b(1) + h(flags) + b(2) + utf(name) + b(3) + h(*area) + b(4, auto) + b(5, 0) + b(6, 1)
    return data + b(9) + bytes([len(scripts)]) + b"".join(scripts)


def instruc(records):
    """/data/instruc.bin: records (name, description, item file, row) get the ids 1..N"""
    head, body, offsets = 2 + 2 * len(records), b"", []
    for item_id, (name, desc, item_file, row) in enumerate(records, 1):
        offsets.append(head + len(body) - (2 + 2 * item_id))
        body += h(item_id) + utf(name) + utf(desc) + h(item_file, row)
    return h(len(records)) + h(*offsets) + body + h(-1)


def battle_items():
    """battle consumables and drops: instruc.bin id 1, /data/item13.bin row 1, attribute row 100"""
    attributes = [[0] * 40 for _ in range(154)]
    heal = attributes[100]  # main attribute 12 (额外恢复生命), 50 at either level, no replacements
    heal[15:19] = [50, 51, 50, 51]
    heal[36:40] = [-1, -1, -1, 12]
    out("/data/attribuT.bin", b"".join(h(*row) for row in attributes))
    # item row: -, price, rank, base 3-5, min/max properties, extra property 100 at 100%, -, -, icon, instruc id
    out("/data/item13.bin", b(1) + h(0, 30, 1, 0, 0, 0, 0, 0, 100, 100, -1, 0, -1, 0, 1, 1))
    out("/data/instruc.bin", instruc([("\u56de\u6625\u4e39", "\u6062\u590d\u751f\u547d", 13, 1)]))


def battle():
    png("/sys/slash.png", 32, 32, (0xFF, 0xFF, 0xFF, 0xC0))
    png("/sys/arrow.png", 4 * 11, 12, (0xFF, 0xE0, 0x20, 0xFF), cells=4)
    png("/sys/numdamage.png", 11 * 8, 11, (0xFF, 0x40, 0x40, 0xFF), cells=11)
    png("/sys/numhealth.png", 11 * 8, 11, (0x40, 0xFF, 0x40, 0xFF), cells=11)
    png("/sys/duckcri.png", 40, 2 * 12, (0xFF, 0xFF, 0x80, 0xFF))
    png("/battle/battleback1.png", 240, 320 - 30 - 70, (0x30, 0x40, 0x30, 0xFF))
    png("/frame/bar.png", 4, 9, (0xC0, 0xC0, 0xC0, 0xFF))
    png("/frame/num1.png", 12 * 6, 9, (0xFF, 0xFF, 0xFF, 0xFF), cells=12)
    png("/frame/comFrame.png", 40, 30, (0x50, 0x40, 0x20, 0xFF))
    png("/frame/comStr.png", 2 * 28, 5 * 14, (0xE0, 0xD0, 0x90, 0xFF), cells=2)
    png("/frame/blood.png", 6, 7, (0xFF, 0x00, 0x00, 0xFF))
    for i in range(3):
        png("/frame/star%d.png" % i, 6, 6, (0xFF, 0xFF, 0xA0, 0xFF))
    png("/actor/battlehead.png", 4 * 40, 40, (0x90, 0x70, 0x60, 0xFF), cells=4)
    png("/frame/skillname.png", 48, 4 * 14, (0x60, 0x60, 0x90, 0xFF))
    png("/frame/rolenameframe.png", 56, 18, (0x30, 0x30, 0x60, 0xFF))
    out("/actor/actorattack13.bin", figure("actorattack13.png", 24, 32, 9, (0xD0, 0xA0, 0x60, 0xFF)) + h(-1))
    skill(2, "\u56de\u6625\u672f", aim=2, range_=1, kind=3, power=(100, 110, 120, 130), extra=(30, 40, 50, 60), mp=(8, 9, 10, 11))
    skill(4, "\u70c8\u7130\u9635", aim=1, range_=2, kind=1, power=(100, 110, 120, 130), extra=(0, 0, 0, 0), mp=(30, 32, 34, 36))
    monster(21, "\u5c71\u9b48", 32, 32, hp=400, attack=4, defence=10, gold=10, exp=5, crit=0, dodge=1000)
    monster(22, "\u6811\u7cbe", 32, 32, hp=300, attack=3, defence=20, gold=10, exp=5, crit=0, dodge=1000)
    monster(23, "\u5c0f\u5996", 24, 24, hp=5, attack=2, defence=0, magic_defence=0, gold=25, exp=100,
            drops=((1, 100), (0, 0), (0, 0), (0, 0)), crit=0, dodge=0)
    monster(24, "\u9955\u992e", 40, 40, level=5, hp=2000, attack=600, defence=50, gold=0, exp=0, crit=0, dodge=0)
    battle_items()
    # scene 40: random encounters with monsters 21 and 22 (1 to 4 of them); beside the arrival point three
    # scripted fights that FIRE starts: below two weak ones (opcode 10, then 12/13 test the result), left an
    # opcode-17 fight the story survives, right an opcode-10 boss fight
    won, lost = b(12, 55) + utf("\u51fb\u9000\u4e86\u5c0f\u5996"), b(13, 55) + utf("\u8d25\u4e86\uff0c\u6545\u4e8b\u7ee7\u7eed")
    scene(40, "\u8352\u91ce", 1, battle=((21, 22), 4), events=[
        battle_event((104, 244, 32, 30), [script(0, b(10, 23, 23)), script(1, won), script(2, lost)]),
        battle_event((60, 220, 44, 32), [script(0, b(17, 24)), script(1, lost)]),
        battle_event((136, 220, 44, 32), [script(0, b(10, 24)), script(1, b(12, 55) + utf("\u6218\u80dc\u4e86\u9955\u992e"))]),
    ])


def battle_door():
    """scene 39's bottom right corner leads to the battle scene 40"""
    return battle_event((432, 408, 48, 72), [script(0, b(22, 40) + h(120, 240) + b(1))], auto=1)


if __name__ == "__main__":
    menu()
    intro()
    world()
    battle()
