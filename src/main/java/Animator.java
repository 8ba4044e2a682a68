/*
 * Plays and draws frame animations stored in shared static tables. In those tables, each animation
 * is a range of frames, each frame points to a piece set, and each piece is a glyph from a FontSet
 * sheet placed at an offset with flip/rotate state bits. An instance picks its table row through
 * dataIndex and selects an animation with setAnimation or setAction. update steps the animation on
 * a delay counter through advanceFrame, and paint draws either the current frame, a single glyph
 * or a whole piece set, chosen by delayTimer, requestedAction and pendingAction. The flip bits,
 * the mirrored flag and an optional clip rectangle change where each piece lands on the 240x320
 * screen.
 */
import javax.microedition.lcdui.Graphics;

public final class Animator implements GameData {
   
    /**
     * Four shorts per box. Entries 2 and 3 of a box are its width and height, as read by
     * getBoxWidth and fillPieceBox.
     */
    static short[][] boxes;    
    /**
     * Piece records of four shorts each: glyph/box index, y offset, x offset and state bits (1 =
     * mirror x, 2 = flip y, 4 = width and height swapped).
     */
    static short[][] pieces;  
    /**
     * Start index into pieces for each piece set. The next entry is the end, so a set holds (next
     * - start) >> 2 pieces.
     */
    static short[][] pieceOffsets;
    /**
     * Piece-set index for each frame, read as an unsigned byte and stored in piece.
     */
    static byte[][] pieceIds;
    /**
     * First frame of each animation. Entry animId + 1 ends it, so the table needs one more entry
     * than there are animations.
     */
    static short[][] frameOffsets;  
    /**
     * Per-frame duration in ticks, read unsigned. A zero ends the animation (see advanceFrame).
     */
    static byte[][] frameDurations;  
    /**
     * Two bytes per frame: the x offset, then the y offset.
     */
    static byte[][] frameOffsetXY; 
    /**
     * When false, reaching the last frame stops on it with finished set instead of wrapping to
     * frame 0.
     */
    public boolean looping = true;    
    /**
     * Used only when looping is false at the end. It sets looping back to true while leaving
     * finished true.
     */
    public boolean restart = true;
    /**
     * Bit 1 mirrors piece x offsets and toggles state bit 1. Bit 2 does the same for y and state
     * bit 2.
     */
    public int flipMode; 
    /**
     * Bit 1 makes drawCurrent draw nothing.
     */
    public int flags = 0;
    public short originX;
    public short originY;
    boolean hasClip = false;
    /**
     * Clip as x, y, width, height. It is used only while hasClip is true.
     */
    int[] clipRect = new int[4];
    public Animator() {
    }
    /**
     * Animation starts with originX/originY at their default of 0. looping is set after
     * setAnimation, which does not read it.
     */
    public Animator(int kind, int dataIndex, int animId, FontSet sheet, boolean loop) {
        this.dataIndex = dataIndex;
        if (animId >= 0) {
            setAnimation(animId);
        }
        this.looping = loop;
        setSheet(sheet);
    }
    /**
     * Row in every static table. -1 makes startAnimation and advanceFrame do nothing.
     */
    int dataIndex;
    /**
     * Current animation id. It is updated only when startAnimation finds at least one frame.
     */
    public int action;
    /**
     * Frame index within the current animation. After a non-looping end it stays at frameCount.
     */
    int frame;
    /**
     * Piece-set index of the current frame, drawn by drawCurrent.
     */
    int piece;
    /**
     * Remaining ticks of the current frame. advanceFrame decrements it, and update also uses it as
     * its delay threshold.
     */
    int frameTicks;
    /**
     * Per-frame offset added to the origin in drawCurrent.
     */
    byte offsetX;
     byte offsetY;
    boolean finished;    
    boolean hasSheet;
    FontSet sheet;       
    public final void setSheet(FontSet s) {
        this.hasSheet = true;
        this.sheet = s;
    }
    /**
     * Replaces the default full-screen or per-glyph clip for every later draw until resetClip.
     */
    final void setClip(int x, int y, int w, int h) {
        this.hasClip = true;
        this.clipRect[0] = x;
        this.clipRect[1] = y;
        this.clipRect[2] = w;
        this.clipRect[3] = h;
    }
    /**
     * Restores the full 240x320 screen values and stops the custom rect from being used.
     */
    final void resetClip() {
        this.hasClip = false;
        this.clipRect[0] = 0;
        this.clipRect[1] = 0;
        this.clipRect[2] = 240;
        this.clipRect[3] = 320;
    }
  
