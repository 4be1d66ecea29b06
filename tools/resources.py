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


def png(path, w, h, rgba=(0x40, 0x40, 0x40, 0xFF)):
    """a flat w x h image of one colour"""
    row = b"\0" + bytes(rgba) * w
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


if __name__ == "__main__":
    menu()
