import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Warriors (Skill) in a card round of the campaign's first battle, where the player holds exactly
 * 11 cities: the human may use skills without the full pack, the AI's warriors serve only with it.
 * The first test uses the skill panel by keys; the others deal fresh rounds on the game's own
 * thread and call Skill the way the round does (shouldAutoUse/canActivate, then update).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest {
    static PlayerSeat seat(int i) {
        return GameCanvas.playerWarlords[i];
    }

    /** From the main menu through a new Liu Bei game and the warrior choice to the first battle's bidding. */
    @BeforeClass
    public static void openTheFirstCampaignBattle() {
        Phone.openFirstCampaignBattle();
        assertEquals(11, SaveData.getSlotCount(GameCanvas.selectedSlot));
    }

    @Test
    public void a_theBiddingPanelUsesAWarriorThatTakesTheTopBid() {
        final PlayerSeat human = seat(0);
        assertEquals(0, human.groups[0].type);
        assertEquals(1, human.groups[1].type);
        long end = System.currentTimeMillis() + 60000;
        while (!(Phone.main() == 5 && Phone.sub() == 2 && Phone.third() == 0 && BattleScene.activePlayer == 0
                && !PlayerSeat.isDone(0))) {
            assertTrue("the human's bid", System.currentTimeMillis() < end);
            if (Phone.sub() == 2 && Phone.third() == 5 && BattleScene.activePlayer != 0) {
                Phone.press(Phone.FIRE); // an AI warrior's banner
            }
            Phone.sleep(50);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the skill panel", new Phone.Condition() {
            public boolean holds() {
                return Phone.third() == 3;
            }
        }, 3000);
        unfolded();
        Phone.press(Phone.RIGHT);
        assertEquals(1, human.activeIndex);
        unfolded();
        Phone.press(Phone.FIRE); // warrior 1 plays only in the play phase: nothing happens
        Phone.sleep(300);
        assertEquals(3, Phone.third());
        assertFalse(human.groups[1].acted);
        Phone.press(Phone.LEFT);
        assertEquals(0, human.activeIndex);
        unfolded();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the warrior's banner", new Phone.Condition() {
            public boolean holds() {
                return Phone.third() == 5;
            }
        }, 10000);
        assertTrue(human.groups[0].acted);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the human's bid of 4", new Phone.Condition() {
            public boolean holds() {
                return BattleScene.highestBid == 4 && BattleScene.startPlayer == 0;
            }
        }, 3000);
    }

    @Test
    public void b_aiWarriorsServeOnlyWithThePackPaidAtElevenCitiesEachOncePerRound() {
        onGameThread(new Runnable() {
            public void run() {
                // Seat 2 wins the bid and leads; seat 1 is to answer a play of six cards or more
                // while holding a triple and a single or pair (the state warrior 1 looks for).
                boolean found = false;
                for (int deal = 0; deal < 100 && !found; deal++) {
                    dealRound(2);
                    runFrames(new Phone.Condition() {
                        public boolean holds() {
                            return BattleScene.tablePlay != null && BattleScene.activePlayer == 1;
                        }
                    });
                    found = BattleScene.tablePlay != null && BattleScene.tablePlay.playerIndex == 2 && BattleScene.tablePlay.size >= 6
                            && filled(seat(1), 4) && (filled(seat(1), 2) || filled(seat(1), 3));
                }
                assertTrue(found);
                Skill combo = new Skill(1, 1);
                Skill lead = new Skill(8, 1);
                assertFalse("unpaid at 11 cities", combo.shouldAutoUse());
                assertTrue(GameCanvas.feeSentCounts[0] != GameCanvas.feeRequiredCounts[0]);

                // Test code alone marks the full pack paid.
                byte[] unpaid = Phone.storeFeeRecord(new byte[] {1, 0, 0});
                try {
                    assertTrue(combo.shouldAutoUse());
                    assertTrue(lead.shouldAutoUse());

                    combo.update();
                    assertTrue(seat(1).pendingSwap); // its next triple with one goes down as a bomb
                    assertFalse(combo.shouldAutoUse());

                    lead.update();
                    assertEquals(1, BattleScene.tablePlay.playerIndex); // seat 1 takes over the lead
                    assertEquals(1, BattleScene.activePlayer);
                    new Skill(8, 2).update(); // seat 2's own warrior 8 takes it back
                    assertEquals(2, BattleScene.tablePlay.playerIndex);
                    assertFalse(lead.shouldAutoUse());
                } finally {
                    Phone.storeFeeRecord(unpaid);
                    GameCanvas.loadFeeRecord();
                }
            }
        });
    }

    @Test
    public void c_anAiWarrior12HoldsTheHumanLandlordBackTwoTurnsWhileTheNextSeatStillPlays() {
        onGameThread(new Runnable() {
            public void run() {
                dealRound(0);
                PlayerSeat human = seat(0);
                assertEquals(20, human.cardCount);
                new Skill(12, 1).update(); // a peasant's warrior 12: the landlord sits out two turns
                assertEquals(2, human.skipTurns);

                boolean humanToPlay = runFrames(new Phone.Condition() {
                    public boolean holds() {
                        return BattleScene.activePlayer == 0 && GameCanvas.getThirdState() == 3;
                    }
                });
                assertTrue(humanToPlay);
                assertEquals(20, human.cardCount); // it passed twice at once
                assertEquals(0, human.skipTurns);
                assertTrue(seat(2).cardCount < 17); // the seat after it played its turns
            }
        });
    }

    /** The panel takes keys once the warrior's card has unfolded (again after each switch). */
    static void unfolded() {
        Phone.waitFor("the warrior's card", new Phone.Condition() {
            public boolean holds() {
                return BattleScene.cardImage.isFinished();
            }
        }, 5000);
        Phone.sleep(200);
    }

    static boolean filled(PlayerSeat p, int bucket) {
        return p.cardGroups[bucket] != null && p.cardGroups[bucket].size() > 0;
    }

    /**
     * A new round as GameCanvas.handleGame builds it: reset, a shuffled deal, the hands' buckets,
     * then the bidding's end with lord as the winner (he takes the reserved cards, play begins).
     * The AI seats go without warriors so that the frames run here wait on no banner.
     */
    static void dealRound(int lord) {
        for (int i = 1; i < 3; i++) {
            seat(i).groups[0] = null;
            seat(i).groups[1] = null;
        }
        BattleScene.resetBattle();
        BattleScene.dealToPlayers(GameCanvas.playerWarlords);
        BattleScene.buildAllHands();
        GameCanvas.setSubState((byte) 2);
        BattleScene.startPlayer = (byte) lord;
        PlayerSeat.doneMask = 7;
        BattleScene.updateBidding();
        assertEquals(3, GameCanvas.getSubState());
    }

    /** Runs play frames (GameCanvas.handleGame, sub-state 3) until the condition holds, at most 1000. */
    static boolean runFrames(Phone.Condition until) {
        for (int frame = 0; frame < 1000; frame++) {
            BattleScene.updateBattle();
            if (until.holds()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs body between two frames on the thread that runs the game, so no frame interleaves,
     * then parks the game on the sound prompt (main state 13), which touches no round state.
     */
    static void onGameThread(final Runnable body) {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(SanGuo.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    body.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                GameCanvas.setMainState((byte) 13);
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 60000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        assertTrue("the game thread ran the test", done[0]);
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }
}
