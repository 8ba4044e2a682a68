/*
 * Models one special skill owned by a seat in a three-seat card game, with the integer type 0 to
 * 14 choosing the branch in every switch. canActivate and shouldAutoUse gate use by GameCanvas
 * sub-state 2 or 3 plus a per-type check on the owner seat, the table play and the bench cards in
 * BattleScene. update then applies the type's effect once in phase 0 and, in phase 1, waits for
 * the sprite animation before reporting completion. Effects change shared static state: the seats
 * in GameCanvas.playerWarlords, BattleScene level, tablePlay and cards, and this class's
 * cardFrames and lordNameGlyphs, which keep glyphs of exchanged cards for display. The shared
 * backdrop and numberSheet are created by the first constructor call and reused by every later
 * instance.
 */
import javax.microedition.lcdui.Graphics;

public final class Skill implements GameData {

	/**
	 * Four glyph slots filled by exchange effects. doSwap fills 0 and 1 with the owner's cards and
	 * 2 and 3 with the other seats' cards, rearrangeHand and swapWithBench fill 0 and 1, and
	 * moveToBench fills only 0.
	 */
	public static short[][] cardFrames;
	/**
	 * Lord name glyphs for the seats hit by an exchange: doSwap fills both entries in the order it
	 * visits the other seats, swapWithBench fills entry 0.
	 */
	public static short[][] lordNameGlyphs;
	/**
	 * Shared by all skills and loaded on the first construction, so getCardGlyphs works only after
	 * some Skill was built.
	 */
	public static PageRenderer numberSheet;
	/**
	 * Shared animation painted behind every skill card and advanced in isSpriteDone.
	 */
	public static Animator backdrop;
	/**
	 * Index into GameData.characterPaths and the case selector for every switch; values outside 0
	 * to 14 fall to default and do nothing.
	 */
	public int type;
	public boolean enabled;
	public boolean finished;
	/**
	 * Set by nearly every effect and tested first by most availability checks, so a used skill
	 * stays blocked until resetState; rollOutcome may leave it false.
	 */
	public boolean acted;
	public Animator sprite;
	/**
	 * Written by rollFlag and read by triggerAction for type 11.
	 */
	public static boolean redealWon = false;
	/**
	 * Result of the latest rollOutcome call by any Skill.
	 */
	public static boolean rolled = false;
	public boolean highlighted;
	/**
	 * 0 means the effect has not yet run, 1 means update is waiting for the sprite to finish.
	 */
	public int phase;
	/**
	 * Seat that owns this skill, taken from GameCanvas.playerWarlords when constructed.
	 */
	PlayerSeat owner;
	/**
	 * Used by drawFrame when the selected slot count is 11; typeGroupB, used otherwise, is a
	 * subset of this list.
	 */
	static int[] typeGroupA = {2, 3, 4, 7, 8, 9, 13, 14};
	static int[] typeGroupB = {3, 4, 8, 9, 14};

	static {
		cardFrames = new short[4][];
		lordNameGlyphs = new short[2][2];
		numberSheet = null;
	}

	/**
	 * n is the seat index into GameCanvas.playerWarlords, so the seats must exist before skills
	 * are built.
	 */
	public Skill(final int type, final int n) {
		this.type = type;
		this.enabled = true;
		this.acted = false;
		this.finished = false;
		this.owner = GameCanvas.playerWarlords[n];
		(this.sprite = new Animator(GameData.characterPaths[type])).setAction(0, true);
		this.highlighted = false;
		// The null checks make both shared resources load once, whichever skill is built first.
		if (Skill.backdrop == null) {
			(Skill.backdrop = new Animator("/warrorBG")).setAction(0, true);
		}
		this.phase = 0;
		if (Skill.numberSheet == null) {
			(Skill.numberSheet = new PageRenderer()).load("/PokerNumber.bin", 0);
		}
	}

	public final void releaseSprite() {
		this.sprite.release();
	}

	/**
	 * Returns to the unused state for a new round; enabled is left as it is.
	 */
	public final void resetState() {
		this.acted = false;
		this.finished = false;
		this.highlighted = false;
		this.sprite.setAction(0, true);
		this.phase = 0;
	}

	public final boolean sameType(final Skill skill) {
		return this.type == skill.type;
	}

	public static boolean isLordsWarrior(final int lord, final int warriorId) {
		final byte base = GameData.warriorIdBase[lord];
		// The range is half-open, from the lord's first warrior id to it plus the lord's warrior
		// count. Example: base 10 with 4 warriors accepts 10 to 13.
		return warriorId >= base && warriorId < base + GameData.lordWarriors[lord].length;
	}

	public final void restartSprite() {
		this.sprite.setAction(0, true);
	}

