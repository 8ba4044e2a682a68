/*
 * Holds the static state of one three-seat card round and runs it from deal to settlement, with
 * seats kept in GameCanvas.playerWarlords. resetBattle rebuilds the 54-card pile and clears every
 * seat. Then dealCards (fixed deck tables) or dealToPlayers (shuffled deal) fills the hands and
 * the three reserved cards. Each frame, updateBidding and then updateBattle drive the active seat,
 * passing the turn by (activePlayer + 2) % 3 until a seat ends the round, and updateBrawlResult or
 * updateCampaignResult settles the points. Each render method draws a part only while its
 * GameCanvas show* flag is false and then sets it, so update code clears those flags to force a
 * repaint.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static state for one three-seat card round. cards[1] is the pile, indexed by card id after
 * resetBattle. cards[0] holds played cards until refillDeck moves them back into empty pile slots.
 * handCards are the three reserved cards.
 */
public final class BattleScene implements GameData {
   /**
    * Each deal nulls the row 1 slots it takes, so the non-null entries left in row 1 are the cards
    * still in the pile, and refillDeck refills exactly those null slots from row 0.
    */
   public static Card[][] cards = new Card[2][54];
   /**
    * Built by dealCards or dealToPlayers with new Card(...) from pile entries, and placed at x
    * 160, 175 and 190 on y 0.
    */
   public static Card[] handCards = new Card[3];
   /**
    * The group currently on the table. discardTablePlay reads its size, and renderHud uses its
    * playerIndex to choose an effect.
    */
   public static CardGroup tablePlay;
   public static Card[] tablePlayCards;
   /**
    * Counts the cards refillDeck has moved from row 0 back into the pile. resetBattle sets it to
    * 0.
    */
   public static int discardCount = 0;
   /**
    * Seat 0 to 2 whose turn it is. Each step adds 2 mod 3, so turns run 0, 2, 1, 0.
    */
   public static byte activePlayer = 0;
   public static byte startPlayer = 0;
   /**
    * Base bid. updateBattle multiplies it by 2^level to get pointValue, and the HUD draws it at x
    * 20.
    */
   public static byte highestBid = 1;
   /**
    * resetBattle sets this to 0, so the multiplier 2^level starts at 1 in each round.
    */
   public static byte level = 1;
   public static short pointValue = 0;
   /**
    * dealToPlayers sets this to 2 when seat 0's lord is 2. resetBattle leaves it unchanged.
    */
   public static byte bombStep = 1;
   /**
    * -1 until updateBattle stores the seat that ended the round. The result code treats that seat
    * and its partnerSeat as winners.
    */
   public static int winnerSeat = -1;
   /**
    * Passed to Card.draw for the reserved cards. It is false after resetBattle and set true when
    * bidding ends.
    */
   public static boolean reservedCardsShown = false;
   public static Animator titleImage = null;
   public static Animator backgroundImage = null;
   public static Animator frameImage = null;
   public static Animator effectImageA = null;
   public static Animator effectImageB = null;
   public static Animator cardImage = null;
   public static Animator digitFont = null;
   public static FontSet fontSet = null;
   /**
    * selectedSlot, selectedType and selectedVariant describe the current selection, and -1 means
    * none. renderHud and renderRemark draw only while selectedSlot and selectedType are set, and
    * updateEffects clears all three when blinkTimer reaches 0.
    */
   public static int selectedSlot = -1;
   /**
    * Set to 10 on each updateEffects call while PlayerSeat.skipNextTurn is set, and counted down
    * by one per call after that.
    */
   public static int blinkTimer = 0;
   public static int selectedType = -1;
   public static int selectedVariant = -1;
   public static Animator effectSprite = null;
   public static FontSet spriteLoader = null;
   /**
    * Starts at -1, so the first advance in loadResources lands on index 0.
    */
   static int levelIndex = -1;

   /**
    * Prepares a new round: clears the table, bid and multiplier, picks the first active seat,
    * rebuilds the pile in id order and resets the per-seat round fields. It must run before
    * dealCards or dealToPlayers, which both read the pile and the 17-slot hands set up here.
    */
   public static void resetBattle() {
      tablePlay = null;
      tablePlayCards = null;
      level = 0;
      highestBid = 1;
      pointValue = 0;
      discardCount = 0;
      // Battle mode starts at seat 2. Otherwise nextNonNegativeInt() % 3 gives a seat from 0 to 2.
      if (GameCanvas.battleMode) {
         activePlayer = 2;
      } else {
         activePlayer = (byte)(GameUtil.nextNonNegativeInt() % 3);
      }

      // Clears the done mask shared by all seats, so the new round starts with no seat marked.
      PlayerSeat.doneMask = 0;

      for (int cardId = 0; cardId < 54; cardId++) {
         // Id c gets value c / 4 and suit c % 4. For example, id 13 gets value 3 and suit 1, and
         // ids 52 and 53 both get value 13, with suits 0 and 1.
         cards[1][cardId] = new Card((byte)cardId, (byte)(cardId / 4), (byte)(cardId % 4));
         cards[0][cardId] = null;
      }

      for (int seat = 0; seat < 3; seat++) {
         // Every seat gets a fresh 17-slot hand. dealCards later gives seat 0 a 20-slot hand
         // instead.
         GameCanvas.playerWarlords[seat].hand = new Card[17];

         for (int group = 0; group < 2; group++) {
            // The groups can be null here, because updateCampaignResult state 2 nulls them.
            if (GameCanvas.playerWarlords[seat].groups[group] != null) {
               GameCanvas.playerWarlords[seat].groups[group].resetState();
            }
         }

         GameCanvas.playerWarlords[seat].pendingSwap = false;
         GameCanvas.playerWarlords[seat].autoDiscard = false;
         GameCanvas.playerWarlords[seat].finished = false;
         GameCanvas.playerWarlords[seat].candidate = null;
         GameCanvas.playerWarlords[seat].lockTurns = 0;
         GameCanvas.playerWarlords[seat].skipTurns = 0;
      }

      winnerSeat = -1;
      reservedCardsShown = false;
      // Only advances when no title image is held. State 4 of updateCampaignResult reloads from
      // the current index without advancing.
      if (titleImage == null) {
         // advance to the next background, wrapping around at the end of the list
         String path = seasonPaths[levelIndex += levelIndex >= seasonPaths.length - 1 ? -levelIndex : 1];
         // The compound assignment updates levelIndex before the array read. With three paths,
         // index 2 wraps to 0 and index 0 becomes 1. Because a title is loaded only while
         // titleImage is null, a normal reset keeps the current background.
         titleImage = new Animator(path);
      }
   }

