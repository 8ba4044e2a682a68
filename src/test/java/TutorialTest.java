import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TutorialTest {
    /**
     * Menu item 0 on a fresh phone: the tutorial pages, the two warriors, the fixed deal with its
     * guided bid, skill and play; the round's end saves the flag and item 1 then opens.
     */
    @Test
    public void playsTheTutorialThroughAndOpensTheCampaign() throws Exception {
        Phone.start();
        Phone.waitForState(13, 30000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(1, 60000);
        Phone.waitFor("the menu cursor on item 0", new Phone.Condition() {
            public boolean holds() {
                return Phone.sub() == 2 && Phone.third() == 1 && GameCanvas.menuSubCursor == 0;
            }
        }, 10000);
        Phone.press(Phone.FIRE);

        // Confirm every page and skill; in play, lead the card under the cursor and pass otherwise.
        long end = System.currentTimeMillis() + 150000;
        while (!(Phone.main() == 1 && GameCanvas.tutorialDone)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("tutorial stuck in state " + Phone.main() + "/" + Phone.sub() + "/" + Phone.third());
            }
            if (Phone.main() == 5 && Phone.sub() == 3 && BattleScene.activePlayer != 0) {
                Phone.sleep(100);
                continue;
            }
            if (Phone.main() == 5 && Phone.sub() == 3 && Phone.third() == 3 && BattleScene.tablePlay == null) {
                Phone.press(Phone.UP);
            }
            Phone.press(Phone.FIRE);
        }

        RecordStore store = RecordStore.openRecordStore("TutroState", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();

        Phone.press(Phone.FIRE); // closes the "saved" note
        Phone.waitFor("the menu", new Phone.Condition() {
            public boolean holds() {
                return Phone.sub() == 2 && Phone.third() == 1;
            }
        }, 10000);
        assertEquals(1, GameCanvas.menuSubCursor);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.main());
        assertSame(GameCanvas.tenItem, GameCanvas.menuItems);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.sub()); // the campaign's difficulty choice

        // A page of 70 glyphs 12 pixels wide types out in six lines of 13 in a 168-pixel, 4-line
        // window, so it scrolls up two rows; the next page starts at the top again.
        PageRenderer page = new PageRenderer();
        page.load("/jiaoxue.bin", 0);
        page.setLayout(4, 14, 72, 240);
        page.glyphs[0] = new short[70];
        java.util.Arrays.fill(page.glyphs[0], (short) 1);
        page.pauses[0] = 0;
        for (int i = 0; i < 70; i++) {
            page.updateTyping(false, null);
        }
        assertEquals(240 - 2 * 12, page.drawY);
        page.updateTyping(false, null);
        assertEquals(1, page.pageIndex);
        assertEquals(240, page.drawY);
    }
}
