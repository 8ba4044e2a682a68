import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image sheet behind an Animator. The resource holds an unsigned short glyph count N, then N
 * source boxes of four shorts (x, y, width, height), then a PNG image for the rest of the file.
 */
public final class FontSet {
    /**
     * Two bytes per glyph, width at 2 * i and height at 2 * i + 1. Animator reads them unsigned.
     */
    public byte[] glyphSizes;
    /**
     * Four shorts per glyph: x, y, width and height of its box in the image.
     */
    short[] boxes;
    Image image;
    int indexA;
    int indexB;

    public FontSet() {
    }

    /**
     * Reads the sheet at exactly `name`. A missing resource leaves an empty sheet.
     */
    public final void load(String name) {
        this.glyphSizes = new byte[0];
        this.boxes = new short[0];
        InputStream stream = "".getClass().getResourceAsStream(name);
        if (stream == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(stream);
            int count = in.readUnsignedShort();
            short[] box = new short[count * 4];
            byte[] sizes = new byte[count * 2];
            for (int i = 0; i < count; i++) {
                box[i * 4] = in.readShort();
                box[i * 4 + 1] = in.readShort();
                box[i * 4 + 2] = in.readShort();
                box[i * 4 + 3] = in.readShort();
                sizes[i * 2] = (byte) box[i * 4 + 2];
                sizes[i * 2 + 1] = (byte) box[i * 4 + 3];
            }
            // The image is the rest of the file.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            byte[] png = out.toByteArray();
            this.image = Image.createImage(png, 0, png.length);
            this.boxes = box;
            this.glyphSizes = sizes;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing reads these two values back.
     */
    public final void setIndex(int a, int b) {
        this.indexA = a;
        this.indexB = b;
    }

    /**
     * Draws the glyph's box with its top-left at (x, y). transform is a Sprite.TRANS_* code. The
     * clip is left as the caller set it.
     */
    public final void drawGlyph(Graphics g, int glyph, int x, int y, int transform) {
        int i = glyph * 4;
        g.drawRegion(this.image, this.boxes[i], this.boxes[i + 1], this.boxes[i + 2], this.boxes[i + 3],
                transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Mode 0 is the only mode in use, and it draws exactly as drawGlyph.
     */
    public final void drawGlyphWithMode(Graphics g, int glyph, int x, int y, int transform, int mode) {
        this.drawGlyph(g, glyph, x, y, transform);
    }

    public final void release() {
        this.image = null;
        this.boxes = null;
        this.glyphSizes = null;
    }
}
