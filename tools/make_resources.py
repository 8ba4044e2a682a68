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
- text page (PageRenderer.loadResource): short group count; per group a short word count and
  one short glyph count per word; then per group per word a pause byte, a style byte and the
  glyph shorts.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# The ladies (GameData.ladyImagePaths) may also be brawl lord sprites: they get the lord's ids.
LADIES = ('/diaochan', '/huangyueying', '/sunshangxiang')
# Survey of the image sheets. index = GameUtil.indexOfResource; G glyphs, F composite frames and
# A actions are one more than the highest id the code uses; size = default glyph box (w, h);
# anchor 'c' centres each frame's piece on the draw point, 't' puts it at the top-left.
SHEETS = [
    # index, name, G, F, A, size, anchor, who uses it (highest ids)
    (0, '/caocao', 4, 4, 5, (60, 80), 'c', 'lord sprite PlayerSeat.sprite (generalImagePaths): setAction<=4 (BattleScene 562-574, PlayerSeat 692/2310), drawSprite<=3 (PlayerSeat 196-223), tick/isFinished/draw'),
    (1, '/pukeziyuan', 55, 55, 1, (35, 50), 't', 'cards BattleEffects.anim: Card.draw drawSprite 0..53 faces, 54 back'),
    (2, '/liubei', 4, 4, 5, (60, 80), 'c', 'lord sprite, as /caocao'),
    (3, '/dituxiangsu', 46, 34, 1, (16, 16), 'c', 'map GameCanvas.mapImage: drawFrame 0, 34-36 cities, 38, 39, 40-42, 43-45; getPieceX/Y(layoutTable col 3 <=33, 0)'),
    (4, '/sunquan', 4, 4, 5, (60, 80), 'c', 'lord sprite, as /caocao'),
    (5, '/kuang', 71, 71, 22, (30, 20), 'c', 'boxes kuangImage/menuKuang/frameImage/backgroundImage/effectImageA-B/cursorSprite/frameSprite/PageRenderer.frame: drawFrame<=70, drawSprite<=70 (frameSprite 49-52, 13-20), getBoundsWidth(41), setAction 0/13/14/20/21'),
    (6, '/shuzi', 33, 33, 1, (10, 14), 't', 'digits GameCanvas.numberImage: drawFrame+getBoundsWidth 0-9, 11-20 (offset 1), 10, 31, 32'),
    (7, '/shenglitongji', 5, 1, 1, (100, 40), 'c', 'result BattleScene.effectSprite: drawFrame 0-4'),
    (8, '/font', 614, 1, 1, (12, 12), 't', 'text PageRenderer.font2: drawFrame/getBoxWidth of every text glyph id (ids < 614, reserved 266/447/612/613 inside)'),
    (9, '/duihua', 1, 1, 1, (240, 80), 'c', 'dialog box GameCanvas.duihuaImage: drawFrame 0'),
    (10, '/Spring', 2, 1, 1, (240, 240), 'c', 'season BattleScene.titleImage (seasonPaths): drawFrame 0-1, setAction 0, tick'),
    (11, '/summer', 2, 1, 1, (240, 240), 'c', 'season, as /Spring'),
    (12, '/autumn', 2, 1, 1, (240, 240), 'c', 'season, as /Spring'),
    (13, '/winter', 2, 1, 1, (240, 240), 'c', 'season, as /Spring'),
    (14, '/wujiangxuanze', 69, 69, 1, (100, 24), 'c', 'warrior list warriorSelectImage: drawSprite type*3+0..2 (type<=21), 68 (Skill 335-353); drawFrame 66-67; setAction 0, tick/draw'),
    (37, '/xuanzenandu', 13, 1, 5, (100, 30), 'c', 'difficulty difficultyImage: drawFrame 0, 10-12; setAction 0/2/4, tick'),
    (38, '/juanzhou1', 27, 27, 11, (200, 40), 'c', 'scrolls juanzhouImage/juanzhouImage2/juanzhouFrame/SaveData.scrollImage: drawFrame 5/19/24, drawSprite 5/20/25/26, getBoundsWidth/Height(5), setAction 0/4-6/8/9/10, tick(false) waited on (SaveData.beginDialog, menu panel)'),
    (39, '/fengmian', 1, 1, 15, (240, 240), 'c', 'menu GameCanvas.menuFrame: setAction 0-13 (menu items), 14 = intro polled with tick(false) until done'),
    (40, '/warrorBG', 1, 1, 1, (100, 120), 'c', 'warrior card back Skill.backdrop: setAction 0, tick, draw, isFinished'),
    (41, '/baozhatexiao', 2, 2, 2, (80, 80), 'c', 'explosion PlayerSeat.effectSprite: setAction 0/1, tick(false) waited on, draw'),
    (42, '/jiaoxue', 4, 4, 1, (60, 80), 'c', 'tutorial portraits jiaoxueImage: drawFrame/drawSprite 2, 3 and page style - 10 (styles 10-11)'),
    (43, '/wujiangka', 3, 3, 3, (100, 140), 'c', 'warrior card BattleScene.cardImage: setAction chapterIndex 0-2, tick(false) waited on, isFinished, draw'),
    (45, '/ziti', 43, 43, 1, (12, 16), 't', 'labels and digits BattleScene.digitFont: drawFrame levelFrame 0-30, 31-40 digits, 41-42; getBoundsWidth 31-42'),
    (46, '/pianweidonghua', 1, 1, 1, (240, 100), 'c', 'ending GameCanvas.pianweiImage: setAction 0, tick, draw'),
    (47, '/shengyin', 1, 1, 1, (120, 60), 'c', 'splash GameCanvas.splashImage: setAnimation 0, drawAndAdvance until finished (non-looping)'),
    (48, '/load', 1, 1, 1, (60, 20), 'c', 'loading GameCanvas.loadingImage: setAction 0, tick(true), draw'),
] + [(i, n) + ((4, 4, 5) if n in LADIES else (1, 1, 1)) + ((60, 80), 'c', 'warrior Skill.sprite (characterPaths): setAction 0, tick(false) waited on, draw, drawSprite 0')
     for i, n in [(15, '/dianwei'), (16, '/diaochan'), (17, '/ganling'), (18, '/guanyu'), (19, '/guojia'),
                  (20, '/huangyueying'), (21, '/huangzhong'), (22, '/huatuo'), (23, '/luxun'), (24, '/lvmeng'),
                  (25, '/pangtong'), (26, '/simayi'), (27, '/sunshangxiang'), (28, '/xuchu'), (29, '/xuhuang'),
                  (30, '/zhangfei'), (31, '/zhangjiao'), (32, '/zhangliao'), (33, '/zhaoyun'), (34, '/zhenji'),
                  (35, '/zhouyu'), (36, '/zhugeliangXX')]]