	/**
	 * The glyph index is the rank, raised by one for suit 5. Example: rank 13 reads glyphs[14]
	 * with suit 5 and glyphs[13] with any other suit.
	 */
	public static short[] getCardGlyphs(final int rank, final int suit) {
		int glyph = rank;
		if (suit == 5) {
			++glyph;
		}
		return Skill.numberSheet.glyphs[glyph];
	}

	/**
	 * Types 0, 5 and 11 need sub-state 2 and the rest need sub-state 3; the per-type check runs
	 * only when the sub-state matches.
	 */
	public final boolean canActivate() {
		// A seat with lockTurns above zero can use no skill. grantTempo and lockOpponentSkills raise
		// this count on other seats.
		if (this.owner.lockTurns > 0) {
			return false;
		}
		switch (this.type) {
			case 0 :
				return GameCanvas.getSubState() == 2 && this.canDraw();
			case 1 :
				return GameCanvas.getSubState() == 3 && this.canPass();
			case 2 :
				return GameCanvas.getSubState() == 3 && this.canPeek();
			case 3 :
				return GameCanvas.getSubState() == 3 && this.canSwapHand();
			case 4 :
				return GameCanvas.getSubState() == 3 && this.canTarget();
			case 5 :
				return GameCanvas.getSubState() == 2 && this.canCast();
			case 6 :
				return GameCanvas.getSubState() == 3 && this.canStart();
			case 7 :
				return GameCanvas.getSubState() == 3 && this.hasBonus();
			case 8 :
				return GameCanvas.getSubState() == 3 && this.canTakeOverLead();
			case 9 :
				return GameCanvas.getSubState() == 3 && this.canReorder();
			case 10 :
				return GameCanvas.getSubState() == 3 && this.isReady();
			case 11 :
				return GameCanvas.getSubState() == 2 && this.canRecover();
			case 12 :
				return GameCanvas.getSubState() == 3 && this.canEmpty();
			case 13 :
				return GameCanvas.getSubState() == 3 && this.isActive();
			case 14 :
				return GameCanvas.getSubState() == 3 && this.canCounter();
			default :
				return false;
		}
	}

	/**
	 * A separate, stricter gate than canActivate. It refuses while the owner is locked, in
	 * battleMode, when skipTalk is set, or when the first fee count differs from the required
	 * count while the slot count is 11. Types 2, 4 and 5 never return true here.
	 */
	public final boolean shouldAutoUse() {
		if (this.owner.lockTurns > 0) {
			return false;
		}
		if (GameCanvas.battleMode) {
			return false;
		}
		// Loads the fee record so that feeSentCounts and feeRequiredCounts are current before the
		// comparison below.
		GameCanvas.loadFeeRecord();
		if (GameCanvas.feeSentCounts[0] != GameCanvas.feeRequiredCounts[0] && SaveData.getSlotCount(GameCanvas.selectedSlot) == 11 || GameCanvas.skipTalk) {
			return false;
		}
		switch (this.type) {
			case 0 :
				return GameCanvas.getSubState() == 2 && this.hasAnyCard();
			case 1 :
				return GameCanvas.getSubState() == 3 && this.canCombo();
			case 2 :
				return GameCanvas.getSubState() == 3 && neverUsable();
			case 3 :
				return GameCanvas.getSubState() == 3 && this.canSpecial();
			case 4 :
				if (GameCanvas.getSubState() != 3) {
					return false;
				}
				return false;
			case 5 :
				return GameCanvas.getSubState() == 2 && alwaysBlocked();
			case 6 :
				return GameCanvas.getSubState() == 3 && this.hasCardsToPlay();
			case 7 :
				return GameCanvas.getSubState() == 3 && this.canMatch();
			case 8 :
				return GameCanvas.getSubState() == 3 && this.canAlign();
			case 9 :
				return GameCanvas.getSubState() == 3 && this.canSingle();
			case 10 :
				return GameCanvas.getSubState() == 3 && this.canSwell();
			case 11 :
				return GameCanvas.getSubState() == 2 && this.canBlock();
			case 12 :
				return GameCanvas.getSubState() == 3 && this.canAttackTwice();
			case 13 :
				return GameCanvas.getSubState() == 3 && this.canTrade();
			case 14 :
				return GameCanvas.getSubState() == 3 && this.canFinish();
			default :
				return false;
		}
	}

