#!/usr/bin/env python3
"""Writes every resource the game loads from the jar root into src/main/resources/.

All art is blank placeholder: each image sheet is one fully transparent PNG, and every glyph box
points at its top-left corner. Text pages hold placeholder glyph ids of the "/font" sheet, never
plain text. The two tunes are minimal MIDI files. Standard library only; run:
    python3 tools/make_resources.py
Formats:
- image sheet (FontSet.load): u16 glyph count N, N x (x, y, w, h) shorts, then the PNG bytes.
- /anim.bin (GameCanvas.loadAnimChunk), per sheet: u8 resource index, u16 box count, the boxes
  (x, y, w, h shorts, the same boxes as the sheet), u8 composite-frame count, one u8 piece count
  per frame, the pieces (box, y, x, state shorts), u8 action count, one u8 frame count per
  action, then per frame of all actions a composite-frame id byte, a duration byte and two offset
  bytes (ids, durations and offsets as three blocks). Index 255 ends the file.
- text page (PageRenderer.load): short group count; per group a short word count and
  one short glyph count per word; then per group per word a pause byte, a style byte and the
  glyph shorts.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Survey of the image sheets: index = GameUtil.indexOfResource(name); G glyphs, F composite
# frames and A actions cover the highest id the code uses (who: callers and those ids); size is
# the default glyph box (w, h); anchor 'c' centres each frame's one piece on the draw point, 't'
# puts it at the top-left. Every action runs a few frames of duration > 0 and ends, so the
# animations the code waits on (update(false), isFinished, the splash) finish. "/tishikuang"
# (index 44) is never loaded and gets nothing.
SHEETS = [
    # lords, PlayerSeat.sprite (lordImagePaths): setAction 0-4 (BattleScene.updateBattle,
    # PlayerSeat), drawSprite 0-3 (PlayerSeat.drawSeatSprite), paint, update
    (0, '/caocao', 4, 4, 5, (60, 80), 'c'),
    (2, '/liubei', 4, 4, 5, (60, 80), 'c'),
    (4, '/sunquan', 4, 4, 5, (60, 80), 'c'),
    # BattleEffects.anim: Card.draw, composite frames 0-53 faces, 54 the back
    (1, '/pukeziyuan', 55, 55, 1, (35, 50), 't'),
    # mapImage: drawFrame 0, 34-36, 38, 39, 40-45; getPieceX/Y(cityTable[i][3] <= 33, 0) place
    # the cities (GameCanvas.loadMapAssets)
    (3, '/dituxiangsu', 46, 34, 1, (16, 16), 'c'),
    # kuangImage, menuKuang, BattleScene frame/background/effect images, PlayerSeat cursor and
    # frame sprites, PageRenderer.nextIcon: drawFrame <= 70, drawSprite <= 70 (bid panel 12-20,
    # 49-52), getFrameWidth(41) (help text width), setAction 0/13/14/20/21
    (5, '/kuang', 71, 71, 22, (30, 20), 'c'),
    # GameCanvas.drawNumber: drawFrame and getFrameWidth 0-9, 11-20, 10, 31, 32
    (6, '/shuzi', 33, 33, 1, (10, 14), 't'),
    (7, '/shenglitongji', 5, 1, 1, (100, 40), 'c'),  # BattleScene.effectSprite: drawFrame 0-4
    (8, '/font', 614, 1, 1, (12, 12), 't'),  # PageRenderer.font2: every text glyph id (< 614)
    (9, '/duihua', 1, 1, 1, (240, 80), 'c'),  # duihuaImage: drawFrame 0
    # BattleScene.titleImage (seasonPaths): drawFrame 0-1, setAction 0, update
    (10, '/Spring', 2, 1, 1, (240, 240), 'c'),
    (11, '/summer', 2, 1, 1, (240, 240), 'c'),
    (12, '/autumn', 2, 1, 1, (240, 240), 'c'),
    (13, '/winter', 2, 1, 1, (240, 240), 'c'),
    # warriorSelectImage: drawSprite type*3 + 0-2 (Skill.drawFrame, type <= 21), 68
    # (Skill.drawLockedSlot); drawFrame 66-67; setAction 0, update, paint
    (14, '/wujiangxuanze', 69, 69, 1, (100, 24), 'c'),
    # difficultyImage: drawFrame 0, 10-12; setAction 0/2/4, update
    (37, '/xuanzenandu', 13, 1, 5, (100, 30), 'c'),
    # juanzhouImage, juanzhouImage2, juanzhouFrame, SaveData.scrollImage: drawFrame 5/19/24,
    # drawSprite 5/20/25/26, getFrameWidth/Height(5), setAction 0, 4-6, 8-10; action 0 is
    # waited on (SaveData.runDialog, the difficulty panel)
    (38, '/juanzhou1', 27, 27, 11, (200, 40), 'c'),
    (39, '/fengmian', 1, 1, 15, (240, 240), 'c'),  # menuFrame: setAction 0-13, 14 intro (waited on)
    (40, '/warrorBG', 1, 1, 1, (100, 120), 'c'),  # Skill.backdrop: setAction 0, update, paint
    (41, '/baozhatexiao', 2, 2, 2, (80, 80), 'c'),  # PlayerSeat.effectSprite: action 0/1, waited on
    (42, '/jiaoxue', 4, 4, 1, (60, 80), 'c'),  # jiaoxueImage: frames 2, 3 and page style - 10
    (43, '/wujiangka', 3, 3, 3, (100, 140), 'c'),  # BattleScene.cardImage: setAction 0-2, waited on
    # BattleScene.digitFont: drawFrame labelFrame 0-30, digits 31-40, 41-42 (+ getFrameWidth)
    (45, '/ziti', 43, 43, 1, (12, 16), 't'),
    (46, '/pianweidonghua', 1, 1, 1, (240, 100), 'c'),  # pianweiImage: setAction 0, update, paint
    (47, '/shengyin', 1, 1, 1, (120, 60), 'c'),  # splashImage: drawAndAdvance until finished
    (48, '/load', 1, 1, 1, (60, 20), 'c'),  # loadingImage: setAction 0, update, paint
]
# Warriors (GameData.characterPaths; Skill.sprite: setAction 0 waited on, paint, drawSprite 0). The
# ladies (GameData.ladyImagePaths) are also the brawl-mode lord sprites, so they get the lord's ids.
LADIES = ('/diaochan', '/huangyueying', '/sunshangxiang')
WARRIORS = ['/dianwei', '/diaochan', '/ganling', '/guanyu', '/guojia', '/huangyueying',
            '/huangzhong', '/huatuo', '/luxun', '/lvmeng', '/pangtong', '/simayi', '/sunshangxiang',
            '/xuchu', '/xuhuang', '/zhangfei', '/zhangjiao', '/zhangliao', '/zhaoyun', '/zhenji',
            '/zhouyu', '/zhugeliangXX']  # resource indexes 15-36
for i, n in enumerate(WARRIORS, 15):
    SHEETS.append((i, n) + ((4, 4, 5) if n in LADIES else (1, 1, 1)) + ((60, 80), 'c'))
# Glyph sizes other than the default; kuang 41 and juanzhou1 5 set the text per line.
BOXES = {'/kuang': {41: (200, 200)}, '/juanzhou1': {5: (210, 100)},
         '/dituxiangsu': {0: (240, 240), 38: (200, 150)}}
TEMPO = {'/shengyin': (4, 5), '/fengmian': (3, 3)}  # (frames per action, duration); default (2, 2)


def png(w, h):
    """A fully transparent w x h RGBA PNG."""
    def chunk(kind, data):
        crc = zlib.crc32(kind + data) & 0xFFFFFFFF
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', crc)
    raw = b''.join(b'\0' + bytes(4 * w) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def shorts(values):
    return struct.pack('>%dh' % len(values), *values)


def sheet(index, name, g, f, a, size, anchor):
    """Returns (sheet file, anim.bin chunk) for one resource."""
    sizes = [BOXES.get(name, {}).get(i, size) for i in range(g)]
    boxes = [v for w, h in sizes for v in (0, 0, w, h)]
    image = png(max(w for w, _ in sizes), max(h for _, h in sizes))
    pieces = []
    for k in range(f):
        b = min(k, g - 1)
        w, h = sizes[b]
        if name == '/dituxiangsu':  # city anchors inside 240 x 320 around the centre (120, 160)
            x, y = -100 + k % 6 * 40, -120 + k // 6 * 45
        else:
            x, y = (0, 0) if anchor == 't' else (-w // 2, -h // 2)
        pieces += [b, y, x, 0]
    n, d = TEMPO.get(name, (2, 2))
    ids = [(i + j) % f for i in range(a) for j in range(n)]
    chunk = (struct.pack('>BH', index, g) + shorts(boxes) + bytes([f] + [1] * f) + shorts(pieces)
             + bytes([a] + [n] * a) + bytes(ids) + bytes([d] * len(ids)) + bytes(2 * len(ids)))
    return struct.pack('>H', g) + shorts(boxes) + image, chunk


def say(n, seed):
    """n placeholder glyph ids 1..250 (clear of the reserved 266, 447, 612 and 613)."""
    return [1 + (seed * 37 + j * 11) % 250 for j in range(n)]


def talk(seed, name=False):
    """Two lines split by the line-break glyph 447; name=True puts the 266,266 slot first."""
    return ([266, 266] if name else []) + say(12, seed) + [447] + say(10, seed + 1)


def pages(text):
    """text: groups of pages (pause, style, glyph ids)."""
    out = struct.pack('>h', len(text))
    for group in text:
        out += struct.pack('>%dh' % (len(group) + 1), len(group), *[len(p[2]) for p in group])
    for group in text:
        for pause, style, glyphs in group:
            out += struct.pack('>bb', pause, style) + shorts(glyphs)
    return out


def script(groups, count):
    """Map dialogue (battleSprite): style = speaking seat 0-2, or 3 for narration. Pages of
    a speaking seat get the 266,266 slot for the city name GameCanvas passes in."""
    return [[(1, p % 4, talk(g * 10 + p, p % 4 < 3)) for p in range(count)] for g in range(groups)]


# Survey of the text pages: groups x pages needed and who reads them. Placeholders: 447 breaks a
# line, 266,266 is replaced by a two-glyph name where updateTyping/updateScroll get one. 612 and
# 613 are left out: drawSegment would splice in Skill.cardFrames/lordNameGlyphs, but lordSkill.bin
# group 2 banners are drawn (PlayerSeat.drawOverlay state 5) before Skill.update fills them.
TEXTS = {
    # jiaoxue.bin groups 0-6 (GameCanvas loaders, BattleScene.loadTutorial); style - 10 is the
    # /jiaoxue portrait frame
    '/jiaoxue.bin': [[(1, 10 + p % 2, talk(g * 10 + p)) for p in range(3)] for g in range(7)],
    # warrors_show.bin group = warrior id (warriorSlotIds, up to 14; 22 for every characterPaths id)
    '/warrors_show.bin': [[(1, 0, talk(g * 5 + p)) for p in range(2)] for g in range(22)],
    # lordSkill.bin: 0 = lord panel (drawVisible, pageIndex = difficulty 0-2), 1 = Skill.drawLabel
    # (drawWrapped, type <= 21), 2 = Skill.drawBanner/drawIcon (drawSegment, type <= 21, 22-24),
    # 3 = BattleScene pass lines (drawWrapped, lordLineIds <= 47; brawl skips 3 glyphs)
    '/lordSkill.bin': [[(0, 0, talk(g * 50 + p)) for p in range(n)]
                       for g, n in enumerate((3, 22, 25, 48))],
    # LordCallScore.bin group 0: bid bubble page = betLevel 0-4 (PlayerSeat.drawOverlay)
    '/LordCallScore.bin': [[(0, 0, say(2, p)) for p in range(5)]],
    # GameOver.bin 0: credits scroll rows (266,266 = lord name, last row never shown);
    # 1: the three lord names (GameCanvas.getLordNameGlyphs, updateScroll replacement)
    '/GameOver.bin': [[(0, 0, ([266, 266] if p % 3 == 1 else []) + say(12, p)) for p in range(10)],
                      [(0, 0, say(2, 200 + p)) for p in range(3)]],
    # common.bin group 0: two-glyph city names, page = cityTable col 1 (37-69)
    '/common.bin': [[(0, 0, say(2, 100 + p)) for p in range(70)]],
    # RMS.bin group 0: save dialogs, page = SaveData.runDialog index 0-3
    '/RMS.bin': [[(0, 0, talk(300 + p)) for p in range(4)]],
    # PokerNumber.bin group 0: rank glyphs, page = rank 0-13, + 1 for the big joker (Skill.getCardGlyphs)
    '/PokerNumber.bin': [[(0, 0, say(1 if p < 13 else 2, 400 + p)) for p in range(15)]],
}
# GameData.lordScriptPaths columns 0, 1 and 3 (GameCanvas.initStorySprites); column 2, the _dapai
# pages, is never loaded.
for lord in ('liubei', 'caocao', 'sunquan'):
    TEXTS['/%s_Win.bin' % lord] = script(3, 4)  # group nextNonNegativeInt() % 3
    TEXTS['/%s_lose.bin' % lord] = script(3, 4)
    TEXTS['/%s_kaichang.bin' % lord] = script(1, 5)


def midi(notes):
    """A format-0 MIDI file playing the notes as quarter notes."""
    notes = b''.join(bytes([0, 0x90, n, 80, 96, 0x80, n, 0]) for n in notes)  # on, 96 ticks, off
    track = b'\0\xc0\0' + notes + b'\0\xff\x2f\0'  # program 0, the notes, end of track
    header = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)  # format 0, one track, 96 ticks a beat
    return header + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'/MenuBG.mid': midi([60, 64, 67, 72]), '/GameBG.mid': midi([57, 60, 64, 69])}
    files.update(('/mg%d' % i, png(200, 150)) for i in range(3))
    anim = b''
    for row in sorted(SHEETS):  # anim.bin in resource-index order
        files[row[1]], chunk = sheet(*row)
        anim += chunk
    files['/anim.bin'] = anim + b'\xff'
    files.update((name, pages(text)) for name, text in TEXTS.items())
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name[1:]), 'wb') as out:
            out.write(data)
    print('%d files written to %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