    public final void setAnimation(int animId) {
        this.startAnimation(animId, 0, this.originX, this.originY);
    }
    /**
     * Sets the origin even when there is no data or the animation is empty. In those cases the
     * frame state is left unchanged.
     */
    private void startAnimation(int animId, int startFrame, int atX, int atY) {
        this.originX = (short) atX;
        this.originY = (short) atY;
        if (this.dataIndex == -1) {
            return;
        }
        int firstFrame = this.frameOffsets[this.dataIndex][animId];
        int frameCount;
        if ((frameCount = this.frameOffsets[this.dataIndex][animId + 1] - firstFrame) == 0) {
            return;
        }
        // The start frame wraps, e.g. startFrame 5 with 3 frames begins at frame 2.
        int frameIdx = startFrame % frameCount;
        this.piece = this.pieceIds[this.dataIndex][firstFrame + frameIdx] & 0xFF;
        this.frameTicks = this.frameDurations[this.dataIndex][firstFrame + frameIdx] & 0xFF;
        // The + binds before <<, so the index is (firstFrame + frameIdx) * 2. For first frame 3
        // and index 1 that gives bytes 8 and 9.
        this.offsetX = this.frameOffsetXY[this.dataIndex][firstFrame + frameIdx << 1];
        this.offsetY = this.frameOffsetXY[this.dataIndex][(firstFrame + frameIdx << 1) + 1];
        this.frame = frameIdx;
        this.action = animId; 
        this.finished = false;
    }
    private void setOrigin(int x, int y) {
        this.originX = (short) x;
        this.originY = (short) y;
    }
    /**
     * Moves to the next frame only when frameTicks drops to 0 or below, then loads that frame's
     * piece, duration and offsets. Nothing happens once finished is set.
     */
    private void advanceFrame() {
        if (this.dataIndex != -1 && !this.finished) {
            this.frameTicks--;
            if (this.frameTicks > 0) {
                return;
            }
            this.frame++;
            this.finished = false;
            int firstFrame = this.frameOffsets[this.dataIndex][this.action];
            int frameCount = this.frameOffsets[this.dataIndex][this.action + 1] - firstFrame;
            // Past the last frame. A non-looping animation returns here, keeping the last frame's
            // piece. Because finished stays true, later calls do nothing until startAnimation
            // clears it.
            if (this.frame >= frameCount) {
                this.finished = true;
                if (!this.looping) {
                    if (this.restart) {
                        this.looping = true;
                        this.finished = true;
                    }
                    return;
                }
                this.finished = false;
                this.frame = 0;
            }
            
            this.piece = this.pieceIds[this.dataIndex][firstFrame + this.frame] & 0xFF;
            this.frameTicks = this.frameDurations[this.dataIndex][firstFrame + this.frame] & 0xFF;
            // a zero duration marks a frame that stops the animation
            if (this.frameTicks == 0) {
                this.looping = false;
                this.restart = true;
            }
            this.offsetX = this.frameOffsetXY[this.dataIndex][firstFrame + this.frame << 1];
            this.offsetY = this.frameOffsetXY[this.dataIndex][(firstFrame + this.frame << 1) + 1];
            return;
        }
    }
    /**
     * Each piece record is four shorts, e.g. offsets 8 and 20 give (20 - 8) >> 2 = 3 pieces.
     */
    private int getPieceCount(int animId) {
        int firstChunk = this.pieceOffsets[this.dataIndex][animId];
        int lastChunk;
        return (lastChunk = this.pieceOffsets[this.dataIndex][animId + 1]) - firstChunk >> 2;
    }
    /**
     * Draws animId as a single glyph index from the sheet, not as an animation. Nothing is drawn
     * without a sheet.
     */
    public final void drawFrame(Graphics graphics, int worldX, int worldY, int animId) {
        FontSet font = null;
        if (this.hasSheet) {
            font = this.sheet;
        }

        if (font != null) {
            if (this.hasClip) {
                graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
            } else {
                graphics.setClip(0, 0, 240, 320);
            }
            font.drawGlyph(graphics, animId, worldX, worldY, 0);
        }
    }
   