	/**
	 * The caller keeps calling this each frame after activation: the first call applies the effect
	 * and returns false, later calls return true once the sprite animation ends, then phase is
	 * back at 0.
	 */
	public final boolean update() {
		switch (this.phase) {
			case 0 : {
				switch (this.type) {
					case 0 : {
						this.claimTopBid();
						break;
					}
					case 1 : {
						this.markRevealed();
						break;
					}
					case 2 : {
						this.grantTempo();
						break;
					}
					case 3 : {
						this.doSwap();
						break;
					}
					case 4 : {
						this.setDiscardOnPass();
						break;
					}
					case 5 : {
						this.revealReservedCards();
						break;
					}
					case 6 : {
						this.raiseLimit();
						break;
					}
					case 7 : {
						this.rearrangeHand();
						break;
					}
					case 8 : {
						this.takeOverLead();
						break;
					}
					case 9 : {
						this.moveToBench();
						break;
					}
					case 10 : {
						this.lockOpponentSkills();
						break;
					}
					case 11 : {
						this.rollFlag();
						break;
					}
					case 12 : {
						this.boostTurns();
						break;
					}
					case 13 : {
						this.rollOutcome();
						break;
					}
					case 14 : {
						this.swapWithBench();
						break;
					}
				}
				// Moving to phase 1 after the effect makes sure the effect runs only once per
				// activation.
				this.phase = 1;
				return false;
			}
			case 1 : {
				if (this.isSpriteDone()) {
					this.phase = 0;
					return true;
				}
				return false;
			}
			default : {
				return false;
			}
		}
	}

	/**
	 * Follow-up after an effect: types 0, 5 and 8 switch the third state to 2, 0 and 4 and return
	 * true, and every other type except 11 returns false and changes nothing.
	 */
	public final boolean triggerAction() {
		switch (this.type) {
			case 0 : {
				GameCanvas.setThirdState((byte) 2);
				return true;
			}
			case 5 : {
				GameCanvas.setThirdState((byte) 0);
				return true;
			}
			case 8 : {
				GameCanvas.setThirdState((byte) 4);
				return true;
			}
			case 11 : {
				// Type 11 is marked used either way. It ends the sub-state only if rollFlag set
				// redealWon.
				this.acted = true;
				this.finished = true;
				if (Skill.redealWon) {
					GameCanvas.setSubState((byte) 0);
					return true;
				}
				return false;
			}
			default : {
				return false;
			}
		}
	}

	/**
	 * Advances the shared backdrop and the skill sprite one step; only the sprite's result decides
	 * the return value.
	 */
	public final boolean isSpriteDone() {
		Skill.backdrop.update(true);
		return this.sprite.update(false);
	}

	/**
	 * The backdrop is drawn first and offset by (15, 40) so the sprite is painted on top of it.
	 */
	public final void drawCard(final Graphics graphics, final int n, final int n2) {
		Skill.backdrop.paint(graphics, 15 + n, 40 + n2);
		this.sprite.paint(graphics, n, n2);
	}

	/**
	 * Linear scan that stops at the first match; an empty array yields false.
	 */
	private static boolean containsType(final int n, final int[] array) {
		boolean b = false;
		for (int i = 0; i < array.length; ++i) {
			b = (n == array[i]);
			if (b) {
				break;
			}
		}
		return b;
	}

	/**
	 * Frame index is type * 3 plus 0 for normal, 1 for highlighted or 2 for greyed. Example: type
	 * 4 highlighted uses frame 13. feeIndex is reset to 0 before loading so the first record is
	 * compared.
	 */
	private void drawFrame(final Graphics graphics, final int n, final int n2, final boolean b) {
		GameCanvas.feeIndex = 0;
		GameCanvas.loadFeeRecord();
		if (GameCanvas.feeSentCounts[GameCanvas.feeIndex] == GameCanvas.feeRequiredCounts[GameCanvas.feeIndex]) {
			GameCanvas.warriorSelectImage.drawSprite(graphics, n, n2, this.type * 3 + (b ? 1 : 0));
			return;
		}
		// skills in the locked group use the greyed-out frame (offset 2) until unlocked
		if (containsType(this.type, (SaveData.getSlotCount(GameCanvas.selectedSlot) != 11) ? Skill.typeGroupB : Skill.typeGroupA)) {
			GameCanvas.warriorSelectImage.drawSprite(graphics, n, n2, this.type * 3 + (GameCanvas.warriorPackOwned ? (b ? 1 : 0) : 2));
		} else {
			GameCanvas.warriorSelectImage.drawSprite(graphics, n, n2, this.type * 3 + (b ? 1 : 0));
		}
	}

	public final void paintName(final Graphics graphics, final int n, final int n2) {
		this.drawFrame(graphics, n, n2, this.highlighted);
	}

	/**
	 * Static, so it draws the same fixed frame with no skill instance involved.
	 */
	public static void drawLockedSlot(final Graphics graphics, final int n, final int n2) {
		GameCanvas.warriorSelectImage.drawSprite(graphics, n, n2, 68);
	}

	/**
	 * The scroll background is always at x 120 and 17 pixels above n2; only the wrapped text uses
	 * n.
	 */
	public final void drawLabel(final Graphics graphics, final int n, final int n2) {
		GameCanvas.juanzhouImage2.drawSprite(graphics, 120, n2 - 17, 5);
		GameCanvas.lordSkill1.drawWrapped(graphics, this.type, n, n2 + 3, 14);
	}

