import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless phone, in this JVM, and presses keys on
 * the game canvas the way the phone does (a key down for a few frames, then up).
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    /** Starts SanGuo with the descriptor's properties and waits for its canvas. */
    static void start() {
        launch("memory");
    }

    private static void launch(String rms) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
                "--propertiesjad", "SanGuo.jad", "SanGuo"});
        waitFor("the canvas is shown", new Condition() {
            public boolean holds() {
                return SanGuo.midlet != null && SanGuo.midlet.canvas != null;
            }
        }, 20000);
        canvas = SanGuo.midlet.canvas;
    }

    /**
     * Starts the game and, at the sound prompt, stores the tutorial as done the way the
     * tutorial's end does (BattleScene.updateCampaignResult), so the campaign and brawl open.
     */
    static void startAfterTheTutorial() {
        start();
        waitForState(13, 30000);
        GameCanvas.tutorialDone = true;
        SaveData.saveTutorial(GameCanvas.tutorialDone);
    }

    static int main() {
        return GameCanvas.packedState & 255;
    }

    static int sub() {
        return GameCanvas.getSubState();
    }

    static int third() {
        return GameCanvas.getThirdState();
    }

    /** Holds the key for three frames, then lets it go and waits two more. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        sleep(300);
        canvas.keyReleased(keyCode);
        sleep(200);
    }

    static void waitFor(String what, Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + " (state " + main()
                        + "/" + sub() + "/" + third() + ")");
            }
            sleep(50);
        }
    }

    static void waitFor(final int mainState, final int subState, long millis) {
        waitFor("state " + mainState + "/" + subState, new Condition() {
            public boolean holds() {
                return main() == mainState && sub() == subState;
            }
        }, millis);
    }

    static void waitForState(final int mainState, long timeoutMillis) {
        waitFor("main state " + mainState, new Condition() {
            public boolean holds() {
                return main() == mainState;
            }
        }, timeoutMillis);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts SanGuo as start() does, but with the emulator's file record stores under the folder
     * home (home/.microemulator/suite-...), so that a later start with the same home, in another
     * JVM, finds what the game saved. Call it first in the JVM: the emulator reads home once.
     */
    static void start(String home) {
        System.setProperty("user.home", home);
        launch("file");
    }

    /** Moves the main menu's cursor the shorter way round (it wraps) onto the given menu item. */
    static void toMenuItem(int item) {
        int[] items = GameCanvas.menuItems;
        int target = 0;
        while (target < items.length - 1 && items[target] != item) {
            target++;
        }
        int down = (target - GameCanvas.menuSubCursor + items.length) % items.length;
        for (int i = 0; i < items.length && GameCanvas.menuItems[GameCanvas.menuSubCursor] != item; i++) {
            press(down <= items.length / 2 ? DOWN : UP);
        }
        if (GameCanvas.menuItems[GameCanvas.menuSubCursor] != item) {
            throw new AssertionError("the menu cursor did not reach item " + item);
        }
    }

    /**
     * Starts the game and goes from the main menu through a new Liu Bei game (slot 0) and the
     * choice of the two free warriors to the first campaign battle's bidding. The campaign opens
     * once the tutorial is done; playing the tutorial is another test's job.
     */
    static void openFirstCampaignBattle() {
        start();
        waitForState(13, 30000);
        press(LEFT_SOFT);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return main() == 1 && sub() == 2 && third() == 1;
            }
        }, 60000);
        GameCanvas.tutorialDone = true;
        press(DOWN); // the campaign
        press(FIRE);
        press(FIRE); // a new game
        waitFor(1, 1, 5000);
        press(RIGHT); // the first lord, the one open to a new player
        press(FIRE);
        waitFor(1, 4, 5000);
        press(FIRE); // an empty save slot
        waitFor(1, 6, 5000);
        press(FIRE);
        waitFor(6, 0, 30000);
        long end = System.currentTimeMillis() + 60000;
        while (sub() != 3 && System.currentTimeMillis() < end) {
            press(FIRE); // through the lord's speech
            sleep(500);
        }
        waitFor(6, 3, 1000);
        press(FIRE); // the two warriors open at 11 cities: types 0 and 1
        press(DOWN);
        press(FIRE);
        waitFor(6, 4, 10000);
        sleep(2500);
        press(FIRE);
        waitFor(5, 2, 30000);
    }

    /**
     * Writes the fee record ("smsData", record 1) as the game keeps it and returns the record it
     * replaced. Only tests mark the full pack paid this way.
     */
    static byte[] storeFeeRecord(byte[] record) {
        try {
            RecordStore store = RecordStore.openRecordStore("smsData", true);
            byte[] before = store.getRecord(1);
            store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
            return before;
        } catch (RecordStoreException e) {
            throw new RuntimeException(e);
        }
    }
}
