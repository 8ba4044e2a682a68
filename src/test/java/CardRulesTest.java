import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The card rules a round rests on, run on the game's own seats and groups without the phone.
 * Cards are named by rank value (0 is "3", 11 is "A", 12 is "2"); suits are spread so ids differ.
 */
public class CardRulesTest {
    static final int SMALL_JOKER = 52, BIG_JOKER = 53;

    @Before
    public void seats() {
        // Blank shared sprites keep the seats off the phone's display (the seat constructor loads
        // one, the human's play turn moves the other).
        PlayerSeat.effectSprite = new Animator();
        PlayerSeat.cursorSprite = new Animator();
        GameCanvas.playerWarlords = new PlayerSeat[] {new PlayerSeat((byte) 0), new PlayerSeat((byte) 1),
                new PlayerSeat((byte) 2)};
        // The human's empty buckets, as buildHand leaves them.
        GameCanvas.playerWarlords[0].cardGroups = new Vector[8];
        BattleScene.tablePlay = null;
        BattleScene.tablePlayCards = null;
    }

    /** Card ids for rank values; a value repeated takes the next suit. */
    static int[] ids(int... values) {
        int[] ids = new int[values.length];
        int[] used = new int[14];
        for (int i = 0; i < values.length; i++) {
            ids[i] = values[i] == 13 ? SMALL_JOKER + used[13]++ : values[i] * 4 + used[values[i]]++;
        }
        return ids;
    }

    /** Gives the seat exactly these cards (in this order) and returns a group of all of them. */
    static CardGroup hand(int seat, int... cardIds) {
        Card[] cards = new Card[cardIds.length];
        CardGroup group = new CardGroup(seat);
        for (int i = 0; i < cardIds.length; i++) {
            cards[i] = new Card((byte) cardIds[i], (byte) (cardIds[i] / 4), (byte) (cardIds[i] % 4));
        }
        GameCanvas.playerWarlords[seat].hand = cards;
        for (int i = 0; i < cardIds.length; i++) {
            group.addCard((byte) i);
        }
        return group;
    }

    static byte type(int... values) {
        CardGroup group = hand(0, ids(values));
        group.isValidGroup();
        return group.type;
    }

    /** Puts seat 2's play of these cards on the table, as a seat's play does. */
    static void table(int... cardIds) {
        CardGroup play = hand(2, cardIds);
        play.isValidGroup();
        BattleScene.tablePlay = play;
        BattleScene.tablePlayCards = play.getCards();
    }

    static boolean beats(int... cardIds) {
        CardGroup play = hand(0, cardIds);
        play.isValidGroup();
        return GameUtil.canBeat(play);
    }

    @Test
    public void handTypesFollowTheShapeOfTheCards() {
        assertEquals(GameData.SINGLE, type(5));
        assertEquals(GameData.PAIR, type(9, 9));
        assertEquals(GameData.JOKER_PAIR, type(13, 13));
        assertEquals(GameData.TRIPLE, type(4, 4, 4));
        assertEquals(GameData.FOUR_OF_KIND, type(7, 7, 7, 7));
        // Raised in any order: the group is sorted before it is typed.
        assertEquals(GameData.STRAIGHT, type(6, 3, 5, 7, 4));
        assertEquals(GameData.STRAIGHT, type(7, 8, 9, 10, 11));
        assertEquals(GameData.PAIR_STRAIGHT, type(2, 4, 3, 2, 4, 3));
        assertEquals(GameData.TRIPLE_STRAIGHT, type(5, 6, 5, 6, 5, 6));
        // A "2" or a joker never joins a run, and runs need five singles or three pairs.
        assertEquals(GameData.INVALID, type(8, 9, 10, 11, 12));
        assertEquals(GameData.INVALID, type(0, 1, 2, 3));
        assertEquals(GameData.INVALID, type(3, 3, 4, 4));
        assertEquals(GameData.INVALID, type(10, 10, 11, 11, 12, 12));
        assertEquals(GameData.INVALID, type(11, 11, 11, 12, 12, 12));
        assertEquals(GameData.INVALID, type(3, 3, 4, 4, 5));
        assertEquals(GameData.INVALID, type(5, 6));
        assertEquals(GameData.INVALID, type(12, 13));
    }

    @Test
    public void aPlayBeatsTheTableOnlyWithTheSameShapeAndAHigherKey() {
        assertTrue("anything leads on an empty table", beats(ids(0)));
        table(ids(8));
        assertTrue(beats(ids(9)));
        assertFalse("an equal single", beats(new int[] {8 * 4 + 3}));
        assertFalse(beats(ids(7)));
        assertFalse("a pair on a single", beats(ids(10, 10)));
        table(ids(3, 4, 5, 6, 7));
        assertTrue(beats(ids(4, 5, 6, 7, 8)));
        assertFalse("a longer straight", beats(ids(4, 5, 6, 7, 8, 9)));
        assertFalse("a lower straight", beats(ids(2, 3, 4, 5, 6)));
        table(ids(5, 5, 6, 6, 7, 7));
        assertTrue(beats(ids(6, 6, 7, 7, 8, 8)));
        assertFalse("a longer pair run", beats(ids(6, 6, 7, 7, 8, 8, 9, 9)));
        table(ids(3, 3, 3));
        assertTrue(beats(ids(4, 4, 4)));
        assertFalse(beats(ids(2, 2, 2)));
    }