	public final void drawSprite(final Graphics graphics, final int n, final int n2) {
		this.sprite.drawSprite(graphics, n, n2, 0);
	}

	/**
	 * Steps the shared next arrow that drawBanner and drawIcon paint at the fixed point (198,
	 * 166).
	 */
	public static void tickPromptArrow() {
		PageRenderer.nextIcon.update(true);
	}

	public final void drawBanner(final Graphics graphics, final int n, final int n2) {
		GameCanvas.lordSkill2.drawSegment(graphics, this.type, n, n2, 14);
		PageRenderer.nextIcon.paint(graphics, 198, 166);
	}

	/**
	 * Same as drawBanner but the segment index comes from the caller, not from a skill type.
	 */
	public static void drawIcon(final Graphics graphics, final int n, final int n2, final int n3) {
		GameCanvas.lordSkill2.drawSegment(graphics, n, n2, n3, 17);
		PageRenderer.nextIcon.paint(graphics, 198, 166);
	}

	/**
	 * Gate for type 3: the owner needs at least two cards in play.
	 */
	private boolean canSwapHand() {
		if (!this.enabled) {
			return false;
		}
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		return this.owner.cardCount >= 2;
	}

	/**
	 * Gate for type 3 auto use, which runs doSwap. Each of the three seats needs at least two
	 * cards, and the owner's highest card must not have value 13.
	 */
	private boolean canSpecial() {
		if (!this.enabled) {
			return false;
		}
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		for (int i = 0; i < 3; ++i) {
			if (GameCanvas.playerWarlords[i].cardCount < 2) {
				return false;
			}
		}
		final int index;
		return (index = GameUtil.findMaxCardIndex(this.owner.hand, -1, -1)) != -1 && this.owner.hand[index].value != 13;
	}

	// swaps the owner's cards with the highest card of each of the two other seats
	private void doSwap() {
		// The owner index found in the first pass is passed into the second search.
		int n = -1;
		for (int i = 0; i < 2; ++i) {
			n = GameUtil.findMaxCardIndex(this.owner.hand, -1, n);
			// (seatIndex + i + 1) % 3 visits the two other seats in turn. Example: owner seat 2
			// trades with seat 0, then seat 1.
			final int maxCardIndex = GameUtil.findMaxCardIndex(GameCanvas.playerWarlords[(this.owner.seatIndex + i + 1) % 3].hand, -1, -1);
			Skill.lordNameGlyphs[i] = GameCanvas.getLordNameGlyphs(GameCanvas.playerWarlords[(this.owner.seatIndex + i + 1) % 3].lord);
			// Glyphs are captured before the exchange, so the frames show the cards as they were
			// before swapping.
			Skill.cardFrames[0 + i] = getCardGlyphs(this.owner.hand[n].value, this.owner.hand[n].suit);
			Skill.cardFrames[2 + i] = getCardGlyphs(GameCanvas.playerWarlords[(this.owner.seatIndex + i + 1) % 3].hand[maxCardIndex].value, GameCanvas.playerWarlords[(this.owner.seatIndex + i + 1) % 3].hand[maxCardIndex].suit);
			final Card card = this.owner.hand[n];
			this.owner.hand[n] = GameCanvas.playerWarlords[(this.owner.seatIndex + i + 1) % 3].hand[maxCardIndex];
			GameCanvas.playerWarlords[(this.owner.seatIndex + i + 1) % 3].hand[maxCardIndex] = card;
			// After the exchange, each card's owner is set to the seat that now has it.
			this.owner.hand[n].owner = this.owner.seatIndex;
			GameCanvas.playerWarlords[(this.owner.seatIndex + i + 1) % 3].hand[maxCardIndex].owner = GameCanvas.playerWarlords[(this.owner.seatIndex + i + 1) % 3].seatIndex;
		}
		// All three hands are re-sorted and rebuilt; only human seats get their cards re-laid out,
		// ten per row, 20 pixels apart and 40 pixels between rows. Example: index 12 goes to (55,
		// 260).
		for (int j = 0; j < 3; ++j) {
			GameCanvas.playerWarlords[j].hand = GameUtil.sortedCards(GameCanvas.playerWarlords[j].hand);
			if (GameCanvas.playerWarlords[j].isHuman) {
				for (int k = 0; k < GameCanvas.playerWarlords[j].hand.length; ++k) {
					if (GameCanvas.playerWarlords[j].hand[k] != null) {
						GameCanvas.playerWarlords[j].hand[k].reset();
						GameCanvas.playerWarlords[j].hand[k].setPosition(15 + 20 * (k % 10), 220 + 40 * (k / 10));
					}
				}
				if (GameCanvas.playerWarlords[j].tempHand != null) {
					GameCanvas.playerWarlords[j].tempHand.clear();
				}
			}
			GameCanvas.playerWarlords[j].buildHand();
		}
		this.acted = true;
		this.finished = true;
	}