   /**
    * Deals fixed hands from the deck tables instead of shuffling. Battle mode, or any deal before
    * lordTalkShown, uses deckOne. Otherwise a slot count other than 11 uses deckFour, and a count
    * of 11 uses deckTwo or deckThree depending on feeSentCounts[2]. The reserve tables are picked
    * the same way. Seat 0 gets 20 slots and the others 17, and each cardCount comes from the array
    * that sortedCards returns.
    */
   public static void dealCards() {
      GameCanvas.playerWarlords[0].hand = new Card[20];
      GameCanvas.playerWarlords[1].hand = new Card[17];
      GameCanvas.playerWarlords[2].hand = new Card[17];
      handCards = new Card[3];

      for (int index = 0; index < 3; index++) {
         if (GameCanvas.lordTalkShown) {
            if (GameCanvas.battleMode) {
               handCards[index] = new Card(cards[1][deckOneReserve[index]]);
            } else {
               // The fee record is reloaded before its counts are compared, once for each reserved
               // card.
               GameCanvas.loadFeeRecord();
               if (SaveData.getSlotCount(GameCanvas.selectedSlot) != 11) {
                  handCards[index] = new Card(cards[1][deckFourReserve[index]]);
                  // Marks the current fee as done once its sent count reaches the required count.
                  if (GameCanvas.feeSentCounts[GameCanvas.feeIndex] == GameCanvas.feeRequiredCounts[GameCanvas.feeIndex]) {
                     GameCanvas.feeDone = true;
                  }

                  GameCanvas.skipTalk = true;
               } else {
                  // Only counts 0 and 1 choose a reserve table. Any other count assigns nothing
                  // for this index.
                  switch (GameCanvas.feeSentCounts[2]) {
                  case 0:
                     handCards[index] = new Card(cards[1][deckTwoReserve[index]]);
                     break;
                  case 1:
                     handCards[index] = new Card(cards[1][deckThreeReserve[index]]);
                     break;
                  default:
                     break;
                  }
               }
            }
         } else {
            handCards[index] = new Card(cards[1][deckOneReserve[index]]);
         }

         // Spacing of 15 puts the three reserved cards at x 160, 175 and 190.
         handCards[index].setPosition(160 + 15 * index, 0);
      }

      for (int seat = 0; seat < 3; seat++) {
         if (GameCanvas.lordTalkShown) {
            if (GameCanvas.battleMode) {
               for (int slot = 0; slot < deckOne[seat].length; slot++) {
                  // Nulling the pile slot after moving its card stops the card from being dealt
                  // twice, and refillDeck later treats that slot as empty.
                  GameCanvas.playerWarlords[seat].hand[slot] = cards[1][deckOne[seat][slot]];
                  cards[1][deckOne[seat][slot]] = null;
               }

               GameCanvas.playerWarlords[seat].hand = GameUtil.sortedCards(GameCanvas.playerWarlords[seat].hand);
               GameCanvas.playerWarlords[seat].cardCount = (byte)GameCanvas.playerWarlords[seat].hand.length;
            } else {
               // For deckFour, deckTwo and deckThree alike, the loop length comes from
               // deckTwo[seat].
               for (int slot = 0; slot < deckTwo[seat].length; slot++) {
                  if (SaveData.getSlotCount(GameCanvas.selectedSlot) != 11) {
                     GameCanvas.playerWarlords[seat].hand[slot] = cards[1][deckFour[seat][slot]];
                     cards[1][deckFour[seat][slot]] = null;
                  } else {
                     switch (GameCanvas.feeSentCounts[2]) {
                     case 0:
                        GameCanvas.playerWarlords[seat].hand[slot] = cards[1][deckTwo[seat][slot]];
                        cards[1][deckTwo[seat][slot]] = null;
                        break;
                     case 1:
                        GameCanvas.playerWarlords[seat].hand[slot] = cards[1][deckThree[seat][slot]];
                        cards[1][deckThree[seat][slot]] = null;
                        break;
                     default:
                        break;
                     }
                  }
               }

               GameCanvas.playerWarlords[seat].hand = GameUtil.sortedCards(GameCanvas.playerWarlords[seat].hand);
               GameCanvas.playerWarlords[seat].cardCount = (byte)GameCanvas.playerWarlords[seat].hand.length;
            }
         } else {
            for (int slot = 0; slot < deckOne[seat].length; slot++) {
               GameCanvas.playerWarlords[seat].hand[slot] = cards[1][deckOne[seat][slot]];
               cards[1][deckOne[seat][slot]] = null;
            }

            GameCanvas.playerWarlords[seat].hand = GameUtil.sortedCards(GameCanvas.playerWarlords[seat].hand);
            GameCanvas.playerWarlords[seat].cardCount = (byte)GameCanvas.playerWarlords[seat].hand.length;
         }

         for (int slot = 0; slot < GameCanvas.playerWarlords[seat].hand.length; slot++) {
            // Ten cards per row, 20 pixels apart, and each seat sits 100 pixels higher than the
            // one before it. For example, slot 12 of seat 1 goes to x = 15 + 20 * 2 = 55 and y =
            // 220 + 40 - 100 = 160.
            GameCanvas.playerWarlords[seat].hand[slot].setPosition(15 + 20 * (slot % 10), 220 + 40 * (slot / 10) - seat * 100);
         }
      }

      // Outside battle mode each scripted deal raises feeSentCounts[2] and saves it, so the next
      // deal with slot count 11 moves from deckTwo to deckThree.
      if (!GameCanvas.battleMode) {
         GameCanvas.feeSentCounts[2]++;
         GameCanvas.saveFeeRecord();
      }
   }

   /**
    * Shuffles the pile, may preselect cards into seat 0's hand depending on that seat's lord,
    * deals the rest round-robin into the free slots of the given seats, and keeps the last three
    * cards as the reserve. It needs hands already allocated by resetBattle. If the array does not
    * hold exactly three seats, it does nothing.
    */
   public static void dealToPlayers(PlayerSeat[] seats) {
      if (seats.length != 3) {
         return;
      }

      // shuffle the deck
      for (int round = 0; round < 300; round++) {
         // Runs 300 random swaps of two indexes. An index may be swapped with itself.
         int first = GameUtil.nextNonNegativeInt() % cards[1].length;
         int second = GameUtil.nextNonNegativeInt() % cards[1].length;
         Card swap = cards[1][first];
         cards[1][first] = cards[1][second];
         cards[1][second] = swap;
      }

      Card[] remaining = null;
      // Preselection is decided by seat 0's lord in GameCanvas.playerWarlords, not by the seats
      // argument.
      switch (GameCanvas.playerWarlords[0].lord) {
      case 0: {
         int taken = 0;
         int kept = 0;
         // The result handlers raise humanLossStreak on each human loss and reset it on a human win. Two
         // losses in a row lead to this deal, and the count restarts here.
         if (PlayerSeat.humanLossStreak >= 2) {
            PlayerSeat.humanLossStreak = 0;
            // The three preselected cards leave the pile, so 54 cards leave 51 in remaining.
            remaining = new Card[cards[1].length - 3];

            for (int index = 0; index < cards[1].length; index++) {
               // The first three cards of value 11 in shuffled order go to seat 0. These come from
               // ids 44 to 47, and the fourth such card stays in remaining.
               if (cards[1][index].value == 11 && taken != 3) {
                  GameCanvas.playerWarlords[0].hand[taken++] = cards[1][index];
                  cards[1][index] = null;
               } else {
                  remaining[kept++] = cards[1][index];
                  cards[1][index] = null;
               }
            }
         }
         break;
      }
      case 1: {
         int taken = 0;
         int kept = 0;
         // Two coin flips must both come up true, which happens one time in four. All four value-0
         // cards (ids 0 to 3) then go to seat 0, and 50 cards remain.
         if (GameUtil.nextBoolean() && GameUtil.nextBoolean()) {
            remaining = new Card[cards[1].length - 4];

            for (int index = 0; index < cards[1].length; index++) {
               if (cards[1][index].value == 0) {
                  GameCanvas.playerWarlords[0].hand[taken++] = cards[1][index];
                  cards[1][index] = null;
               } else {
                  remaining[kept++] = cards[1][index];
                  cards[1][index] = null;
               }
            }
         }
         break;
      }
      case 2:
         // Seat 2 gets no preselected cards. Only bombStep changes.
         bombStep = 2;
         break;
      default:
         break;
      }

      if (remaining == null) {
         // With no preselection, the whole shuffled pile is dealt, and row 1 becomes a fresh array
         // of nulls of the same length.
         remaining = cards[1];
         cards[1] = new Card[cards[1].length];
      }

      // The next free slot index for each seat. It moves past slots already filled by
      // preselection.
      int[] filled = new int[]{0, 0, 0};
      int turn = 0;

      // deal round-robin into the first free slot of each hand, keeping the last three cards aside
      for (int index = 0; index < remaining.length - 3; index++) {
         int seat = turn % 3;
         turn++;

         // Skips slots that are already filled. In case 0, the three preselected cards take slots
         // 0 to 2 of seat 0.
         while (filled[seat] < seats[seat].hand.length && seats[seat].hand[filled[seat]] != null) {
            filled[seat]++;
         }

         // A full seat does not take the card. index-- retries the same card on the next seat,
         // because turn has already moved on. With 17-slot hands and 51 cards left, 48 are dealt:
         // 14 to seat 0 and 17 each to seats 1 and 2.
         if (filled[seat] >= seats[seat].hand.length) {
            index--;
         } else {
            // owner records the receiving seat. Reserved cards keep the owner they already had.
            remaining[index].owner = (byte)seat;
            seats[seat].hand[filled[seat]] = remaining[index];
            remaining[index] = null;
         }
      }

      for (int seat = 0; seat < 3; seat++) {
         seats[seat].hand = GameUtil.sortedCards(seats[seat].hand);
         seats[seat].cardCount = (byte)seats[seat].hand.length;

         for (int slot = 0; slot < seats[seat].hand.length; slot++) {
            seats[seat].hand[slot].setPosition(15 + 20 * (slot % 10), 220 + 40 * (slot / 10) - seat * 100);
         }
      }

      // The dealing loop stops three short of the end, so the last three entries are still
      // present. With no preselection, these are indexes 51 to 53.
      handCards = new Card[3];

      for (int index = 0; index < 3; index++) {
         handCards[index] = new Card(remaining[remaining.length - 3 + index]);
         handCards[index].setPosition(160 + 15 * index, 0);
      }
   }

