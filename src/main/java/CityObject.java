import javax.microedition.lcdui.Graphics;

/**
 * A city on the campaign map. init takes one row of GameData.cityTable: the owning lord, the
 * name's word in "/common.bin" group 0, the points value, the row index, the "/ziti" label glyph
 * and the warrior held in the city (-1 for none).
 */
public final class CityObject {
    int x;
    int y;
    byte owner;
    int value;
    int cityIndex;
    int warriorId;
    int nameIndex;
    int labelFrame;

    public CityObject() {
    }

    public final void init(byte owner, int nameIndex, int value, int cityIndex, int labelFrame, int warriorId) {
        this.owner = owner;
        this.nameIndex = nameIndex;
        this.value = value;
        this.cityIndex = cityIndex;
        this.labelFrame = labelFrame;
        this.warriorId = warriorId;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Draws the city's two-glyph name from its left edge at (x, y), each glyph advancing by its
     * box width as PageRenderer does.
     */
    public final void paint(Graphics g, int x, int y) {
        short[] name = GameCanvas.commonSprite.glyphs[this.nameIndex];
        int cx = x;
        for (int i = 0; i < name.length; i++) {
            PageRenderer.font2.drawFrame(g, cx, y, name[i]);
            cx += PageRenderer.font2.getBoxWidth(name[i]);
        }
    }
}