	private boolean canDraw() {
		return !this.acted && this.owner != null && GameCanvas.getSubState() == 2;
	}

	/**
	 * True when card group 1 or group 0 holds anything; the owner is not checked for null here.
	 */
	private boolean hasAnyCard() {
		return (this.owner.cardGroups[1] != null && this.owner.cardGroups[1].size() > 0) || (this.owner.cardGroups[0] != null && this.owner.cardGroups[0].size() > 0);
	}

	/**
	 * A bet level of -1 is stored on the owner seat.
	 */
	private void claimTopBid() {
		this.owner.betLevel = -1;
		this.acted = true;
		this.finished = true;
	}

	/**
	 * Gate for type 1; enabled and owner are not tested.
	 */
	private boolean canPass() {
		return !this.acted && GameCanvas.getSubState() != 2;
	}

	private boolean canCombo() {
		// Needs a table play of size 6 or more, or seat 0 holding 4 cards or fewer. Group 4 must also
		// be non-empty, and group 2 or group 3 as well.
		return !this.acted && BattleScene.tablePlay != null && (BattleScene.tablePlay.size >= 6 || GameCanvas.playerWarlords[0].cardCount <= 4) && this.owner.cardGroups[4] != null && this.owner.cardGroups[4].size() > 0 && ((this.owner.cardGroups[2] != null && this.owner.cardGroups[2].size() > 0) || (this.owner.cardGroups[3] != null && this.owner.cardGroups[3].size() > 0));
	}

	/**
	 * Flags the owner seat with pendingSwap.
	 */
	private void markRevealed() {
		this.owner.pendingSwap = true;
		this.acted = true;
		this.finished = true;
	}

	/**
	 * Usable only when nothing has been played on the table and the sub-state is not 2.
	 */
	private boolean canPeek() {
		if (!this.enabled) {
			return false;
		}
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		if (BattleScene.tablePlay != null) {
			return false;
		}
		return GameCanvas.getSubState() != 2;
	}

	private static boolean neverUsable() {
		return false;
	}

	private void grantTempo() {
		// A farmer owner gives +1 skipped turn and +1 lock to the landlord. A landlord owner gives
		// this to both other seats.
		if (!this.owner.isLandlord) {
			for (int i = 0; i < 3; ++i) {
				if (GameCanvas.playerWarlords[i].isLandlord) {
					final PlayerSeat landlord = GameCanvas.playerWarlords[i];
					++landlord.skipTurns;
					++landlord.lockTurns;
					break;
				}
			}
		} else {
			// j runs over 1 and 2, so both seats other than the landlord owner are hit.
			for (int j = 1; j < 3; ++j) {
				final PlayerSeat farmer = GameCanvas.playerWarlords[(this.owner.seatIndex + j) % 3];
				++farmer.skipTurns;
				++farmer.lockTurns;
			}
		}
		this.finished = true;
		this.acted = true;
	}