   /**
    * Rebuilds the hand of each of the three seats.
    */
   public static void buildAllHands() {
      for (int seat = 0; seat < 3; seat++) {
         GameCanvas.playerWarlords[seat].buildHand();
      }
   }

   public static void discardTablePlay() {
      // Fills free cards[0] slots in order with owner -1. tablePlay and tablePlayCards are dropped
      // once tablePlay.size cards are placed, so tablePlayCards must hold at least that many.
      if (tablePlay != null && tablePlay.size != 0) {
         int placed = 0;

         for (int index = 0; index < cards[0].length; index++) {
            if (cards[0][index] == null) {
               cards[0][index] = tablePlayCards[placed++];
               cards[0][index].owner = -1;
               if (placed >= tablePlay.size) {
                  tablePlayCards = null;
                  tablePlay = null;
                  return;
               }
            }
         }

         // If row 0 runs out of free slots before tablePlay.size cards are placed, tablePlay and
         // tablePlayCards stay set.
         return;
      }
   }

   /**
    * For each empty pile slot, the inner scan takes the first non-null discard, searching from
    * index 0 each time. When the discard row is empty, the remaining pile slots stay null. For
    * example, with two empty slots and five discards, two cards move, three stay, and discardCount
    * rises by 2.
    */
   private static void refillDeck() {
      for (int index = 0; index < cards[1].length; index++) {
         if (cards[1][index] == null) {
            for (int source = 0; source < cards[0].length; source++) {
               if (cards[0][source] != null) {
                  cards[1][index] = cards[0][source];
                  cards[0][source] = null;
                  discardCount++;
                  break;
               }
            }
         }
      }
   }

   /**
    * Runs one frame of bidding. Until every seat is done, the active seat either reads input or
    * decides its move. When a seat finishes, the turn moves on. When every seat is done,
    * startPlayer becomes the lead, the partners are set, and the state moves to play.
    */
   public static void updateBidding() {
      if (GameCanvas.battleMode) {
         // The show* flags mark parts already drawn. Render methods draw a part only
         // while its flag is false and then set it, so clearing them forces one full repaint.
         // tutorialFlagsCleared (tutorial) or bidFlagsCleared makes this happen only on the first
         // update.
         if (GameCanvas.tutorialFlagsCleared == 0) {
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
            GameCanvas.tutorialFlagsCleared++;
         }
      } else if (GameCanvas.bidFlagsCleared == 0) {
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
         GameCanvas.bidFlagsCleared++;
      }

      // Called on seats 1 and 2 each frame, before the done check.
      for (int seat = 1; seat < 3; seat++) {
         GameCanvas.playerWarlords[seat].isAnimDone();
      }

      if (PlayerSeat.isDone(-1)) {
         // Marks every seat except the starter as done. For example, startPlayer 1 gives ~2 & 7 =
         // 5, which sets the bits for seats 0 and 2.
         PlayerSeat.doneMask = (byte)(~(1 << startPlayer) & 7);
         activePlayer = startPlayer;

         for (int seat = 0; seat < 3; seat++) {
            if (seat == startPlayer) {
               GameCanvas.playerWarlords[seat].partnerSeat = -1;
            } else {
               // Each non-starting seat points at the other non-starting seat, and the starting
               // seat gets -1. With startPlayer 0, seat 1 gets 2 and seat 2 gets 1. The result
               // code treats a seat and its partnerSeat as one side.
               GameCanvas.playerWarlords[seat].partnerSeat = (byte)((seat + 1) % 3 == startPlayer ? (seat + 2) % 3 : (seat + 1) % 3);
            }

            // Only the starting seat calls startRound with true.
            GameCanvas.playerWarlords[seat].startRound(seat == startPlayer);
         }

         if (!GameCanvas.battleMode) {
            // the starting player also takes the three reserved cards
            Card[] extended = new Card[20];
            System.arraycopy(GameCanvas.playerWarlords[startPlayer].hand, 0, extended, 0, 17);
            GameCanvas.playerWarlords[startPlayer].hand = extended;

            for (int index = 0; index < 3; index++) {
               GameCanvas.playerWarlords[startPlayer].hand[17 + index] = new Card(handCards[index]);
               GameCanvas.playerWarlords[startPlayer].hand[17 + index].owner = startPlayer;
               if (GameCanvas.lordTalkShown) {
                  cards[1][deckTwoReserve[index]] = null;
               }
            }

            // Sorting comes before repositioning, so each card's position follows its sorted slot.
            GameCanvas.playerWarlords[startPlayer].hand = GameUtil.sortedCards(GameCanvas.playerWarlords[startPlayer].hand);

            for (int slot = 0; slot < GameCanvas.playerWarlords[startPlayer].hand.length; slot++) {
               GameCanvas.playerWarlords[startPlayer].hand[slot].setPosition(15 + 20 * (slot % 10), 220 + 40 * (slot / 10) - startPlayer * 100);
            }
         }

         // buildHand runs after the hand has reached its final size and order.
         GameCanvas.playerWarlords[startPlayer].buildHand();
         reservedCardsShown = true;
         // Resetting both counters lets the first update of the next bidding phase clear the show*
         // flags again.
         GameCanvas.tutorialFlagsCleared = 0;
         GameCanvas.bidFlagsCleared = 0;
         GameCanvas.setSubState((byte)3);
         GameCanvas.setThirdState((byte)5);
      } else {
         if (GameCanvas.playerWarlords[activePlayer].isHuman) {
            GameCanvas.playerWarlords[activePlayer].handleInput();
         } else {
            GameCanvas.playerWarlords[activePlayer].decideMove();
         }

         // When the active seat finishes its bid action, all flags are cleared for a repaint and
         // the turn passes: 0 goes to 2, 2 goes to 1, and 1 goes to 0.
         if (GameCanvas.playerWarlords[activePlayer].finished) {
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
            GameCanvas.playerWarlords[activePlayer].finished = false;
            activePlayer = (byte)((activePlayer + 2) % 3);
         }
      }

      checkMenuKey();
   }