    @Test
    public void jokersAndBombsFollowTheirOwnRules() {
        table(new int[] {SMALL_JOKER});
        assertTrue("the big joker beats the small one", beats(BIG_JOKER));
        table(new int[] {BIG_JOKER});
        assertFalse("the small joker does not beat the big one", beats(SMALL_JOKER));
        table(ids(11, 11));
        assertTrue("a bomb beats any other shape", beats(ids(0, 0, 0, 0)));
        table(ids(6, 6, 6, 6));
        assertTrue(beats(ids(7, 7, 7, 7)));
        assertFalse(beats(ids(5, 5, 5, 5)));
        assertFalse("a single on a bomb", beats(ids(12)));
        assertTrue("the rocket beats a bomb", beats(SMALL_JOKER, BIG_JOKER));
        table(SMALL_JOKER, BIG_JOKER);
        assertFalse("nothing beats the rocket", beats(ids(12, 12, 12, 12)));
    }

    /** The groups in one AI bucket, each as its card values. */
    static String bucket(int seat, int type) {
        Vector groups = GameCanvas.playerWarlords[seat].cardGroups[type];
        StringBuilder text = new StringBuilder();
        for (int i = 0; groups != null && i < groups.size(); i++) {
            Card[] cards = ((CardGroup) groups.elementAt(i)).getCards();
            text.append('[');
            for (int j = 0; j < cards.length; j++) {
                text.append(j == 0 ? "" : " ").append(cards[j].value);
            }
            text.append(']');
        }
        return text.toString();
    }

    static void buildAiHand(int... values) {
        hand(1, ids(values));
        GameCanvas.playerWarlords[1].hand = GameUtil.sortedCards(GameCanvas.playerWarlords[1].hand);
        GameCanvas.playerWarlords[1].buildHand();
    }

    @Test
    public void theAiSortsItsHandIntoBuckets() {
        buildAiHand(13, 13, 9, 9, 9, 9, 4, 4, 4, 5, 5, 5, 0, 1, 2, 3, 11, 11, 12);
        assertEquals("[13 13]", bucket(1, GameData.JOKER_PAIR));
        assertEquals("[9 9 9 9]", bucket(1, GameData.FOUR_OF_KIND));
        assertEquals("[4 4 4 5 5 5]", bucket(1, GameData.TRIPLE_STRAIGHT));
        assertEquals("", bucket(1, GameData.TRIPLE));
        assertEquals("[11 11]", bucket(1, GameData.PAIR));
        assertEquals("[0][1][2][3][12]", bucket(1, GameData.SINGLE));
        // Pairs taken from three equal cards: one pair, and the third card is left over.
        GameCanvas.playerWarlords[1].cardGroups = new Vector[8];
        CardGroup rest = GameUtil.extractGroups(hand(1, ids(6, 6, 6)), GameData.PAIR);
        assertEquals("[6 6]", bucket(1, GameData.PAIR));
        assertEquals(1, rest.size);
    }

    @Test
    public void cardsLeftBesideAStraightStillMakePairs() {
        // The straight 2..6 takes one 3, 4 and 6; the rest keeps the pair of 2s and goes out as
        // singles from the lowest.
        buildAiHand(2, 3, 3, 4, 4, 5, 6, 6, 8, 12, 12);
        assertEquals("[2 3 4 5 6]", bucket(1, GameData.STRAIGHT));
        assertEquals("[12 12]", bucket(1, GameData.PAIR));
        assertEquals("[3][4][6][8]", bucket(1, GameData.SINGLE));
        // Two equal straights become one pair run.
        buildAiHand(3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 10);
        assertEquals("", bucket(1, GameData.STRAIGHT));
        assertEquals("[3 3 4 4 5 5 6 6 7 7]", bucket(1, GameData.PAIR_STRAIGHT));
        assertEquals("[10]", bucket(1, GameData.SINGLE));
    }