    /**
     * Reads entry 2 of the box record, at offset boxIndex * 4.
     */
    public final int getBoxWidth(int boxIndex) {
        return boxes[this.dataIndex][(boxIndex << 2) + 2];
    }
   
    /**
     * Writes only dst12[0..3]: x and y from the piece record, width and height from the box named
     * by the piece's first short.
     */
    private void fillPieceBox(int[] dst12, int chunkIndex, int animId) {
        short[] chunk = pieces[this.dataIndex];
        int j = pieceOffsets[this.dataIndex][animId] + chunkIndex * 4;
        int boxIndex = chunk[j + 0];
        short[] boxTable = boxes[this.dataIndex];

        dst12[0] = chunk[j + 2];
        dst12[1] = chunk[j + 1];
        int boxBase = boxIndex * 4;
        dst12[2] = boxTable[boxBase + 2];
        dst12[3] = boxTable[boxBase + 3];
    }
   
    public final int getPieceX(int animId, int chunkIndex) {
        return pieces[this.dataIndex][pieceOffsets[this.dataIndex][animId] + chunkIndex * 4 + 2];
    }
    public final int getPieceY(int animId, int chunkIndex) {
        return pieces[this.dataIndex][pieceOffsets[this.dataIndex][animId] + chunkIndex * 4 + 1];
    }
   
    /**
     * Returns the width of the union of all piece boxes. The union starts as the empty rect at
     * (0,0), so the origin is always inside. Returns -1 when the set has no pieces.
     */
    public final int getFrameWidth(int animId) {
        int pieceCount = this.getPieceCount(animId);
        int[] tmp = {0, 0, 0, 0};
        if (pieceCount <= 0) {
            return -1;
        }
        int left = 0, right = 0;
        int top = 0, bottom = 0;
        // right and bottom hold sizes, not edges. With x = -5, w = 10 the width becomes 10 from
        // left -5. Adding x = 8, w = 4 gives max(5, 12) - (-5) = 17.
        for (int i = 0; i < pieceCount; i++) {
            this.fillPieceBox(tmp, i, animId);
            int newLeft = Math.min(left, tmp[0]);
            int newTop = Math.min(top, tmp[1]);
            int newRight = Math.max(left + right, tmp[0] + tmp[2]) - newLeft;
            int newBottom = Math.max(top + bottom, tmp[1] + tmp[3]) - newTop;
            left = newLeft;
            top = newTop;
            right = newRight;
            bottom = newBottom;
        }
        tmp[2] = right;
        tmp[3] = bottom;
        return right;
    }
   
    /**
     * Same union as getFrameWidth, returning its height instead.
     */
    public final int getFrameHeight(int animId) {
        int pieceCount = this.getPieceCount(animId);
        int[] tmp = {0, 0, 0, 0};
        if (pieceCount <= 0) {
            return -1;
        }
        int left = 0, right = 0;
        int top = 0, bottom = 0;
        for (int i = 0; i < pieceCount; i++) {
            this.fillPieceBox(tmp, i, animId);
            int newLeft = Math.min(left, tmp[0]);
            int newTop = Math.min(top, tmp[1]);
            int newRight = Math.max(left + right, tmp[0] + tmp[2]) - newLeft;
            int newBottom = Math.max(top + bottom, tmp[1] + tmp[3]) - newTop;
            left = newLeft;
            top = newTop;
            right = newRight;
            bottom = newBottom;
        }
        tmp[2] = right;
        tmp[3] = bottom;
        return bottom;
    }
   
