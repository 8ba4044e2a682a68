/*
 * Starts the phone, answers the sound prompt with the left soft key and waits for main state 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void answersTheSoundPromptAndReachesTheMainMenu() {
        Phone.start();
        Phone.waitForState(13, 30000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(1, 60000);
        assertEquals(1, Phone.main());
    }
}