    @Test
    public void theTopBidAtTheTopLevelScoresItsFullPoints() {
        // Seat 1 has just played its last card after a bid of 4 and four doublings.
        GameCanvas.battleStarted = true; // the seats' sprites then wait for their next draw
        for (int seat = 1; seat < 3; seat++) {
            GameCanvas.playerWarlords[seat].sprite = new Animator();
        }
        PlayerSeat.doneMask = 0;
        BattleScene.activePlayer = 1;
        GameCanvas.playerWarlords[1].cardCount = 0;
        GameCanvas.playerWarlords[1].finished = true;
        BattleScene.highestBid = 4;
        BattleScene.level = 5;
        GameCanvas.setThirdState((byte) 8);
        BattleScene.updateBattle();
        GameCanvas.battleStarted = false;
        assertEquals(8, GameCanvas.getSubState());
        assertEquals(128, BattleScene.pointValue);
    }

    /**
     * The human raises all these cards (as seat 0's whole hand) and presses 5 on the play turn.
     * Returns whether they went to the table.
     */
    static boolean confirm(int... cardIds) {
        PlayerSeat human = GameCanvas.playerWarlords[0];
        hand(0, cardIds);
        human.cardCount = (byte) cardIds.length;
        human.tempHand = new CardGroup(0);
        for (int i = 0; i < cardIds.length; i++) {
            human.hand[i].raised = true;
            human.tempHand.addCard((byte) i);
        }
        human.cursorIndex = 0;
        CardGroup selection = human.tempHand;
        GameCanvas.setThirdState((byte) 3);
        GameCanvas.keyPressedMask = 512;
        human.processHand();
        GameCanvas.keyPressedMask = 0;
        return BattleScene.tablePlay == selection;
    }

    @Test
    public void theHumansCompoundPlaysAreKeyedByTheirMainGroup() {
        assertTrue(confirm(ids(5, 5, 5, 8)));
        assertEquals(GameData.TRIPLE, BattleScene.tablePlay.type);
        assertEquals(5, BattleScene.tablePlay.rank);
        assertFalse("a bare triple does not answer a triple with one", confirm(ids(9, 9, 9)));
        assertFalse("nor does a lower triple with one", confirm(ids(4, 4, 4, 10)));
        assertTrue(confirm(ids(6, 6, 6, 0)));
        BattleScene.tablePlay = null;
        assertTrue(confirm(ids(3, 3, 3, 4, 4, 4, 9, 10)));
        assertEquals(GameData.TRIPLE_STRAIGHT, BattleScene.tablePlay.type);
        assertEquals(4, BattleScene.tablePlay.rank);
        BattleScene.tablePlay = null;
        assertTrue(confirm(ids(7, 7, 7, 7, 0, 2)));
        assertEquals(9, BattleScene.tablePlay.type);
        assertEquals(7, BattleScene.tablePlay.rank);
        BattleScene.tablePlay = null;
        assertFalse("three loose cards are no play, even on an empty table", confirm(ids(0, 2, 7)));
    }

    @Test
    public void theAiWeighingTheHumansHandDoesNotSpoilTheHumansNextPlay() {
        // Seat 1 cannot beat the human's ace and holds a bomb, so it sorts the human's last four
        // cards into buckets to judge the bomb, and passes.
        PlayerSeat ai = GameCanvas.playerWarlords[1];
        ai.partnerSeat = 2;
        buildAiHand(0, 0, 0, 0, 3);
        hand(0, ids(5, 5, 5, 8));
        GameCanvas.playerWarlords[0].cardCount = 4;
        table(ids(11));
        BattleScene.tablePlay.playerIndex = 0;
        BattleScene.activePlayer = 1;
        GameCanvas.setThirdState((byte) 3);
        ai.updateTurn();
        assertTrue(PlayerSeat.isDone(1));
        // The human then leads the four cards as a triple with one.
        BattleScene.tablePlay = null;
        assertTrue(confirm(ids(5, 5, 5, 8)));
        assertEquals(0, GameCanvas.playerWarlords[0].cardCount);
    }

    @Test
    public void aGroupIsKeyedByItsTopCardWhateverOrderItWasRaisedIn() {
        CardGroup straight = hand(0, ids(9, 8, 7, 6, 5));
        assertTrue(straight.isValidGroup());
        assertEquals(9, straight.rank);
        assertEquals(9, straight.highRank);
        // The AI keys its straights by the top card too, so the human's 5..9 beats its 4..8.
        buildAiHand(4, 5, 6, 7, 8);
        CardGroup aiStraight = (CardGroup) GameCanvas.playerWarlords[1].cardGroups[GameData.STRAIGHT].elementAt(0);
        assertEquals(8, aiStraight.rank);
        BattleScene.tablePlay = aiStraight;
        BattleScene.tablePlayCards = aiStraight.getCards();
        assertTrue(GameUtil.canBeat(straight));
        // Lowering a card closes the gap, so the group retypes as what is left.
        CardGroup pair = hand(0, ids(3, 3, 6));
        pair.removeCard((byte) 2);
        assertEquals(-1, pair.cardIndices[2]);
        assertTrue(pair.isValidGroup());
        assertEquals(GameData.PAIR, pair.type);
        assertEquals(3, pair.rank);
    }
}
