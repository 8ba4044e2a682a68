import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;

import org.junit.Test;

/** Main menu item 7 on its own phone, since it ends the MIDlet (see ExitTest). */
public class GameCenterTest {
    @Test
    public void yesOpensTheGameCenterUrlAndQuits() {
        ExitTest.listenForUrlRequests();
        Phone.start();
        Phone.waitForState(13, 30000);
        Phone.press(Phone.RIGHT_SOFT); // no sound: the menu stays silent
        Phone.waitForState(1, 60000);
        assertFalse(GameCanvas.musicOn);
        assertFalse(GameCanvas.menuMusic.getState() == Player.STARTED);
        Phone.toMenuItem(7);
        Phone.press(Phone.FIRE);
        Phone.waitForState(23, 2000);
        Phone.press(Phone.LEFT_SOFT);
        ExitTest.waitUntilQuitAfterRequesting("http://localhost/gamecenter");
        assertEquals(1, ExitTest.requests.size());
    }
}
