#!/usr/bin/env python3
"""Builds the game's resource packs from the readable sources in this folder.

    python3 packs/build.py

writes src/main/resources/d, s, d2 and 0.mid .. 10.mid. The formats are the ones Game and
BitmapFont read: a pack is a little-endian u16 entry count N, N u32 offsets from the start of the
data (the last one marks the end), then the entries; a BitmapFont is a u16 pixel format, u16 (not
read), u8 palette rows, u8 colours per row, the ARGB4444 colours, u16 frame count, four bytes per
frame (width, height, x anchor, y anchor), each frame's u16 size and pixels, and two u16 zero
counts. The art is a plain placeholder: letters and flat shapes.
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- containers

def pack(entries):
    """entries: list of bytes (b'' for an empty entry); one end offset is added."""
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    head = struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets)
    return head + b''.join(entries)


def u16(v):
    return struct.pack('<H', v & 0xffff)


class Image:
    """A grid of palette indices."""

    def __init__(self, w, h, fill=0):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def set(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c

    def get(self, x, y):
        return self.px[y][x] if 0 <= x < self.w and 0 <= y < self.h else 0

    def rect(self, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.set(i, j, c)

    def frame(self, x, y, w, h, c, t=1):
        self.rect(x, y, w, t, c)
        self.rect(x, y + h - t, w, t, c)
        self.rect(x, y, t, h, c)
        self.rect(x + w - t, y, t, h, c)

    def blit(self, glyph, x, y, c, scale=1):
        for j, row in enumerate(glyph):
            for i, on in enumerate(row):
                if on:
                    self.rect(x + i * scale, y + j * scale, scale, scale, c)

    def outline(self, body, ring):
        """Marks with ring every empty cell next (8 ways) to a body cell."""
        marks = [(x, y) for y in range(self.h) for x in range(self.w) if self.px[y][x] == 0 and any(
            self.get(x + dx, y + dy) == body for dx in (-1, 0, 1) for dy in (-1, 0, 1))]
        for x, y in marks:
            self.px[y][x] = ring

    def crop(self, x, y, w, h):
        out = Image(w, h)
        for j in range(h):
            for i in range(w):
                out.px[j][i] = self.get(x + i, y + j)
        return out


def encode(img, kind):
    cells = [c for row in img.px for c in row]
    if kind == 1024:                     # 2 bits a pixel, high bits first
        cells += [0] * (-len(cells) % 4)
        return bytes((cells[i] << 6) | (cells[i + 1] << 4) | (cells[i + 2] << 2) | cells[i + 3]
                     for i in range(0, len(cells), 4))
    if kind == 5632:                     # 4 bits a pixel, high nibble first
        cells += [0] * (len(cells) % 2)
        return bytes((cells[i] << 4) | cells[i + 1] for i in range(0, len(cells), 2))
    if kind == 9985:                     # runs: 128 + length, then the index
        out, i = bytearray(), 0
        while i < len(cells):
            n = 1
            while i + n < len(cells) and cells[i + n] == cells[i] and n < 127:
                n += 1
            if n > 1:
                out += bytes((128 + n, cells[i]))
            else:
                out.append(cells[i])
            i += n
        return bytes(out)
    raise ValueError(kind)


def font(kind, palettes, frames):
    """frames: list of (image or None, x anchor, y anchor). None is an empty frame."""
    assert len(palettes) <= 16 and all(len(p) == len(palettes[0]) for p in palettes)
    out = u16(kind) + u16(0) + bytes((len(palettes), len(palettes[0])))
    for row in palettes:
        out += b''.join(u16(c) for c in row)
    out += u16(len(frames))
    for img, ax, ay in frames:
        w, h = (img.w, img.h) if img else (0, 0)
        assert w * h <= 6144
        out += struct.pack('<BBbb', w, h, ax, ay)
    for img, ax, ay in frames:
        data = encode(img, kind) if img else b''
        out += u16(len(data)) + data
    return out + u16(0) + u16(0)


# ---------------------------------------------------------------- glyphs

def glyphs(name):
    table, code, rows = {}, None, []
    for line in open(os.path.join(HERE, name)):
        line = line.rstrip('\n')
        if line.startswith('#') and code is None or not line:
            continue
        if line.startswith('= '):
            if code is not None:
                table[code] = rows
            key = line[2:]
            code, rows = (int(key, 16) if key.startswith('0x') else ord(key)), []
        else:
            rows.append([c == '#' for c in line])
    table[code] = rows
    return table


def bold(glyph):
    """One column wider, each ink cell doubled to the right, and rows 0 and 6 repeated: 6x9."""
    wide = [[row[i] or (i > 0 and row[i - 1]) for i in range(len(row))] + [row[-1]] for row in glyph]
    return [wide[0]] + wide + [wide[-1]] if len(wide) == 7 else wide


def frame_for(code):
    """The frame BitmapFont.charToFrame gives a character (32..126 and the codes used here)."""
    return {0x9e: 126, 0xa9: 127}.get(code, code - 32)


def text_font(table, cell_w, cell_h, ox, oy, ring, spacing, space_w, kind=1024, shape=None):
    """128 frames; frame 0 carries the space width, line height and letter spacing."""
    frames = [None] * 128
    for code, g in table.items():
        g = shape(g) if shape else g
        w = max(len(r) for r in g)
        img = Image(w + 2 * ox if ring else w + ox, cell_h)
        img.blit(g, ox, oy, 2)
        if ring:
            img.outline(2, 1)
        frames[frame_for(code)] = img
    frames[0] = Image(space_w, cell_h)
    blank = frames[ord('?') - 32]
    for i in range(128):
        if frames[i] is None:
            base = 'AAAAA?BCEEEIIINOOOOO??UUU??I!???'[i - 96] if i >= 96 else None
            frames[i] = frames[ord(base) - 32] if base and base != '?' else blank
    return [(f, spacing if i == 0 else 0, 0) for i, f in enumerate(frames)]


def build_d():
    big = glyphs('font5x7.txt')
    small = glyphs('font3x5.txt')
    row0 = [[0x0000, 0xF000, 0xFFFF]]
    logo = Image(176, 34, 0)
    for i, ch in enumerate('CHESS'):
        logo.blit(big[ord(ch)], 28 + i * 26, 3, 2, scale=4)
    logo.outline(2, 1)
    splash = font(1024, [[0xF000, 0xF458, 0xFFC6]], [(logo, 0, 0)])
    large = font(1024, row0, text_font(small, 3, 7, 0, 1, False, 1, 2))
    medium = font(1024, row0, text_font(big, 5, 9, 1, 1, True, -1, 5))
    symbol = font(1024, row0, text_font(big, 6, 13, 1, 2, True, -1, 5, shape=bold))
    return pack([b'', splash, b'', large, medium, symbol])


# ---------------------------------------------------------------- sprite sets of /s

ICONS = {   # 7x7 key icons of the status bar
    'start': ['#.....#', '#....##', '#...###', '#..####', '#...###', '#....##', '#.....#'],
    'back': ['.......', '....#..', '...##..', '..###..', '...##..', '....#..', '.......'],
    'play': ['.......', '..#....', '..##...', '..###..', '..##...', '..#....', '.......'],
    'end': ['#.....#', '##....#', '###...#', '####..#', '###...#', '##....#', '#.....#'],
    'now': ['..###..', '..###..', '..###..', '...#...', '.......', '..###..', '..###..'],
    'hint': ['.#####.', '##...##', '....##.', '...##..', '...##..', '.......', '...##..'],
    'look': ['.......', '.#####.', '##...##', '#..#..#', '##...##', '.#####.', '.......'],
    'again': ['..####.', '.#....#', '#......', '#......', '#...#..', '.#..##.', '..#####'],
}


def icon(rows):
    return [[c == '#' for c in r] for r in rows]


def hud_icons():
    shapes = ['start', 'back', 'play', 'play', 'end', 'now', 'hint', 'look', 'again']
    frames = []
    for lit in (True, False):
        for name in shapes:
            img = Image(12, 11, 0)
            img.rect(0, 0, 12, 11, 1 if lit else 2)
            img.blit(icon(ICONS[name]), 2, 2, 2 if lit else 1)
            frames.append((img, -7 if len(frames) % 9 in (3, 4, 5, 7) else 0, 0))
    frames.append((None, 0, 0))
    for mark in (3, 0, 4):                        # modes 1, 0 and 2 of the square highlights
        img = Image(11, 11, 0)
        img.frame(0, 0, 11, 11, 1)
        if mark:
            img.rect(3, 3, 5, 5, mark)
        frames.append((img, 0, 0))
    rows = [[0x0000, 0xFFFF, 0xF458, 0xFE22, 0xF2D2], [0x0000, 0xF888, 0xF333, 0xF844, 0xF484]]
    return font(5632, rows, frames)


def title_art():
    big = glyphs('font5x7.txt')
    img = Image(176, 208, 0)
    for y in range(0, 208, 22):
        for x in range(0, 176, 22):
            if (x + y) // 22 % 2:
                img.rect(x, y, 22, 22, 1)
    img.rect(8, 34, 160, 52, 0)
    img.frame(8, 34, 160, 52, 2, 2)
    for i, ch in enumerate('CHESS'):
        img.blit(big[ord(ch)], 24 + i * 27, 46, 3, scale=4)
    img.rect(0, 150, 176, 30, 0)
    frames = [(img.crop(0, 26 * i, 176, 26), 0, 0) for i in range(8)]
    return font(9985, [[0xF123, 0xF235, 0xFC93, 0xFFD6]], frames)


def background():
    img = Image(176, 220, 0)
    for y in range(0, 220, 22):
        for x in range(0, 176, 22):
            if (x // 22 + y // 22) % 2:
                img.rect(x, y, 22, 22, 1)
    frames = [(img.crop(0, 22 * i, 176, 22), 0, 0) for i in range(10)]
    return font(9985, [[0xF112, 0xF123]], frames)


def turn_marks():
    frames = []
    for k in range(7):
        img = Image(6, 12, 0)
        img.frame(0, 0, 6, 12, 1)
        img.rect(2, 2 + k, 2, 2, 2)
        frames.append((img, 0, 0))
    return font(1024, [[0x0000, 0xF888, 0xFFD4]], frames)


def book_marks():
    frames = []
    for colour in (1, 2, 3, 4):
        img = Image(20, 7, 0)
        img.rect(7, 2, 6, 4, colour)
        frames.append((img, 0, 0))
    return font(5632, [[0x0000, 0xF2E2, 0xFEE2, 0xFE22, 0xF999]], frames)


def highlights():
    def filled(c):
        img = Image(20, 20, 0)
        img.rect(0, 0, 20, 20, c)
        return img

    def ring(c):
        img = Image(20, 20, 0)
        img.frame(0, 0, 20, 20, c, 2)
        return img
    frames = [(filled(2), 0, 0), (filled(3), 0, 0), (None, 0, 0), (ring(1), 0, 0), (ring(4), 0, 0),
              (None, 0, 0), (filled(5), 0, 0), (filled(6), 0, 0)]
    return font(5632, [[0x0000, 0xFFF0, 0xFF00, 0xF0F0, 0xF0FF, 0xFD55, 0xF5D5]], frames)


def cursor():
    frames = []
    for k in range(7):
        img = Image(20, 20, 0)
        inset = (0, 3, 2, 1, 0, 1, 2)[k]
        img.frame(inset, inset, 20 - 2 * inset, 20 - 2 * inset, 1, 2)
        frames.append((img, 0, 0))
    return font(1024, [[0x0000, 0xFFF0], [0x0000, 0xFFFF], [0x0000, 0xF0CF]], frames)


def pieces():
    big = glyphs('font5x7.txt')
    frames = []
    for letter in 'PRNBQK':
        img = Image(20, 20, 0)
        img.blit(big[ord(letter)], 5, 3, 2, scale=2)
        img.outline(2, 1)
        frames.append((img, 0, 0))
    return font(1024, [[0x0000, 0x0000, 0xF000], [0x0000, 0xF000, 0xFFFF]], frames)


def squares():
    dark, light = Image(20, 20, 1), Image(20, 20, 0)
    return font(1024, [[0xFEC9, 0xFA74]], [(dark, 0, 0), (light, 0, 0)])


def build_s():
    sets = [title_art(), background(), hud_icons(), turn_marks(), book_marks(), highlights(), cursor()]
    sets += [pieces()] * 11 + [squares()] * 11
    return pack(sets)


# ---------------------------------------------------------------- texts

def read_strings(name):
    """Lines "id text"; the ids run 0, 1, 2 ... in order; \\n is a line break."""
    texts = []
    for line in open(os.path.join(HERE, name), encoding='ascii'):
        line = line.rstrip('\n')
        if not line or line.startswith('#'):
            continue
        key, _, text = line.partition(' ')
        assert int(key) == len(texts), key
        texts.append(text.replace('\\n', '\n'))
    return texts


def string_table(texts):
    """The strings, each ended by a 0 byte, and the table: u16 count, u16 end offset of each."""
    data, ends = b'', []
    for t in texts:
        data += t.encode('latin-1') + b'\0'
        ends.append(len(data))
    return data, u16(len(ends)) + b''.join(u16(e) for e in ends)


# ---------------------------------------------------------------- /d2: board data

CODES = {'P': 1, 'N': 3, 'K': 5, 'R': 7, 'Q': 9, 'B': 11}     # White; Black is one more


def square(name):
    """a1 is 26, h1 33, a8 110: the 12x12 board with a frame of two."""
    return 12 * (int(name[1]) + 1) + ord(name[0]) - ord('a') + 2


def empty_board():
    board = [0] * 144
    for rank in '12345678':
        for file in 'abcdefgh':
            board[square(file + rank)] = 13
    return board


def start_position():
    board = empty_board()
    for i, file in enumerate('abcdefgh'):
        piece = 'RNBQKBNR'[i]
        board[square(file + '1')], board[square(file + '2')] = CODES[piece], 1
        board[square(file + '8')], board[square(file + '7')] = CODES[piece] + 1, 2
    return board


def tables():
    """Entry 0: the seven evaluation tables, the start position and the seconds per move."""
    rows, name, blocks = [], None, {}
    for line in open(os.path.join(HERE, 'tables.txt')):
        line = line.strip()
        if not line or line.startswith('#'):
            continue
        if line[0].isalpha():
            name = line
            blocks[name] = []
        else:
            blocks[name].append([int(v) for v in line.split()])

    def table(ranks8_to_1):
        t = [0] * 144
        for i, row in enumerate(ranks8_to_1):
            for f, v in enumerate(row):
                t[square('abcdefgh'[f] + str(8 - i))] = v
        return t
    order = [table(blocks['bishop']), table(blocks['knight']), table(blocks['pawn']),
             table(blocks['pawn'][::-1]), table(blocks['king']), table(blocks['king'][::-1]),
             table(blocks['endgame king']), start_position()]
    out = b''.join(bytes(v & 0xff for v in t) for t in order)
    out += b''.join(struct.pack('<h', v) for row in blocks['time'] for v in row)
    assert len(out) == 1314
    return out


def book():
    """Entries 1 and 2: the book lines as from and to squares, and their names."""
    lines = [l.split(':') for l in open(os.path.join(HERE, 'openings.txt'))
             if l.strip() and not l.startswith('#')]
    data = u16(len(lines))
    for _, moves in lines:
        moves = moves.split()
        data += u16(len(moves)) + bytes(b for m in moves for b in (square(m[:2]), square(m[2:4])))
    names = b''.join(name.strip().encode('ascii') + b'\0' for name, _ in lines)
    return data, names


def puzzles():
    """Entry 3: per puzzle its type, the solving move and the pieces (code, square)."""
    out = b''
    for line in open(os.path.join(HERE, 'puzzles.txt')):
        if not line.strip() or line.startswith('#'):
            continue
        kind, move, *pieces = line.split()
        black = pieces.index('/')
        placed = [(CODES[p[0]], p[1:]) for p in pieces[:black]]
        placed += [(CODES[p[0]] + 1, p[1:]) for p in pieces[black + 1:]]
        out += bytes((int(kind), square(move[:2]), square(move[2:4]), len(placed)))
        out += bytes(b for code, where in placed for b in (code, square(where)))
    return out


def library():
    """Entry 4: count, offsets, then per game its text blocks, packed moves and notes."""
    games, game = [], None
    for line in open(os.path.join(HERE, 'library.txt')):
        line = line.strip()
        if not line or line.startswith('#'):
            continue
        if line == 'game':
            game = {'note': []}
            games.append(game)
            continue
        key, _, value = line.partition(': ')
        if key.startswith('note '):
            game['note'].append((int(key[5:]) - 1, value))
        else:
            game[key] = value

    def block(text):
        text = text.encode('latin-1')
        return u16(len(text)) + text
    bodies = []
    for g in games:
        body = b''.join(block(g[k]) for k in ('white', 'black', 'event', 'date', 'short white',
                                                 'short black', 'result', 'intro'))
        moves = [pack_move(m) for m in play(g['moves'].split())]
        body += u16(len(moves)) + b''.join(struct.pack('<I', m) for m in moves)
        body += u16(len(g['note'])) + b''.join(u16(k) + block(t) for k, t in g['note'])
        bodies.append(body)
    out, pos = u16(len(bodies)), 2 + 2 * len(bodies)
    for body in bodies:
        out += u16(pos)
        pos += len(body)
    return out + b''.join(bodies)


def play(moves):
    """Follows the moves from the start position and gives each one's fields, as the game's own
    move generator makes them: the captured code (13 for none), the piece-list slot of the captured
    piece (slots are handed out in square order from a1), promotion, castling and en passant."""
    board = start_position()
    slot = [0] * 144
    for i, sq in enumerate(s for s in range(26, 118) if board[s] not in (0, 13)):
        slot[sq] = i + 1
    out = []
    for m in moves:
        frm, to = square(m[:2]), square(m[2:4])
        piece, target = board[frm], board[to]
        move = {'from': frm, 'to': to, 'captured': target, 'slot': slot[to], 'promotion': 0,
                'castling': 0, 'ep': False}
        if piece in (1, 2) and target == 13 and (to - frm) % 12:
            behind = to - 12 if piece == 1 else to + 12
            move.update(captured=board[behind], slot=slot[behind], ep=True)
            board[behind], slot[behind] = 13, 0
        if piece in (5, 6) and abs(to - frm) == 2:
            move['castling'] = {32: 1, 28: 2, 116: 3, 112: 4}[to]
            rook_from, rook_to = {32: (33, 31), 28: (26, 29), 116: (117, 115), 112: (110, 113)}[to]
            board[rook_to], board[rook_from] = board[rook_from], 13
            slot[rook_to], slot[rook_from] = slot[rook_from], 0
        if len(m) > 4:
            move['promotion'] = CODES[m[4].upper()] + (piece - 1)
            piece = move['promotion']
        board[to], board[frm] = piece, 13
        slot[to], slot[frm] = slot[frm], 0
        out.append(move)
    return out


def pack_move(m):
    """from | to << 8 | captured << 16 | promotion << 20 (15 for en passant) | slot - 1 << 24 |
    castling << 29, as Game.packMove writes it."""
    packed = m['from'] | m['to'] << 8 | m['captured'] << 16 | m['promotion'] << 20 | m['castling'] << 29
    if m['ep']:
        packed |= 15 << 20
    if m['captured'] not in (0, 13):
        packed |= (m['slot'] - 1) << 24
    return packed


def build_d2():
    moves, names = book()
    table0 = string_table(read_strings('strings0.txt'))
    table1 = string_table(read_strings('strings1.txt'))
    return pack([tables(), moves, names, puzzles(), library(), table0[0], table0[1], table1[0], table1[1]])


# ---------------------------------------------------------------- MIDI

NOTE = {'C': 0, 'D': 2, 'E': 4, 'F': 5, 'G': 7, 'A': 9, 'B': 11}


def varlen(n):
    out = [n & 0x7f]
    while n > 0x7f:
        n >>= 7
        out.insert(0, (n & 0x7f) | 0x80)
    return bytes(out)


def midi(program, notes):
    """A format 0 file, 96 ticks a quarter note, one channel."""
    track, wait = bytearray(b'\x00\xc0' + bytes((program,))), 0
    for item in notes:
        name, length = item.split(':')
        ticks = int(length) * 24
        if name == 'r':
            wait += ticks
            continue
        key = 12 * (int(name[-1]) + 1) + NOTE[name[0]]
        track += varlen(wait) + bytes((0x90, key, 100)) + varlen(ticks) + bytes((0x80, key, 0))
        wait = 0
    track += varlen(wait) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def build_midi():
    files = {}
    for line in open(os.path.join(HERE, 'tunes.txt')):
        if line.strip() and not line.startswith('#'):
            index, program, *notes = line.split()
            files['%s.mid' % index] = midi(int(program), notes)
    return files


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    files = {'d': build_d(), 's': build_s(), 'd2': build_d2()}
    files.update(build_midi())
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print(name, len(data))
