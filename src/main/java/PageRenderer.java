/*
 * Loads one group of glyph-coded text entries from a binary resource and draws them as a typed-out
 * dialog, a scrolling column or a wrapped block. load has to run first: readGroups reads the
 * header, offsetOf works out how many body bytes to skip, and then glyphs, styles and pauses are
 * filled with one row per entry. Each frame, updateTyping moves charIndex, lineIndex, drawY and
 * pageIndex forward, and paintDialog draws that much of the current entry. updateScroll and
 * drawScroll share scrollOffset to move every row but the last upward. All drawing goes through
 * the static font2 animator, which every instance shares.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class PageRenderer implements GameData {
    /**
     * lineWords[g][w] is the glyph count of entry w in group g. It is read for every group,
     * because offsetOf needs the earlier groups' sizes to skip their bytes.
     */
    public short[][] lineWords;
    public short     groupCount;
    /**
     * Number of glyphs of the current entry revealed so far. paintDialog draws indices 0 to
     * charIndex-1, and updateTyping raises it up to the entry's length.
     */
    int charIndex = 0;
    /**
     * One row per entry of the loaded group only, selected by pageIndex or by the glyphSet
     * argument of the draw methods.
     */
    short[][] glyphs;
    byte[] styles;
    /**
     * Per-entry flag. A value of 1 makes the entry wait for one of two keys once it is fully
     * shown, and lets paintDialog show nextIcon.
     */
    byte[] pauses;
    /**
     * updateTyping only holds back a glyph while this is negative, and it sets it back to 0
     * whenever a glyph is revealed.
     */
    int delay = 0;
    int pageIndex = 0;
    int lineWidth = 0;
    int lineIndex = 0;
    int visibleLines = 2;
    int lineWidthLimit = 120;
    int originX = 0;
    int originY = 0;
    /**
     * Y of the first text line. updateTyping lowers it by 12 each time the text passes
     * visibleLines, so the earlier lines move above paintDialog's clip.
     */
    int drawY = 0;
    int centerX = 0;
    int topY = 0;
    /**
     * Pixels that drawScroll has moved the rows up. It starts at 60, and updateScroll changes it
     * each frame.
     */
    int scrollOffset = 60;
    int rows = 0;
    boolean finished = false;
    boolean pageDone = false;
    /**
     * Keeps the 266,266 replacement in updateTyping to one pass per entry. It is cleared whenever
     * the entry advances or the last one completes.
     */
    boolean patched = false;
    boolean scrollPatched = false;
    public static Animator nextIcon;
    public static FontSet fontBuffer;
    public static Animator font2;

    /**
     * Header layout is a short group count, then for each group a short word count followed by
     * that many shorts. Each short is the glyph count of one word, and it sizes the matching
     * glyphs row in load.
     */
    private void readGroups() throws Exception {
        groupCount = GameUtil.readShort();
        lineWords  = new short[groupCount][];

        for (short i = 0; i < groupCount; ++i) {
            short wordCount = GameUtil.readShort();
            lineWords[i] = new short[wordCount];

            for (short j = 0; j < wordCount; ++j) {
                short v = GameUtil.readShort();
                lineWords[i][j] = v;
            }
        }

    }

    /**
     * Returns the body bytes taken by groups before group. Each entry holds two bytes per glyph
     * plus its pause and style bytes, which is why wordCount is added twice. Example: a group
     * whose entries have 3 and 5 glyphs gives 16 + 2 + 2 = 20.
     */
    private int offsetOf(int group) {
        int offset = 0;

        for (int i = 0; i < group; ++i) {
            int wordCount = lineWords[i].length;

            for (int j = 0; j < wordCount; ++j) {
                offset += lineWords[i][j] * 2;
            }

            offset = offset + wordCount;
            offset = offset + wordCount;
        }

        return offset;
    }

    /**
     * Any exception is printed and swallowed, so the caller gets no signal and the fields may be
     * left partly filled. font2 and nextIcon are static and are loaded only once, so every instance
     * shares them.
     */
    public final void load(String path, int group) {
        try {
            if (font2 == null)
                font2 = GameUtil.loadAnimator("/font", font2, fontBuffer);

            if (nextIcon == null) {
                nextIcon = new Animator("/kuang");
            }

            // GameUtil reads from this shared stream until it is set back to null once the group
            // is read.
            GameUtil.setInputStream(new DataInputStream("".getClass().getResourceAsStream(path)));
            readGroups();
            // readGroups leaves the stream at the start of the body, so the skip counts from
            // there.
            int skip = offsetOf(group);
            GameUtil.skipBytes(skip);
            int wordCount = lineWords[group].length;
            glyphs = new short[wordCount][];
            styles = new byte[wordCount];
            pauses = new byte[wordCount];

            // Per-entry body order is pause byte, style byte, then the glyph shorts. This must
            // match the byte count in offsetOf.
            for (short w = 0; w < wordCount; ++w) {
                this.pauses[w] = GameUtil.readByte();
                this.styles[w] = GameUtil.readByte();
                short wordCount2 = lineWords[group][w];
                this.glyphs[w] = new short[wordCount2];

                for (short i2 = 0; i2 < wordCount2; ++i2) {
                    this.glyphs[w][i2] = GameUtil.readShort();
                }
            }

            GameUtil.setInputStream((DataInputStream) null);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }

    }

    public final void drawSegment(Graphics graphics, int glyphSet, int x, int y, int wrapWidth) {
        int num1 = 0;
        // Substitutions go into a copy, so the stored glyphs keep their placeholder values and the
        // segment can be drawn again.
        short[] tmp = new short[glyphs[glyphSet].length];
        System.arraycopy(glyphs[glyphSet], 0, tmp, 0, tmp.length);

        // Each 613,613 pair takes the next Skill.lordNameGlyphs entry. There must be at least as many
        // entries as pairs, or the index overflows.
        for (int i = 0; i < tmp.length - 1; ++i) {
            if (tmp[i] == 613 && tmp[i + 1] == 613) {
                tmp[i] = Skill.lordNameGlyphs[num1][0];
                tmp[i + 1] = Skill.lordNameGlyphs[num1][1];
                ++num1;
            }
        }

        int num2 = 0;

        // Each 612 takes the next Skill.cardFrames entry, and a longer entry widens the array.
        // Example: length 5, 612 at k=1, entry of 3 glyphs: the new length is 7, old[0] stays, the
        // entry fills 1..3, and old[2..4] move to 4..6.
        for (int k = 0; k < tmp.length; ++k) {
            if (tmp[k] == 612) {
                if (Skill.cardFrames[num2].length > 1) {
                    short[] old = tmp;
                    tmp = new short[tmp.length + Skill.cardFrames[num2].length - 1];
                    System.arraycopy(old, 0, tmp, 0, k);

                    int i;
                    for (i = 0; i < Skill.cardFrames[num2].length; ++i) {
                        tmp[k + i] = Skill.cardFrames[num2][i];
                    }

                    System.arraycopy(old, k + 1, tmp, k + i, old.length - k - 1);
                } else {
                    tmp[k] = Skill.cardFrames[num2][0];
                }

                ++num2;
            }
        }

        drawGlyphs(graphics, tmp, x, y, wrapWidth);
    }

    /**
     * wrapWidth is in 12-pixel cells, so 14 gives 168 pixels. The wrap test runs after drawing, so
     * the glyph that crosses the limit stays on its line and the next one starts below.
     */
    private static void drawGlyphs(Graphics graphics, short[] glyphIds, int x, int y, int wrapWidth) {
        int cx = x;
        int cy = y;

        for (int i = 0; i < glyphIds.length; ++i) {
            // glyph 447 forces a line break
            if (glyphIds[i] == 447) {
                cy += 12;
                cx = x;
            } else {
                font2.drawFrame(graphics, cx, cy, glyphIds[i]);
                cx += font2.getBoxWidth(glyphIds[i]);

                if (cx >= wrapWidth * 12 + x) {
                    cy += 12;
                    cx = x;
                }
            }
        }

    }

    /**
     * Draws one line with no break or wrap handling, so a 447 is drawn like any other frame.
     */
    private void drawRow(Graphics graphics, int glyphSet, int x, int y) {
        int cx = x;

        for (int i = 0; i < glyphs[glyphSet].length; ++i) {
            font2.drawFrame(graphics, cx, y, glyphs[glyphSet][i]);
            cx += font2.getBoxWidth(glyphs[glyphSet][i]);
        }

    }

    public final void drawWrapped(Graphics graphics, int glyphSet, int x, int y, int wrapWidth) {
        int cx = x;
        int cy = y;
        // Drawing starts at index 3 when GameCanvas.battleStarted is set and the sub-state is not
        // 2. Otherwise it starts at 0.
        int start = GameCanvas.battleStarted && GameCanvas.getSubState() != 2 ? 3 : 0;

        for (int i = start; i < glyphs[glyphSet].length; ++i) {
            if (glyphs[glyphSet][i] == 447) {
                cy += 12;
                cx = x;
            } else {
                font2.drawFrame(graphics, cx, cy, glyphs[glyphSet][i]);
                cx += font2.getBoxWidth(glyphs[glyphSet][i]);

                if (cx >= wrapWidth * 12 + x) {
                    cy += 12;
                    cx = x;
                }
            }
        }

    }

    final void setLayout(int lines, int columns, int x, int y) {
        this.visibleLines = lines;
        // The line width is given in 12-pixel cells. Example: 10 gives a 120-pixel line limit.
        this.lineWidthLimit = columns * 12;
        this.originX = x;
        this.originY = y;
        this.drawY = y;
        nextIcon.setAction(13, false);
    }

    /**
     * Returns true only when the last entry is fully shown and either does not pause or one of the
     * two keys is pressed. When flag is set, the first 266,266 pair in the current entry becomes
     * replacement[0] and replacement[1], so replacement needs at least two elements.
     */
    final boolean updateTyping(boolean flag, short[] replacement) {
        nextIcon.update(true);
        int w;
        int row;
        if (!this.patched && flag) {
            w = 0;

            // replace the first pair of placeholder glyphs (266, 266)
            while (true) {
                // The scan stops one short of the end so that w + 1 stays in range.
                if (w >= this.glyphs[this.pageIndex].length - 1) {
                    this.patched = true;
                    break;
                }

                if (this.glyphs[this.pageIndex][w] == 266 && this.glyphs[this.pageIndex][w + 1] == 266) {
                    row = 0;

                    for (int col = 0; col < 2; ++col) {
                        this.glyphs[this.pageIndex][w + col] = replacement[row++];
                    }

                    this.patched = true;
                    break;
                }

                ++w;
            }
        }

        // Reaching the entry's length marks it done, and finished is set only for the last entry.
        if (this.charIndex == this.glyphs[this.pageIndex].length) {
            this.pageDone = true;

            if (this.pageIndex == this.glyphs.length - 1) {
                this.finished = true;
            } else {
                this.finished = false;
            }
        }

        if (this.finished) {
            if (this.pauses[this.pageIndex] == 1 && (GameCanvas.isKeyPressed(512) || GameCanvas.isKeyPressed(262144)) || this.pauses[this.pageIndex] != 1) {
                this.patched = false;
                return true;
            }
        } else if (this.pageDone) {
            // Advancing resets every per-entry counter and drawY, so the next entry types out from
            // the top of the box.
            if (this.pauses[this.pageIndex] == 1 && (GameCanvas.isKeyPressed(512) || GameCanvas.isKeyPressed(262144)) || this.pauses[this.pageIndex] != 1) {
                this.lineIndex = 0;
                this.lineWidth = 0;
                this.charIndex = 0;
                this.drawY = this.originY;
                ++this.pageIndex;
                this.pageDone = false;
                this.patched = false;
            }
        } else if (!GameCanvas.isKeyPressed(512) && !GameCanvas.isKeyPressed(262144)) {
            if (this.delay <= -1) {
                ++this.delay;
            } else {
                this.delay = 0;
                ++this.charIndex;
                // Lines are counted as paintDialog lays them out: 447 breaks one, and a glyph that
                // would reach the limit starts the next.
                short glyph = this.glyphs[this.pageIndex][this.charIndex - 1];
                w = glyph == 447 ? 0 : font2.getBoxWidth(glyph);

                if (glyph == 447 || this.lineWidth + w >= this.lineWidthLimit) {
                    ++this.lineIndex;

                    // Keeps lineIndex below visibleLines by moving the text up. Example: with 2
                    // visible lines, a third line sets drawY -= 12 and puts lineIndex back to 1.
                    if (this.lineIndex >= this.visibleLines) {
                        this.drawY -= 12;
                        --this.lineIndex;
                    }

                    // The new line starts with the glyph that broke it, which has width 0 after a
                    // 447.
                    this.lineWidth = w;
                } else {
                    this.lineWidth += w;
                }
            }
        } else {
            this.charIndex = this.glyphs[this.pageIndex].length;
        }

        return false;
    }

    /**
     * The clip covers visibleLines rows of 12 pixels, which hides lines that drawY has moved above
     * originY. Unlike drawGlyphs, the wrap test (>=) runs before drawing, matching the line count
     * in updateTyping. Afterwards the clip is put back to 240x320.
     */
    final void paintDialog(Graphics graphics, boolean showCursor) {
        graphics.setClip(this.originX, this.originY, this.lineWidthLimit, 12 * this.visibleLines);
        int cx = this.originX;
        int cy = this.drawY;
        int px = 0;

        for (int i = 0; i < this.charIndex; ++i) {
            if (this.glyphs[this.pageIndex][i] == 447) {
                cy += 12;
                cx = this.originX;
                px = 0;
            } else {
                int w = font2.getBoxWidth(this.glyphs[this.pageIndex][i]);

                if (px + w >= this.lineWidthLimit) {
                    cy += 12;
                    cx = this.originX;
                    px = 0;
                }

                font2.drawFrame(graphics, cx, cy, this.glyphs[this.pageIndex][i]);
                cx += w;
                px += w;
            }
        }

        if (showCursor && this.pauses[this.pageIndex] == 1 && this.pageDone) {
            nextIcon.paint(graphics, 195, 297);
        }

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the whole current entry without setting a clip. It wraps only when a glyph would pass
     * the limit (>), so a glyph that exactly reaches it stays on the line.
     */
    final void drawVisible(Graphics graphics) {
        int cx = this.originX;
        int cy = this.drawY;
        int px = 0;

        for (int i = 0; i < this.glyphs[this.pageIndex].length; ++i) {
            if (this.glyphs[this.pageIndex][i] == 447) {
                cy += 12;
                cx = this.originX;
                px = 0;
            } else {
                int w = font2.getBoxWidth(this.glyphs[this.pageIndex][i]);

                if (px + w > this.lineWidthLimit) {
                    cy += 12;
                    cx = this.originX;
                    px = 0;
                }

                font2.drawFrame(graphics, cx, cy, this.glyphs[this.pageIndex][i]);
                cx += w;
                px += w;
            }
        }

    }

    /**
     * Passing -1 for x or y keeps the current value. rowCount is always replaced.
     */
    final void setRegion(int x, int y, int rowCount) {
        if (x != -1) {
            this.centerX = x;
        }

        if (y != -1) {
            this.topY = y;
        }

        this.rows = rowCount;
    }

    /**
     * Returns true once scrollOffset reaches 12 pixels per entry, for example 120 for 10 entries.
     * Keys 1 or 4096 held move back 5 pixels, never below 1. Keys 2 or 64 held move forward 5, and
     * otherwise it moves forward 1. The one-time replacement covers the first 266,266 pair of
     * every entry but the last.
     */
    final boolean updateScroll(boolean flag, short[] replacement) {
        if (!this.scrollPatched && flag) {
            for (int i = 0; i < this.glyphs.length - 1; ++i) {
                for (int w = 0; w < this.glyphs[i].length - 1; ++w) {
                    if (this.glyphs[i][w] == 266 && this.glyphs[i][w + 1] == 266) {
                        int row = 0;

                        for (int col = 0; col < 2; ++col) {
                            this.glyphs[i][w + col] = replacement[row++];
                        }
                        break;
                    }
                }
            }

            this.scrollPatched = true;
        }

        if (GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(4096)) {
            this.scrollOffset -= 5;
            if (this.scrollOffset <= 1) {
                this.scrollOffset = 1;
            }
        }

        if (this.scrollOffset >= this.glyphs.length * 12) {
            return true;
        } else {
            if (!GameCanvas.isKeyHeld(2) && !GameCanvas.isKeyHeld(64)) {
                ++this.scrollOffset;
            } else {
                this.scrollOffset += 5;
            }

            return false;
        }
    }

    final void drawScroll(Graphics graphics) {
        graphics.setClip(0, this.topY, 240, this.rows * 12);
        // The rows start at the bottom of the region minus scrollOffset. Example: topY 100 and 5
        // rows end at 160, so an offset of 60 puts the first row at 100.
        int startY = this.topY + this.rows * 12 - this.scrollOffset;
        font2.setClip(0, this.topY, 240, this.rows * 12);

        for (int i = 0; i < this.glyphs.length - 1; ++i) {
            // Centers each row as if every glyph were 12 pixels wide. Example: 5 glyphs with
            // centerX 120 give x = 120 - 24 = 96.
            this.drawRow(graphics, i, this.centerX - (this.glyphs[i].length - 1) * 12 / 2, startY);
            startY += 12;
        }

        font2.resetClip();
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Returns the style byte that load read for the current entry.
     */
    final byte getSpeaker() {
        return this.styles[this.pageIndex];
    }
}