   /**
    * Draws the bidding screen. Parts guarded by show* flags are drawn only once after each flag
    * reset, while seat sprites, boards and panels are drawn every call.
    */
   public static void renderBidding(Graphics graphics) {
      renderBackgroundPieces(graphics);
      if (!GameCanvas.showHelpMenu) {
         // highestBid is drawn at x 20 and the multiplier at x 65, both on y 10.
         GameCanvas.drawNumber(highestBid, 20, 10, 1, 0);
         // Shows the multiplier 2^level, which pointValue multiplies by highestBid.
         GameCanvas.drawNumber(GameUtil.power(2, level), 65, 10, 2, 0);
         GameCanvas.showHelpMenu = true;
      }

      // Seat 0 has no seat sprite here; only seats 1 and 2 draw one.
      for (int seat = 1; seat < 3; seat++) {
         GameCanvas.playerWarlords[seat].drawSeatSprite(graphics);
      }

      for (int seat = 0; seat < 3; seat++) {
         if (GameCanvas.playerWarlords[seat].isHuman) {
            GameCanvas.playerWarlords[seat].drawBoard(graphics);
         }
      }

      if (!GameCanvas.showOptionMenu) {
         for (int index = 0; index < handCards.length; index++) {
            handCards[index].draw(graphics, reservedCardsShown);
         }

         GameCanvas.showOptionMenu = true;
      }

      // The active human seat gets the bid panel, and any other active seat draws its overlay.
      if (GameCanvas.playerWarlords[activePlayer].isHuman) {
         GameCanvas.playerWarlords[activePlayer].drawBidPanel(graphics);
      } else {
         GameCanvas.playerWarlords[activePlayer].drawOverlay(graphics);
      }

      int subState = GameCanvas.getSubState();
      int thirdState = GameCanvas.getThirdState();
      // The HUD is drawn only in subState 0 or 2 with thirdState 0.
      if ((subState == 0 || subState == 2) && thirdState == 0) {
         renderHud(graphics);
      }
   }

   /**
    * Runs one frame of play. It recycles the table when the active seat is the only one remaining,
    * lets the active seat act, then either ends the round with scoring or passes the turn.
    */
   public static void updateBattle() {
      for (int seat = 2; seat >= 1; seat--) {
         GameCanvas.playerWarlords[seat].isAnimDone();
      }

      // discardTablePlay runs first so the cards it puts into cards[0] are available to refillDeck
      // in the same step.
      if (PlayerSeat.isOnlyRemaining(activePlayer)) {
         // The table cards go to row 0 and then back into the pile, and the cleared doneMask
         // starts a fresh trick.
         discardTablePlay();
         refillDeck();
         PlayerSeat.doneMask = 0;
      }

      if (GameCanvas.playerWarlords[activePlayer].isHuman) {
         GameCanvas.playerWarlords[activePlayer].processHand();
      } else {
         GameCanvas.playerWarlords[activePlayer].updateTurn();
      }

      // Java reads this as (finished && thirdState != 6) || helpScrolled || backgroundPaused, so
      // either flag alone enters the block.
      if (GameCanvas.playerWarlords[activePlayer].finished && GameCanvas.getThirdState() != 6 || GameCanvas.helpScrolled || GameCanvas.backgroundPaused) {
         // The round ends when the finishing seat has no cards left or either flag is set.
         // Otherwise the code below only passes the turn.
         if (GameCanvas.playerWarlords[activePlayer].cardCount == 0 || GameCanvas.helpScrolled || GameCanvas.backgroundPaused) {
            // humanSideWon ends false only when the finishing seat is not human and has no human
            // partner. Either flag below forces it true.
            if (!GameCanvas.playerWarlords[activePlayer].isHuman && (GameCanvas.playerWarlords[activePlayer].partnerSeat == -1 || !GameCanvas.playerWarlords[GameCanvas.playerWarlords[activePlayer].partnerSeat].isHuman)) {
               GameCanvas.humanSideWon = false;
            } else {
               GameCanvas.humanSideWon = true;
            }

            if (GameCanvas.helpScrolled) {
               GameCanvas.humanSideWon = true;
               GameCanvas.helpScrolled = false;
            }

            // backgroundPaused also fixes highestBid at 40 for the point value.
            if (GameCanvas.backgroundPaused) {
               highestBid = 40;
               GameCanvas.humanSideWon = true;
               GameCanvas.backgroundPaused = false;
            }

            winnerSeat = activePlayer;
            // highestBid 3 at level 2 gives 12; bid 4 at level 5 gives 128, and 40 × 32 = 1280.
            pointValue = (short)(highestBid * GameUtil.power(2, level));
            // When seat 0 is landlord, seats 1 and 2 are both on the other side. Each gets action
            // 4 when the human side won and action 2 when it lost.
            if (GameCanvas.playerWarlords[0].isLandlord) {
               if (GameCanvas.humanSideWon) {
                  GameCanvas.playerWarlords[1].sprite.setAction(4, true);
                  GameCanvas.playerWarlords[2].sprite.setAction(4, true);
               } else {
                  GameCanvas.playerWarlords[1].sprite.setAction(2, true);
                  GameCanvas.playerWarlords[2].sprite.setAction(2, true);
               }
            } else {
               for (int seat = 1; seat < 3; seat++) {
                  // Seat 0's partner gets action 2 when the human side won, the reverse of the
                  // other seat. So in both branches the seats on the winning side get 2 and the
                  // others get 4.
                  if (seat == GameCanvas.playerWarlords[0].partnerSeat) {
                     GameCanvas.playerWarlords[seat].sprite.setAction(GameCanvas.humanSideWon ? 2 : 4, true);
                  } else {
                     GameCanvas.playerWarlords[seat].sprite.setAction(GameCanvas.humanSideWon ? 4 : 2, true);
                  }
               }
            }

            GameCanvas.setSubState((byte)8);
            if (GameCanvas.battleMode) {
               // Battle mode moves to thirdState 3, and other modes move to thirdState 0.
               GameCanvas.setThirdState((byte)3);
               return;
            }

            GameCanvas.setThirdState((byte)0);
            return;
         }

         // lockTurns and skipTurns each drop by one for every completed turn of that seat,
         // stopping at 0.
         if (GameCanvas.playerWarlords[activePlayer].lockTurns > 0) {
            GameCanvas.playerWarlords[activePlayer].lockTurns--;
         }

         if (GameCanvas.playerWarlords[activePlayer].skipTurns > 0) {
            GameCanvas.playerWarlords[activePlayer].skipTurns--;
         }

         GameCanvas.playerWarlords[activePlayer].finished = false;
         // clearDone lets the newly active seat act in the current trick.
         activePlayer = (byte)((activePlayer + 2) % 3);
         PlayerSeat.clearDone(activePlayer);
      }

      checkMenuKey();
   }

