import javax.microedition.lcdui.Graphics;

/**
 * One playing card. Ids 0 to 53 run by rank, then suit: value = id / 4, where 0 is "3", 11 is
 * "A", 12 is "2" and 13 a joker. The small joker has suit 4 and the big joker suit 5.
 */
public final class Card {
    /** Sort key, the card id; GameUtil.quickSort needs it unique within one array. */
    public byte order;
    public byte value;
    public byte suit;
    /** Seat holding the card, or -1 on the table or bench. */
    public byte owner;
    public boolean raised;
    /** Scratch flag for GameUtil.extractGroups. */
    public boolean used;
    public int x;
    public int y;

    public Card(byte id, byte rank, byte suit) {
        this.order = id;
        this.value = rank;
        // The jokers (ids 52 and 53) arrive with suits 0 and 1 and are stored as 4 and 5.
        this.suit = (rank == 13) ? (byte)(suit + 4) : suit;
    }

    /**
     * A copy with the same order, value, suit and owner. It starts neither raised nor used.
     */
    public Card(Card card) {
        this.order = card.order;
        this.value = card.value;
        this.suit = card.suit;
        this.owner = card.owner;
    }

    /**
     * -1 leaves that coordinate unchanged.
     */
    public void setPosition(int x, int y) {
        if (x != -1) {
            this.x = x;
        }
        if (y != -1) {
            this.y = y;
        }
    }

    /**
     * Composite frame k of the card sheet is card id k, and frame 54 is the back.
     */
    public void draw(Graphics g, boolean faceUp) {
        if (BattleEffects.anim != null) {
            BattleEffects.anim.drawSprite(g, this.x, this.y, faceUp ? this.order : 54);
        }
    }

    public void reset() {
        this.raised = false;
        this.used = false;
    }
}