BOXES = {'/kuang': {41: (200, 200)}, '/juanzhou1': {5: (210, 100)},  # measured widths (text per line)
         '/dituxiangsu': {0: (240, 240), 38: (200, 150)}}
TEMPO = {'/shengyin': (4, 5), '/fengmian': (3, 3)}  # (frames per action, duration); default (2, 2)


def png(w, h):
    """A fully transparent w x h RGBA PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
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


# Survey of the text pages: groups x pages needed and who reads them.
TEXTS = {
    # jiaoxue.bin groups 0-6 (GameCanvas 3102-3116, 2547; BattleScene 1144-1147); style - 10 is a /jiaoxue frame
    '/jiaoxue.bin': [[(1, 10 + p % 2, talk(g * 10 + p)) for p in range(3)] for g in range(7)],
    # warrors_show.bin group = warrior id (warriorSlotIds, up to 14; 22 for every characterPaths id)
    '/warrors_show.bin': [[(1, 0, talk(g * 5 + p)) for p in range(2)] for g in range(22)],
    # lordSkill.bin: 0 = lord panel (pageIndex = difficulty 0-2), 1 = drawEntry(type <= 21),
    # 2 = drawText(type <= 21, icons 22-23, 24), 3 = drawItem(cardGridIndex <= 47; 3-glyph prefix)
    '/lordSkill.bin': [[(0, 0, talk(g * 50 + p)) for p in range(n)] for g, n in enumerate((3, 22, 25, 48))],
    # LordCallScore.bin group 0: bid bubble page = betLevel 0-4 (PlayerSeat 658)
    '/LordCallScore.bin': [[(0, 0, say(2, p)) for p in range(5)]],
    # GameOver.bin 0: credits scroll rows (266,266 = lord name, last row never shown);
    # 1: the three lord names (GameCanvas.getAnimFrame, updateScroll replacement)
    '/GameOver.bin': [[(0, 0, ([266, 266] if p % 3 == 1 else []) + say(12, p)) for p in range(10)],
                      [(0, 0, say(2, 200 + p)) for p in range(3)]],
    # common.bin group 0: two-glyph city names, page = layoutTable col 1 (37-69)
    '/common.bin': [[(0, 0, say(2, 100 + p)) for p in range(70)]],
    # RMS.bin group 0: save dialogs, page = SaveData.beginDialog index 0-3
    '/RMS.bin': [[(0, 0, talk(300 + p)) for p in range(4)]],
    # PokerNumber.bin group 0: card rank glyphs, page = rank 0-13, +1 for the big joker (Skill.getFrame)
    '/PokerNumber.bin': [[(0, 0, say(1 if p < 13 else 2, 400 + p)) for p in range(15)]],
}
for lord in ('liubei', 'caocao', 'sunquan'):  # GameData.endingPaths columns 0, 1 and 3 (initStorySprites)
    TEXTS['/%s_Win.bin' % lord] = script(3, 4)  # group nextNonNegativeInt() % 3
    TEXTS['/%s_lose.bin' % lord] = script(3, 4)
    TEXTS['/%s_kaichang.bin' % lord] = script(1, 5)


def midi(notes):
    """A format-0 MIDI file playing the notes as quarter notes."""
    track = b'\0\xc0\0' + b''.join(bytes([0, 0x90, n, 80, 96, 0x80, n, 0]) for n in notes) + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'/MenuBG.mid': midi([60, 64, 67, 72]), '/GameBG.mid': midi([57, 60, 64, 69])}
    files.update(('/mg%d' % i, png(200, 150)) for i in range(3))
    anim = b''
    for row in SHEETS:
        files[row[1]], chunk = sheet(*row[:7])
        anim += chunk
    files['/anim.bin'] = anim + b'\xff'
    files.update((name, pages(text)) for name, text in TEXTS.items())
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name[1:]), 'wb') as out:
            out.write(data)
    print('%d files written to %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
