import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Main menu item 8 on its own phone, since it ends the MIDlet. The headless emulator answers the
 * MIDlet's platformRequest with an info message naming the URL, and after notifyDestroyed it shows
 * its launcher.
 */
public class ExitTest {
    static final String URL_REQUEST = "MIDlet requests that the device handle the following URL: ";
    static final Vector requests = new Vector();

    /** Records the URLs the MIDlet asks the phone to open. */
    static void listenForUrlRequests() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text.startsWith(URL_REQUEST)) {
                    requests.addElement(text.substring(URL_REQUEST.length()));
                }
            }
        });
    }

    static void waitUntilQuitAfterRequesting(final String url) {
        Phone.waitFor(url + " requested and the MIDlet destroyed", new Phone.Condition() {
            public boolean holds() {
                return requests.contains(url) && MIDletBridge.getCurrentMIDlet() instanceof Launcher;
            }
        }, 5000);
    }

    @Test
    public void yesShowsThePromotionPagesWhoseLeftSoftKeyOpensThatPageAndQuits() {
        listenForUrlRequests();
        Phone.start();
        Phone.waitForState(13, 30000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(1, 60000);
        Phone.toMenuItem(8);
        Phone.press(Phone.FIRE);
        Phone.waitForState(16, 2000);
        assertEquals(0, GameCanvas.menuCursor);
        Phone.press(Phone.FIRE);
        Phone.waitForState(17, 2000);
        assertEquals(0, GameCanvas.menuCursor);
        Phone.press(Phone.LEFT);
        assertEquals(2, GameCanvas.menuCursor);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.menuCursor);
        assertTrue(requests.isEmpty());
        Phone.press(Phone.LEFT_SOFT);
        waitUntilQuitAfterRequesting("http://localhost/tj2");
        assertEquals(1, requests.size());
    }
}