    public final void drawSprite(Graphics graphics, int worldX, int worldY, int animId) {
        this.drawPieces(graphics, worldX, worldY, animId, 0);
    }
    /**
     * Draws every piece of set animId relative to worldX/worldY, ignoring the current frame, its
     * offsets and mirrored. Glyph sizes are read from the sheet's glyphSizes, two bytes per glyph.
     */
    private void drawPieces(Graphics graphics, int worldX, int worldY, int animId, int extraState) {
        int renderX = worldX;
        int renderY = worldY;
        FontSet font = null;
        if (this.hasSheet) {
            font = this.sheet;
        }
        int width = 0;
        int height = 0;
        int px = 0;
        int py = 0;
        short[] chunk = pieces[this.dataIndex];
        int start = pieceOffsets[this.dataIndex][animId];
        int end = pieceOffsets[this.dataIndex][animId + 1];
        for (int j = start; j < end; j += 4) {
            int glyphIndex = chunk[j] & 0xFF;
            int state = chunk[j + 3] & 0xFF;
            
            if (this.hasSheet) {
                int k = glyphIndex * 2;
                width = font.glyphSizes[k] & 0xFF;
                height = font.glyphSizes[k + 1] & 0xFF;
            }
            int xAfterMirrorX = renderX, yAfterMirrorY = renderY;
            {
                // A flip subtracts the piece offset instead of adding it and toggles the matching
                // state bit, so the glyph is also drawn mirrored.
                if ((this.flipMode & 1) != 0) {
                    xAfterMirrorX -= chunk[j + 2];
                    state ^= 1;
                } else {
                    xAfterMirrorX += chunk[j + 2];
                }
                if ((this.flipMode & 2) != 0) {
                    yAfterMirrorY -= chunk[j + 1];
                    state ^= 2;
                } else {
                    yAfterMirrorY += chunk[j + 1];
                }
            }
            px = xAfterMirrorX;
            py = yAfterMirrorY;
            int w;
            int h;
            // State bit 4 marks a rotated glyph, whose on-screen box swaps width and height for
            // the clip.
            if ((state & 4) != 0) {
                w = height;
                h = width;
            } else {
                w = width;
                h = height;
            }
            int transform;
            // Swaps states 1 and 2, keeps 3, and passes 0 for 0 and for any state with bit 4 set.
            transform = (state == 1) ? 2 : (state == 2) ? 1 : (state == 3) ? 3 : 0;
            if (this.hasClip) {
                graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
            } else {
                // Without a custom clip, the clip is the piece's own box at its drawn position.
                graphics.setClip(px, py, w, h);
            }
            font.drawGlyphWithMode(graphics, glyphIndex, px, py, transform, extraState);
        }
    }
    /**
     * Draws the current frame's piece set at origin plus frame offset. It does not advance the
     * frame. Nothing is drawn when flags bit 1 is set or there is no sheet.
     */
    private void drawCurrent(Graphics graphics, boolean ignoreBasePos) {
        if ((this.flags & 1) != 0) {
            return;
        }
        int baseX = this.originX;
        int baseY = this.originY;
        FontSet font = this.sheet;
        
        if (font != null) {
            int width = 0;
            int height = 0;
            int px = 0;
            int py = 0;
            short[] chunk = pieces[this.dataIndex];
            int start = pieceOffsets[this.dataIndex][this.piece];
            int end = pieceOffsets[this.dataIndex][this.piece + 1];
            for (int j = start; j < end; j += 4) {
                int glyphIndex = chunk[j] & 0xFF;
                int state = chunk[j + 3] & 0xFF;
                int k = glyphIndex * 2;
                width = font.glyphSizes[k] & 0xFF;
                height = font.glyphSizes[k + 1] & 0xFF;
                int iposX = baseX + this.offsetX;
                int iposY = baseY + this.offsetY;
                {
                    if ((this.flipMode & 1) != 0) {
                        iposX -= chunk[j + 2];
                        state ^= 1;
                    } else if (this.mirrored == 0) {
                        iposX += chunk[j + 2];
                    } else {
                        iposX -= chunk[j + 2];
                    }
                    if ((this.flipMode & 2) != 0) {
                        iposY -= chunk[j + 1];
                        state ^= 2;
                    } else {
                        iposY += chunk[j + 1];
                    }
                }
                px = iposX;
                py = iposY;
                int w;
                int h;
                // For rotated pieces the position is moved back by the swapped size unless the
                // matching flip bit says otherwise.
                if ((state & 4) != 0) {
                    if ((state & 1) == 0) {
                        px -= height;
                    }
                    if ((state & 2) != 0) {
                        py -= width;
                    }
                    w = height;
                    h = width;
                } else {
                    w = width;
                    h = height;
                }
                // remap the piece state when the whole sprite is mirrored
                if (this.mirrored != 0) {
                    if (state == 0) {
                        state = 2;
                    } else if (state == 1) {
                        state = 0;
                    } else if (state == 2) {
                        state = 3;
                    } else if (state == 3) {
                        state = 1;
                    }
                }
                int transform = state;
                // Unmirrored states map as in drawPieces (1 and 2 swap). Mirrored states keep
                // their remapped value and only shift the position.
                if (this.mirrored == 0) {
                    switch (transform) {
                        case 1: {
                            transform = 2;
                            break;
                        }
                        case 2: {
                            transform = 1;
                            break;
                        }
                        case 3: {
                            transform = 3;
                            break;
                        }
                    }
                } else {
                    // Each mirrored glyph is moved left by its width so it ends at the negated
                    // offset. For example, origin 100, offset 10 and width 16 give 90 - 16 = 74,
                    // covering 74..90. States 6 and 7 also move down by h.
                    switch (transform) {
                        case 0: {
                            px -= w;
                            break;
                        }
                        case 1: {
                            px -= w;
                            break;
                        }
                        case 2: {
                            px -= w;
                            break;
                        }
                        case 3: {
                            px -= w;
                            break;
                        }
                        case 4: {
                            px -= w;
                            break;
                        }
                        case 5: {
                            px -= w;
                            break;
                        }
                        case 6: {
                            px -= w;
                            py += h;
                            break;
                        }
                        case 7: {
                            px -= w;
                            py += h;
                            break;
                        }
                    }
                }
                // With ignoreBasePos set and no custom clip, the clip is left as it was. Callers
                // shown here always pass false.
                if (ignoreBasePos) {
                    if (this.hasClip) {
                        graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
                    }
                } else if (this.hasClip) {
                    graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
                } else {
                    graphics.setClip(px, py, w, h);
                }
                font.drawGlyph(graphics, glyphIndex, px, py, transform);
            }
            return;
        }
    }
    /**
     * Counts update calls toward frameTicks. A negative value makes paint skip drawCurrent and
     * makes update return true at once.
     */
    int delayTimer;
    /**
     * Piece set drawn by paint through drawSprite when delayTimer and requestedAction are both
     * negative. setAction resets it to 0.
     */
    int pendingAction;
    /**
     * Animation wanted by the caller. paint starts it when it differs from action, and a negative
     * value disables that.
     */
    int requestedAction;
    /**
     * Stored draw position, used by paint when it is passed -1.
     */
    int posX;
    int posY;
    /**
     * Nonzero mirrors the whole sprite horizontally in drawCurrent.
     */
    int mirrored;
    public Animator(String frameName) {
        this.path = frameName;
        this.mirrored = 0;
        // == compares references, so only the same interned literals as below select the shared
        // sheets. Any other string, even with equal text, is loaded through GameUtil.
        if (this.path == "/kuang") {
            this.dataIndex = GameUtil.indexOfResource("/kuang");
            this.looping = false;
            this.setSheet(GameCanvas.kuangData);
        } else if (this.path == "/juanzhou1") {
            this.dataIndex = GameUtil.indexOfResource("/juanzhou1");
            this.looping = false;
            this.setSheet(GameCanvas.juanzhouData);
        } else {
            // sheet is still null here, since nothing in this constructor has set it before this
            // call.
            GameUtil.loadAnimator(frameName, this, this.sheet);
        }
    }
    String path;
    public final void release() {
        // Sheets from GameCanvas are shared and are never released here.
        if (this.path != "/kuang" && this.path != "/juanzhou1" && this.sheet != null) {
            this.sheet.release();
            this.sheet = null;
        }
    }
    /**
     * Passing -1 for x or y uses the stored posX or posY.
     */
    public final void paint(Graphics graphics, int x, int y) {
        int nx;
        int ny;
        graphics.setClip(0, 0, 240, 320);
        if (x == -1) {
            nx = this.posX;
        } else {
            nx = x;
        }
        if (y == -1) {
            ny = this.posY;
        } else {
            ny = y;
        }
        x = nx;
        y = ny;
        // Starts the requested animation on the first paint after setAction skipped it during
        // battle.
        if (this.action != this.requestedAction && this.requestedAction >= 0) {
            this.setAnimation(this.requestedAction);
        }
        // Of the three calls, only the first shows the animation's current frame. The other two
        // draw by index and ignore frame state.
        if (this.delayTimer >= 0) {
            this.drawPlaced(graphics, x, y);
        } else if (this.requestedAction >= 0) {
            this.drawFrame(graphics, x, y, this.requestedAction);
        } else if (this.pendingAction >= 0) {
            this.drawSprite(graphics, x, y, this.pendingAction);
        }
    }
    private void drawPlaced(Graphics graphics, int x, int y) {
        this.setOrigin(x, y);
        this.drawCurrent(graphics, false);
    }
    final void drawAndAdvance(Graphics graphics, int x, int y) {
        this.setOrigin(x, y);
        this.advanceFrame();
        this.drawCurrent(graphics, false);
    }
    /**
     * Returns true when there is nothing to time. Otherwise the frame advances only when
     * delayTimer reaches frameTicks. advanceFrame itself also decrements frameTicks, so a duration
     * of 3 takes 3 + 2 + 1 = 6 calls to reach the next frame.
     */
    public final boolean update(boolean loop) {
        if (this.delayTimer < 0) {
            return true;
        }
        if (this.frameTicks < 0) {
            return true;
        }
        int i;
        // A zero-duration frame forces looping off, so reaching the end stops instead of wrapping.
        if ((i = this.frameTicks) == 0) {
            loop = false;
        }
        this.delayTimer++;
        if (i > this.delayTimer) {
            return false;
        }
        this.delayTimer = 0;
        this.looping = loop;
        this.advanceFrame();
        return this.finished;
    }
    /**
     * Passing resetDelay restarts the delay count. Without it, the timing continues from the old
     * count.
     */
    public final void setAction(int requested, boolean resetDelay) {
        this.requestedAction = requested;
        this.pendingAction = 0;
        if (resetDelay) {
            this.delayTimer = 0;
        }
        // During battle the switch is deferred, and paint applies it.
        if (GameCanvas.battleStarted) {
            return;
        }
        this.setAnimation(requested);
    }
    /**
     * -1 leaves that coordinate alone. Both the stored position and the drawing origin are
     * updated, and the origin is truncated to a short.
     */
    public final void setPosition(int x, int y) {
        if (x != -1) {
            this.posX = x;
            this.originX = (short)x;
        }
        if (y != -1) {
            this.posY = y;
            this.originY = (short)y;
        }
    }
    public final boolean isFinished() {
        return this.finished;
    }
}