	private boolean canTarget() {
		if (!this.enabled) {
			return false;
		}
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the owner's autoDiscard flag.
	 */
	private void setDiscardOnPass() {
		this.owner.autoDiscard = true;
		this.acted = true;
		this.finished = true;
	}

	private boolean canStart() {
		if (!this.enabled) {
			return false;
		}
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		return true;
	}

	private boolean hasCardsToPlay() {
		if (!this.enabled) {
			return false;
		}
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		return (this.owner.cardGroups[1] != null && this.owner.cardGroups[1].size() != 0) || (this.owner.cardGroups[0] != null && this.owner.cardGroups[0].size() != 0);
	}

	// raises the battle level by one, capped at 5
	private void raiseLimit() {
		// Example: level 3 becomes 4; level 5 is raised to 6 and then clamped back to 5.
		BattleScene.level = (++BattleScene.level > 5) ? 5 : BattleScene.level;
		this.acted = true;
		this.finished = true;
	}

	private boolean canCast() {
		if (!this.enabled) {
			return false;
		}
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		if (GameCanvas.getSubState() != 2) {
			return false;
		}
		return true;
	}

	private static boolean alwaysBlocked() {
		return false;
	}

	private void revealReservedCards() {
		BattleScene.reservedCardsShown = true;
		this.acted = true;
		this.finished = true;
	}

	/**
	 * Needs a non-zero BattleScene.discardCount.
	 */
	private boolean hasBonus() {
		if (!this.enabled) {
			return false;
		}
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		return BattleScene.discardCount != 0;
	}

	/**
	 * True when the owner's highest card has value 13 and the highest bench card also has value
	 * 13, or when a group in the owner's card group 4 has a rank equal to the highest bench card's
	 * value.
	 */
	private boolean canMatch() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		if (BattleScene.cards[1] == null) {
			return false;
		}
		if (BattleScene.discardCount == 0) {
			return false;
		}
		int n = -1;
		if (this.owner.hand[GameUtil.findMaxCardIndex(this.owner.hand, -1, -1)].value == 13) {
			final Card[] sortedCards;
			if ((sortedCards = GameUtil.sortedCards(BattleScene.cards[1])) == null) {
				return false;
			}
			if ((n = GameUtil.findMaxCardIndex(sortedCards, -1, -1)) == -1) {
				return false;
			}
			if (sortedCards[n].value == 13) {
				return true;
			}
		}
		if (this.owner.cardGroups[4] != null && this.owner.cardGroups[4].size() != 0) {
			final Card[] sortedCards2;
			if ((sortedCards2 = GameUtil.sortedCards(BattleScene.cards[1])) == null) {
				return false;
			}
			// Reuses the bench index from the first branch when it was computed there.
			if (n == -1) {
				n = GameUtil.findMaxCardIndex(sortedCards2, -1, -1);
			}
			if (n == -1) {
				return false;
			}
			for (int i = 0; i < this.owner.cardGroups[4].size(); ++i) {
				if (((CardGroup) this.owner.cardGroups[4].elementAt(i)).rank == sortedCards2[n].value) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * n ends as the highest bench card's index, or -1 when every bench slot is null. Each non-null
	 * hand card, scanned in order, has an even chance of being swapped with it, and n3 remembers
	 * the first non-null card as the fallback.
	 */
	private void rearrangeHand() {
		int n = -1;
		for (int i = 0; i < BattleScene.cards[1].length; ++i) {
			if (BattleScene.cards[1][i] != null) {
				n = GameUtil.findMaxCardIndex(BattleScene.cards[1], -1, -1);
			}
		}
		if (n != -1) {
			int n2 = 0;
			int n3 = -1;
			for (int j = 0; j < this.owner.hand.length; ++j) {
				if (this.owner.hand[j] != null && n3 == -1) {
					n3 = j;
				}
				if (this.owner.hand[j] != null && GameUtil.nextBoolean()) {
					Skill.cardFrames[0] = getCardGlyphs(this.owner.hand[j].value, this.owner.hand[j].suit);
					Skill.cardFrames[1] = getCardGlyphs(BattleScene.cards[1][n].value, BattleScene.cards[1][n].suit);
					final Card card = this.owner.hand[j];
					this.owner.hand[j] = BattleScene.cards[1][n];
					BattleScene.cards[1][n] = card;
					n2 = 1;
					break;
				}
			}
			// no random pick happened: swap with the first card in hand
			if (n2 == 0) {
				Skill.cardFrames[0] = getCardGlyphs(this.owner.hand[n3].value, this.owner.hand[n3].suit);
				Skill.cardFrames[1] = getCardGlyphs(BattleScene.cards[1][n].value, BattleScene.cards[1][n].suit);
				final Card card2 = this.owner.hand[n3];
				this.owner.hand[n3] = BattleScene.cards[1][n];
				BattleScene.cards[1][n] = card2;
			}
		}
		// Re-sort and lay out the hand again. The swap keeps the card count unchanged, and
		// cardCount is then set from the array length.
		this.owner.hand = GameUtil.sortedCards(this.owner.hand);
		for (int k = 0; k < this.owner.hand.length; ++k) {
			// Every slot is dereferenced, so the sorted hand is expected to hold no null entries.
			this.owner.hand[k].reset();
			this.owner.hand[k].setPosition(15 + 20 * (k % 10), 220 + 40 * (k / 10));
		}
		if (this.owner.tempHand != null) {
			this.owner.tempHand.clear();
		}
		this.owner.buildHand();
		this.owner.cardCount = (byte) this.owner.hand.length;
		this.finished = true;
		this.acted = true;
	}

	/**
	 * Needs a table play made by another seat; the owner is not checked for null.
	 */
	private boolean canTakeOverLead() {
		if (this.acted) {
			return false;
		}
		if (this.finished) {
			return false;
		}
		return BattleScene.tablePlay != null && BattleScene.tablePlay.playerIndex != this.owner.seatIndex;
	}

	/**
	 * Like canTakeOverLead but also needs an owner score of at least 2.
	 */
	private boolean canAlign() {
		return !this.acted && BattleScene.tablePlay != null && BattleScene.tablePlay.playerIndex != this.owner.seatIndex && this.owner.score >= 2;
	}

	private void takeOverLead() {
		if (BattleScene.tablePlay != null && BattleScene.tablePlay.playerIndex != this.owner.seatIndex) {
			final int seatIndex = this.owner.seatIndex;
			// The owner takes over the table play and also becomes the active player.
			BattleScene.tablePlay.playerIndex = seatIndex;
			BattleScene.activePlayer = (byte) seatIndex;
		}
		this.acted = true;
		this.finished = true;
	}

	private boolean canReorder() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		if (this.owner.cardCount < 2) {
			return false;
		}
		return true;
	}

	/**
	 * True only when the owner has exactly two cards.
	 */
	private boolean canSingle() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		if (this.owner.cardCount == 2) {
			return true;
		}
		return false;
	}

	// moves a random card from the owner's hand into the first free bench slot
	private void moveToBench() {
		// Starts at a random slot and steps forward cyclically to the next non-null card. Example:
		// length 17, start 16 empty, the scan moves to slot 0. The hand must hold at least one
		// card or the scan never ends.
		int n;
		for (n = GameUtil.nextNonNegativeInt() % this.owner.hand.length; this.owner.hand[n] == null; n = (n + 1) % this.owner.hand.length)
			;
		int i = 0;
		// If every bench slot is filled, no card moves.
		while (i < BattleScene.cards[1].length) {
			if (BattleScene.cards[1][i] != null) {
				++i;
			} else {
				BattleScene.cards[1][i] = this.owner.hand[n];
				Skill.cardFrames[0] = getCardGlyphs(this.owner.hand[n].value, this.owner.hand[n].suit);
				this.owner.hand[n] = null;
				--this.owner.cardCount;
				break;
			}
		}
		this.owner.hand = GameUtil.sortedCards(this.owner.hand);
		for (int j = 0; j < this.owner.hand.length; ++j) {
			this.owner.hand[j].reset();
			this.owner.hand[j].setPosition(15 + 20 * (j % 10), 220 + 40 * (j / 10));
		}
		if (this.owner.tempHand != null) {
			this.owner.tempHand.clear();
		}
		this.owner.buildHand();
		// cardCount is set from the sorted array length, replacing the decrement above.
		this.owner.cardCount = (byte) this.owner.hand.length;
		this.acted = true;
		this.finished = true;
	}

	private boolean isReady() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		return true;
	}

