/**
 * A set of cards from one seat's hand. It stores hand slots, not cards: cardIndices[i] indexes
 * GameCanvas.playerWarlords[playerIndex].hand. Slots from size on always hold -1, so callers
 * may scan the whole array and skip -1 (GameUtil.mergeHands).
 */
public final class CardGroup {
    public byte[] cardIndices;
    public int size;
    /** Hand type, one of the GameData constants (INVALID until detected or set). */
    public byte type = GameData.INVALID;
    /** Comparison key: the value of the card added last. */
    public byte rank = -1;
    /** The highest value in the group. */
    public byte highRank = -1;
    /** cardIndices are in order, type is detected, rank and highRank are computed. */
    public boolean sorted;
    public boolean typed;
    public boolean keyed;
    /** The seat whose hand the slots point into. */
    public int playerIndex;

    public CardGroup(int playerIndex) {
        this(playerIndex, 20);
    }

    public CardGroup(int playerIndex, int capacity) {
        this.playerIndex = playerIndex;
        this.cardIndices = new byte[capacity];
        for (int i = 0; i < capacity; i++) {
            this.cardIndices[i] = -1;
        }
    }

    /**
     * A deep copy: its own cardIndices array, with every field the same.
     */
    public CardGroup(CardGroup other) {
        this.cardIndices = new byte[other.cardIndices.length];
        System.arraycopy(other.cardIndices, 0, this.cardIndices, 0, other.cardIndices.length);
        this.size = other.size;
        this.type = other.type;
        this.rank = other.rank;
        this.highRank = other.highRank;
        this.sorted = other.sorted;
        this.typed = other.typed;
        this.keyed = other.keyed;
        this.playerIndex = other.playerIndex;
    }

    /**
     * Appends a hand slot. rank becomes the added card's value and highRank the highest value so
     * far; the flags are left as they are.
     */
    public void addCard(byte handIndex) {
        this.cardIndices[this.size++] = handIndex;
        byte value = GameCanvas.playerWarlords[this.playerIndex].hand[handIndex].value;
        this.rank = value;
        if (value > this.highRank) {
            this.highRank = value;
        }
    }

    /**
     * Removes a hand slot and closes the gap. Keys and flags are left as they are.
     */
    public void removeCard(byte handIndex) {
        for (int i = 0; i < this.size; i++) {
            if (this.cardIndices[i] == handIndex) {
                System.arraycopy(this.cardIndices, i + 1, this.cardIndices, i, this.size - i - 1);
                this.cardIndices[--this.size] = -1;
                return;
            }
        }
    }

    public void clear() {
        for (int i = 0; i < this.cardIndices.length; i++) {
            this.cardIndices[i] = -1;
        }
        this.size = 0;
        this.type = GameData.INVALID;
        this.rank = -1;
        this.highRank = -1;
        this.sorted = false;
        this.typed = false;
        this.keyed = false;
    }

    /**
     * A new array of the group's cards, looked up in the owner's hand in cardIndices order.
     */
    public Card[] getCards() {
        Card[] hand = GameCanvas.playerWarlords[this.playerIndex].hand;
        Card[] cards = new Card[this.size];
        for (int i = 0; i < this.size; i++) {
            cards[i] = hand[this.cardIndices[i]];
        }
        return cards;
    }

    /**
     * Orders the slots by Card.order, the key GameUtil.sortedCards uses.
     */
    public void sortCards() {
        Card[] hand = GameCanvas.playerWarlords[this.playerIndex].hand;
        for (int i = 1; i < this.size; i++) {
            byte slot = this.cardIndices[i];
            int j = i - 1;
            while (j >= 0 && hand[this.cardIndices[j]].order > hand[slot].order) {
                this.cardIndices[j + 1] = this.cardIndices[j];
                j--;
            }
            this.cardIndices[j + 1] = slot;
        }
        this.sorted = true;
    }

    public void detectType() {
        this.type = GameUtil.getHandType(this, !this.sorted);
        this.typed = true;
    }

    /**
     * Recomputes rank and highRank the way addCard keeps them: rank is the last card's value and
     * highRank the highest value.
     */
    public void computeKeys() {
        Card[] cards = this.getCards();
        this.rank = -1;
        this.highRank = -1;
        for (int i = 0; i < cards.length; i++) {
            this.rank = cards[i].value;
            if (cards[i].value > this.highRank) {
                this.highRank = cards[i].value;
            }
        }
        this.keyed = true;
    }

    /**
     * Sorts, types and keys the group where not done yet, and tells whether it is a valid play.
     */
    public boolean isValidGroup() {
        if (!this.sorted) this.sortCards();
        if (!this.typed) this.detectType();
        if (!this.keyed) this.computeKeys();
        return this.type != GameData.INVALID;
    }
}
