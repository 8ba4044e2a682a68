import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The fee screen refuses: here no SMS can be sent (Connector.open has no sms protocol), so the
 * code's own failure branch shows, the counts stay as they were, and the right soft key returns to
 * the bid.
 */
public class FeeTest {
    @Test
    public void fullPackFeeFromACampaignBidFailsAndReturnsToTheBid() throws Exception {
        Phone.startAfterTheTutorial();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(1, 60000);
        Phone.sleep(1000);

        // New game with Liu Bei in slot 0, through the map to the warrior choice.
        Phone.toMenuItem(1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the lord choice", new Phone.Condition() {
            public boolean holds() {
                return Phone.main() == 1 && Phone.sub() == 1;
            }
        }, 5000);
        while (GameCanvas.difficulty != 0) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        pressUntil(Phone.FIRE, 6, 3, 60000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        pressUntil(Phone.FIRE, 5, -1, 30000);
        // Playing the first battle to its end takes many rounds; afterwards saveSlot records
        // that Liu Bei holds 12 cities, no longer the free chapter's 11. Set that as the battle
        // starts, before anyone bids.
        SaveData.slots[GameCanvas.selectedSlot][4] = 12;
        long end = System.currentTimeMillis() + 60000;
        while (!(Phone.main() == 5 && Phone.sub() == 2 && Phone.third() == 0
                && BattleScene.activePlayer == 0)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the human's bid never came (state " + Phone.main() + "/"
                        + Phone.sub() + "/" + Phone.third() + ")");
            }
            if (Phone.sub() == 2 && Phone.third() == 5 && BattleScene.activePlayer != 0) {
                Phone.press(Phone.FIRE); // an AI warrior's banner waits for fire
            } else {
                Phone.sleep(50);
            }
        }

        byte[] countsBefore = (byte[]) GameCanvas.feeSentCounts.clone();
        byte[] storedBefore = storedCounts();

        Phone.press(Phone.FIRE);
        Phone.waitForState(21, 3000);
        assertEquals("the full pack is offered", 0, GameCanvas.feeIndex);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the full pack asks a second time", 2, GameCanvas.confirmStep);
        assertEquals(0, GameCanvas.feeStep);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the send to fail", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.feeStep == 4;
            }
        }, 3000);
        Phone.sleep(1000);
        assertEquals("the failure screen waits for the right soft key", 4, GameCanvas.feeStep);
        assertEquals(21, Phone.main());
        assertArrayEquals(countsBefore, GameCanvas.feeSentCounts);
        assertArrayEquals(storedBefore, storedCounts());

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back at the bid", 5, Phone.main());
        assertEquals(2, Phone.sub());
        assertEquals(0, Phone.third());
        assertEquals(0, BattleScene.activePlayer);
        assertEquals(0, GameCanvas.feeStep);
        assertArrayEquals(storedBefore, storedCounts());
    }

    private static byte[] storedCounts() throws Exception {
        RecordStore store = RecordStore.openRecordStore("smsData", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    private static void pressUntil(int key, int mainState, int subState, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!(Phone.main() == mainState && (subState < 0 || Phone.sub() == subState))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("did not reach " + mainState + "/" + subState + " (state "
                        + Phone.main() + "/" + Phone.sub() + "/" + Phone.third() + ")");
            }
            Phone.press(key);
        }
    }
}
