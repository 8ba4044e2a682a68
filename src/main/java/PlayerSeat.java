/*
 * Models one seat of a three-seat card game and moves it through the bidding and play phases, one
 * call per frame, by switching on GameCanvas's third state. handleInput and decideMove take the
 * human and AI bids, and processHand and updateTurn take their turns. drawBidPanel, drawOverlay,
 * drawBoard and drawPlayer paint what each state needs. For AI seats, buildHand sorts the hand
 * into eight buckets of CardGroups, selectCandidate takes a group from them to lead or to beat
 * BattleScene.tablePlay, and state 12 puts it on the table. Static fields are shared by every
 * seat: doneMask keeps one bit per seat that has finished bidding or passed, and several
 * GameCanvas show flags act as draw latches that the update code clears so the next draw runs
 * again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerSeat
implements GameData {
    /**
     * Set by updateTurn when seat 1 has passed after its own search. processHand clears it when
     * the human confirms. Being static, it is shared by every seat.
     */
    public static boolean skipNextTurn = false;
    /**
     * When true, decideMove bids 0 at once, without looking at skills or the hand.
     */
    public boolean outOfPoints = false;
    /**
     * One-shot flag used by the next play and cleared after it. selectCandidate builds a type 1
     * play from a bucket 4 group plus a bucket 2 or 3 group. processHand turns a matching human
     * selection into type 1 with rank -1.
     */
    public boolean pendingSwap = false;
    /**
     * When true, passTurn moves a random card from hand into BattleScene.cards[1] and rebuilds the
     * hand, instead of only ending the turn.
     */
    public boolean autoDiscard = false;
    /**
     * Per-seat portrait animator, created by loadSprites from lordImagePaths[lord]. isAnimDone and
     * drawSeatSprite treat null as nothing to do.
     */
    public Animator sprite;
    /**
     * frameSprite and cursorSprite are shared by all seats and created on the first loadSprites
     * call. frameSprite draws the bid panel and the AI card-count badges, and cursorSprite draws
     * the human's hand cursor.
     */
    public static Animator frameSprite;
    public static Animator cursorSprite;
    /**
     * Created by the first PlayerSeat constructed and reused by all seats. Its actions 0 and 1 are
     * the effects for type 1 and type 0 plays, shown in state 6.
     */
    public static Animator effectSprite;
    /**
     * One bit per seat, 1 << seatIndex, set when a seat commits its bid or passes. A value of 7
     * means all three bits are set. clearDone removes a bit, and isDone and isOnlyRemaining read
     * the mask.
     */
    public static byte doneMask;
    /**
     * Counts frames while an AI shows its committed bid. Being static, all seats share one count;
     * startRound and each finished wait set it back to 0.
     */
    public static int idleTicks;
    /**
     * Indexed by lord and holding the seatIndex that setLord gave it. The static block allocates
     * its three entries.
     */
    public static byte[] seatOfLord;
    public static int humanLossStreak;
    /**
     * The bid, 1 to 4 while choosing. decideMove stores 0 when it gives way to another seat's bid,
     * and -1 is read as 4 when committed. The constructor and startRound set it to 1.
     */
    public byte betLevel;
    public short score;
    public byte lockTurns;
    public byte warriorCount;
    /**
     * While above 0, processHand and selectCandidate pass the turn at once instead of playing.
     */
    public byte skipTurns;
    public byte rotation;
    public byte turnCount;
    /**
     * Index into lordImagePaths and seatOfLord; equal to seatIndex until setLord runs. In
     * drawSeatSprite, a lord of 1 on seat 2 selects alternate frames.
     */
    public byte lord;
    public byte seatIndex;
    /**
     * Fixed slots from the constructor. Played cards leave null slots in place, and
     * CardGroup.cardIndices address cards by slot, so slots must not shift while a group refers to
     * them. passTurn may replace the whole array with a sorted one.
     */
    public Card[] hand;
    /**
     * The seat that selectCandidate treats as an ally. The splitting rules are skipped when it is
     * the previous seat, and no bomb bonus applies against its plays.
     */
    public byte partnerSeat;
    public boolean isHuman;
    /**
     * Hand slot under the cursor, or -1 once no card remains. cursorPos counts the held cards
     * before it and sets the screen spot: 10 cards per row, 20 px across and 40 px down per row.
     */
    public byte cursorIndex = 0;
    public byte cursorPos = 0;
    /**
     * Cards still held, 20 for the landlord and 17 otherwise at startRound, reduced by the size of
     * each play. AI badges show it, and other seats' selectCandidate reads it.
     */
    public byte cardCount = 0;
    /**
     * Number of groups across all eight buckets, recomputed by buildHand and after each AI play.
     * selectCandidate uses it in seat 1's restraint rule.
     */
    public byte groupCount = 0;
    /**
     * Frames a finished play lingers in state 4. The check is a post-decrement test against below
     * 0, so a countdown of 1 passes on the third call: it sees 1, then 0, then -1.
     */
    public static byte countdown;
    /**
     * Set by startRound. It adds the landlord badge in drawBoard and drawPlayer and sets the
     * opening card count.
     */
    public boolean isLandlord = false;
    /**
     * Set when the seat commits its bid or ends its turn.
     */
    public boolean finished = false;
    /**
     * Two skill slots, either of which may be null. The human picks one through activeIndex; an AI
     * keeps the one it auto-used in activeGroup.
     */
    public Skill[] groups = new Skill[2];
    public Skill activeGroup = null;
    public int activeIndex = 0;
    /**
     * Only hasOneCityLeft reads it in this class.
     */
    public Vector cities = new Vector();
    public static boolean rebuildCities;
    /**
     * The human's current selection, held as hand slot indices. After a successful play it becomes
     * BattleScene.tablePlay, and a new empty group takes its place.
     */
    public CardGroup tempHand;
    /**
     * Eight Vectors of CardGroup, indexed by group type, so selectCandidate looks up
     * cardGroups[type] for the type on the table. When following a play, buckets 0 and 1 are the
     * only ones used against a different type.
     */
    public Vector[] cardGroups;
    /**
     * Third state to enter once state 5 sees this seat's sprite idle; -1 means go back to state 0.
     * updateTurn sets 1 after choosing a skill, and selectCandidate sets 12 after choosing a play.
     */
    public byte nextAction = -1;
    /**
     * The AI's chosen play, held from selectCandidate until state 12 puts it on the table and
     * clears it.
     */
    public CardGroup candidate = null;
    public static int resultDelay;
    /**
     * Frame counter for state 6 in the bidding phase. Starting from 0, the post-decrement check
     * lets state 6 last two calls.
     */
    public static int waitTicks;
    /**
     * animFrame and animTick flip between 0 and 1 on each draw to blink frames 25 and 26.
     * effectFrame does the same for the landlord badge.
     */
    static int animFrame;
    static String playHint;
    static int animTick;
    static int effectFrame;

    /**
     * Seat 0 is always the human. lord starts as the seat's own index until setLord runs, and hand
     * starts with 17 empty slots.
     */
    public PlayerSeat(byte seat) {
        this.seatIndex = seat;
        this.isHuman = seat == 0;
        this.warriorCount = 0;
        this.lord = this.seatIndex;
        this.lockTurns = 0;
        this.skipTurns = 0;
        this.betLevel = 1;
        this.hand = new Card[17];
        if (effectSprite == null) {
            effectSprite = new Animator("/baozhatexiao");
        }
    }

    /**
     * Call this before loadSprites, which reads lord to pick the portrait.
     */
    public final void setLord(byte lord) {
        this.lord = lord;
        // lord must be 0 to 2, the length of seatOfLord. The entry records which seatIndex sits
        // there.
        seatOfLord[lord] = this.seatIndex;
    }

    /**
     * cursorSprite and frameSprite load the same resource but are separate Animator objects, so
     * the cursor's action and position leave the panel frames alone. Each is created only once.
     */
    public final void loadSprites() {
        if (cursorSprite == null) {
            cursorSprite = new Animator("/kuang");
        }
        if (frameSprite == null) {
            frameSprite = new Animator("/kuang");
        }
        // The portrait follows lord, set by setLord, not seatIndex.
        this.sprite = new Animator(lordImagePaths[this.lord]);
        // groups is set at construction; this only restores two empty slots if it was nulled.
        if (this.groups == null) {
            this.groups = new Skill[2];
        }
    }

    /**
     * Resets the per-round bid and turn counters. idleTicks is static, so this also resets the bid
     * wait for every other seat.
     */
    public final void startRound(boolean landlord) {
        idleTicks = 0;
        this.isLandlord = landlord;
        // The landlord starts the round with 20 cards, otherwise 17.
        this.cardCount = landlord ? (byte)20 : (byte)17;
        this.betLevel = 1;
        this.lockTurns = 0;
        this.skipTurns = 0;
        GameUtil.collectGarbage();
    }

    /**
     * A seat of -1 asks whether all three seats are done. Example: doneMask 5 (seats 0 and 2)
     * gives isDone(2) true, isDone(1) false and isDone(-1) false.
     */
    public static boolean isDone(int seat) {
        if (seat == -1) {
            if (doneMask == 7) {
                return true;
            }
            return false;
        }
        if ((doneMask & 1 << seat) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only when every other seat is done and this one is not. For seat 1 the mask must be
     * exactly ~2 & 7 = 5.
     */
    public static boolean isOnlyRemaining(int seat) {
        if (doneMask == (~(1 << seat) & 7)) {
            return true;
        }
        return false;
    }

    /**
     * Clears one bit and keeps only the low three. Example: doneMask 7 with seat 1 gives 7 & 5 =
     * 5.
     */
    public static void clearDone(int seat) {
        doneMask = (byte)(doneMask & (~(1 << seat) & 7));
    }

    /**
     * Paints the portrait at one fixed screen spot, whatever the seat.
     */
    public final void drawSprite(Graphics graphics) {
        this.sprite.paint(graphics, 45, 220);
    }

    /**
     * Reports whether the portrait animation has settled; battleStarted or a missing sprite count
     * as settled. A finished action is first restarted as action 0. The result then comes from
     * update, which is told whether action 0 is the requested one.
     */
    public final boolean isAnimDone() {
        if (GameCanvas.battleStarted) {
            return true;
        }
        if (this.sprite == null) {
            return true;
        }
        if (this.sprite.isFinished()) {
            this.sprite.setAction(0, true);
        }
        return this.sprite.update(this.sprite.requestedAction == 0);
    }

    /**
     * Expects seat 1 or 2, because spritePositions rows 4 and 5 are indexed by seatIndex - 1. The
     * static show flags act as latches: seat 1 leaves a flag false so seat 2 still draws, and seat
     * 2 sets it true, so further calls draw nothing until update code clears it.
     */
    public final void drawSeatSprite(Graphics graphics) {
        if (this.sprite == null) {
            return;
        }
        this.sprite.mirrored = this.seatIndex == 2 ? 1 : 0;
        // Once the battle has started, one layer (frame 0) is drawn 75 px above the row anchor,
        // latched by showMainMenu.
        if (GameCanvas.battleStarted) {
            if (GameCanvas.showMainMenu) {
                return;
            }
            this.sprite.drawSprite(graphics, spritePositions[4][this.seatIndex - 1] - 10, spritePositions[5][this.seatIndex - 1] - 75, 0);
            if (this.seatIndex == 2) {
                GameCanvas.showMainMenu = true;
                return;
            }
        } else {
            // Otherwise two layers are drawn 14 px below the anchor: frame 0 or 2, latched by
            // showMainMenu, then frame 1 or 3, latched by showSoundMenu.
            if (!GameCanvas.showMainMenu) {
                // Seat 2 uses frames 2 and 3 instead of 0 and 1 while its lord is 1.
                if (GameCanvas.playerWarlords[2].lord == 1 && this.seatIndex == 2) {
                    this.sprite.drawSprite(graphics, spritePositions[4][this.seatIndex - 1] - 10, spritePositions[5][this.seatIndex - 1] + 14, 2);
                } else {
                    this.sprite.drawSprite(graphics, spritePositions[4][this.seatIndex - 1] - 10, spritePositions[5][this.seatIndex - 1] + 14, 0);
                }
                if (this.seatIndex != 2) {
                    GameCanvas.showMainMenu = false;
                } else {
                    GameCanvas.showMainMenu = true;
                }
            }
            if (GameCanvas.showSoundMenu) {
                return;
            }
            if (GameCanvas.playerWarlords[2].lord == 1 && this.seatIndex == 2) {
                this.sprite.drawSprite(graphics, spritePositions[4][this.seatIndex - 1] - 10, spritePositions[5][this.seatIndex - 1] + 14, 3);
            } else {
                this.sprite.drawSprite(graphics, spritePositions[4][this.seatIndex - 1] - 10, spritePositions[5][this.seatIndex - 1] + 14, 1);
            }
            if (this.seatIndex == 2) {
                GameCanvas.showSoundMenu = true;
            }
        }
    }

    /**
     * Advances the portrait animation one step without painting it.
     */
    public final void tickSprite() {
        this.sprite.update(true);
    }

    /**
     * The human's bidding turn, one call per frame. State 0 picks a level, 3 browses skills, 6
     * waits, 1 runs the chosen skill, 5 shows its result and 2 commits the bid.
     */
    public final void handleInput() {
        switch (GameCanvas.getThirdState()) {
            case 0: {
                // minBet equals highestBid when it is 1 and highestBid + 1 otherwise: highestBid 1
                // gives 1, highestBid 2 gives 3.
                byte minBet = (byte)(BattleScene.highestBid == 1 ? BattleScene.highestBid : BattleScene.highestBid + 1);
                // A level at or below the current high bid is raised to minBet, and the top is
                // capped at 4. Example: highestBid 2 and betLevel 1 give 3.
                if (this.betLevel <= BattleScene.highestBid) {
                    this.betLevel = minBet;
                }
                if (this.betLevel > 4) {
                    this.betLevel = 4;
                }
                // In battleMode the tutorial text types out instead and the bid keys are ignored.
                // When typing ends, the skill browser (state 3) opens.
                if (GameCanvas.battleMode) {
                    if (GameCanvas.warriorShowSprite1.updateTyping(false, null)) {
                        GameCanvas.setThirdState((byte)3);
                        return;
                    }
                    break;
                }
                // Keys 4 or 256 lower the level, never below minBet, and also clear the latches so
                // latched draws run again. Keys 8 or 1024 raise it up to 4.
                if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(256)) {
                    GameCanvas.showMainMenu = false;
                    GameCanvas.showSubMenu = false;
                    GameCanvas.showSaveMenu = false;
                    GameCanvas.showPartyMenu = false;
                    GameCanvas.showHelpMenu = false;
                    GameCanvas.showRecordMenu = false;
                    GameCanvas.showOptionMenu = false;
                    GameCanvas.showInfoMenu = false;
                    GameCanvas.showConfirmMenu = false;
                    GameCanvas.showSoundMenu = false;
                    GameCanvas.showLoadMenu = false;
                    if (this.betLevel > minBet) {
                        --this.betLevel;
                    }
                }
                if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1024)) {
                    if (this.betLevel < 4) {
                        ++this.betLevel;
                    }
                }
                // Confirm stores the level modulo 4: levels 1 to 3 keep their value and 4 becomes
                // 0.
                if (GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(512)) {
                    this.betLevel = (byte)(this.betLevel % 4);
                    // Outside battleStarted, the fee record is checked first. When
                    // feeSentCounts[0] differs from feeRequiredCounts[0] and the slot count is not
                    // 11, the main state switches to 21 and the bid is not committed.
                    if (!GameCanvas.battleStarted) {
                        GameCanvas.loadFeeRecord();
                        GameCanvas.feeIndex = 0;
                        if (GameCanvas.feeSentCounts[GameCanvas.feeIndex] != GameCanvas.feeRequiredCounts[GameCanvas.feeIndex] && SaveData.getSlotCount(GameCanvas.selectedSlot) != 11) {
                            GameCanvas.setMainState((byte)21);
                        } else {
                            GameCanvas.setThirdState((byte)2);
                        }
                    } else {
                        GameCanvas.setThirdState((byte)2);
                    }
                }
                // True when at least one non-null skill slot can activate.
                boolean canUseSkill = (this.groups[0] == null || !this.groups[0].canActivate()) && (this.groups[1] == null || !this.groups[1].canActivate()) ? false : true;
                // Key 131072 opens the skill browser at slot 0, after the same fee check as
                // confirm.
                if (GameCanvas.isKeyPressed(131072) && canUseSkill) {
                    GameCanvas.loadFeeRecord();
                    GameCanvas.feeIndex = 0;
                    if (GameCanvas.feeSentCounts[GameCanvas.feeIndex] != GameCanvas.feeRequiredCounts[GameCanvas.feeIndex] && SaveData.getSlotCount(GameCanvas.selectedSlot) != 11) {
                        GameCanvas.setMainState((byte)21);
                        return;
                    }
                    GameCanvas.setThirdState((byte)3);
                    this.activeIndex = 0;
                    return;
                }
                return;
            }
            // Runs the chosen skill each frame; while update returns false, only the latches are
            // cleared. When it returns true, state 5 shows the result and frameImage starts action
            // 13.
            case 1: {
                if (this.groups[this.activeIndex] != null && this.groups[this.activeIndex].update()) {
                    GameCanvas.showMainMenu = false;
                    GameCanvas.showSubMenu = false;
                    GameCanvas.showSaveMenu = false;
                    GameCanvas.showPartyMenu = false;
                    GameCanvas.showHelpMenu = false;
                    GameCanvas.showRecordMenu = false;
                    GameCanvas.showOptionMenu = false;
                    GameCanvas.showInfoMenu = false;
                    GameCanvas.showConfirmMenu = false;
                    GameCanvas.showSoundMenu = false;
                    GameCanvas.showLoadMenu = false;
                    GameCanvas.setThirdState((byte)5);
                    BattleScene.frameImage.setAction(13, true);
                    return;
                }
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                GameCanvas.showConfirmMenu = false;
                GameCanvas.showSoundMenu = false;
                GameCanvas.showLoadMenu = false;
                return;
            }
            // Commits the bid. A tie with highestBid also takes it over, so the human wins ties,
            // while decideMove needs a strictly higher bid. The seat's doneMask bit is then set.
            case 2: {
                BattleScene.selectedType = 0;
                if (this.betLevel == -1) {
                    this.betLevel = 4;
                }
                if (this.betLevel >= BattleScene.highestBid) {
                    BattleScene.highestBid = this.betLevel;
                    BattleScene.startPlayer = this.seatIndex;
                }
                this.finished = true;
                doneMask = (byte)(doneMask | 1 << this.seatIndex);
                return;
            }
            // Skill browser, active once cardImage's update returns true. Left or right keys
            // switch to the other slot only if it is non-null, and restart cardImage. Confirm
            // moves to state 6 only if the slot can activate. Key 131072 returns to choosing a
            // bid.
            case 3: {
                if (BattleScene.cardImage.update(false)) {
                    if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
                        int next = (this.activeIndex + 1) % 2;
                        if (this.groups[next] != null) {
                            this.activeIndex = next;
                            BattleScene.cardImage.setAction(GameCanvas.chapterIndex, true);
                        }
                    }
                    if (GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(512) || GameCanvas.isKeyPressed(65536)) {
                        if (this.groups[this.activeIndex].canActivate()) {
                            GameCanvas.setThirdState((byte)6);
                        }
                    }
                    if (GameCanvas.isKeyPressed(131072)) {
                        GameCanvas.showMainMenu = false;
                        GameCanvas.showSubMenu = false;
                        GameCanvas.showSaveMenu = false;
                        GameCanvas.showPartyMenu = false;
                        GameCanvas.showHelpMenu = false;
                        GameCanvas.showRecordMenu = false;
                        GameCanvas.showOptionMenu = false;
                        GameCanvas.showInfoMenu = false;
                        GameCanvas.showConfirmMenu = false;
                        GameCanvas.showSoundMenu = false;
                        GameCanvas.showLoadMenu = false;
                        GameCanvas.setThirdState((byte)0);
                        return;
                    }
                    return;
                }
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                GameCanvas.showConfirmMenu = false;
                GameCanvas.showSoundMenu = false;
                GameCanvas.showLoadMenu = false;
                return;
            }
            // Result prompt. On confirm, frameImage is reset and triggerAction runs. A true result
            // leaves the state unchanged, and false returns to choosing a bid.
            case 5: {
                Skill.tickPromptArrow();
                if (!GameCanvas.isKeyPressed(262144) && !GameCanvas.isKeyPressed(512)) break;
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                GameCanvas.showConfirmMenu = false;
                GameCanvas.showSoundMenu = false;
                GameCanvas.showLoadMenu = false;
                BattleScene.frameImage.setAction(0, true);
                if (this.groups[this.activeIndex].triggerAction()) break;
                GameCanvas.setThirdState((byte)0);
                return;
            }
            // Waits waitTicks frames. With waitTicks at 0, the check sees 0 and then -1, so the
            // skill starts on the second call.
            case 6: {
                if (waitTicks-- < 0) {
                    GameCanvas.setThirdState((byte)1);
                    waitTicks = 0;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Draws the bid levels, each 29 px right of the last from x 123. Levels up to highestBid use
     * frames from 49 upward. Levels from firstBet to 4 use frame 13 + 2 × (level - 1), plus 1 for
     * the selected level.
     */
    public final void drawBidPanel(Graphics graphics) {
        int leftLabel = -1;
        int rightLabel = -1;
        frameSprite.drawSprite(graphics, 150, 200, 12);
        for (int i = 1; i <= BattleScene.highestBid; ++i) {
            frameSprite.drawSprite(graphics, 150 + 29 * (i - 1) - 27, 203, 49 + (i - 1));
        }
        // Example: highestBid 2 draws levels 1 and 2 with frames 49 and 50, then level 3 with
        // frame 17 (18 if selected) and level 4 with frame 19 or 20.
        int firstBet = BattleScene.highestBid == 1 ? BattleScene.highestBid : BattleScene.highestBid + 1;
        for (int j = firstBet; j <= 4; ++j) {
            int frame = 13 + (j - 1) * 2;
            if (j == this.betLevel) {
                ++frame;
            }
            frameSprite.drawSprite(graphics, 150 + 29 * (j - 1) - 27, 203, frame);
        }
        switch (GameCanvas.getThirdState()) {
            case 0: {
                rightLabel = 5;
                // In battleMode the tutorial speaker and dialog are drawn; the speaker value minus
                // 10 is the jiaoxueImage frame.
                if (!GameCanvas.battleMode) break;
                byte frame = GameCanvas.warriorShowSprite1.getSpeaker();
                GameCanvas.jiaoxueImage.drawSprite(graphics, 120, 260, frame - 10);
                GameCanvas.warriorShowSprite1.paintDialog(graphics, true);
                break;
            }
            case 1: {
                // Each draw picks seat 1 or 2 at random and sets its portrait to action 0 before
                // the skill card is shown.
                BattleScene.selectedSlot = GameUtil.nextBoolean() ? (byte)1 : 2;
                if (BattleScene.selectedSlot != -1) {
                    GameCanvas.playerWarlords[BattleScene.selectedSlot].sprite.setAction(0, false);
                }
                this.groups[this.activeIndex].drawCard(graphics, 100, 150);
                break;
            }
            case 3: {
                leftLabel = 6;
                rightLabel = 7;
                BattleScene.cardImage.paint(graphics, 120, 130);
                // The skill details appear only after cardImage finishes. Frames 25 and 26
                // alternate on each draw, and frame 20 marks a skill that has acted.
                if (BattleScene.cardImage.isFinished()) {
                    this.groups[this.activeIndex].drawSprite(graphics, 123, 130);
                    GameCanvas.juanzhouImage2.drawSprite(graphics, 120, 160, 25 + animFrame);
                    ++animFrame;
                    if (animFrame > 1) {
                        animFrame = 0;
                    }
                    this.groups[this.activeIndex].drawLabel(graphics, 20, 175);
                    if (this.groups[this.activeIndex].acted) {
                        GameCanvas.juanzhouImage2.drawSprite(graphics, 155, 200, 20);
                    }
                }
                break;
            }
            case 5: {
                GameCanvas.juanzhouImage2.drawSprite(GameCanvas.screenGraphics, 120, 91, 5);
                // A type 11 skill without Skill.redealWon shows icon 22 in place of its banner.
                if (this.groups[this.activeIndex].type == 11 && !Skill.redealWon) {
                    Skill.drawIcon(graphics, 22, 25, 115);
                    break;
                }
                this.groups[this.activeIndex].drawBanner(graphics, 25, 115);
                break;
            }
        }
        // prevSubState 7 forces both labels regardless of state.
        if (GameCanvas.prevSubState == 7) {
            leftLabel = 6;
            rightLabel = 7;
        }
        GameCanvas.drawSoftKeys(graphics, leftLabel, rightLabel);
    }

    /**
     * The AI's bidding turn, one call per frame, through states 0 (decide), 1 (run an auto-used
     * skill), 5 (result), 6 (wait) and 2 (commit and linger).
     */
    public final void decideMove() {
        switch (GameCanvas.getThirdState()) {
            case 0: {
                if (this.outOfPoints) {
                    this.betLevel = 0;
                    GameCanvas.setThirdState((byte)2);
                    return;
                }
                int score = 0;
                // A slot whose shouldAutoUse is true is used before bidding. If highestBid is
                // already 4, the loop bids 0 right after checking slot 0, so slot 1 is not
                // checked.
                for (int i = 0; i < 2; ++i) {
                    if (this.groups[i] != null && this.groups[i].shouldAutoUse()) {
                        this.activeGroup = this.groups[i];
                        GameCanvas.setThirdState((byte)1);
                        return;
                    }
                    if (BattleScene.highestBid == 4) {
                        this.betLevel = 0;
                        GameCanvas.setThirdState((byte)2);
                        return;
                    }
                }
                // Score is 8 per bucket-0 group, 6 per bucket-1 group, 2 per value-12 card, 4 per
                // value-13 suit-5 card and 3 per value-13 suit-4 card. One bucket-1 group and one
                // value-12 card give 8, which bids 3.
                if (!GameCanvas.battleMode) {
                    if (this.cardGroups[1] != null) {
                        score += this.cardGroups[1].size() * 6;
                    }
                    if (this.cardGroups[0] != null) {
                        score += this.cardGroups[0].size() * 8;
                    }
                    for (int j = 0; j < this.hand.length; ++j) {
                        if (this.hand[j] != null && this.hand[j].value == 12) {
                            score += 2;
                            continue;
                        }
                        if (this.hand[j] != null && this.hand[j].value == 13 && this.hand[j].suit == 5) {
                            score += 4;
                            continue;
                        }
                        if (this.hand[j] == null || this.hand[j].value != 13 || this.hand[j].suit != 4) continue;
                        score += 3;
                    }
                }
                // In battleMode the bid is fixed: 3, or 1 when the active player is seat 2.
                // Otherwise a score of 7 or more bids 3, 5 or 6 bids 2, and anything lower bids 1.
                // Example: one value-13 suit-4 card and one value-12 card score 5 and bid 2.
                if (GameCanvas.battleMode) {
                    if (BattleScene.activePlayer != 2) {
                        this.betLevel = 3;
                    } else {
                        this.betLevel = 1;
                    }
                } else if (score >= 7) {
                    this.betLevel = 3;
                } else if (score >= 5) {
                    this.betLevel = 2;
                } else if (score >= 3 || this.betLevel == 0) {
                    this.betLevel = 1;
                } else {
                    this.betLevel = 1;
                }
                // Any other seat whose betLevel is at least this one's makes this seat bid 0.
                // startRound sets every betLevel to 1, so an AI bid of 1 drops to 0 while another
                // seat still holds 1 or more.
                if (!GameCanvas.battleMode) {
                    for (int k = 0; k < 3; ++k) {
                        if (k == this.seatIndex || GameCanvas.playerWarlords[k].betLevel < this.betLevel) continue;
                        this.betLevel = 0;
                    }
                }
                GameCanvas.setThirdState((byte)2);
                return;
            }
            case 1: {
                if (this.activeGroup != null && this.activeGroup.update()) {
                    GameCanvas.setThirdState((byte)5);
                    BattleScene.frameImage.setAction(13, true);
                    return;
                }
                return;
            }
            // Commits the bid, taking highestBid only when strictly higher. The seat then stays
            // here showing its bid. idleTicks is checked before its increment, so the seat
            // finishes on the twelfth call (counts 0 to 11) and the shared counter returns to 0.
            case 2: {
                if (this.betLevel == -1) {
                    this.betLevel = 4;
                }
                if (this.betLevel > BattleScene.highestBid) {
                    BattleScene.highestBid = this.betLevel;
                    BattleScene.startPlayer = this.seatIndex;
                }
                if (idleTicks++ > 10) {
                    this.finished = true;
                    doneMask = (byte)(doneMask | 1 << this.seatIndex);
                    idleTicks = 0;
                }
                if (!GameCanvas.battleMode) break;
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                break;
            }
            // activeGroup is dropped after triggerAction whatever it returns; only a false result
            // also sends the state back to 0.
            case 5: {
                Skill.tickPromptArrow();
                if (!GameCanvas.isKeyPressed(262144) && !GameCanvas.isKeyPressed(512)) break;
                BattleScene.frameImage.setAction(0, true);
                if (!this.activeGroup.triggerAction()) {
                    GameCanvas.setThirdState((byte)0);
                }
                this.activeGroup = null;
                return;
            }
            case 6: {
                if (waitTicks-- < 0) {
                    GameCanvas.setThirdState((byte)1);
                    waitTicks = 0;
                } else {
                    return;
                }
                break;
            }
        }
    }

    /**
     * Draws the AI's bidding overlays for the current third state.
     */
    public final void drawOverlay(Graphics graphics) {
        switch (GameCanvas.getThirdState()) {
            case 1: {
                if (this.activeGroup == null) break;
                this.activeGroup.drawCard(graphics, 100, 150);
                break;
            }
            case 2: {
                // The bid bubble is frame 3 at x 140 for seat 2 and frame 2 at x 90 for other
                // seats, with betLevel written into it.
                BattleScene.frameImage.drawSprite(GameCanvas.screenGraphics, this.seatIndex == 2 ? 140 : 90, 80, this.seatIndex == 2 ? 3 : 2);
                GameCanvas.lordCallScore.drawWrapped(graphics, this.betLevel, this.seatIndex == 2 ? 125 : 80, 80, 14);
                break;
            }
            case 5: {
                GameCanvas.juanzhouImage2.drawSprite(GameCanvas.screenGraphics, 120, 91, 5);
                // Types 11 and 13 show icons 22 and 23 in place of the banner until
                // Skill.redealWon or Skill.rolled is set.
                if (this.activeGroup.type == 11 && !Skill.redealWon) {
                    Skill.drawIcon(graphics, 22, 25, 115);
                    break;
                }
                if (this.activeGroup.type == 13 && !Skill.rolled) {
                    Skill.drawIcon(graphics, 23, 25, 115);
                    break;
                }
                this.activeGroup.drawBanner(graphics, 25, 115);
            }
        }
    }

    /**
     * The AI's play turn. Only the active seat runs, except that state 5 reaches every seat and
     * its branch checks activePlayer itself. The usual path is 0 (maybe a skill), 2, 3 (choose), 5
     * (animate), 12 (place), 6 for a bomb, then 4, which ends in state 5 with finished set.
     */
    public final void updateTurn() {
        if (BattleScene.activePlayer != this.seatIndex && GameCanvas.getThirdState() != 5) {
            return;
        }
        switch (GameCanvas.getThirdState()) {
            case 0: {
                // The first slot with shouldAutoUse is queued. The portrait plays action 3, and
                // state 5 waits for it before nextAction 1 runs the skill.
                boolean used = false;
                int i = 0;
                while (i < 2) {
                    if (this.groups[i] != null && this.groups[i].shouldAutoUse()) {
                        this.activeGroup = this.groups[i];
                        BattleScene.selectedSlot = this.seatIndex;
                        this.sprite.setAction(3, true);
                        GameCanvas.setThirdState((byte)5);
                        this.nextAction = 1;
                        this.activeGroup.restartSprite();
                        used = true;
                        break;
                    }
                    ++i;
                }
                if (used) break;
                GameCanvas.setThirdState((byte)2);
                return;
            }
            case 1: {
                // A null activeGroup skips straight to choosing a play. Otherwise the skill runs
                // until update returns true, and then state 9 shows its result.
                if (this.activeGroup == null) {
                    GameCanvas.setThirdState((byte)2);
                    return;
                }
                if (this.activeGroup.update()) {
                    GameCanvas.setThirdState((byte)9);
                    return;
                }
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                return;
            }
            case 2: {
                GameCanvas.setThirdState((byte)3);
                return;
            }
            case 3: {
                // selectCandidate either queues a play (state 5, nextAction 12) or passes, which
                // sets this seat's doneMask bit. After a pass, selectedType becomes 7; seat 2 also
                // sets blinkTimer to 6, and seat 1 sets skipNextTurn.
                this.selectCandidate();
                if (!PlayerSeat.isDone(BattleScene.activePlayer)) break;
                BattleScene.selectedType = 7;
                BattleScene.selectedSlot = BattleScene.activePlayer;
                if (BattleScene.selectedSlot == 2) {
                    BattleScene.blinkTimer = 6;
                    return;
                }
                if (BattleScene.selectedSlot == 1) {
                    skipNextTurn = true;
                    return;
                }
                break;
            }
            case 4: {
                // Lingers for countdown frames, then ends the turn in state 5 with the portrait
                // back on action 0 and finished set.
                if (countdown-- < 0) {
                    GameCanvas.setThirdState((byte)5);
                    this.sprite.setAction(0, true);
                    countdown = 1;
                    this.finished = true;
                } else {
                    return;
                }
                break;
            }
            case 5: {
                // Waits until the portrait's requested action is 0 (or 4 as well once
                // battleStarted) and this seat is active. It then enters nextAction, or state 0
                // when nothing is queued.
                if (!(GameCanvas.battleStarted ? this.sprite.requestedAction == 0 || this.sprite.requestedAction == 4 : this.sprite.requestedAction == 0) || BattleScene.activePlayer != this.seatIndex) break;
                if (this.nextAction == -1) {
                    GameCanvas.setThirdState((byte)0);
                    return;
                }
                GameCanvas.setThirdState(this.nextAction);
                this.nextAction = -1;
                break;
            }
            case 6: {
                // Bomb effect. When effectSprite's update returns true, state 4 lingers before the
                // turn ends.
                if (effectSprite.update(false)) {
                    GameCanvas.setThirdState((byte)4);
                    return;
                }
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                GameCanvas.showConfirmMenu = false;
                GameCanvas.showSoundMenu = false;
                GameCanvas.showLoadMenu = false;
                break;
            }
            case 9: {
                // Skill result prompt. Confirm drops activeGroup and moves on to choosing a play.
                PageRenderer.nextIcon.update(true);
                if (!GameCanvas.isKeyPressed(262144) && !GameCanvas.isKeyPressed(512)) break;
                this.activeGroup = null;
                GameCanvas.setThirdState((byte)2);
                BattleScene.frameImage.setAction(0, true);
                return;
            }
            case 12: {
                // Places the queued play. Its cards lose their owner (-1), their hand slots are
                // nulled through cardIndices, and cardCount falls by the play's size.
                if (this.candidate == null) {
                    this.passTurn();
                    return;
                }
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                BattleScene.discardTablePlay();
                // discardTablePlay runs first, while tablePlay still holds the previous play.
                BattleScene.tablePlay = this.candidate;
                BattleScene.tablePlayCards = this.candidate.getCards();
                for (int i = 0; i < this.candidate.size; ++i) {
                    BattleScene.tablePlayCards[i].owner = -1;
                    this.hand[this.candidate.cardIndices[i]] = null;
                }
                this.cardCount = (byte)(this.cardCount - this.candidate.size);
                // Types 1 and 0 play effect actions 0 and 1 and pass through state 6. Each raises
                // BattleScene.level by 1 up to 5, whereas processHand adds bombStep. Other plays
                // go straight to state 4.
                if (this.candidate != null && this.candidate.type == 1) {
                    effectSprite.setAction(0, true);
                    GameCanvas.setThirdState((byte)6);
                    if (BattleScene.level < 5) {
                        ++BattleScene.level;
                    }
                } else if (this.candidate != null && this.candidate.type == 0) {
                    effectSprite.setAction(1, true);
                    GameCanvas.setThirdState((byte)6);
                    if (BattleScene.level < 5) {
                        ++BattleScene.level;
                    }
                } else {
                    GameCanvas.setThirdState((byte)4);
                }
                this.groupCount = 0;
                // groupCount counts groups across the eight buckets, not cards.
                for (int i = 7; i >= 0; --i) {
                    if (this.cardGroups[i] != null && this.cardGroups[i].size() != 0) {
                        this.groupCount = (byte)(this.groupCount + this.cardGroups[i].size());
                    }
                }
                this.candidate = null;
                this.groupCount = 0;
                for (int i = 7; i >= 0; --i) {
                    if (this.cardGroups[i] != null && this.cardGroups[i].size() != 0) {
                        this.groupCount = (byte)(this.groupCount + this.cardGroups[i].size());
                    }
                }
                break;
            }
        }
    }

    /**
     * The human's play turn. A positive skipTurns passes at once and marks the seat finished.
     */
    public final void processHand() {
        if (this.skipTurns > 0) {
            this.passTurn();
            // The turn ends in state 5 as every turn does; left in 4 (or 11), the next seat would
            // take it as the end of its own turn.
            GameCanvas.setThirdState((byte)5);
            this.finished = true;
            return;
        }
        switch (GameCanvas.getThirdState()) {
            // Skill browser, as in handleInput's state 3. Here confirm calls update once and moves
            // to state 10, and key 131072 leaves through state 5 back to card play.
            case 0: {
                if (BattleScene.cardImage.update(false)) {
                    if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
                        int next = (this.activeIndex + 1) % 2;
                        if (this.groups[next] != null) {
                            this.activeIndex = next;
                            BattleScene.cardImage.setAction(GameCanvas.chapterIndex, true);
                        }
                    }
                    if (GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(512) || GameCanvas.isKeyPressed(65536)) {
                        if (this.groups[this.activeIndex].canActivate()) {
                            GameCanvas.showMainMenu = false;
                            GameCanvas.showSubMenu = false;
                            GameCanvas.showSaveMenu = false;
                            GameCanvas.showPartyMenu = false;
                            GameCanvas.showHelpMenu = false;
                            GameCanvas.showRecordMenu = false;
                            GameCanvas.showOptionMenu = false;
                            GameCanvas.showInfoMenu = false;
                            GameCanvas.showConfirmMenu = false;
                            GameCanvas.showSoundMenu = false;
                            GameCanvas.showLoadMenu = false;
                            this.groups[this.activeIndex].update();
                            GameCanvas.setThirdState((byte)10);
                        }
                    }
                    if (GameCanvas.isKeyPressed(131072)) {
                        GameCanvas.setThirdState((byte)5);
                        return;
                    }
                    return;
                }
                return;
            }
            case 1: {
                // Once the skill's sprite is done, triggerAction runs. False moves to the result
                // prompt, state 9, with frameImage action 13. True keeps state 1, so triggerAction
                // runs again next frame.
                if (this.groups[this.activeIndex].isSpriteDone()) {
                    if (!this.groups[this.activeIndex].triggerAction()) {
                        GameCanvas.showMainMenu = false;
                        GameCanvas.showSubMenu = false;
                        GameCanvas.showSaveMenu = false;
                        GameCanvas.showPartyMenu = false;
                        GameCanvas.showHelpMenu = false;
                        GameCanvas.showRecordMenu = false;
                        GameCanvas.showOptionMenu = false;
                        GameCanvas.showInfoMenu = false;
                        GameCanvas.showConfirmMenu = false;
                        GameCanvas.showSoundMenu = false;
                        GameCanvas.showLoadMenu = false;
                        GameCanvas.setThirdState((byte)9);
                        BattleScene.frameImage.setAction(13, true);
                        return;
                    }
                    GameCanvas.showMainMenu = false;
                    GameCanvas.showSubMenu = false;
                    GameCanvas.showSaveMenu = false;
                    GameCanvas.showPartyMenu = false;
                    GameCanvas.showHelpMenu = false;
                    GameCanvas.showRecordMenu = false;
                    GameCanvas.showOptionMenu = false;
                    GameCanvas.showInfoMenu = false;
                    GameCanvas.showConfirmMenu = false;
                    GameCanvas.showSoundMenu = false;
                    GameCanvas.showLoadMenu = false;
                    return;
                }
                return;
            }
            case 2: {
                if (GameCanvas.battleMode) {
                    // The battle-mode hint plays only until tutorialHintShown is set, which state 3 does on
                    // its first run.
                    if (!GameCanvas.tutorialHintShown) {
                        if (GameCanvas.jiaoxueSprite2.updateTyping(false, null)) {
                            GameCanvas.showMainMenu = false;
                            GameCanvas.showSubMenu = false;
                            GameCanvas.showSaveMenu = false;
                            GameCanvas.showPartyMenu = false;
                            GameCanvas.showHelpMenu = false;
                            GameCanvas.showRecordMenu = false;
                            GameCanvas.showOptionMenu = false;
                            GameCanvas.showInfoMenu = false;
                            GameCanvas.showConfirmMenu = false;
                            GameCanvas.showSoundMenu = false;
                            GameCanvas.showLoadMenu = false;
                            GameCanvas.setThirdState((byte)3);
                            return;
                        }
                        return;
                    }
                    GameCanvas.setThirdState((byte)3);
                    return;
                }
                GameCanvas.setThirdState((byte)3);
                return;
            }
            case 3: {
                GameCanvas.tutorialHintShown = true;
                boolean canUseSkill = (this.groups[0] == null || !this.groups[0].canActivate()) && (this.groups[1] == null || !this.groups[1].canActivate()) ? false : true;
                // Key 131072 opens the skill browser only when a slot can activate.
                if (GameCanvas.isKeyPressed(131072) && canUseSkill) {
                    GameCanvas.showMainMenu = false;
                    GameCanvas.showSubMenu = false;
                    GameCanvas.showSaveMenu = false;
                    GameCanvas.showPartyMenu = false;
                    GameCanvas.showHelpMenu = false;
                    GameCanvas.showRecordMenu = false;
                    GameCanvas.showOptionMenu = false;
                    GameCanvas.showInfoMenu = false;
                    GameCanvas.showConfirmMenu = false;
                    GameCanvas.showSoundMenu = false;
                    GameCanvas.showLoadMenu = false;
                    GameCanvas.setThirdState((byte)0);
                    return;
                }
                // Left keys move to the nearest occupied slot below. With none, the cursor wraps
                // to the highest occupied slot and cursorPos to cardCount - 1. Example: cards in
                // slots 2, 5 and 9 with the cursor on slot 2 (position 0) wrap to slot 9, position
                // 2.
                if (GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(4)) {
                    // A cursorIndex of -1 means no cards remain, so every cursor key returns at
                    // once.
                    if (this.cursorIndex == -1) {
                        return;
                    }
                    GameCanvas.showConfirmMenu = false;
                    GameCanvas.showSoundMenu = false;
                    GameCanvas.showLoadMenu = false;
                    GameCanvas.showMainMenu = false;
                    boolean found = false;
                    for (byte i = (byte)(this.cursorIndex - 1); i >= 0; --i) {
                        if (this.hand[i] != null) {
                            this.cursorIndex = i;
                            --this.cursorPos;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // wrap around to the last card in hand
                        this.cursorPos = (byte)(this.cardCount - 1);
                        for (byte i = (byte)(this.hand.length - 1); i >= this.cursorIndex; --i) {
                            if (this.hand[i] != null) {
                                this.cursorIndex = i;
                                break;
                            }
                        }
                    }
                    PlayerSeat.cursorSprite.setPosition(15 + 20 * (this.cursorPos % 10), (this.hand[this.cursorIndex].raised ? 210 : 220) - 2 + 40 * (this.cursorPos / 10));
                }
                // Right keys mirror the left ones: the nearest occupied slot above, or a wrap to
                // the lowest occupied slot at position 0. In the example above, the cursor goes
                // from slot 9 back to slot 2.
                if (GameCanvas.isKeyPressed(1024) || GameCanvas.isKeyPressed(8)) {
                    if (this.cursorIndex == -1) {
                        return;
                    }
                    GameCanvas.showConfirmMenu = false;
                    GameCanvas.showSoundMenu = false;
                    GameCanvas.showLoadMenu = false;
                    GameCanvas.showMainMenu = false;
                    boolean found = false;
                    for (byte i = (byte)(this.cursorIndex + 1); i < (byte)this.hand.length; ++i) {
                        if (this.hand[i] != null) {
                            this.cursorIndex = i;
                            ++this.cursorPos;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // wrap around to the first card in hand
                        this.cursorPos = 0;
                        for (byte i = 0; i <= this.cursorIndex; ++i) {
                            if (this.hand[i] != null) {
                                this.cursorIndex = i;
                                break;
                            }
                        }
                    }
                    PlayerSeat.cursorSprite.setPosition(15 + 20 * (this.cursorPos % 10), (this.hand[this.cursorIndex].raised ? 210 : 220) - 2 + 40 * (this.cursorPos / 10));
                }
                // Keys 64 or 1 raise the card 10 px (y 210 instead of 220 in its row) and add its
                // slot to tempHand. A raised card is left alone, so this path never adds a slot
                // twice.
                if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(1)) {
                    if (this.cursorIndex == -1) {
                        return;
                    }
                    GameCanvas.showConfirmMenu = false;
                    GameCanvas.showSoundMenu = false;
                    GameCanvas.showLoadMenu = false;
                    GameCanvas.showMainMenu = false;
                    if (!this.hand[this.cursorIndex].raised) {
                        this.hand[this.cursorIndex].raised = true;
                        this.hand[this.cursorIndex].setPosition(-1, 210 + 40 * (this.cursorPos / 10));
                        this.tempHand.addCard(this.cursorIndex);
                    }
                    PlayerSeat.cursorSprite.setPosition(15 + 20 * (this.cursorPos % 10), (this.hand[this.cursorIndex].raised ? 210 : 220) - 2 + 40 * (this.cursorPos / 10));
                }
                // Key 4096 on release, or key 2, lowers a raised card and removes its slot from
                // the selection.
                if (GameCanvas.isKeyReleased(4096) || GameCanvas.isKeyPressed(2)) {
                    if (this.cursorIndex == -1) {
                        return;
                    }
                    GameCanvas.showConfirmMenu = false;
                    GameCanvas.showSoundMenu = false;
                    GameCanvas.showLoadMenu = false;
                    GameCanvas.showMainMenu = false;
                    if (this.hand[this.cursorIndex].raised) {
                        this.hand[this.cursorIndex].raised = false;
                        this.hand[this.cursorIndex].setPosition(-1, 220 + 40 * (this.cursorPos / 10));
                        this.tempHand.removeCard(this.cursorIndex);
                    }
                    PlayerSeat.cursorSprite.setPosition(15 + 20 * (this.cursorPos % 10), (this.hand[this.cursorIndex].raised ? 210 : 220) - 2 + 40 * (this.cursorPos / 10));
                }
                if (!GameCanvas.isKeyPressed(512) && !GameCanvas.isKeyPressed(262144)) {
                    break;
                }
                // Confirm clears the skipNextTurn and blinkTimer markers that an AI pass set.
                PlayerSeat.skipNextTurn = false;
                BattleScene.blinkTimer = -1;
                if (this.cursorIndex == -1) {
                    return;
                }
                // With nothing selected, confirm opens the hint (state 14) when the table is
                // empty, or the pass dialog (state 13) when a play is there to answer. This
                // matches state 13, which only passes when tablePlay is set.
                if (this.tempHand.size == 0) {
                    if (BattleScene.tablePlay == null) {
                        GameCanvas.setThirdState((byte)14);
                    } else {
                        GameCanvas.setThirdState((byte)13);
                    }
                } else if (this.tempHand.size != 0) {
                    GameCanvas.showConfirmMenu = false;
                    GameCanvas.showSoundMenu = false;
                    GameCanvas.showLoadMenu = false;
                    GameCanvas.showMainMenu = false;
                    GameCanvas.showSubMenu = false;
                    GameCanvas.showSaveMenu = false;
                    GameCanvas.showPartyMenu = false;
                    GameCanvas.showHelpMenu = false;
                    GameCanvas.showRecordMenu = false;
                    GameCanvas.showOptionMenu = false;
                    GameCanvas.showInfoMenu = false;
                    boolean valid = false;
                    // A selection that isValidGroup accepts is used as it is. Otherwise GameUtil
                    // sorts it into buckets, without the bucket 0 and straight passes that
                    // buildHand runs. The bucket counts then decide whether it forms one of three
                    // compound types.
                    if (this.tempHand.isValidGroup()) {
                        valid = true;
                    } else {
                        CardGroup rest = new CardGroup(this.tempHand);
                        rest = GameUtil.extractGroups(rest, 1);
                        rest = GameUtil.extractGroups(rest, 4);
                        GameUtil.mergeAdjacentGroups(this.seatIndex);
                        rest = GameUtil.extractGroups(rest, 3);
                        GameUtil.splitIntoSingles(rest);
                        int count0 = 0;
                        int count1 = 0;
                        int count4 = 0;
                        int count7 = 0;
                        int count3 = 0;
                        int count2 = 0;
                        if (this.cardGroups[0] != null) {
                            count0 = this.cardGroups[0].size();
                        }
                        if (this.cardGroups[1] != null) {
                            count1 = this.cardGroups[1].size();
                        }
                        if (this.cardGroups[4] != null) {
                            count4 = this.cardGroups[4].size();
                        }
                        if (this.cardGroups[7] != null) {
                            count7 = this.cardGroups[7].size();
                        }
                        if (this.cardGroups[3] != null) {
                            count3 = this.cardGroups[3].size();
                        }
                        if (this.cardGroups[2] != null) {
                            count2 = this.cardGroups[2].size();
                        }
                        // Type 9: one bucket-1 group with one or two bucket-3 groups, or with
                        // exactly two bucket-2 groups, and nothing else from buckets 2, 3, 4 or 7.
                        // It takes the bucket-1 group's rank.
                        if (count1 == 1 && ((count3 == 2 || count3 == 1) && count4 == 0 && count7 == 0 && count2 == 0
                                || count2 == 2 && count4 == 0 && count7 == 0 && count3 == 0)) {
                            this.tempHand.type = 9;
                            this.tempHand.rank = ((CardGroup)this.cardGroups[1].firstElement()).rank;
                            valid = true;
                        } else if (count4 == 1 && count7 == 0 && count3 + count2 == 1) {
                            if (this.pendingSwap) {
                                this.tempHand.type = 1;
                                this.tempHand.rank = -1;
                                this.pendingSwap = false;
                            } else {
                                this.tempHand.type = 4;
                                this.tempHand.rank = ((CardGroup)this.cardGroups[4].firstElement()).rank;
                            }
                            valid = true;
                        } else {
                            // Type 7 needs one bucket-7 group of size s and s / 3 wings. The wings
                            // are either that many bucket-3 groups alone, or groups whose weights
                            // add up to it: bucket 2 counts 1, buckets 0 and 3 count 2, bucket 4
                            // counts 3 and bucket 1 counts 4. Example: a 6-card group needs 2, met
                            // by two bucket-2 groups.
                            int wingsNeeded;
                            if (count7 == 1 && ((wingsNeeded = ((CardGroup)this.cardGroups[7].firstElement()).size / 3) == count3 && count2 + count4 + count1 + count0 == 0
                                    || wingsNeeded == count2 * 1 + count3 * 2 + count4 * 3 + count1 * 4 + count0 * 2)) {
                                this.tempHand.type = 7;
                                this.tempHand.rank = ((CardGroup)this.cardGroups[7].firstElement()).rank;
                                valid = true;
                            }
                        }
                        // The buckets served only to classify this selection, so all eight are
                        // cleared again.
                        for (int i = 0; i < 8; ++i) {
                            this.cardGroups[i] = null;
                        }
                    }
                    // canBeat decides whether the valid group may go on the table now.
                    if (valid && GameUtil.canBeat(this.tempHand)) {
                        if (this.tempHand.type == 1) {
                            BattleScene.selectedType = 2;
                            effectSprite.setAction(0, true);
                            GameCanvas.setThirdState((byte)6);
                            // level grows by bombStep and is capped at 5; 4 + 2 = 6 is
                            // stored as 5.
                            BattleScene.level = (byte)(BattleScene.level + BattleScene.bombStep);
                            BattleScene.level = BattleScene.level > 5 ? (byte)5 : BattleScene.level;
                        } else if (this.tempHand.type == 0) {
                            BattleScene.selectedType = 2;
                            effectSprite.setAction(1, true);
                            GameCanvas.setThirdState((byte)6);
                            BattleScene.level = (byte)(BattleScene.level + BattleScene.bombStep);
                            BattleScene.level = BattleScene.level > 5 ? (byte)5 : BattleScene.level;
                        } else {
                            GameCanvas.setThirdState((byte)4);
                        }
                        // The previous play's owner shows portrait action 4 when beaten by a type
                        // 1 or type 0 group, or by a play of six or more cards.
                        if (BattleScene.tablePlay != null && (this.tempHand.type == 1 || this.tempHand.type == 0 || this.tempHand.size >= 6)) {
                            GameCanvas.playerWarlords[BattleScene.tablePlay.playerIndex].sprite.setAction(4, true);
                        }
                        // discardTablePlay runs while tablePlay still points at the previous play.
                        // tablePlay and tablePlayCards are replaced only after it.
                        BattleScene.discardTablePlay();
                        BattleScene.tablePlay = this.tempHand;
                        BattleScene.tablePlayCards = this.tempHand.getCards();
                        this.cardCount = (byte)(this.cardCount - this.tempHand.size);
                        // The old tempHand now belongs to the table as tablePlay, so the next
                        // selection needs a fresh group.
                        this.tempHand = new CardGroup(this.seatIndex);
                        // cardIndices hold hand slots in the same order as tablePlayCards, so play
                        // card i is cleared from hand[cardIndices[i]]. hand keeps its 17 slots and
                        // only nulls them.
                        for (int i = 0; i < BattleScene.tablePlayCards.length; ++i) {
                            BattleScene.tablePlayCards[i].raised = false;
                            BattleScene.tablePlayCards[i].owner = -1;
                            this.hand[BattleScene.tablePlay.cardIndices[i]] = null;
                        }
                        // The cursor moves to the lowest remaining slot at position 0, and the
                        // remaining cards are packed left to right, 10 per row. Example: 13 cards
                        // fill x 15 to 195 at y 220, then three more at y 260. With no card left,
                        // cursorIndex stays -1 and no cursor is placed.
                        this.cursorIndex = -1;
                        int slot = 0;
                        for (int i = 0; i < this.hand.length; ++i) {
                            if (this.hand[i] != null) {
                                if (this.cursorIndex == -1) {
                                    this.cursorIndex = (byte)i;
                                    this.cursorPos = 0;
                                }
                                this.hand[i].setPosition(15 + 20 * (slot % 10), 220 + 40 * (slot / 10));
                                ++slot;
                            }
                        }
                    } else {
                        // An invalid or losing selection is dropped, and the cards return to
                        // packed, lowered positions.
                        int slot = 0;
                        for (int i = 0; i < this.hand.length; ++i) {
                            if (this.hand[i] != null) {
                                if (this.cursorIndex == -1) {
                                    this.cursorIndex = (byte)i;
                                    this.cursorPos = 0;
                                }
                                this.hand[i].setPosition(15 + 20 * (slot % 10), 220 + 40 * (slot / 10));
                                ++slot;
                            }
                        }
                        // setPosition above placed every card at the lowered y of 220 per row;
                        // this only clears the raised flags to match.
                        for (int i = 0; i < this.tempHand.size; ++i) {
                            this.hand[this.tempHand.cardIndices[i]].raised = false;
                        }
                        this.tempHand.clear();
                    }
                }
                if (this.cursorIndex != -1) {
                    PlayerSeat.cursorSprite.setPosition(15 + 20 * (this.cursorPos % 10), (this.hand[this.cursorIndex].raised ? 210 : 220) - 2 + 40 * (this.cursorPos / 10));
                    return;
                }
                break;
            }
            case 4: {
                // The same linger as updateTurn's state 4, ending in state 5 with finished set.
                if (countdown-- < 0) {
                    GameCanvas.setThirdState((byte)5);
                    this.finished = true;
                    countdown = 1;
                    return;
                }
                return;
            }
            case 5: {
                // In state 5 the latches are cleared and the seat goes to state 2, which leads on
                // to card play in state 3.
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                GameCanvas.showConfirmMenu = false;
                GameCanvas.showSoundMenu = false;
                GameCanvas.showLoadMenu = false;
                GameCanvas.setThirdState((byte)2);
                return;
            }
            case 6: {
                // Waits out the bomb effect, then lingers in state 4.
                if (effectSprite.update(false)) {
                    GameCanvas.setThirdState((byte)4);
                    return;
                }
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                GameCanvas.showConfirmMenu = false;
                GameCanvas.showSoundMenu = false;
                GameCanvas.showLoadMenu = false;
                break;
            }
            case 7: {
                // Tutorial text after a tutorial pass. When it finishes, the skill browser opens
                // on the slot that state 13 selected.
                if (GameCanvas.battleMode && GameCanvas.warriorShowSprite2.updateTyping(false, null)) {
                    GameCanvas.setThirdState((byte)0);
                    return;
                }
                break;
            }
            case 9: {
                PageRenderer.nextIcon.update(true);
                // In battleMode only a type 1 skill, with its tutorial text finished and a confirm
                // key pressed, leaves this prompt; outside battleMode any confirm does.
                if (GameCanvas.battleMode) {
                    if (this.groups[this.activeIndex].type == 1 && GameCanvas.jiaoxueSprite3.updateTyping(false, null) && (GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(512))) {
                        GameCanvas.setThirdState((byte)5);
                        BattleScene.frameImage.setAction(0, true);
                        return;
                    }
                    break;
                }
                if (!GameCanvas.isKeyPressed(262144) && !GameCanvas.isKeyPressed(512)) {
                    break;
                }
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                GameCanvas.setThirdState((byte)5);
                BattleScene.frameImage.setAction(0, true);
                return;
            }
            case 10: {
                // Runs the skill's update each frame. When it returns true, the skill sprite
                // restarts and state 1 waits for it.
                if (this.groups[this.activeIndex].update()) {
                    GameCanvas.setThirdState((byte)1);
                    this.groups[this.activeIndex].restartSprite();
                    waitTicks = 0;
                    return;
                }
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                GameCanvas.showConfirmMenu = false;
                GameCanvas.showSoundMenu = false;
                GameCanvas.showLoadMenu = false;
                return;
            }
            case 11: {
                // Shown after passTurn has discarded a card through autoDiscard; confirm moves on
                // to state 4.
                PageRenderer.nextIcon.update(true);
                if (!GameCanvas.isKeyPressed(512) && !GameCanvas.isKeyPressed(262144)) {
                    break;
                }
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                GameCanvas.showConfirmMenu = false;
                GameCanvas.showSoundMenu = false;
                GameCanvas.showLoadMenu = false;
                GameCanvas.setThirdState((byte)4);
                return;
            }
            case 13: {
                // The pass dialog. menuItems is twoItems, menuCursor wraps at both ends, and the
                // item ids, not their positions, choose the action.
                GameCanvas.menuItems = GameCanvas.twoItems;
                GameCanvas.juanzhouImage.setAnimation(10);
                if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(256)) {
                    --GameCanvas.menuCursor;
                    if (GameCanvas.menuCursor < 0) {
                        GameCanvas.menuCursor = GameCanvas.menuItems.length - 1;
                    }
                }
                if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(4096) || GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1024)) {
                    ++GameCanvas.menuCursor;
                    if (GameCanvas.menuCursor >= GameCanvas.menuItems.length) {
                        GameCanvas.menuCursor = 0;
                    }
                }
                if (!GameCanvas.isKeyPressed(262144) && !GameCanvas.isKeyPressed(512) && !GameCanvas.isKeyPressed(65536)) {
                    break;
                }
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                GameCanvas.showConfirmMenu = false;
                GameCanvas.showSoundMenu = false;
                GameCanvas.showLoadMenu = false;
                // Item 0 passes only when a play is on the table. With tablePlay null it falls
                // through and state 13 stays open.
                switch (GameCanvas.menuItems[GameCanvas.menuCursor]) {
                    case 0: {
                        if (BattleScene.tablePlay != null) {
                            int slot = 0;
                            for (int i = 0; i < this.hand.length; ++i) {
                                if (this.hand[i] != null) {
                                    if (this.cursorIndex == -1) {
                                        this.cursorIndex = (byte)i;
                                        this.cursorPos = 0;
                                    }
                                    this.hand[i].setPosition(15 + 20 * (slot % 10), 220 + 40 * (slot / 10));
                                    ++slot;
                                }
                            }
                            for (int i = 0; i < this.tempHand.size; ++i) {
                                this.hand[this.tempHand.cardIndices[i]].raised = false;
                            }
                            this.tempHand.clear();
                            // In battleMode, while skill slot 1 has not acted, the pass becomes
                            // the tutorial in state 7 with that slot selected.
                            if (GameCanvas.battleMode && !this.groups[1].acted) {
                                this.activeIndex = 1;
                                GameCanvas.setThirdState((byte)7);
                                return;
                            }
                            this.passTurn();
                            return;
                        }
                        break;
                    }
                    case 1: {
                        GameCanvas.setThirdState((byte)3);
                        break;
                    }
                }
                return;
            }
            case 14: {
                // The hint closes on any new key press and returns to card play.
                if (GameCanvas.isKeyJustPressed()) {
                    GameCanvas.showMainMenu = false;
                    GameCanvas.showSubMenu = false;
                    GameCanvas.showSaveMenu = false;
                    GameCanvas.showPartyMenu = false;
                    GameCanvas.showHelpMenu = false;
                    GameCanvas.showRecordMenu = false;
                    GameCanvas.showOptionMenu = false;
                    GameCanvas.showInfoMenu = false;
                    GameCanvas.showConfirmMenu = false;
                    GameCanvas.showSoundMenu = false;
                    GameCanvas.showLoadMenu = false;
                    GameCanvas.setThirdState((byte)3);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Splits text into chunks of perLine characters, counting characters rather than measured
     * widths, and draws them centred 20 px apart. With margin 0 and a charWidth of 12, perLine is
     * 20, so a 45-character text gives lines of 20, 20 and 5. Empty text draws nothing, and
     * perLine must be at least 1.
     */
    public static void drawWrappedText(int margin, String text, int x, int y) {
        int perLine = (240 - margin) / charWidth;
        int lineCount = text.length() % perLine == 0 ? text.length() / perLine : text.length() / perLine + 1;
        String[] lines = new String[lineCount];
        int start = 0;
        int end = perLine;
        for (int i = 0; i < lineCount; ++i) {
            if (end > text.length()) {
                end = text.length();
            }
            lines[i] = text.substring(start, end);
            start += perLine;
            end += perLine;
        }
        GameCanvas.screenGraphics.setFont(font);
        for (int i = 0; i < lines.length; ++i) {
            GameCanvas.drawTextCentered(lines[i], 0, 0xFFFFFF, x, y + 20 * i, 17);
        }
    }

    /**
     * The same wrapping, with the line width taken from the given animator frame minus margin.
     */
    public static void drawFramedText(Animator animator, int frame, int margin, String text, int x, int y) {
        int perLine = (animator.getFrameWidth(frame) - margin) / charWidth;
        int lineCount = text.length() % perLine == 0 ? text.length() / perLine : text.length() / perLine + 1;
        String[] lines = new String[lineCount];
        int start = 0;
        int end = perLine;
        for (int i = 0; i < lineCount; ++i) {
            if (end > text.length()) {
                end = text.length();
            }
            lines[i] = text.substring(start, end);
            start += perLine;
            end += perLine;
        }
        GameCanvas.screenGraphics.setFont(font);
        for (int i = 0; i < lines.length; ++i) {
            GameCanvas.drawTextCentered(lines[i], 0, 0xFFFFFF, x, y + 20 * i, 17);
        }
    }

    /**
     * Draws the human's board: the hand, then the overlay for the current third state, then the
     * landlord badge.
     */
    public final void drawBoard(Graphics graphics) {
        // The hand is drawn only while showConfirmMenu is false, and the flag then latches; update
        // code clears it so the hand is drawn again.
        if (!GameCanvas.showConfirmMenu) {
            for (int i = 0; this.hand != null && i < this.hand.length; ++i) {
                if (this.hand[i] != null) {
                    this.hand[i].draw(graphics, true);
                }
            }
            GameCanvas.showConfirmMenu = true;
        }
        // In sub-state 2 nothing after the hand is drawn, not even the landlord badge.
        if (GameCanvas.getSubState() == 2) {
            return;
        }
        switch (GameCanvas.getThirdState()) {
            case 0: {
                BattleScene.cardImage.paint(graphics, 120, 130);
                if (BattleScene.cardImage.isFinished()) {
                    GameCanvas.showMainMenu = false;
                    GameCanvas.showSubMenu = false;
                    GameCanvas.showSaveMenu = false;
                    GameCanvas.showPartyMenu = false;
                    GameCanvas.showHelpMenu = false;
                    GameCanvas.showRecordMenu = false;
                    GameCanvas.showOptionMenu = false;
                    GameCanvas.showInfoMenu = false;
                    this.groups[this.activeIndex].drawSprite(graphics, 123, 130);
                    this.groups[this.activeIndex].drawLabel(graphics, 20, 175);
                    GameCanvas.juanzhouImage2.drawSprite(graphics, 120, 160, 25 + animTick);
                    ++animTick;
                    if (animTick > 1) {
                        animTick = 0;
                    }
                    if (this.groups[this.activeIndex].acted) {
                        GameCanvas.juanzhouImage2.drawSprite(GameCanvas.screenGraphics, 155, 200, 20);
                    }
                }
                GameCanvas.drawSoftKeys(graphics, 6, 7);
                break;
            }
            case 1: {
                // The skill card appears only on the human's own turn. While Skill.backdrop is
                // unfinished, the latches are cleared.
                if (this.seatIndex != BattleScene.activePlayer) break;
                this.groups[this.activeIndex].drawCard(graphics, 100, 150);
                if (Skill.backdrop.isFinished()) break;
                GameCanvas.showMainMenu = false;
                GameCanvas.showSubMenu = false;
                GameCanvas.showSaveMenu = false;
                GameCanvas.showPartyMenu = false;
                GameCanvas.showHelpMenu = false;
                GameCanvas.showRecordMenu = false;
                GameCanvas.showOptionMenu = false;
                GameCanvas.showInfoMenu = false;
                break;
            }
            case 2: {
                if (!GameCanvas.battleMode) break;
                byte frame = GameCanvas.jiaoxueSprite2.getSpeaker();
                GameCanvas.jiaoxueImage.drawSprite(graphics, 120, 260, frame - 10);
                GameCanvas.jiaoxueSprite2.paintDialog(graphics, true);
                break;
            }
            case 3: {
                // The cursor is painted only on the human's turn.
                if (BattleScene.activePlayer != this.seatIndex) break;
                cursorSprite.paint(graphics, -1, -1);
                break;
            }
            case 6: {
                effectSprite.paint(graphics, 120, 160);
                break;
            }
            case 7: {
                if (!GameCanvas.battleMode) break;
                byte frame = GameCanvas.warriorShowSprite2.getSpeaker();
                GameCanvas.jiaoxueImage.drawSprite(graphics, 120, 260, frame - 10);
                GameCanvas.warriorShowSprite2.paintDialog(graphics, true);
                break;
            }
            case 9: {
                if (BattleScene.activePlayer != this.seatIndex) break;
                // The tutorial dialog accompanies a type 1 skill in battleMode until feeDone is
                // set.
                if (GameCanvas.battleMode && this.groups[this.activeIndex].type == 1 && !GameCanvas.feeDone) {
                    byte frame = GameCanvas.jiaoxueSprite3.getSpeaker();
                    GameCanvas.jiaoxueImage.drawSprite(graphics, 120, 260, frame - 10);
                    GameCanvas.jiaoxueSprite3.paintDialog(graphics, true);
                }
                GameCanvas.juanzhouImage2.drawSprite(GameCanvas.screenGraphics, 120, 91, 5);
                if (this.groups[this.activeIndex].type == 13 && !Skill.rolled) {
                    Skill.drawIcon(graphics, 23, 25, 115);
                    break;
                }
                this.groups[this.activeIndex].drawBanner(graphics, 25, 115);
                break;
            }
            case 11: {
                GameCanvas.juanzhouImage2.drawSprite(GameCanvas.screenGraphics, 120, 91, 5);
                GameCanvas.lordSkill2.drawSegment(graphics, 24, 35, 116, 16);
                PageRenderer.nextIcon.paint(graphics, 198, 166);
                break;
            }
            case 13: {
                // Pass dialog: a filled box, the question and two options, with the marker at y
                // 190 for item 0 and at y 210 for item 1.
                GameCanvas.fillRectColor(graphics, 0xD5923E, 32, 164, 170, 65);
                graphics.setClip(0, 0, 240, 320);
                GameCanvas.kuangImage.drawSprite(graphics, 120, 260, 70);
                GameCanvas.drawTextCentered("\u786e\u5b9a\u8fc7\u724c\uff1f", 0, 0xFFFFFF, 125, 163, 17);
                GameCanvas.drawTextCentered("\u662f", 0, 0xFFFFFF, 118, 185, 17);
                GameCanvas.drawTextCentered("\u5426", 0, 0xFFFFFF, 118, 205, 17);
                if (GameCanvas.menuCursor == 0) {
                    GameCanvas.juanzhouImage.drawAndAdvance(graphics, 120, 190);
                    break;
                }
                GameCanvas.juanzhouImage.drawAndAdvance(graphics, 120, 210);
                break;
            }
            case 14: {
                GameCanvas.juanzhouImage2.drawSprite(graphics, 120, 160, 5);
                // The play hint takes its line width from frame 5 of juanzhouImage2, with a 15 px
                // margin.
                PlayerSeat.drawFramedText(GameCanvas.juanzhouImage2, 5, 15, playHint, 120, 180);
                break;
            }
        }
        // The landlord badge alternates frames 34 and 35. effectFrame is static and drawPlayer
        // advances it too, so every draw by any seat moves it on.
        if (this.isLandlord) {
            switch (effectFrame) {
                case 0: {
                    BattleScene.backgroundImage.drawSprite(graphics, landlordBadgePos[this.seatIndex][0], landlordBadgePos[this.seatIndex][1], 34);
                    ++effectFrame;
                    break;
                }
                case 1: {
                    BattleScene.backgroundImage.drawSprite(graphics, landlordBadgePos[this.seatIndex][0], landlordBadgePos[this.seatIndex][1], 35);
                    effectFrame = 0;
                }
            }
        }
    }

    /**
     * Draws an AI seat: active-player overlays, the card-count badge and the landlord badge.
     * spritePositions rows 0 and 1 hold the badge position and rows 2 and 3 the number offset, for
     * seats 1 and 2.
     */
    public final void drawPlayer(Graphics graphics) {
        // Skill and effect overlays are drawn only for the seat whose turn it is.
        if (this.seatIndex == BattleScene.activePlayer) {
            switch (GameCanvas.getThirdState()) {
                case 1: {
                    if (this.seatIndex == BattleScene.activePlayer) {
                        this.activeGroup.drawCard(graphics, 100, 150);
                    }
                    if (Skill.backdrop.isFinished()) break;
                    GameCanvas.showMainMenu = false;
                    GameCanvas.showSubMenu = false;
                    GameCanvas.showSaveMenu = false;
                    GameCanvas.showPartyMenu = false;
                    GameCanvas.showHelpMenu = false;
                    GameCanvas.showRecordMenu = false;
                    GameCanvas.showOptionMenu = false;
                    GameCanvas.showInfoMenu = false;
                    break;
                }
                case 6: {
                    effectSprite.paint(graphics, 120, 160);
                    break;
                }
                case 9: {
                    GameCanvas.juanzhouImage2.drawSprite(GameCanvas.screenGraphics, 120, 91, 5);
                    if (this.activeGroup.type != 13 || Skill.rolled) {
                        this.activeGroup.drawBanner(graphics, 25, 115);
                        break;
                    }
                    Skill.drawIcon(graphics, 23, 25, 115);
                }
            }
        }
        // Once gameOverShown is set, the AI hand is revealed.
        if (GameCanvas.gameOverShown) {
            for (int i = 0; i < this.hand.length; ++i) {
                if (this.hand[i] != null) {
                    this.hand[i].draw(graphics, true);
                }
            }
        }
        // The card-count badge is latched by showRecordMenu, like drawSeatSprite's layers, and is
        // left out in third state 0.
        if (!GameCanvas.showRecordMenu) {
            if (GameCanvas.getThirdState() != 0) {
                frameSprite.drawSprite(graphics, spritePositions[0][this.seatIndex - 1], spritePositions[1][this.seatIndex - 1], 4);
                GameCanvas.drawNumber(this.cardCount, spritePositions[0][this.seatIndex - 1] + spritePositions[2][this.seatIndex - 1], spritePositions[1][this.seatIndex - 1] + spritePositions[3][this.seatIndex - 1], 0, 1);
            }
            if (this.seatIndex != 2) {
                GameCanvas.showRecordMenu = false;
            } else {
                GameCanvas.showRecordMenu = true;
            }
        }
        if (this.isLandlord) {
            switch (effectFrame) {
                case 0: {
                    BattleScene.backgroundImage.drawSprite(graphics, landlordBadgePos[this.seatIndex][0], landlordBadgePos[this.seatIndex][1], 34);
                    ++effectFrame;
                    break;
                }
                case 1: {
                    BattleScene.backgroundImage.drawSprite(graphics, landlordBadgePos[this.seatIndex][0], landlordBadgePos[this.seatIndex][1], 35);
                    effectFrame = 0;
                }
            }
        }
    }

    /**
     * Prepares a seat for play. For an AI, every hand slot index goes into one group. GameUtil
     * passes then peel off groups in a fixed order, each remainder feeding the next: bucket 0, 1,
     * 4, adjacent merges, straights, equal merges, bucket 3, then singles. A human seat instead
     * gets a fresh selection and the cursor on slot 0, and its buckets stay null.
     */
    public final void buildHand() {
        this.cardGroups = new Vector[8];
        if (!this.isHuman) {
            CardGroup all = new CardGroup(this.seatIndex);
            for (int i = 0; i < this.hand.length; ++i) {
                all.addCard((byte)i);
            }
            CardGroup rest = GameUtil.extractGroups(all, 0);
            rest = GameUtil.extractGroups(rest, 1);
            rest = GameUtil.extractGroups(rest, 4);
            GameUtil.mergeAdjacentGroups(this.seatIndex);
            rest = GameUtil.extractStraights(rest);
            GameUtil.mergeEqualGroups(this.seatIndex);
            rest = GameUtil.extractGroups(rest, 3);
            GameUtil.splitIntoSingles(rest);
            // groupCount is the number of groups across all buckets, not cards.
            this.groupCount = 0;
            for (int i = 7; i >= 0; --i) {
                if (this.cardGroups[i] != null && this.cardGroups[i].size() != 0) {
                    this.groupCount = (byte)(this.groupCount + this.cardGroups[i].size());
                }
            }
        } else {
            this.tempHand = new CardGroup(this.seatIndex);
            this.cursorIndex = 0;
            this.cursorPos = 0;
            // 218 is the lowered-card row y of 220 minus the cursor's 2 px offset used in
            // processHand.
            cursorSprite.setAction(14, true);
            cursorSprite.setPosition(15 + 20 * (this.cursorPos % 10), 218 + 40 * (this.cursorPos / 10));
        }
    }

    /**
     * Chooses the AI's play from its buckets, or passes; the chosen group is taken out of its
     * bucket. When a play is found, the portrait animates and state 5 queues state 12, which
     * places it.
     */
    private boolean selectCandidate() {
        if (this.skipTurns > 0) {
            this.passTurn();
            return true;
        }
        // A pending swap comes first. A bucket 4 group joined to a bucket 2 group, or to a bucket
        // 3 group when bucket 2 is empty, goes out as type 1 with rank -1.
        if (this.pendingSwap && this.cardGroups[4].size() != 0 && (this.cardGroups[2].size() != 0 || this.cardGroups[3].size() != 0)) {
            CardGroup mainGroup = (CardGroup)this.cardGroups[4].firstElement();
            this.cardGroups[4].removeElementAt(0);
            CardGroup extraGroup;
            if (this.cardGroups[2].size() != 0) {
                extraGroup = (CardGroup)this.cardGroups[2].firstElement();
                this.cardGroups[2].removeElementAt(0);
            } else {
                extraGroup = (CardGroup)this.cardGroups[3].firstElement();
                this.cardGroups[3].removeElementAt(0);
            }
            this.candidate = GameUtil.mergeHands(mainGroup, extraGroup, this.seatIndex);
            this.candidate.type = 1;
            this.candidate.rank = -1;
            if (BattleScene.tablePlay != null && BattleScene.tablePlay.playerIndex != 0) {
                GameCanvas.playerWarlords[BattleScene.tablePlay.playerIndex].sprite.setAction(4, true);
            }
            this.pendingSwap = false;
            this.sprite.setAction(2, true);
            GameCanvas.setThirdState((byte)5);
            this.nextAction = 12;
            return true;
        }
        // Leading: the first group of the highest-numbered non-empty bucket is chosen, so buckets
        // 0 and 1 come last.
        if (BattleScene.tablePlay == null) {
            this.candidate = null;
            for (int i = 7; i >= 0; --i) {
                // When seat 0 is the landlord with exactly two cards, bucket 3 is skipped while
                // bucket 2 still holds a group.
                if (this.cardGroups[i] != null && this.cardGroups[i].size() != 0
                        && (!GameCanvas.playerWarlords[0].isLandlord || GameCanvas.playerWarlords[0].cardCount != 2 || i != 3 || this.cardGroups[2] == null || this.cardGroups[2].size() == 0)) {
                    this.candidate = (CardGroup)this.cardGroups[i].firstElement();
                    this.cardGroups[i].removeElementAt(0);
                    break;
                }
            }
            if (this.candidate == null) {
                return false;
            }
            // A type 4 lead takes one kicker, the first bucket 2 group or else the first bucket 3
            // group, skipping kickers of rank 12 or 13. The merged group is set back to type 4
            // with the original rank.
            if (this.candidate.type == 4) {
                byte rank = this.candidate.rank;
                if (this.cardGroups[2] != null && this.cardGroups[2].size() > 0 && ((CardGroup)this.cardGroups[2].firstElement()).rank != 12 && ((CardGroup)this.cardGroups[2].firstElement()).rank != 13) {
                    this.candidate = GameUtil.mergeHands(this.candidate, (CardGroup)this.cardGroups[2].firstElement(), this.candidate.playerIndex);
                    this.cardGroups[2].removeElementAt(0);
                } else if (this.cardGroups[3] != null && this.cardGroups[3].size() > 0 && ((CardGroup)this.cardGroups[3].firstElement()).rank != 12 && ((CardGroup)this.cardGroups[3].firstElement()).rank != 13) {
                    this.candidate = GameUtil.mergeHands(this.candidate, (CardGroup)this.cardGroups[3].firstElement(), this.candidate.playerIndex);
                    this.cardGroups[3].removeElementAt(0);
                }
                this.candidate.type = 4;
                this.candidate.rank = rank;
            }
            // A type 7 lead adds size / 3 wings: all from bucket 3 if it holds enough groups,
            // otherwise all from bucket 2. Example: a 9-card group needs three wings; with only
            // two in bucket 3 it tries bucket 2. If neither has enough, the group goes out bare.
            if (this.candidate.type == 7) {
                int wingCount = this.candidate.size / 3;
                CardGroup wings = null;
                if (this.cardGroups[3] != null && this.cardGroups[3].size() >= wingCount) {
                    CardGroup[] parts = new CardGroup[wingCount];
                    for (int i = 0; i < wingCount; ++i) {
                        parts[i] = new CardGroup(this.candidate.playerIndex);
                        parts[i] = (CardGroup)this.cardGroups[3].firstElement();
                        this.cardGroups[3].removeElementAt(0);
                    }
                    wings = GameUtil.mergeAllHands(parts, this.candidate.playerIndex);
                }
                if (wings == null && this.cardGroups[2] != null && this.cardGroups[2].size() >= wingCount) {
                    CardGroup[] parts = new CardGroup[wingCount];
                    for (int i = 0; i < wingCount; ++i) {
                        parts[i] = new CardGroup(this.candidate.playerIndex);
                        parts[i] = (CardGroup)this.cardGroups[2].firstElement();
                        this.cardGroups[2].removeElementAt(0);
                    }
                    wings = GameUtil.mergeAllHands(parts, this.candidate.playerIndex);
                }
                if (wings != null) {
                    this.candidate = GameUtil.mergeHands(wings, this.candidate, this.candidate.playerIndex);
                    this.candidate.type = 7;
                }
            }
        } else {
            // Following: limit caps how many groups of the matching bucket are searched, and -1
            // means all of them. A type 9 play is answered from bucket 1, like type 1.
            int limit = -1;
            byte type;
            if ((type = BattleScene.tablePlay.type) == 9) {
                type = 1;
            }
            // (seatIndex + 2) % 3 is the seat before this one: 0→2, 1→0, 2→1. The splits below
            // happen only when partnerSeat is not that seat.
            if (this.partnerSeat != (this.seatIndex + 2) % 3) {
                switch (type) {
                    // If the previous seat holds one card, the last bucket 2 group does not beat
                    // the led single and the last bucket 3 group does, that pair is split and its
                    // pieces are added to bucket 2 as singles.
                    case 2: {
                        if (GameCanvas.playerWarlords[(this.seatIndex + 2) % 3].cardCount == 1
                                && (this.cardGroups[2] == null || this.cardGroups[2].size() == 0 || ((CardGroup)this.cardGroups[2].lastElement()).rank <= BattleScene.tablePlay.rank)
                                && this.cardGroups[3] != null && this.cardGroups[3].size() != 0 && ((CardGroup)this.cardGroups[3].lastElement()).rank > BattleScene.tablePlay.rank) {
                            CardGroup pair = (CardGroup)this.cardGroups[3].lastElement();
                            this.cardGroups[3].removeElementAt(this.cardGroups[3].size() - 1);
                            CardGroup[] pieces = GameUtil.enumerateSubsets(pair);
                            if (this.cardGroups[2] == null) {
                                this.cardGroups[2] = new Vector();
                            }
                            for (int i = 0; i < pieces.length; ++i) {
                                pieces[i].type = 2;
                                this.cardGroups[2].addElement(pieces[i]);
                            }
                        }
                        break;
                    }
                    case 3: {
                        // In the same way, against a pair when the previous seat holds two cards,
                        // the last bucket 4 group is split into a single for bucket 2 and a pair
                        // for bucket 3.
                        if (GameCanvas.playerWarlords[(this.seatIndex + 2) % 3].cardCount == 2
                                && (this.cardGroups[3] == null || this.cardGroups[3].size() == 0 || ((CardGroup)this.cardGroups[3].lastElement()).rank <= BattleScene.tablePlay.rank)
                                && this.cardGroups[4] != null && this.cardGroups[4].size() != 0 && ((CardGroup)this.cardGroups[4].lastElement()).rank > BattleScene.tablePlay.rank) {
                            CardGroup triple = (CardGroup)this.cardGroups[4].lastElement();
                            this.cardGroups[4].removeElementAt(this.cardGroups[4].size() - 1);
                            CardGroup[] pieces = GameUtil.enumerateSubsets(triple);
                            CardGroup single = pieces[0];
                            single.type = 2;
                            CardGroup pair = GameUtil.mergeHands(pieces[1], pieces[2], pieces[1].playerIndex);
                            pair.type = 3;
                            if (this.cardGroups[2] == null) {
                                this.cardGroups[2] = new Vector();
                            }
                            this.cardGroups[2].addElement(single);
                            if (this.cardGroups[3] == null) {
                                this.cardGroups[3] = new Vector();
                            }
                            this.cardGroups[3].addElement(pair);
                        }
                        break;
                    }
                }
            }
            // With no group of the led type and nothing in buckets 0 and 1, the seat passes.
            if ((type >= 0 && this.cardGroups[type] == null || this.cardGroups[type].size() == 0) && (this.cardGroups[1] == null || this.cardGroups[1].size() == 0)
                    && (this.cardGroups[0] == null || this.cardGroups[0].size() == 0)) {
                this.passTurn();
                return true;
            }
            // Applies to seat 1 with more than one group while seat 0 is the landlord. It passes
            // when seat 2 has two cards or fewer. Against types 2 to 4 it also passes on a led
            // rank of 10 or more; otherwise it caps the search below.
            if (GameCanvas.playerWarlords[0].isLandlord && this.seatIndex == 1 && this.groupCount > 1) {
                if (GameCanvas.playerWarlords[2].cardCount <= 2) {
                    this.passTurn();
                    return true;
                }
                byte lastRank = BattleScene.tablePlay.rank;
                switch (type) {
                    case 2:
                    case 3:
                    case 4: {
                        if (this.cardGroups[type] != null && this.cardGroups[type].size() != 0) {
                            if (lastRank >= 10) {
                                this.passTurn();
                                return true;
                            }
                            // Example: a led rank of 3 searches only the groups before the first
                            // of rank 11 or more, and a led rank of 7 also stops at rank 11. If no
                            // group reaches the cap, limit stays -1 and the whole bucket is
                            // searched.
                            if (lastRank <= 5) {
                                for (int j = 0; j < this.cardGroups[type].size(); ++j) {
                                    if (((CardGroup)this.cardGroups[type].elementAt(j)).rank >= lastRank + 8) {
                                        limit = j;
                                        break;
                                    }
                                }
                                break;
                            }
                            for (int j = 0; j < this.cardGroups[type].size(); ++j) {
                                if (((CardGroup)this.cardGroups[type].elementAt(j)).rank >= lastRank + 4) {
                                    limit = j;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // The first searched group with a rank above the led rank is chosen. The loop stops
            // there even if a kicker check then drops it.
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    this.candidate = null;
                    if (limit == -1) {
                        if (this.cardGroups[type] == null) {
                            limit = 0;
                        } else {
                            limit = this.cardGroups[type].size();
                        }
                    }
                    int j = 0;
                    while (j < limit) {
                        CardGroup option = (CardGroup)this.cardGroups[type].elementAt(j);
                        if (BattleScene.tablePlay.rank >= option.rank) {
                            ++j;
                            continue;
                        }
                        this.candidate = option;
                        // A triple answers a led type 4 of size 4 only with a single kicker from
                        // bucket 2, and one of size 5 only with a pair from bucket 3, excluding
                        // kickers of rank 12 and 13. Without such a kicker the candidate is
                        // dropped. Other sizes take the triple alone.
                        if (this.candidate.type == 4) {
                            byte rank = this.candidate.rank;
                            switch (BattleScene.tablePlay.size) {
                                case 4: {
                                    if (this.cardGroups[2] != null && this.cardGroups[2].size() > 0 && ((CardGroup)this.cardGroups[2].firstElement()).rank != 12 && ((CardGroup)this.cardGroups[2].firstElement()).rank != 13) {
                                        this.candidate = GameUtil.mergeHands(this.candidate, (CardGroup)this.cardGroups[2].firstElement(), this.candidate.playerIndex);
                                        this.cardGroups[type].removeElementAt(j);
                                        this.cardGroups[2].removeElementAt(0);
                                        this.candidate.type = 4;
                                        this.candidate.rank = rank;
                                        break;
                                    }
                                    this.candidate = null;
                                    break;
                                }
                                case 5: {
                                    if (this.cardGroups[3] != null && this.cardGroups[3].size() > 0 && ((CardGroup)this.cardGroups[3].firstElement()).rank != 12 && ((CardGroup)this.cardGroups[3].firstElement()).rank != 13) {
                                        this.candidate = GameUtil.mergeHands(this.candidate, (CardGroup)this.cardGroups[3].firstElement(), this.candidate.playerIndex);
                                        this.cardGroups[type].removeElementAt(j);
                                        this.cardGroups[3].removeElementAt(0);
                                        this.candidate.type = 4;
                                        this.candidate.rank = rank;
                                        break;
                                    }
                                    this.candidate = null;
                                    break;
                                }
                                default: {
                                    this.cardGroups[type].removeElementAt(j);
                                }
                            }
                        } else {
                            this.cardGroups[type].removeElementAt(j);
                        }
                        break;
                    }
                    if (this.candidate == null) {
                        // a leader with few groups left makes spending a bomb more likely
                        int bonus = 0;
                        PlayerSeat leader = GameCanvas.playerWarlords[BattleScene.tablePlay.playerIndex];
                        // The bonus needs three things: a group here in bucket 0 or 1, a play
                        // owner other than partnerSeat, and that owner holding six cards or fewer. It
                        // is 100 when the owner is down to two groups or fewer.
                        if ((this.cardGroups[0] != null && this.cardGroups[0].size() != 0 || this.cardGroups[1] != null && this.cardGroups[1].size() != 0) && leader.seatIndex != this.partnerSeat
                                && leader.cardCount <= 6) {
                            // The human seat keeps no buckets during play, so they are built from
                            // its hand here.
                            if (leader.isHuman) {
                                CardGroup all = new CardGroup(leader.seatIndex);
                                for (int k = 0; k < 8; ++k) {
                                    leader.cardGroups[k] = new Vector();
                                }
                                Card[] leaderHand = GameCanvas.playerWarlords[leader.seatIndex].hand;
                                for (int k = 0; k < leaderHand.length; ++k) {
                                    if (leaderHand[k] != null) {
                                        all.addCard((byte)k);
                                    }
                                }
                                CardGroup rest = GameUtil.extractGroups(all, 0);
                                rest = GameUtil.extractGroups(rest, 1);
                                rest = GameUtil.extractGroups(rest, 4);
                                GameUtil.mergeAdjacentGroups(leader.seatIndex);
                                rest = GameUtil.extractStraights(rest);
                                GameUtil.mergeEqualGroups(leader.seatIndex);
                                rest = GameUtil.extractGroups(rest, 3);
                                GameUtil.splitIntoSingles(rest);
                            }
                            int leaderGroups = 0;
                            for (int k = 0; k < 8; ++k) {
                                leaderGroups += leader.cardGroups[k] == null ? 0 : leader.cardGroups[k].size();
                            }
                            if (leaderGroups <= 2) {
                                bonus = 100;
                            }
                            // The human's buckets were filled only for this count, so they are
                            // emptied again for the human's next play.
                            if (leader.isHuman) {
                                leader.cardGroups = new Vector[8];
                            }
                        }
                        // Bombs: a led type 1 is answered only from bucket 0. A led play of six or
                        // more cards draws on bucket 1 first, then bucket 0, by this seat's total
                        // group count: 2 or fewer always; 3 when a draw modulo 100 is at most 80 +
                        // bonus; 4 at 30 + bonus; 5 at 10 + bonus; more, never. With bonus 100,
                        // every draw qualifies. Shorter plays of other types get no bomb here, so
                        // the seat passes.
                        if (BattleScene.tablePlay.type == 1 && this.cardGroups[0] != null && this.cardGroups[0].size() != 0) {
                            this.candidate = (CardGroup)this.cardGroups[0].firstElement();
                            this.cardGroups[0].removeElementAt(0);
                        } else if (BattleScene.tablePlay.type != 1 && BattleScene.tablePlay.size >= 6 && this.cardGroups[1] != null && this.cardGroups[1].size() != 0) {
                            int groupTotal = 0;
                            for (int k = 0; k < 8; ++k) {
                                if (this.cardGroups[k] != null) {
                                    groupTotal += this.cardGroups[k].size();
                                }
                            }
                            if (groupTotal <= 2) {
                                this.candidate = (CardGroup)this.cardGroups[1].firstElement();
                                this.cardGroups[1].removeElementAt(0);
                            } else if (groupTotal == 3) {
                                if (GameUtil.nextNonNegativeInt() % 100 <= 80 + bonus) {
                                    this.candidate = (CardGroup)this.cardGroups[1].firstElement();
                                    this.cardGroups[1].removeElementAt(0);
                                }
                            } else if (groupTotal == 4) {
                                if (GameUtil.nextNonNegativeInt() % 100 <= 30 + bonus) {
                                    this.candidate = (CardGroup)this.cardGroups[1].firstElement();
                                    this.cardGroups[1].removeElementAt(0);
                                }
                            } else if (groupTotal == 5 && GameUtil.nextNonNegativeInt() % 100 <= 10 + bonus) {
                                this.candidate = (CardGroup)this.cardGroups[1].firstElement();
                                this.cardGroups[1].removeElementAt(0);
                            }
                        } else if (BattleScene.tablePlay.type != 1 && BattleScene.tablePlay.size >= 6 && this.cardGroups[0] != null && this.cardGroups[0].size() != 0) {
                            int groupTotal = 0;
                            for (int k = 0; k < 8; ++k) {
                                if (this.cardGroups[k] != null) {
                                    groupTotal += this.cardGroups[k].size();
                                }
                            }
                            if (groupTotal <= 2) {
                                this.candidate = (CardGroup)this.cardGroups[0].firstElement();
                                this.cardGroups[0].removeElementAt(0);
                            } else if (groupTotal == 3) {
                                if (GameUtil.nextNonNegativeInt() % 100 <= 80 + bonus) {
                                    this.candidate = (CardGroup)this.cardGroups[0].firstElement();
                                    this.cardGroups[0].removeElementAt(0);
                                }
                            } else if (groupTotal == 4) {
                                if (GameUtil.nextNonNegativeInt() % 100 <= 30 + bonus) {
                                    this.candidate = (CardGroup)this.cardGroups[0].firstElement();
                                    this.cardGroups[0].removeElementAt(0);
                                }
                            } else if (groupTotal == 5 && GameUtil.nextNonNegativeInt() % 100 <= 10 + bonus) {
                                this.candidate = (CardGroup)this.cardGroups[0].firstElement();
                                this.cardGroups[0].removeElementAt(0);
                            }
                        }
                    }
                    if (this.candidate == null) {
                        this.passTurn();
                    }
                    break;
                }
                // Types 5 to 7 need the same size and a higher rank; the first such group in the
                // bucket is taken.
                case 5:
                case 6:
                case 7: {
                    this.candidate = null;
                    if (this.cardGroups[type] != null) {
                        for (int j = 0; j < this.cardGroups[type].size(); ++j) {
                            CardGroup option = (CardGroup)this.cardGroups[type].elementAt(j);
                            if (option.size == BattleScene.tablePlay.size && option.rank > BattleScene.tablePlay.rank) {
                                this.candidate = option;
                                this.cardGroups[type].removeElementAt(j);
                                break;
                            }
                        }
                    }
                    if (this.candidate == null) {
                        // The same bomb rules as for types 0 to 4, including the bonus when the
                        // play's owner is down to two groups or fewer.
                        int bonus = 0;
                        PlayerSeat leader = GameCanvas.playerWarlords[BattleScene.tablePlay.playerIndex];
                        if ((this.cardGroups[0] != null && this.cardGroups[0].size() != 0 || this.cardGroups[1] != null && this.cardGroups[1].size() != 0) && leader.seatIndex != this.partnerSeat
                                && leader.cardCount <= 6) {
                            if (leader.isHuman) {
                                CardGroup all = new CardGroup(leader.seatIndex);
                                for (int k = 0; k < 8; ++k) {
                                    leader.cardGroups[k] = new Vector();
                                }
                                Card[] leaderHand = GameCanvas.playerWarlords[leader.seatIndex].hand;
                                for (int k = 0; k < leaderHand.length; ++k) {
                                    if (leaderHand[k] != null) {
                                        all.addCard((byte)k);
                                    }
                                }
                                CardGroup rest = GameUtil.extractGroups(all, 0);
                                rest = GameUtil.extractGroups(rest, 1);
                                rest = GameUtil.extractGroups(rest, 4);
                                GameUtil.mergeAdjacentGroups(this.seatIndex);
                                rest = GameUtil.extractStraights(rest);
                                GameUtil.mergeEqualGroups(this.seatIndex);
                                rest = GameUtil.extractGroups(rest, 3);
                                GameUtil.splitIntoSingles(rest);
                            }
                            int leaderGroups = 0;
                            for (int k = 0; k < 8; ++k) {
                                if (leader.cardGroups[k] != null) {
                                    leaderGroups += leader.cardGroups[k].size();
                                }
                            }
                            if (leaderGroups <= 2) {
                                bonus = 100;
                            }
                        }
                        if (BattleScene.tablePlay.type == 1 && this.cardGroups[0] != null && this.cardGroups[0].size() != 0) {
                            this.candidate = (CardGroup)this.cardGroups[0].firstElement();
                            this.cardGroups[0].removeElementAt(0);
                        } else if (BattleScene.tablePlay.type != 1 && BattleScene.tablePlay.size >= 6 && this.cardGroups[1] != null && this.cardGroups[1].size() != 0) {
                            int groupTotal = 0;
                            for (int k = 0; k < 8; ++k) {
                                if (this.cardGroups[k] != null) {
                                    groupTotal += this.cardGroups[k].size();
                                }
                            }
                            if (groupTotal <= 2) {
                                this.candidate = (CardGroup)this.cardGroups[1].firstElement();
                                this.cardGroups[1].removeElementAt(0);
                            } else if (groupTotal == 3) {
                                if (GameUtil.nextNonNegativeInt() % 100 <= 80 + bonus) {
                                    this.candidate = (CardGroup)this.cardGroups[1].firstElement();
                                    this.cardGroups[1].removeElementAt(0);
                                }
                            } else if (groupTotal == 4) {
                                if (GameUtil.nextNonNegativeInt() % 100 <= 30 + bonus) {
                                    this.candidate = (CardGroup)this.cardGroups[1].firstElement();
                                    this.cardGroups[1].removeElementAt(0);
                                }
                            } else if (groupTotal == 5 && GameUtil.nextNonNegativeInt() % 100 <= 10 + bonus) {
                                this.candidate = (CardGroup)this.cardGroups[1].firstElement();
                                this.cardGroups[1].removeElementAt(0);
                            }
                        } else if (BattleScene.tablePlay.size >= 6 && this.cardGroups[0] != null && this.cardGroups[0].size() != 0) {
                            int groupTotal = 0;
                            for (int k = 0; k < 8; ++k) {
                                if (this.cardGroups[k] != null) {
                                    groupTotal += this.cardGroups[k].size();
                                }
                            }
                            if (groupTotal <= 2) {
                                this.candidate = (CardGroup)this.cardGroups[0].firstElement();
                                this.cardGroups[0].removeElementAt(0);
                            } else if (groupTotal == 3) {
                                if (GameUtil.nextNonNegativeInt() % 100 <= 80 + bonus) {
                                    this.candidate = (CardGroup)this.cardGroups[0].firstElement();
                                    this.cardGroups[0].removeElementAt(0);
                                }
                            } else if (groupTotal == 4) {
                                if (GameUtil.nextNonNegativeInt() % 100 <= 30 + bonus) {
                                    this.candidate = (CardGroup)this.cardGroups[0].firstElement();
                                    this.cardGroups[0].removeElementAt(0);
                                }
                            } else if (groupTotal == 5 && GameUtil.nextNonNegativeInt() % 100 <= 10 + bonus) {
                                this.candidate = (CardGroup)this.cardGroups[0].firstElement();
                                this.cardGroups[0].removeElementAt(0);
                            }
                        }
                    }
                    if (this.candidate == null) {
                        this.passTurn();
                        break;
                    }
                    // A type 7 answer gets its wings the same way as a type 7 lead.
                    if (this.candidate.type == 7) {
                        int wingCount = this.candidate.size / 3;
                        CardGroup wings = null;
                        if (this.cardGroups[3] != null && this.cardGroups[3].size() >= wingCount) {
                            CardGroup[] parts = new CardGroup[wingCount];
                            for (int j = 0; j < wingCount; ++j) {
                                parts[j] = new CardGroup(this.candidate.playerIndex);
                                parts[j] = (CardGroup)this.cardGroups[3].firstElement();
                                this.cardGroups[3].removeElementAt(0);
                            }
                            wings = GameUtil.mergeAllHands(parts, this.candidate.playerIndex);
                        }
                        if (wings == null && this.cardGroups[2] != null && this.cardGroups[2].size() >= wingCount) {
                            CardGroup[] parts = new CardGroup[wingCount];
                            for (int j = 0; j < wingCount; ++j) {
                                parts[j] = new CardGroup(this.candidate.playerIndex);
                                parts[j] = (CardGroup)this.cardGroups[2].firstElement();
                                this.cardGroups[2].removeElementAt(0);
                            }
                            wings = GameUtil.mergeAllHands(parts, this.candidate.playerIndex);
                        }
                        if (wings != null) {
                            this.candidate = GameUtil.mergeHands(wings, this.candidate, this.candidate.playerIndex);
                            this.candidate.type = 7;
                        }
                    }
                    break;
                }
            }
        }
        // Small plays (not type 0 or 1, and under six cards) use portrait action 1. For other
        // plays, the previous play's owner reacts with action 4 and this portrait uses action 2.
        // Portrait actions are skipped once battleStarted.
        if (this.candidate == null) {
            this.passTurn();
        } else {
            if (this.candidate.type != 0 && this.candidate.type != 1 && this.candidate.size < 6) {
                if (!GameCanvas.battleStarted) {
                    this.sprite.setAction(1, true);
                }
            } else {
                if (BattleScene.tablePlay != null && GameCanvas.playerWarlords[BattleScene.tablePlay.playerIndex].sprite != null) {
                    GameCanvas.playerWarlords[BattleScene.tablePlay.playerIndex].sprite.setAction(4, true);
                }
                if (!GameCanvas.battleStarted) {
                    this.sprite.setAction(2, true);
                }
            }
            GameCanvas.setThirdState((byte)5);
            this.nextAction = 12;
        }
        return false;
    }

    /**
     * Marks the seat done, and normally state 4 follows. With autoDiscard, a walk from a random
     * slot forward to the first occupied one picks a card, which goes into the first free entry of
     * BattleScene.cards[1]; the hand must hold a card or the walk never ends. The hand is then
     * sorted, laid out 100 px higher per seat index and rebuilt, and state 11 waits for confirm.
     */
    private void passTurn() {
        doneMask = (byte)(doneMask | 1 << this.seatIndex);
        if (this.autoDiscard) {
            int pick = GameUtil.nextNonNegativeInt() % this.hand.length;
            while (this.hand[pick] == null) {
                pick = (pick + 1) % this.hand.length;
            }
            for (int i = 0; i < BattleScene.cards[1].length; ++i) {
                if (BattleScene.cards[1][i] == null) {
                    BattleScene.cards[1][i] = this.hand[pick];
                    Skill.cardFrames[0] = Skill.getCardGlyphs(this.hand[pick].value, this.hand[pick].suit);
                    this.hand[pick] = null;
                    break;
                }
            }
            this.hand = GameUtil.sortedCards(this.hand);
            if (this.hand != null) {
                // cardCount becomes the sorted array's length. The loop below calls setPosition on
                // every entry, so sortedCards must return no null slots.
                this.cardCount = (byte)this.hand.length;
                for (int i = 0; i < this.hand.length; ++i) {
                    this.hand[i].setPosition(15 + 20 * (i % 10), 220 + 40 * (i / 10) - this.seatIndex * 100);
                }
                this.buildHand();
            } else {
                this.cardCount = 0;
            }
            GameCanvas.setThirdState((byte)11);
            return;
        }
        GameCanvas.setThirdState((byte)4);
    }

    /**
     * A null cities counts as not one.
     */
    public final boolean hasOneCityLeft() {
        if (this.cities != null && this.cities.size() == 1) {
            return true;
        }
        return false;
    }

    static {
        // A countdown of 1 gives the three-call linger in state 4. playHint is the text drawBoard
        // shows in state 14.
        seatOfLord = new byte[3];
        countdown = 1;
        rebuildCities = true;
        resultDelay = 20;
        waitTicks = 0;
        animFrame = 0;
        playHint = "\u8bf7\u60a8\u51fa\u724c\uff0c\u63094/6\u952e\u9009\u62e9\u724c\uff0c\u63092\u952e\u9009\u4e2d\u724c\uff0c\u63095\u51fa\u724c";
        animTick = 0;
        effectFrame = 0;
    }
}
