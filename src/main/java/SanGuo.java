import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. GameCanvas reads SanGuo.midlet in its constructor, so it is set first.
 */
public class SanGuo extends MIDlet {
    public static SanGuo midlet;
    GameCanvas canvas;

    public SanGuo() {
    }

    /**
     * Builds the canvas on the first call only. A resume keeps the canvas that is showing.
     */
    protected void startApp() {
        if (this.canvas == null) {
            midlet = this;
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    /**
     * Nothing to do: GameCanvas handles being hidden and shown in hideNotify and showNotify.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopped = true;
    }
}
