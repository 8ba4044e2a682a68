/*
 * Drives one started phone through the menu and system screens by key presses and pointer taps,
 * checking the main, sub and third states and static fields of GameCanvas. The sound prompt is
 * answered once, in class setup, so every test shares that phone. The @After check makes each test
 * return to the main menu with music on, because the next test starts from there in whatever order
 * JUnit runs them. The helpers poll with timeouts: the menu's three state numbers, a Player's
 * state, or the in-game menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus and system screens on one started phone: the sound switches, help, the in-game menu,
 * pause, the touch areas and the "no" answers of the exit and game-center prompts. The sound
 * prompt is answered "yes"; every test starts and ends on the main menu with the music on. There
 * is no audio device here, but the emulator's Players still change state on start() and stop().
 */
public class SystemScreensTest {
    @BeforeClass
    public static void startWithSoundOn() {
        Phone.start();
        Phone.waitForState(13, 30000);
        Phone.press(Phone.LEFT_SOFT);
        waitForMainMenu();
    }

    @After
    public void endsOnTheMainMenuWithMusic() {
        assertEquals(1, Phone.main());
        assertTrue(GameCanvas.musicOn);
    }

    /**
     * Waits for main state 1, sub-state 2 and third state 1 together, not for main state 1 alone.
     */
    static void waitForMainMenu() {
        Phone.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() {
                return Phone.main() == 1 && Phone.sub() == 2 && Phone.third() == 1;
            }
        }, 60000);
    }

    static boolean playing(Player player) {
        return player.getState() == Player.STARTED;
    }

    /**
     * Polls for up to two seconds, because a Player's state need not change at once after start()
     * or stop().
     */
    static void waitForMusic(final Player player, final boolean started) {
        Phone.waitFor("a player " + (started ? "started" : "stopped"), new Phone.Condition() {
            public boolean holds() {
                return playing(player) == started;
            }
        }, 2000);
    }

    /** A tap shorter than one frame, as a stylus or a mouse click gives it. */
    static void tap(int x, int y) {
        Phone.canvas.pointerPressed(x, y);
        Phone.canvas.pointerReleased(x, y);
        // The pause lets the game's frames handle the release before the caller asserts.
        Phone.sleep(300);
    }

    @Test
    public void menuItemFiveSwitchesTheMenuMusicOffAndOn() {
        // The menu music may not be playing yet right after setup, so the test waits for it before
        // switching.
        waitForMusic(GameCanvas.menuMusic, true);
        Phone.toMenuItem(5);
        Phone.press(Phone.FIRE);
        // The sub-menu's cursor starts on the entry for the current setting: 12 while music is on,
        // 13 while it is off. DOWN or UP therefore moves to the other entry before FIRE.
        assertEquals(12, GameCanvas.menuItems[GameCanvas.menuSubCursor]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.musicOn);
        assertFalse(playing(GameCanvas.menuMusic));
        // Choosing an entry closes the sub-menu and brings back the nine-item main menu.
        assertEquals(9, GameCanvas.menuItems.length);

        Phone.toMenuItem(5);
        Phone.press(Phone.FIRE);
        assertEquals(13, GameCanvas.menuItems[GameCanvas.menuSubCursor]);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.musicOn);
        assertTrue(playing(GameCanvas.menuMusic));
    }

    @Test
    public void helpOpensFromTheMenuAndTheRightSoftKeyReturns() {
        Phone.toMenuItem(6);
        Phone.press(Phone.FIRE);
        Phone.waitForState(10, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        waitForMainMenu();
        // DOWN reaching item 7 shows that the menu cursor stayed on item 6 while help was open.
        Phone.press(Phone.DOWN);
        assertEquals(7, GameCanvas.menuItems[GameCanvas.menuSubCursor]);
    }

    @Test
    public void hidingPausesTheGameAndTheRightSoftKeyResumes() {
        Display display = Display.getDisplay(SanGuo.midlet);
        // Showing another Displayable hides the canvas; the game then enters pause state 19 and
        // stops the menu music.
        display.setCurrent(new Form("incoming call"));
        Phone.waitForState(19, 2000);
        assertFalse(playing(GameCanvas.menuMusic));
        display.setCurrent(Phone.canvas);
        Phone.sleep(500);
        // Showing the canvas again does not resume the game within half a second; only RIGHT_SOFT
        // does.
        assertEquals(19, Phone.main());
        Phone.press(Phone.RIGHT_SOFT);
        waitForMainMenu();
        waitForMusic(GameCanvas.menuMusic, true);
    }

    @Test
    public void bottomTapsActAsTheSoftKeysAndFive() {
        Phone.toMenuItem(6);
        // Taps at y 300 fall in the soft-key row: x 20 acts as the left soft key, 120 as five and
        // 220 as the right soft key. On item 6, both left and middle taps open help (state 10).
        tap(120, 100); // above the soft-key row: nothing
        assertEquals(1, Phone.main());
        tap(120, 300);
        assertEquals(10, Phone.main());
        tap(220, 300);
        waitForMainMenu();
        tap(20, 300);
        assertEquals(10, Phone.main());
        tap(220, 300);
        waitForMainMenu();

        Phone.toMenuItem(5);
        // The first middle tap opens the two-entry sound sub-menu. The second tap picks its
        // current entry, so the music stays on.
        tap(120, 300);
        assertEquals(2, GameCanvas.menuItems.length);
        tap(120, 300); // the same area twice: the second tap counts too
        assertEquals(9, GameCanvas.menuItems.length);
    }

    @Test
    public void exitAndGameCenterPromptsReturnToTheMenuOnNo() {
        Phone.toMenuItem(7);
        Phone.press(Phone.FIRE);
        Phone.waitForState(23, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        waitForMainMenu();

        Phone.toMenuItem(8);
        Phone.press(Phone.FIRE);
        Phone.waitForState(16, 2000);
        // The game-center prompt (state 16) answers through a cursor, and entry 1 is the "no".
        while (GameCanvas.menuCursor != 1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        waitForMainMenu();
        assertEquals(9, GameCanvas.menuItems.length);
    }

    @Test
    public void inGameMenuSwitchesSoundOpensHelpResumesAndLeavesTheRound() {
        Phone.toMenuItem(0); // the tutorial's round
        Phone.press(Phone.FIRE);
        Phone.waitFor("a round", new Phone.Condition() {
            public boolean holds() {
                // FIRE pressed inside the condition pages through the tutorial until the round
                // reaches bidding (2) or play (3).
                if (Phone.main() == 5 && (Phone.sub() == 2 || Phone.sub() == 3)) {
                    return true;
                }
                Phone.press(Phone.FIRE);
                return false;
            }
        }, 60000);
        openGameMenu();
        // partyMenu[1] holds 5 while music is on and 6 once LEFT has switched it off; gameMusic
        // follows at once.
        assertEquals(5, GameCanvas.partyMenu[1]);
        assertTrue(playing(GameCanvas.gameMusic));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals(6, GameCanvas.partyMenu[1]);
        assertFalse(GameCanvas.musicOn);
        assertFalse(playing(GameCanvas.gameMusic));
        Phone.press(Phone.RIGHT);
        assertEquals(5, GameCanvas.partyMenu[1]);
        assertTrue(GameCanvas.musicOn);
        assertTrue(playing(GameCanvas.gameMusic));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(10, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 2000);

        openGameMenu();
        // RIGHT_SOFT closes the in-game menu and resumes the round instead of leaving it.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.main());
        assertTrue(Phone.sub() != 7);

        openGameMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(20, 2000);
        // Three DOWN presses reach the entry that opens the leave prompt (state 20), and entry 0
        // confirms it. Leaving stops the game music and restarts the menu music.
        while (GameCanvas.menuCursor != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        waitForMainMenu();
        waitForMusic(GameCanvas.menuMusic, true);
        assertFalse(playing(GameCanvas.gameMusic));
    }

    /** The left soft key opens the in-game menu while the round waits for the player. */
    static void openGameMenu() {
        // Each failed poll presses LEFT_SOFT again, so a press that lands while the AI seats play
        // is retried for up to 20 seconds.
        Phone.waitFor("the in-game menu", new Phone.Condition() {
            public boolean holds() {
                if (Phone.main() == 5 && Phone.sub() == 7) {
                    return true;
                }
                Phone.press(Phone.LEFT_SOFT);
                return false;
            }
        }, 20000);
    }
}