   /**
    * Draws the play screen: background, the multiplier numbers, the seat sprites, the cards on the
    * table in up to two centred rows, every seat, the reserved cards, and the HUD and remark in
    * most thirdStates.
    */
   public static void renderTable(Graphics graphics) {
      renderBackgroundPieces(graphics);
      if (!GameCanvas.showHelpMenu) {
         GameCanvas.drawNumber(highestBid, 20, 10, 1, 0);
         GameCanvas.drawNumber(GameUtil.power(2, level), 65, 10, 2, 0);
         GameCanvas.showHelpMenu = true;
      }

      for (int seat = 1; seat < 3; seat++) {
         GameCanvas.playerWarlords[seat].drawSeatSprite(graphics);
      }

      if (!GameCanvas.showSaveMenu) {
         if (tablePlayCards != null) {
            // center up to seven cards per row
            int firstRowX = 240 - (20 * (Math.min(7, tablePlayCards.length) - 1) + 35) >> 1;
            int secondRowX = 240 - (20 * (Math.max(tablePlayCards.length - 7, 0) - 1) + 35) >> 1;

            for (int index = 0; index < tablePlayCards.length; index++) {
               int x;
               if (index >= 7) {
                  x = secondRowX + (index - 7) * 20;
               } else {
                  x = firstRowX + index * 20;
               }

               // Indexes 0 to 6 sit at y 100, and indexes 7 to 13 at y 140.
               int y = index / 7 * 40 + 100;
               tablePlayCards[index].setPosition(x, y);
               tablePlayCards[index].draw(graphics, true);
            }
         }

         GameCanvas.showSaveMenu = true;
      }

      // Human seats draw their board, and the other seats draw their player view.
      for (int seat = 0; seat < 3; seat++) {
         if (GameCanvas.playerWarlords[seat].isHuman) {
            GameCanvas.playerWarlords[seat].drawBoard(graphics);
         } else {
            GameCanvas.playerWarlords[seat].drawPlayer(graphics);
         }
      }

      if (!GameCanvas.showOptionMenu) {
         for (int index = 0; index < handCards.length; index++) {
            handCards[index].draw(graphics, reservedCardsShown);
         }

         GameCanvas.showOptionMenu = true;
      }

      // The HUD and remark are skipped in thirdStates 9, 0 and 1.
      if (GameCanvas.getThirdState() != 9 && GameCanvas.getThirdState() != 0 && GameCanvas.getThirdState() != 1) {
         renderHud(graphics);
         renderRemark(graphics);
      }
   }

   /**
    * Draws three background layers, each once per flag reset. showSubMenu is set after its check
    * whether or not it was drawn.
    */
   public static void renderBackgroundPieces(Graphics graphics) {
      if (!GameCanvas.showPartyMenu) {
         titleImage.drawFrame(graphics, 120, 160, 0);
         GameCanvas.showPartyMenu = true;
      }

      if (!GameCanvas.showLoadMenu) {
         titleImage.drawFrame(graphics, 120, 160, 1);
         backgroundImage.drawFrame(graphics, 120, 320, 36);
         GameCanvas.showLoadMenu = true;
      }

      if (!GameCanvas.showSubMenu) {
         backgroundImage.drawFrame(graphics, 0, 0, 37);
      }

      GameCanvas.showSubMenu = true;
   }

   /**
    * Draws the HUD. The play effect shows which seat played the group on the table, and the frame
    * shows whether the active human can activate a group. In packedState 7, soft keys replace
    * frame 5.
    */
   private static void renderHud(Graphics graphics) {
      if (!GameCanvas.showInfoMenu) {
         // Only a play by seat 1 or 2 shows an effect, at x 60 or x 130.
         if (tablePlay != null && tablePlay.playerIndex != -1 && tablePlay.playerIndex != 0) {
            switch (tablePlay.playerIndex) {
            case 1:
               effectImageA.drawFrame(graphics, 60, 60, 54);
               break;
            case 2:
               effectImageB.drawFrame(graphics, 130, 60, 62);
               break;
            default:
               break;
            }
         }

         GameCanvas.showInfoMenu = true;
      }

      // && binds tighter than ||, so !battleStarted only limits group 0. An activatable group 1
      // counts even after the battle has started.
      boolean canPlay = !GameCanvas.battleStarted && GameCanvas.playerWarlords[activePlayer].groups[0] != null && GameCanvas.playerWarlords[activePlayer].groups[0].canActivate()
            || GameCanvas.playerWarlords[activePlayer].groups[1] != null && GameCanvas.playerWarlords[activePlayer].groups[1].canActivate();
      if (GameCanvas.playerWarlords[activePlayer].isHuman && canPlay) {
         frameImage.paint(graphics, 240, 320);
      } else if (!GameCanvas.battleStarted) {
         frameImage.drawFrame(graphics, 240, 320, 11);
      }

      // Frame 1 is shown for slot 2, and frame 0 for the other slots, only for selection type 7
      // outside subState 2.
      if (selectedSlot != -1 && selectedType != -1 && selectedType == 7 && GameCanvas.getSubState() != 2) {
         frameImage.drawFrame(graphics, 90, 80, selectedSlot == 2 ? 1 : 0);
      }

      if (GameCanvas.packedState == 7) {
         GameCanvas.drawSoftKeys(graphics, 6, 7);
         return;
      }

      frameImage.drawFrame(graphics, 0, 320, 5);
   }

   /**
    * Draws the remark text for the current selection, choosing a line by selection type and
    * variant.
    */
   private static void renderRemark(Graphics graphics) {
      if (selectedSlot != -1 && selectedType != -1) {
         if (selectedVariant == -1) {
            // Picked once per selection, as the seat's lord plus 0 or 3. It is kept until
            // updateEffects clears the selection.
            selectedVariant = GameCanvas.playerWarlords[selectedSlot].lord + (GameUtil.nextBoolean() ? 0 : 3);
         }

         // Only type 7 draws a line, from lordLineIds[7][selectedVariant].
         if (selectedType == 7) {
            GameCanvas.lordSkill3.drawWrapped(graphics, lordLineIds[selectedType][selectedVariant], 60, 70, 14);
         }
      }
   }

   /**
    * State 5 shows the last message, or a fixed prompt when there is none. State 6 shows
    * brawlScore and offers the upload choice only when the score is above zero.
    */
   public static void renderBrawlResult() {
      switch (GameCanvas.getThirdState()) {
      case 5:
         GameCanvas.drawDialogFrame(0);
         if (GameCanvas.lastMessage == null) {
            GameCanvas.drawTextCentered("按任意键返回游戏", 0, 16777215, 120, 160, 17);
            return;
         }

         PlayerSeat.drawFramedText(GameCanvas.kuangImage, 41, 20, GameCanvas.lastMessage, 120, 70);
         return;
      case 6:
         GameCanvas.kuangImage.drawFrame(GameCanvas.screenGraphics, 125, 170, 41);
         GameCanvas.drawTextCentered("您现拥有" + GameCanvas.brawlScore + "积分", 0, 16777215, 120, 160, 17);
         if (GameCanvas.brawlScore > 0) {
            GameCanvas.drawTextCentered("是否上传积分？", 0, 16777215, 120, 180, 17);
            GameCanvas.drawTextCentered("是", 0, 16777215, 30, 270, 17);
            GameCanvas.drawTextCentered("否", 0, 16777215, 210, 270, 17);
            return;
         }

         GameCanvas.drawTextCentered("返回", 0, 16777215, 205, 270, 17);
         break;
      default:
         break;
      }
   }

