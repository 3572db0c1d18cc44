#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources from the sources beside this script.

The text files (tools/text_<code>.txt) hold one section per "[n]" header. Sections 0 and 1 are
"index=text" lines (missing indexes are empty strings); the other sections hold one string per
line. "\\n" in a text is a line break. The levels, sprite data, sounds and blank placeholder
images are described in this file. Run it after changing any of them.
"""
import math, os, struct, wave, io, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")
LANGUAGES = ["en", "fr"]


def utf(s):
    data = s.encode("utf-8")  # modified UTF-8 differs only for NUL and supplementary characters
    return struct.pack(">H", len(data)) + data


def strings(items):
    return struct.pack(">h", len(items)) + b"".join(utf(s) for s in items)


def read_text(path):
    sections = {}
    current = None
    for raw in open(path, encoding="utf-8").read().split("\n"):
        line = raw.rstrip("\r")
        if line.startswith("#") or (not line.strip() and current not in (0, 1)):
            continue
        if line.startswith("[") and line.rstrip().endswith("]"):
            current = int(line.strip()[1:-1])
            sections[current] = {} if current in (0, 1) else []
            continue
        text = line.replace("\\n", "\n")
        if current in (0, 1):
            if not line.strip():
                continue
            key, _, value = text.partition("=")
            sections[current][int(key)] = value
        else:
            sections[current].append(text)
    out = b""
    for number in range(max(sections) + 1):
        section = sections.get(number, [])
        if isinstance(section, dict):
            section = [section.get(i, "") for i in range(max(section) + 1 if section else 0)]
        out += strings(section)
    return out


def png(width, height):
    raw = b"".join(b"\0" + b"\0\0\0\0" * width for _ in range(height))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def image(width, height):
    data = png(width, height)
    return struct.pack(">h", len(data)) + data


# Blank placeholder art, sized so each frame grid divides evenly.
IMAGES = {
    "i2": (1, 20), "i4": (7, 14), "i5": (10, 10), "i18": (90, 10), "i20": (30, 10),
    "i29": (10, 10), "i32": (30, 60), "i42": (1, 14), "i43": (1, 1),
    "floor0": (1, 1), "bg0": (1, 1), "tb1": (130, 110), "tb2": (130, 110), "ts1": (176, 70), "ts2": (176, 70),
    "intro0": (1, 1), "intro1": (1, 1), "intro2": (1, 1), "intro3": (1, 1),
}
for code in LANGUAGES:
    IMAGES["title__" + code] = (1, 20)
    IMAGES["lp__" + code] = (60, 16)


def sprites():
    """No sprite art: no tiles, and 38 types of one empty frame with a box, 4 sequences."""
    out = struct.pack(">hhh", 0, 0, 0)  # image count, tile count, tile groups
    for _ in range(38):
        out += struct.pack(">hhq", 0, 0, 0)  # ignored shorts, flags
        out += struct.pack(">h", 1) + struct.pack(">h", 0) + struct.pack(">Bbbbb", 0, -12, -30, 12, -18)
        out += struct.pack(">h", 4)
        for _ in range(4):
            out += struct.pack(">hbbb", 1, 4, 0, 0) + struct.pack(">hh", 5, 0)
    return out


def tone(notes, rate=8000, volume=60):
    samples = bytearray()
    for freq, length in notes:
        for i in range(int(rate * length)):
            value = 0 if freq == 0 else volume * math.sin(2 * math.pi * freq * i / rate) * (1 - i / (rate * length))
            samples.append(int(128 + value))
    buffer = io.BytesIO()
    with wave.open(buffer, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(rate)
        w.writeframes(bytes(samples))
    return buffer.getvalue()


# (slots, notes): 0 menu music, 1 game music, 2 loss, 3 win, 6 fold, 8 story loss, 9 out, 13 pot
SOUNDS = [
    ([0], [(392, .3), (440, .3), (523, .3), (440, .3), (392, .6), (0, .3)]),
    ([1], [(262, .25), (330, .25), (392, .25), (330, .25), (294, .5), (0, .25)]),
    ([2, 8], [(392, .2), (330, .2), (262, .4)]),
    ([3], [(523, .15), (659, .15), (784, .3)]),
    ([6], [(200, .1)]),
    ([9], [(150, .2)]),
    ([13], [(880, .08), (1100, .08)]),
]


def sounds():
    out = struct.pack(">h", len(SOUNDS))
    for slots, notes in SOUNDS:
        data = tone(notes)
        out += struct.pack(">bh", 4, len(data)) + data + struct.pack(">b", 1)  # audio/x-wav
        out += struct.pack(">h", len(slots)) + bytes(slots) + struct.pack(">h", 0)
    return out


def unit(side, kind, sprite, level=0, moves=None, partner=None, bonus=None):
    records = [struct.pack(">bb", 0, level)]
    if moves is not None:
        records.append(struct.pack(">bh", 1, moves))
    if partner is not None:
        records.append(struct.pack(">bb", 2, partner))
    if bonus is not None:
        records.append(struct.pack(">bb", 3, bonus))
    return struct.pack(">bbh", side, kind, len(records)) + b"".join(records) + struct.pack(">bh", sprite, 0)


def level(game, units, options=()):
    """A level: the player's sprite 0, the game, tagged options and the opponents."""
    out = struct.pack(">bbh", 0, game, len(options)) + b"".join(struct.pack(">bb", tag, value) for tag, value in options)
    return out + struct.pack(">h", len(units)) + b"".join(units)