	/**
	 * True while the owner holds fewer than eight cards.
	 */
	private boolean canSwell() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		if (this.owner.cardCount < 8) {
			return true;
		}
		return false;
	}

	private void lockOpponentSkills() {
		if (this.owner.partnerSeat == -1) {
			// With no partner, one of the two other seats is picked at random. Example: seat 0
			// with a random value of 1 gives (0 + 1 + 1) % 3 = seat 2. The target's lockTurns
			// rises by 3.
			final PlayerSeat opponent = GameCanvas.playerWarlords[(this.owner.seatIndex + 1 + GameUtil.nextNonNegativeInt() % 2) % 3];
			opponent.lockTurns = (byte) (opponent.lockTurns + 3);
		} else {
			// Picks whichever of the two other seats is not partnerSeat. Example: seat 1 with
			// partnerSeat 2 gives (1+1)%3 = 2, which equals partnerSeat, so seat (1+2)%3 = 0 is chosen.
			final int n = (this.owner.seatIndex + 1) % 3 == this.owner.partnerSeat ? ((this.owner.seatIndex + 2) % 3) : ((this.owner.seatIndex + 1) % 3);
			final PlayerSeat opponent = GameCanvas.playerWarlords[n];
			opponent.lockTurns = (byte) (opponent.lockTurns + 3);
		}
		this.acted = true;
		this.finished = true;
	}

	/**
	 * Usable only when there is no table play.
	 */
	private boolean canEmpty() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		if (BattleScene.tablePlay == null) {
			return true;
		}
		return false;
	}

	/**
	 * Depends on the shared PlayerSeat.humanLossStreak reaching 2, not on the owner.
	 */
	private boolean canAttackTwice() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		if (PlayerSeat.humanLossStreak >= 2) {
			return true;
		}
		return false;
	}

	private void boostTurns() {
		if (this.owner.isLandlord) {
			// A landlord owner gives +2 skipped turns to a random other seat. Otherwise the seat at
			// startPlayer gets them.
			final PlayerSeat target = GameCanvas.playerWarlords[(this.owner.seatIndex + 1 + GameUtil.nextNonNegativeInt() % 2) % 3];
			target.skipTurns = (byte) (target.skipTurns + 2);
		} else {
			final PlayerSeat target = GameCanvas.playerWarlords[BattleScene.startPlayer];
			target.skipTurns = (byte) (target.skipTurns + 2);
		}
		this.finished = true;
		this.acted = true;
	}

	private boolean isActive() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		return true;
	}

	/**
	 * True when card group 0 or group 1 holds anything.
	 */
	private boolean canTrade() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		return !(this.owner.cardGroups[0] == null || this.owner.cardGroups[0].size() == 0) || !(this.owner.cardGroups[1] == null || this.owner.cardGroups[1].size() == 0);
	}

	// on success the level rises and the skill stays usable
	private void rollOutcome() {
		// An even chance: on success acted stays false, so the same skill can be used again.
		Skill.rolled = GameUtil.nextBoolean();
		if (Skill.rolled) {
			BattleScene.level = (++BattleScene.level > 5) ? 5 : BattleScene.level;
			this.acted = false;
		} else {
			this.acted = true;
		}
		this.finished = true;
	}

	/**
	 * Needs a non-zero BattleScene.discardCount.
	 */
	private boolean canCounter() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		if (BattleScene.discardCount == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Needs discards and seat 0 holding four cards or fewer, while either the owner or seat 0 is
	 * the landlord.
	 */
	private boolean canFinish() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		if (BattleScene.discardCount == 0) {
			return false;
		}
		if (this.owner.isLandlord && GameCanvas.playerWarlords[0].cardCount <= 4) {
			return true;
		}
		if (GameCanvas.playerWarlords[0].isLandlord && GameCanvas.playerWarlords[0].cardCount <= 4) {
			return true;
		}
		return false;
	}

	// swaps the target seat's highest card with the lowest bench card
	private void swapWithBench() {
		final int n2;
		// The target is chosen as follows. A non-human owner targets seat 0. A human landlord
		// targets seat 1 or 2 at random. Otherwise the target is startPlayer.
		if (!this.owner.isHuman) {
			n2 = 0;
		} else if (this.owner.isLandlord) {
			n2 = (GameUtil.nextBoolean() ? 1 : 2);
		} else {
			n2 = BattleScene.startPlayer;
		}
		Skill.lordNameGlyphs[0] = GameCanvas.getLordNameGlyphs(GameCanvas.playerWarlords[n2].lord);
		// The lowest bench card and the target's highest card are the pair that gets exchanged.
		final int minCardIndex = GameUtil.findMinCardIndex(BattleScene.cards[1], -1, -1);
		final int maxCardIndex = GameUtil.findMaxCardIndex(GameCanvas.playerWarlords[n2].hand, -1, -1);
		Skill.cardFrames[0] = getCardGlyphs(GameCanvas.playerWarlords[n2].hand[maxCardIndex].value, GameCanvas.playerWarlords[n2].hand[maxCardIndex].suit);
		Skill.cardFrames[1] = getCardGlyphs(BattleScene.cards[1][minCardIndex].value, BattleScene.cards[1][minCardIndex].suit);
		final Card card = BattleScene.cards[1][minCardIndex];
		BattleScene.cards[1][minCardIndex] = GameCanvas.playerWarlords[n2].hand[maxCardIndex];
		GameCanvas.playerWarlords[n2].hand[maxCardIndex] = card;
		// An owner of -1 marks the card as lying on the bench.
		BattleScene.cards[1][minCardIndex].owner = -1;
		GameCanvas.playerWarlords[n2].hand[maxCardIndex].owner = GameCanvas.playerWarlords[n2].seatIndex;
		GameCanvas.playerWarlords[n2].hand = GameUtil.sortedCards(GameCanvas.playerWarlords[n2].hand);
		if (GameCanvas.playerWarlords[n2].isHuman) {
			for (int i = 0; i < GameCanvas.playerWarlords[n2].hand.length; ++i) {
				GameCanvas.playerWarlords[n2].hand[i].reset();
				GameCanvas.playerWarlords[n2].hand[i].setPosition(15 + 20 * (i % 10), 220 + 40 * (i / 10));
			}
			// tempHand is cleared without a null check, so human seats must have one here.
			GameCanvas.playerWarlords[n2].tempHand.clear();
		}
		GameCanvas.playerWarlords[n2].buildHand();
		this.acted = true;
		this.finished = true;
	}

	/**
	 * Only in sub-state 2.
	 */
	private boolean canRecover() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		if (GameCanvas.getSubState() == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Farmers only. True unless the owner's last card has value 13 or 12 or the card before it has
	 * value 12, so the hand must have at least two filled final slots.
	 */
	private boolean canBlock() {
		if (this.acted) {
			return false;
		}
		if (this.owner == null) {
			return false;
		}
		if (this.owner.isLandlord) {
			return false;
		}
		if (this.owner.hand[this.owner.hand.length - 1].value != 13 && this.owner.hand[this.owner.hand.length - 1].value != 12 && this.owner.hand[this.owner.hand.length - 2].value != 12) {
			return true;
		}
		return false;
	}

	/**
	 * A fifty-fifty roll stored for triggerAction.
	 */
	private void rollFlag() {
		// redealWon is static, so the last roll by any Skill decides triggerAction for type
		// 11.
		Skill.redealWon = GameUtil.nextBoolean();
		this.acted = true;
		this.finished = true;
	}
}