   /**
    * Settles a brawl round. State 0 updates the human seats' loss streak and brawlScore and moves
    * to state 6. State 6 waits for an upload or a return, and state 5 returns on any key.
    */
   public static void updateBrawlResult() {
      switch (GameCanvas.getThirdState()) {
      case 0:
         for (int seat = 0; seat < 3; seat++) {
            // A seat wins when it finished the round or its partnerSeat did.
            boolean won = winnerSeat == seat || winnerSeat == GameCanvas.playerWarlords[seat].partnerSeat;
            if (GameCanvas.playerWarlords[seat].isHuman && !won) {
               PlayerSeat.humanLossStreak++;
            }

            if (GameCanvas.playerWarlords[seat].isHuman && won) {
               PlayerSeat.humanLossStreak = 0;
            }

            // The landlord wins or loses double.
            int points = pointValue * (GameCanvas.playerWarlords[seat].isLandlord ? 2 : 1);
            if (GameCanvas.playerWarlords[seat].isHuman && won) {
               GameCanvas.brawlScore += points;
               GameCanvas.setThirdState((byte)6);
            }

            if (GameCanvas.playerWarlords[seat].isHuman && !won) {
               // A loss larger than the score clamps brawlScore at 0. For example, a score of 10
               // with a loss of 24 gives 0, not -14.
               if (GameCanvas.brawlScore - points < 0) {
                  GameCanvas.brawlScore = 0;
               } else {
                  GameCanvas.brawlScore -= points;
               }

               GameCanvas.setThirdState((byte)6);
            }
         }
         break;
      case 5:
         if (GameCanvas.isKeyJustPressed()) {
            GameCanvas.setSubState((byte)0);
            return;
         }
         break;
      case 6:
         // Any of these three keys uploads only when the score is above zero, then the state moves
         // to 5 to show the result.
         if ((GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(512) || GameCanvas.isKeyPressed(65536)) && GameCanvas.brawlScore > 0) {
            GameCanvas.uploadUserData();
            GameCanvas.setThirdState((byte)5);
         }

         // This key leaves the result screen for subState 0 whether or not an upload happened.
         if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.setSubState((byte)0);
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Settles a campaign round. State 0 updates every seat's score, then moves cities and may
    * capture warriors, choosing state 1 or 2. States 1 and 2 save on a key press, state 3 types
    * out a tutorial page, and state 4 runs the save dialog and picks the next screen.
    */
   public static void updateCampaignResult() {
      switch (GameCanvas.getThirdState()) {
      case 0: {
         for (int seat = 0; seat < 3; seat++) {
            boolean won = winnerSeat == seat || winnerSeat == GameCanvas.playerWarlords[seat].partnerSeat;
            if (GameCanvas.playerWarlords[seat].isHuman && !won) {
               PlayerSeat.humanLossStreak++;
            }

            if (GameCanvas.playerWarlords[seat].isHuman && won) {
               PlayerSeat.humanLossStreak = 0;
            }

            // Same win rule and doubling as updateBrawlResult. Winners gain, losers lose.
            int delta = pointValue * (GameCanvas.playerWarlords[seat].isLandlord ? 2 : 1) * (won ? 1 : -1);
            // For example, with pointValue 12, a losing landlord with score 20 drops to -4. The
            // check below then clamps that to 0 and sets outOfPoints.
            GameCanvas.playerWarlords[seat].score += delta;
            // outOfPoints is sticky. Once set, score is forced back to 0 after every round.
            if (GameCanvas.playerWarlords[seat].outOfPoints || GameCanvas.playerWarlords[seat].score <= 0) {
               GameCanvas.playerWarlords[seat].score = 0;
               GameCanvas.playerWarlords[seat].outOfPoints = true;
            }
         }

         // Seats are checked in order. The first human seat at 0 leads to a capture by an opponent
         // and state 2. The first computer seat still above 0 leads to state 1. If neither
         // happens, the human-side code after the loop runs.
         for (int seat = 0; seat < 3; seat++) {
            if (GameCanvas.playerWarlords[seat].isHuman && GameCanvas.playerWarlords[seat].score == 0) {
               // the stronger opponent takes the last entry from both other players
               int winner = GameCanvas.playerWarlords[(seat + 1) % 3].score > GameCanvas.playerWarlords[(seat + 2) % 3].score ? (seat + 1) % 3 : (seat + 2) % 3;
               // next and other are the two seats other than winner, so one of them is the human
               // seat.
               int next = (winner + 1) % 3;
               if (!GameCanvas.playerWarlords[next].hasOneCityLeft()) {
                  // The last city moves only when hasOneCityLeft is false. It is appended to the
                  // winner's list, removed from the loser's, and set to the winner's lord.
                  GameCanvas.playerWarlords[winner].cities.addElement(GameCanvas.playerWarlords[next].cities.lastElement());
                  GameCanvas.playerWarlords[next].cities.removeElement(GameCanvas.playerWarlords[next].cities.lastElement());
                  ((CityObject)GameCanvas.playerWarlords[winner].cities.lastElement()).owner = GameCanvas.playerWarlords[winner].lord;
               }

               int other = (winner + 2) % 3;
               if (!GameCanvas.playerWarlords[other].hasOneCityLeft()) {
                  GameCanvas.playerWarlords[winner].cities.addElement(GameCanvas.playerWarlords[other].cities.lastElement());
                  GameCanvas.playerWarlords[other].cities.removeElement(GameCanvas.playerWarlords[other].cities.lastElement());
                  ((CityObject)GameCanvas.playerWarlords[winner].cities.lastElement()).owner = GameCanvas.playerWarlords[winner].lord;
               }

               // No warrior is captured on this path.
               GameCanvas.warriorSlotIds[0] = -1;
               GameCanvas.warriorSlotIds[1] = -1;
               GameCanvas.setThirdState((byte)2);
               return;
            }

            if (!GameCanvas.playerWarlords[seat].isHuman && GameCanvas.playerWarlords[seat].score > 0) {
               GameCanvas.setThirdState((byte)1);
               return;
            }
         }

         // From here seat 0 takes the last city of seat 1 and then of seat 2, each only when that
         // seat's hasOneCityLeft is false.
         if (!GameCanvas.playerWarlords[1].hasOneCityLeft()) {
            GameCanvas.playerWarlords[0].cities.addElement(GameCanvas.playerWarlords[1].cities.lastElement());
            GameCanvas.playerWarlords[1].cities.removeElement(GameCanvas.playerWarlords[1].cities.lastElement());
            ((CityObject)GameCanvas.playerWarlords[0].cities.lastElement()).owner = GameCanvas.playerWarlords[0].lord;
         }

         int firstSkill;
         // The skill of seat 0's last entry is captured only if isLordsWarrior allows it. It is then
         // set to -1 so it is captured once.
         if ((firstSkill = ((CityObject)GameCanvas.playerWarlords[0].cities.lastElement()).warriorId) != -1 && Skill.isLordsWarrior(GameCanvas.playerWarlords[0].lord, firstSkill)) {
            GameCanvas.warriorSlotIds[0] = firstSkill;
            ((CityObject)GameCanvas.playerWarlords[0].cities.lastElement()).warriorId = -1;
         } else {
            GameCanvas.warriorSlotIds[0] = -1;
         }

         // Whatever is now last in seat 0's list is checked for the second warrior, even when seat
         // 2 gave no city.
         if (!GameCanvas.playerWarlords[2].hasOneCityLeft()) {
            GameCanvas.playerWarlords[0].cities.addElement(GameCanvas.playerWarlords[2].cities.lastElement());
            GameCanvas.playerWarlords[2].cities.removeElement(GameCanvas.playerWarlords[2].cities.lastElement());
            ((CityObject)GameCanvas.playerWarlords[0].cities.lastElement()).owner = GameCanvas.playerWarlords[0].lord;
         }

         int secondSkill;
         if ((secondSkill = ((CityObject)GameCanvas.playerWarlords[0].cities.lastElement()).warriorId) != -1 && Skill.isLordsWarrior(GameCanvas.playerWarlords[0].lord, secondSkill)) {
            GameCanvas.warriorSlotIds[1] = secondSkill;
            ((CityObject)GameCanvas.playerWarlords[0].cities.lastElement()).warriorId = -1;
         } else {
            GameCanvas.warriorSlotIds[1] = -1;
         }

         GameCanvas.setThirdState((byte)2);
         return;
      }
      case 1:
         // A key press saves slot 1 and moves to state 4.
         if (GameCanvas.isKeyJustPressed()) {
            SaveData.saveSlot(1);
            GameCanvas.setThirdState((byte)4);
            return;
         }
         break;
      case 2:
         if (GameCanvas.isKeyJustPressed()) {
            // Clears every seat's groups before saving. resetBattle checks for these nulls.
            for (int seat = 0; seat < 3; seat++) {
               for (int group = 0; group < 2; group++) {
                  GameCanvas.playerWarlords[seat].groups[group] = null;
               }
            }

            // Saves slot 3 when both opponents have one city left, and slot 2 otherwise.
            if (GameCanvas.playerWarlords[1].hasOneCityLeft() && GameCanvas.playerWarlords[2].hasOneCityLeft()) {
               SaveData.saveSlot(3);
               GameCanvas.setThirdState((byte)4);
               return;
            }

            SaveData.saveSlot(2);
            GameCanvas.setThirdState((byte)4);
            return;
         }
         break;
      case 3: {
         boolean done;
         // humanSideWon picks which of the two tutorial pages is typed out.
         if (GameCanvas.humanSideWon) {
            GameCanvas.showLoadMenu = false;
            GameCanvas.showSoundMenu = false;
            done = GameCanvas.lordSkillSprite4.updateTyping(false, null);
         } else {
            done = GameCanvas.lordSkillSprite5.updateTyping(false, null);
         }

         // When the page is fully typed, the main state changes. The first time, tutorialDone is
         // also saved.
         if (done) {
            GameCanvas.setMainState((byte)4);
            if (!GameCanvas.tutorialDone) {
               GameCanvas.tutorialDone = true;
               SaveData.saveTutorial(GameCanvas.tutorialDone);
               return;
            }
         }
         break;
      }
      case 4:
         if (SaveData.runDialog(2)) {
            // effectSprite is released here, which is why renderCampaignResult state 4 checks for null. The
            // title image is reloaded without advancing levelIndex.
            effectSprite.release();
            effectSprite = null;
            System.gc();
            String path = seasonPaths[levelIndex];
            titleImage = new Animator(path);
            // Slot level 1 returns to subState 0, level 2 goes to mainState 3, and level 3 goes to
            // mainState 8.
            switch (SaveData.getSlotLevel()) {
            case 1:
               GameCanvas.setSubState((byte)0);
               return;
            case 2:
               GameCanvas.setMainState((byte)3);
               return;
            case 3:
               GameCanvas.setMainState((byte)8);
               break;
            default:
               break;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Draws the campaign result: a banner, and for each seat its signed points, score and a badge
    * for its last city. States 0 to 2 draw the numbers 5 pixels to the right of the positions used
    * in state 4, which also draws the save dialog. State 3 draws a tutorial page.
    */
   public static void renderCampaignResult(Graphics graphics) {
      switch (GameCanvas.getThirdState()) {
      case 0:
      case 1:
      case 2:
         // Frame 1 is drawn when the winner is neither seat 0 nor its partner, and frame 0 when
         // seat 0's side won.
         if (winnerSeat != 0 && winnerSeat != GameCanvas.playerWarlords[0].partnerSeat) {
            effectSprite.drawFrame(graphics, 120, 320, 1);
         } else {
            effectSprite.drawFrame(graphics, 120, 320, 0);
         }

         for (int seat = 0; seat < 3; seat++) {
            // The points shown match the settlement: pointValue, doubled for the landlord, with
            // the sign icon chosen by whether the seat's side won.
            drawNumberWithIcon(graphics, winnerSeat == seat || winnerSeat == GameCanvas.playerWarlords[seat].partnerSeat, pointValue * (GameCanvas.playerWarlords[seat].isLandlord ? 2 : 1), slotRects[GameCanvas.playerWarlords[seat].lord][2] + 5,
                  slotRects[GameCanvas.playerWarlords[seat].lord][1]);
            drawNumber(graphics, GameCanvas.playerWarlords[seat].score, slotRects[GameCanvas.playerWarlords[seat].lord][0] + 5, slotRects[GameCanvas.playerWarlords[seat].lord][3]);
            CityObject last;
            // Values 20, 30 and 40 select badge frames 2, 3 and 4. Other values draw no badge.
            if ((last = (CityObject)GameCanvas.playerWarlords[seat].cities.lastElement()).value == 20) {
               effectSprite.drawFrame(graphics, slotRects[GameCanvas.playerWarlords[seat].lord][4] - 15, slotRects[GameCanvas.playerWarlords[seat].lord][5] - 25, 2);
            } else if (last.value == 30) {
               effectSprite.drawFrame(graphics, slotRects[GameCanvas.playerWarlords[seat].lord][4] - 15, slotRects[GameCanvas.playerWarlords[seat].lord][5] - 25, 3);
            } else if (last.value == 40) {
               effectSprite.drawFrame(graphics, slotRects[GameCanvas.playerWarlords[seat].lord][4] - 15, slotRects[GameCanvas.playerWarlords[seat].lord][5] - 25, 4);
            }
         }
         break;
      case 3: {
         renderBackgroundPieces(graphics);

         for (int seat = 1; seat < 3; seat++) {
            GameCanvas.playerWarlords[seat].drawSeatSprite(graphics);
         }

         if (GameCanvas.humanSideWon) {
            byte frame = GameCanvas.lordSkillSprite4.getSpeaker();
            // The speaker value minus 10 picks the frame drawn above the dialog.
            GameCanvas.jiaoxueImage.drawFrame(graphics, 120, 260, frame - 10);
            GameCanvas.lordSkillSprite4.paintDialog(graphics, true);
            return;
         }

         byte frame = GameCanvas.lordSkillSprite5.getSpeaker();
         GameCanvas.jiaoxueImage.drawFrame(graphics, 120, 260, frame - 10);
         GameCanvas.lordSkillSprite5.paintDialog(graphics, true);
         return;
      }
      case 4:
         if (effectSprite == null) {
            return;
         }

         // Same banner choice as states 0 to 2.
         if (winnerSeat != 0 && winnerSeat != GameCanvas.playerWarlords[0].partnerSeat) {
            effectSprite.drawFrame(graphics, 120, 320, 1);
         } else {
            effectSprite.drawFrame(graphics, 120, 320, 0);
         }

         for (int seat = 0; seat < 3; seat++) {
            drawNumberWithIcon(graphics, winnerSeat == seat || winnerSeat == GameCanvas.playerWarlords[seat].partnerSeat, pointValue * (GameCanvas.playerWarlords[seat].isLandlord ? 2 : 1), slotRects[GameCanvas.playerWarlords[seat].lord][2],
                  slotRects[GameCanvas.playerWarlords[seat].lord][1]);
            drawNumber(graphics, GameCanvas.playerWarlords[seat].score, slotRects[GameCanvas.playerWarlords[seat].lord][0], slotRects[GameCanvas.playerWarlords[seat].lord][3]);
            CityObject last;
            if ((last = (CityObject)GameCanvas.playerWarlords[seat].cities.lastElement()).value == 20) {
               effectSprite.drawFrame(graphics, slotRects[GameCanvas.playerWarlords[seat].lord][4] - 15, slotRects[GameCanvas.playerWarlords[seat].lord][5] - 25, 2);
            } else if (last.value == 30) {
               effectSprite.drawFrame(graphics, slotRects[GameCanvas.playerWarlords[seat].lord][4] - 15, slotRects[GameCanvas.playerWarlords[seat].lord][5] - 25, 3);
            } else if (last.value == 40) {
               effectSprite.drawFrame(graphics, slotRects[GameCanvas.playerWarlords[seat].lord][4] - 15, slotRects[GameCanvas.playerWarlords[seat].lord][5] - 25, 4);
            }
         }

         SaveData.drawDialog(graphics);
         break;
      default:
         break;
      }
   }

   /**
    * Draws value one digit at a time, placing each glyph after the width of the previous one. It
    * does nothing if digitFont is not loaded.
    */
   private static void drawNumber(Graphics graphics, int value, int x, int y) {
      if (digitFont == null) {
         return;
      }

      String text = "" + value;
      int drawX = x;

      // digit glyphs start at frame 31
      for (int index = 0; index < text.length(); index++) {
         // '0' is character 48, so the digit '7' uses frame 38.
         int frame = 31 + (text.charAt(index) - 48);
         digitFont.drawFrame(graphics, drawX, y, frame);
         drawX += digitFont.getFrameWidth(frame);
      }
   }

   /**
    * Same digit drawing as drawNumber, with a leading icon: frame 42 when positive is true and
    * frame 41 otherwise. For example, a win of 24 draws frames 42, 33 and 35.
    */
   private static void drawNumberWithIcon(Graphics graphics, boolean positive, int value, int x, int y) {
      if (digitFont == null) {
         return;
      }

      String text = "" + value;
      int drawX = x;
      if (positive) {
         digitFont.drawFrame(graphics, drawX, y, 42);
         drawX += digitFont.getFrameWidth(42);
      } else {
         digitFont.drawFrame(graphics, drawX, y, 41);
         drawX += digitFont.getFrameWidth(41);
      }

      for (int index = 0; index < text.length(); index++) {
         int frame = 31 + (text.charAt(index) - 48);
         digitFont.drawFrame(graphics, drawX, y, frame);
         drawX += digitFont.getFrameWidth(frame);
      }
   }

   /**
    * Advances the HUD animations each frame and runs the selection timer. For example, once
    * skipNextTurn turns false, blinkTimer is at 9, and the selection clears on the tenth call
    * after that.
    */
   public static void updateEffects() {
      frameImage.update(true);
      effectImageA.update(true);
      effectImageB.update(true);
      // Both effects are moved back to their fixed HUD spots on every call.
      effectImageA.setPosition(60, 60);
      effectImageB.setPosition(130, 60);
      if (PlayerSeat.skipNextTurn) {
         blinkTimer = 10;
      }

      if (blinkTimer > 0) {
         blinkTimer--;
         return;
      }

      selectedSlot = -1;
      selectedType = -1;
      selectedVariant = -1;
   }

   public static void updateTitle() {
      // titleImage is null until loadResources or resetBattle loads it.
      if (titleImage != null) {
         titleImage.update(true);
      }
   }

   /**
    * Only battle mode loads the two tutorial pages, entries 3 and 4 of the same file with the same
    * layout, that updateCampaignResult state 3 types out.
    */
   private static void loadTutorial() {
      if (GameCanvas.battleMode) {
         GameCanvas.lordSkillSprite4 = new PageRenderer();
         GameCanvas.lordSkillSprite4.load("/jiaoxue.bin", 3);
         GameCanvas.lordSkillSprite4.setLayout(4, 14, 72, 240);
         GameCanvas.lordSkillSprite5 = new PageRenderer();
         GameCanvas.lordSkillSprite5.load("/jiaoxue.bin", 4);
         GameCanvas.lordSkillSprite5.setLayout(4, 14, 72, 240);
      }
   }

   /**
    * Loads the images that the render methods use without null checks, so it must run before any
    * of them draws. levelIndex advances here as in resetBattle: from -1 it reaches 0, and the
    * title loaded here makes the next resetBattle keep that background.
    */
   public static void loadResources() {
      backgroundImage = new Animator("/kuang");
      String path = seasonPaths[levelIndex += levelIndex >= seasonPaths.length - 1 ? -levelIndex : 1];
      titleImage = new Animator(path);
      titleImage.setAction(0, true);
      frameImage = new Animator("/kuang");
      effectImageA = new Animator("/kuang");
      effectImageA.setAction(20, true);
      effectImageB = new Animator("/kuang");
      effectImageB.setAction(21, true);
      cardImage = new Animator("/wujiangka");
      // effectSprite is loaded through GameUtil.loadAnimator with its current value and
      // spriteLoader, and updateCampaignResult state 4 releases it.
      effectSprite = GameUtil.loadAnimator("/shenglitongji", effectSprite, spriteLoader);
      // The card image's action follows the current chapterIndex.
      cardImage.setAction(GameCanvas.chapterIndex, true);
      loadTutorial();
   }

   private static void checkMenuKey() {
      int subState = GameCanvas.getSubState();
      int thirdState = GameCanvas.getThirdState();
      // The menu key is checked only in subState 2 with thirdState 0, subState 3 with thirdState 3, or
      // any other subState.
      if (subState == 2 && thirdState != 0) {
         return;
      }

      if (subState == 3 && thirdState != 3) {
         return;
      }

      // Clears the draw-once flags so the whole screen repaints behind the menu, sets the music
      // entry from musicOn, resets the cursor, starts action 4 on the scroll, clears the soft keys
      // and switches to subState 7.
      if (GameCanvas.isKeyPressed(65536)) {
         GameCanvas.showMainMenu = false;
         GameCanvas.showSubMenu = false;
         GameCanvas.showSaveMenu = false;
         GameCanvas.showPartyMenu = false;
         GameCanvas.showHelpMenu = false;
         GameCanvas.showRecordMenu = false;
         GameCanvas.showOptionMenu = false;
         GameCanvas.showInfoMenu = false;
         GameCanvas.showSoundMenu = false;
         GameCanvas.showLoadMenu = false;
         GameCanvas.partyMenu[1] = GameCanvas.musicOn ? 5 : 6;
         GameCanvas.partyCursor = 0;
         GameCanvas.juanzhouFrame.setAction(4, true);
         GameCanvas.drawSoftKeys(GameCanvas.screenGraphics, -1, -1);
         GameCanvas.setSubState((byte)7);
      }
   }
}
