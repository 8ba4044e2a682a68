import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

/**
 * Brawl mode (main menu item 2) with the full pack marked paid by this test: one round is played
 * to its points, and the upload prompt hands them to the game-center stand-in.
 */
public class BrawlTest {
    static int answerType = -1, answerCode, uploaded = -1;

    @Test
    public void aPaidBrawlRoundEndsInItsPointsAndTheUploadPrompt() throws Exception {
        Phone.startAfterTheTutorial();
        // Test code alone marks the full pack paid: one fee message sent, as its record holds it.
        Phone.storeFeeRecord(new byte[] {1, 0, 0});
        // Sees the game-center answer on its way to GameCanvas.notify.
        GameCanvas.mboxClient = new MBoxClient(SanGuo.midlet, Display.getDisplay(SanGuo.midlet),
                new InfoListener() {
                    public void notify(int type, ResponseInfo response) {
                        answerType = type;
                        answerCode = response.getCode();
                        uploaded = GameCanvas.brawlScore;
                        Phone.canvas.notify(type, response);
                    }
                }, Phone.canvas, 240, 320, -6, -7, 9, 143, "");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(1, 60000);
        Phone.sleep(1000);

        Phone.toMenuItem(2);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 10000);
        assertTrue(GameCanvas.battleStarted);
        // Points from earlier brawl rounds, so that a lost round still leaves some to upload.
        GameCanvas.brawlScore = 50;

        playRoundToItsEnd(180000);
        assertEquals("the upload prompt", 6, Phone.third());
        // The landlord wins or loses double.
        int points = BattleScene.pointValue * (GameCanvas.playerWarlords[0].isLandlord ? 2 : 1);
        assertTrue(points > 0);
        boolean won = BattleScene.winnerSeat == 0
                || BattleScene.winnerSeat == GameCanvas.playerWarlords[0].partnerSeat;
        assertEquals(won ? 50 + points : 50 - points, GameCanvas.brawlScore);

        Phone.press(Phone.FIRE);
        assertEquals("uploaded, the answer screen", 5, Phone.third());
        assertEquals(3, answerType);
        assertEquals("no game-center service", -1, answerCode);
        assertEquals(GameCanvas.brawlScore, uploaded);
        assertNull("a failed answer shows no message", GameCanvas.lastMessage);
        Phone.press(Phone.FIRE);
        assertEquals("the next round starts", 5, Phone.main());
        assertTrue(Phone.sub() != 4);
    }

    /** The human leads its lowest card and passes every answer, until the round's result shows. */
    private static void playRoundToItsEnd(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!(Phone.main() == 5 && Phone.sub() == 4 && Phone.third() == 6)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the round did not end (state " + Phone.main() + "/"
                        + Phone.sub() + "/" + Phone.third() + ")");
            }
            int sub = Phone.sub(), third = Phone.third();
            boolean humanTurn = BattleScene.activePlayer == 0;
            if (sub == 2 && humanTurn) {
                Phone.press(Phone.FIRE);
            } else if (sub == 3 && third == 3 && humanTurn) {
                if (BattleScene.tablePlay == null) {
                    Phone.press(Phone.UP);
                }
                Phone.press(Phone.FIRE);
            } else if (sub == 3 && third == 13) {
                if (GameCanvas.menuItems[GameCanvas.menuCursor] != 0) {
                    Phone.press(Phone.DOWN);
                }
                Phone.press(Phone.FIRE);
            } else if (sub == 3 && third == 14) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.sleep(100);
            }
        }
    }
}
