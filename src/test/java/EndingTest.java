import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The campaign's ending (main states 8 and 9) reached by continuing a slot saved at stage 3, and
 * the lords it unlocks in the lord choice.
 */
public class EndingTest {
    private static final int CAO_CAO = 1;

    @Test
    public void continuesAStageThreeSlotThroughTheEndingAndUnlocksCaoCao() throws Exception {
        Phone.startAfterTheTutorial();
        Phone.press(Phone.LEFT_SOFT);
        atMenu();

        // Before the ending the lord choice refuses Cao Cao (the notice, sub-state 8).
        Phone.press(Phone.FIRE);
        Phone.toMenuItem(10);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.sub());
        assertEquals(CAO_CAO, GameCanvas.difficulty);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.sub());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        atMenu();

        // Liu Bei's campaign won in slot 0: both rivals down to their last city, saved at stage 3
        // the way updateCampaignResult saves it.
        boolean[] kept = new boolean[3];
        for (int i = 0; i < GameCanvas.cityObjects.length; i++) {
            CityObject city = GameCanvas.cityObjects[i];
            if (city.owner != 0 && !kept[city.owner]) {
                kept[city.owner] = true;
            } else {
                city.owner = 0;
            }
        }
        SaveData.setSlot((byte) 0);
        SaveData.saveSlot(3);

        Phone.press(Phone.FIRE);
        Phone.toMenuItem(11);
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.sub());
        Phone.press(Phone.FIRE);
        Phone.waitForState(9, 5000);
        // Fire returns only once the scroll has run through; the rows name Liu Bei.
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.main());
        final PageRenderer scroll = GameCanvas.gameOverSprite;
        short[] name = GameCanvas.gameOverSprite2.glyphs[0];
        int named = 0;
        for (int i = 0; i < scroll.glyphs.length - 1; i++) {
            for (int j = 0; j < scroll.glyphs[i].length - 1; j++) {
                assertFalse(scroll.glyphs[i][j] == 266 && scroll.glyphs[i][j + 1] == 266);
                if (scroll.glyphs[i][j] == name[0] && scroll.glyphs[i][j + 1] == name[1]) {
                    named++;
                }
            }
        }
        assertTrue(named > 0);
        Phone.waitFor("the end of the scroll", new Phone.Condition() {
            public boolean holds() {
                return scroll.scrollOffset >= scroll.glyphs.length * 12;
            }
        }, 30000);
        Phone.press(Phone.FIRE);
        atMenu();
        RecordStore store = RecordStore.openRecordStore("TutroState", false);
        assertArrayEquals(new byte[] {1, 1}, store.getRecord(1));
        store.closeRecordStore();

        // Now the lord choice takes Cao Cao: on to the choice of a slot for his campaign.
        Phone.press(Phone.FIRE);
        Phone.toMenuItem(9);
        Phone.press(Phone.FIRE);
        assertEquals(CAO_CAO, GameCanvas.difficulty);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.sub());
        assertEquals(CAO_CAO, GameCanvas.chapterIndex);
    }

    private static void atMenu() {
        Phone.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() {
                return Phone.main() == 1 && Phone.sub() == 2 && Phone.third() == 1;
            }
        }, 60000);
        Phone.sleep(500);
    }
}
