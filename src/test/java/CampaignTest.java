import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The campaign's new-game path (main menu item 1), driven by keys: lord, slot, the save
 * dialog, the map with the lord's story and the starting warriors, the warrior choice (one locked
 * row tried), the battle and its result with the slot bytes SaveData wrote.
 */
public class CampaignTest {
    static boolean trace = Boolean.getBoolean("campaign.trace");

    static String state() {
        return Phone.main() + "/" + Phone.sub() + "/" + Phone.third();
    }

    static void log(String what) {
        if (trace) {
            System.out.println("CAMPAIGN " + state() + " " + what);
        }
    }

    /** Presses key (or only waits, key 0) until the game is in main state m (and sub-state s unless -1). */
    static void pressUntil(final int key, final int m, final int s, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!(Phone.main() == m && (s < 0 || Phone.sub() == s))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("did not reach " + m + "/" + s + ", at " + state());
            }
            if (key != 0) {
                Phone.press(key);
            } else {
                Phone.sleep(50);
            }
        }
    }

    /**
     * Plays the round by keys until its result screen (main 5, sub 4): fire bids and passes; when
     * the human must lead, up raises the card under the cursor and fire plays it.
     */
    static void playRoundToResult() {
        long end = System.currentTimeMillis() + 150000;
        while (!(Phone.main() == 5 && Phone.sub() == 4)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the round did not end, at " + state());
            }
            if (Phone.sub() == 3 && Phone.third() == 3 && BattleScene.activePlayer == 0
                    && BattleScene.tablePlay == null) {
                Phone.press(Phone.UP);
            }
            Phone.press(Phone.FIRE);
        }
    }

    static int points(byte[] slot, int seat) {
        return slot[9 + 4 * seat] << 8 | slot[10 + 4 * seat] & 0xff;
    }

    /** The owner byte of each city in the slot matches the lord of the seat that holds it. */
    static void assertCityOwners(byte[] slot) {
        int base = 7 + 2 + 3 * 4 + 1;
        for (int seat = 0; seat < 3; seat++) {
            PlayerSeat s = GameCanvas.playerWarlords[seat];
            for (int j = 0; j < s.cities.size(); j++) {
                CityObject city = (CityObject) s.cities.elementAt(j);
                assertEquals("city " + city.cityIndex, s.lord, slot[base + 3 * city.cityIndex + 1]);
            }
        }
    }

    static String seats() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 3; i++) {
            PlayerSeat s = GameCanvas.playerWarlords[i];
            b.append(" seat" + i + " pts " + s.score + " cities " + s.cities.size());
        }
        return b.toString() + " pv " + BattleScene.pointValue + " winnerSeat " + BattleScene.winnerSeat;
    }

    @Test
    public void newGameOneBattleAndItsResultAreSaved() {
        Phone.startAfterTheTutorial();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(1, 60000);
        pressUntil(0, 1, 2, 10000);
        Phone.sleep(500);
        assertEquals(1, GameCanvas.menuItems[GameCanvas.menuSubCursor]);
        Phone.press(Phone.FIRE);
        assertEquals(10, GameCanvas.menuItems[GameCanvas.menuSubCursor]); // no save yet: new game only
        Phone.press(Phone.FIRE);
        pressUntil(0, 1, 1, 3000);

        // Lord choice: only Liu Bei until the campaign has been won once.
        if (GameCanvas.difficulty != 0) {
            Phone.press(Phone.FIRE);
            pressUntil(0, 1, 8, 3000);
            Phone.press(Phone.FIRE);
            pressUntil(0, 1, 1, 3000);
            while (GameCanvas.difficulty != 0) {
                Phone.press(Phone.RIGHT);
            }
        }
        Phone.press(Phone.FIRE);
        pressUntil(0, 1, 4, 3000);
        assertEquals(0, GameCanvas.chapterIndex);

        // Slot 0 is empty: the new game is written at stage 0, then the save dialog.
        Phone.press(Phone.FIRE);
        pressUntil(0, 1, 6, 3000);
        byte[] slot = SaveData.slots[0];
        assertEquals(1, slot[0]);
        assertEquals(0, slot[3]);
        assertEquals(11, slot[4]);
        assertEquals(0, slot[5]);
        for (int i = 0; i < GameData.cityTable.length; i++) {
            assertEquals(GameData.cityTable[i][0], slot[22 + 3 * i + 1]);
        }
        log("stage 0 saved");

        // The map: the lord's story, then the two starting warriors shown one by one.
        pressUntil(Phone.FIRE, 6, 1, 30000);
        log("warrior shown " + GameCanvas.selectedWarriorIndex);
        assertEquals(0, GameCanvas.selectedWarriorIndex);
        pressUntil(Phone.FIRE, 6, 3, 30000);
        assertEquals(11, GameCanvas.playerWarlords[0].cities.size());
        assertEquals(13, GameCanvas.playerWarlords[1].cities.size());
        assertEquals(9, GameCanvas.playerWarlords[2].cities.size());

        // Warrior choice: the third row is behind the warrior pack, which is unpaid.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        pressUntil(0, 22, -1, 3000);
        Phone.press(Phone.FIRE);
        pressUntil(0, 6, 3, 3000);
        assertTrue(GameCanvas.playerWarlords[0].groups[0] == null);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameCanvas.playerWarlords[0].groups[0].type);
        assertEquals(1, GameCanvas.playerWarlords[0].groups[1].type);

        // The battle: each seat starts with the value of its last city (20 for all three). A
        // battle ends when a seat's points reach 0, which takes several rounds from 20, so the
        // test gives each seat 1 point, as if the battle had gone on; the rounds are played by keys.
        pressUntil(Phone.FIRE, 5, -1, 30000);
        for (int i = 0; i < 3; i++) {
            assertEquals(20, GameCanvas.playerWarlords[i].score);
            GameCanvas.playerWarlords[i].score = 1;
        }
        while (true) {
            playRoundToResult();
            pressUntil(0, 5, 4, 1000);
            Phone.sleep(300);
            log("result" + seats());
            if (Phone.third() != 1) {
                break;
            }
            // The battle goes on: the slot is saved at stage 1 and the dialog leads to the next round.
            Phone.press(Phone.FIRE);
            assertEquals(1, slot[3]);
            assertEquals(11, slot[4]);
            for (int i = 0; i < 3; i++) {
                assertEquals(GameCanvas.playerWarlords[i].score, points(slot, i));
            }
            assertCityOwners(slot);
            pressUntil(Phone.FIRE, 5, 2, 10000);
        }

        // The battle is over: cities have moved from the losers to the winner.
        assertEquals(2, Phone.third());
        PlayerSeat human = GameCanvas.playerWarlords[0];
        boolean humanWon = human.score > 0;
        if (humanWon) {
            // Liu Bei takes the last city of each lord: Cao Cao's city 0 holds Sun Quan's warrior
            // 13, which stays there; Sun Quan's city 24 holds Liu Bei's warrior 2, who joins.
            assertEquals(13, human.cities.size());
            assertEquals(0, ((CityObject) human.cities.elementAt(11)).cityIndex);
            assertEquals(24, ((CityObject) human.cities.elementAt(12)).cityIndex);
            assertEquals(-1, GameCanvas.warriorSlotIds[0]);
            assertEquals(2, GameCanvas.warriorSlotIds[1]);
        } else {
            // The stronger lord takes Liu Bei's last city (13).
            assertEquals(10, human.cities.size());
            assertTrue(GameCanvas.cityObjects[13].owner != 0);
            assertEquals(-1, GameCanvas.warriorSlotIds[0]);
            assertEquals(-1, GameCanvas.warriorSlotIds[1]);
        }
        Phone.press(Phone.FIRE);
        assertEquals(2, slot[3]);
        assertEquals(0, slot[5]);
        assertEquals(human.cities.size(), slot[4]);
        assertEquals(GameCanvas.warriorSlotIds[0], slot[7]);
        assertEquals(GameCanvas.warriorSlotIds[1], slot[8]);
        assertCityOwners(slot);
        if (humanWon) {
            assertEquals(-1, slot[22 + 3 * 24 + 2]); // the warrior joins once
            assertEquals(13, slot[22 + 3 * 0 + 2]);
        }

        // The dialog leads back to the map; a won warrior is shown there before the choice.
        pressUntil(Phone.FIRE, 6, -1, 30000);
        if (humanWon) {
            pressUntil(Phone.FIRE, 6, 1, 30000);
            assertEquals(1, GameCanvas.selectedWarriorIndex);
        }
        pressUntil(Phone.FIRE, 6, 3, 30000);
    }
}
