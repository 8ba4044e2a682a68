import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Opens the campaign's first battle from the main menu and plays one card round through
 * GameCanvas (main state 5) to its result screen: the human bids, tries a group that does not
 * beat the table, plays the rocket it is dealt, leads and passes; the AI seats do the rest.
 */
public class RoundTest {
    static PlayerSeat seat(int i) {
        return GameCanvas.playerWarlords[i];
    }

    static boolean humanToPlay() {
        return Phone.main() == 5 && Phone.sub() == 3 && Phone.third() == 3 && BattleScene.activePlayer == 0;
    }

    @Test
    public void theFirstCampaignBattlePlaysARoundToItsResult() {
        Phone.openFirstCampaignBattle();

        // The deal: 17 cards a seat and three reserved.
        for (int i = 0; i < 3; i++) {
            assertEquals(17, seat(i).cardCount);
            assertEquals(17, GameUtil.sortedCards(seat(i).hand).length);
        }
        assertEquals(3, BattleScene.handCards.length);

        boolean dealt = false, answered = false, passed = false;
        long end = System.currentTimeMillis() + 90000;
        while (Phone.main() == 5 && Phone.sub() != 8 && System.currentTimeMillis() < end) {
            int sub = Phone.sub(), third = Phone.third();
            if (sub == 2 && third == 0 && BattleScene.activePlayer == 0 && !PlayerSeat.isDone(0)) {
                Phone.press(Phone.RIGHT);
                Phone.press(Phone.FIRE); // the bid
            } else if (sub == 2 && third == 5 || sub == 3 && (third == 9 || third == 11 || third == 14)) {
                Phone.press(Phone.FIRE); // a warrior's skill or a notice waits for 5
            } else if (sub == 3 && !dealt) {
                // The bid winner took the reserved cards into three more hand slots.
                Card[] lord = seat(BattleScene.startPlayer).hand;
                assertEquals(20, lord.length);
                for (int i = 0; i < 3; i++) {
                    boolean held = false;
                    for (int j = 0; j < lord.length; j++) {
                        held |= lord[j] != null && lord[j].order == BattleScene.handCards[i].order;
                    }
                    assertTrue(held);
                }
                dealt = true;
            } else if (humanToPlay()) {
                PlayerSeat human = seat(0);
                int count = human.cardCount;
                CardGroup table = BattleScene.tablePlay;
                if (table == null) {
                    Phone.press(Phone.UP); // raise the lowest card and lead it
                    Phone.press(Phone.FIRE);
                    Phone.sleep(300);
                    assertEquals(count - 1, human.cardCount);
                } else if (!answered) {
                    answered = true;
                    // A group that does not beat the table: the lowest single against another
                    // shape or a single as high, else the two lowest cards against a low single.
                    // It is refused and lowered, and the turn stays.
                    int first = human.cursorIndex;
                    Phone.press(Phone.UP);
                    if (table.type == GameData.SINGLE && human.hand[first].value > table.rank) {
                        Phone.press(Phone.RIGHT);
                        Phone.press(Phone.UP);
                    }
                    int raised = human.tempHand.size;
                    Phone.press(Phone.FIRE);
                    Phone.sleep(300);
                    assertTrue(raised > 0 && humanToPlay());
                    assertEquals(count, human.cardCount);
                    assertFalse(human.hand[first].raised);
                    assertSame(table, BattleScene.tablePlay);
                    int last = human.hand.length - 1;
                    if (human.hand[last] != null && human.hand[last - 1] != null && human.hand[last - 1].value == 13) {
                        // The rocket, from the right end of the hand, beats the table and doubles
                        // the points. (A warrior can take a joker away before this turn.)
                        int level = BattleScene.level;
                        for (int i = 0; i < 3 && human.cursorIndex != last; i++) {
                            Phone.press(Phone.LEFT); // left of the lowest card wraps to the last
                        }
                        Phone.press(Phone.UP);
                        Phone.press(Phone.LEFT);
                        Phone.press(Phone.UP);
                        Phone.press(Phone.FIRE);
                        Phone.sleep(300);
                        assertEquals(count - 2, human.cardCount);
                        assertEquals(GameData.JOKER_PAIR, BattleScene.tablePlay.type);
                        assertEquals(level + 1, BattleScene.level);
                    }
                } else {
                    Phone.press(Phone.FIRE); // nothing raised: the pass dialog
                    Phone.press(Phone.FIRE); // yes
                    Phone.sleep(300);
                    assertEquals(count, human.cardCount);
                    passed = true;
                }
            }
            Phone.sleep(50);
        }
        Phone.waitFor(5, 8, 1000);
        assertTrue(dealt && answered && passed);
        // The round ends when a hand is empty, worth highestBid x 2^level.
        assertEquals(0, seat(BattleScene.winnerSeat).cardCount);
        assertEquals(BattleScene.highestBid << BattleScene.level, BattleScene.pointValue);
        Phone.waitFor(5, 4, 10000);
    }
}