def name(sprite):
    return 15 + sprite  # GameScreen.typeKinds: extraTexts index of each sprite type's name


HOLDEM, OMAHA, HILO, ONECARD, DICE, STUD, BLACKJACK = range(7)
LEVELS = [
    level(HOLDEM, [unit(4, name(1), 1)]),
    level(HOLDEM, [unit(2, name(2), 2), unit(4, name(3), 3), unit(6, name(4), 4, level=1)]),
    level(ONECARD, [unit(2, name(5), 5), unit(4, name(6), 6), unit(6, name(7), 7, level=1)]),
    level(BLACKJACK, [unit(4, name(8), 8, level=1)]),
    level(HOLDEM, [unit(4, name(24), 24, level=2, partner=30)]),
    level(OMAHA, [unit(2, name(9), 9, level=1), unit(4, name(10), 10, level=1), unit(6, name(11), 11, level=1)]),
    level(STUD, [unit(2, name(12), 12, level=1), unit(4, name(25), 25, level=2), unit(6, name(13), 13, level=1)]),
    level(DICE, [unit(2, name(14), 14, level=1), unit(3, name(15), 15, level=1), unit(5, name(16), 16, level=2)]),
    level(HILO, [unit(2, name(17), 17, level=1), unit(4, name(26), 26, level=2, partner=31, bonus=1), unit(6, name(18), 18, level=1)]),
    level(HOLDEM, [unit(1, name(19), 19, level=1), unit(3, name(20), 20, level=2), unit(4, name(27), 27, level=2, partner=32, bonus=4), unit(5, name(21), 21, level=2)]),
    level(ONECARD, [unit(1, name(2), 2, level=2), unit(3, name(5), 5, level=2), unit(4, name(28), 28, level=2), unit(5, name(9), 9, level=2), unit(7, name(22), 22, level=2)]),
    level(STUD, [unit(2, name(17), 17, level=2), unit(4, name(29), 29, level=2, partner=33, bonus=5), unit(6, name(20), 20, level=2)]),
    level(DICE, [unit(2, name(12), 12, level=2), unit(4, name(34), 34, level=2, partner=35), unit(6, name(21), 21, level=2)]),
    level(HOLDEM, [unit(2, name(20), 20, level=2), unit(4, name(37), 37, level=2), unit(6, name(21), 21, level=2)]),
    # the two tutorials: hold'em, then liar's dice
    level(HOLDEM, [unit(1, name(1), 1)], options=[(2, 1)]),
    level(DICE, [unit(1, name(14), 14)], options=[(2, 1)]),
]


def main():
    files = {"lang": strings(LANGUAGES), "sprites": sprites(), "sounds": sounds()}
    for code in LANGUAGES:
        files["text__%s.txt" % code] = read_text(os.path.join(HERE, "text_%s.txt" % code))
    for key, size in IMAGES.items():
        files[key] = image(*size)
    for number, data in enumerate(LEVELS):
        files["l%d" % number] = data
    for key, data in files.items():
        with open(os.path.join(OUT, key), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
