/*
 * Keeps game progress in three 140-byte records of one record store, plus a two-byte tutorial
 * record, and drives a scroll-image dialog shown around saving. openStores has to run first: it
 * makes the slot buffers, tops up the stores to their record counts and loads the dialog text.
 * loadSlots and loadTutorial copy records into those buffers. saveSlot writes GameCanvas state
 * into slots[slotIndex] and stores it, and restoreSlot reads it back in the same order. The
 * slotIndex chosen through setSlot is shared by save, restore and the getters that take no slot
 * argument.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SaveData implements GameData {
    static Animator scrollImage;
    static PageRenderer textPanel;
    static boolean textShown;
    static byte textIndex;
    static boolean saved;
    static byte[][] slots;
    static byte[] tutorialState;
    static byte slotIndex;

    /**
     * Writes both flags into record 1, which openStores creates if the store is empty. Any
     * exception returns false and leaves saved unchanged.
     */
    static boolean saveTutorial(boolean tutorialDone) {
        try {
            tutorialState[0] = (byte) (tutorialDone ? 1 : 0);
            tutorialState[1] = (byte) (GameCanvas.endingShown ? 1 : 0);
            RecordStore store = RecordStore.openRecordStore("TutroState", true);
            store.setRecord(1, tutorialState, 0, tutorialState.length);
            store.closeRecordStore();
            saved = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Byte layout: 0 used flag, 1 tutorial-done flag, 2 firstRun, 3 level, 4 count of cities in the
     * current chapter, 5 chapter, 6 human-side-won flag. After these come warrior ids, then per warlord a
     * big-endian score and one type per group, then warlord 0's warriorCount, then three bytes
     * per city. restoreSlot reads this in the same order, and the total must fit in 140 bytes.
     */
    static boolean saveSlot(int level) {
        // wptr counts the seven fixed header bytes written below, so it reaches 7 where the
        // warrior ids begin.
        int wptr = 0;
        byte[] slot = slots[slotIndex];
        ++wptr;
        slot[0] = 1;
        slot = slots[slotIndex];
        ++wptr;
        slot[1] = (byte) (GameCanvas.tutorialDone ? 1 : 0);
        slot = slots[slotIndex];
        ++wptr;
        slot[2] = (byte) (GameCanvas.firstRun ? 1 : 0);
        slot = slots[slotIndex];
        ++wptr;
        slot[3] = (byte) level;

        int row;

        int i = 0;
        // Counts the cities whose owner equals chapterIndex.
        for (row = 0; row < GameCanvas.cityObjects.length; ++row) {
            if (GameCanvas.cityObjects[row].owner == GameCanvas.chapterIndex) {
                ++i;
            }
        }

        slot = slots[slotIndex];
        ++wptr;
        slot[4] = (byte) i;
        slot = slots[slotIndex];
        ++wptr;
        slot[5] = GameCanvas.chapterIndex;
        slot = slots[slotIndex];
        ++wptr;
        slot[6] = (byte) (GameCanvas.humanSideWon ? 1 : 0);

        int col;
        for (row = 0; row < GameCanvas.warriorSlotIds.length; ++row) {
            slots[slotIndex][wptr++] = (byte) GameCanvas.warriorSlotIds[row];
        }

        for (row = 0; row < GameCanvas.playerWarlords.length; ++row) {
            PlayerSeat seat = GameCanvas.playerWarlords[row];
            // Score is stored high byte first. Example: 300 is stored as 1, 44.
            slots[slotIndex][wptr++] = (byte) (seat.score >> 8 & 255);
            slots[slotIndex][wptr++] = (byte) (seat.score & 255);

            for (col = 0; col < seat.groups.length; ++col) {
                // An empty group is stored as -1, which restoreSlot turns back into null.
                slots[slotIndex][wptr++] = (byte) (seat.groups[col] == null ? -1 : seat.groups[col].type);
            }
        }

        slots[slotIndex][wptr++] = GameCanvas.playerWarlords[0].warriorCount;

        // The loop bound comes from cityTable but indexes cityObjects, so cityObjects needs at
        // least that many entries.
        for (row = 0; row < cityTable.length; ++row) {
            CityObject city = GameCanvas.cityObjects[row];
            slots[slotIndex][wptr++] = (byte) city.cityIndex;
            slots[slotIndex][wptr++] = city.owner;
            slots[slotIndex][wptr++] = (byte) city.warriorId;
        }

        try {
            RecordStore store = RecordStore.openRecordStore("SanGuoDouDiZhu", true);
            // Record ids start at 1, so slot i lives in record i + 1.
            store.setRecord(slotIndex + 1, slots[slotIndex], 0, slots[slotIndex].length);
            store.closeRecordStore();
            saved = true;
            GameCanvas.hasPlayerSave = hasAnySave();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies record i into slots[i - 1], so the store can hold no more than three records.
     */
    static void loadSlots() {
        try {
            RecordStore store = RecordStore.openRecordStore("SanGuoDouDiZhu", true);
            int count = store.getNumRecords();

            for (int i = 1; i <= count; ++i) {
                store.getRecord(i, slots[i - 1], 0);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static void loadTutorial() {
        try {
            RecordStore store = RecordStore.openRecordStore("TutroState", true);
            store.getRecord(1, tutorialState, 0);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static void openStores() {
        scrollImage = new Animator("/juanzhou1");
        textPanel = new PageRenderer();
        textPanel.load("/RMS.bin", 0);

        try {
            slots = new byte[3][140];
            RecordStore store = RecordStore.openRecordStore("SanGuoDouDiZhu", true);
            int numRecords = store.getNumRecords();

            int i;
            // Adds only the missing records, so existing saves keep their bytes. New records have
            // a used flag of 0.
            for (i = numRecords; i < 3; ++i) {
                byte[] rec = new byte[140];
                rec[0] = 0;
                store.addRecord(rec, 0, rec.length);
            }

            store.closeRecordStore();
            tutorialState = new byte[2];
            RecordStore store2 = RecordStore.openRecordStore("TutroState", true);
            // These loops run only when the store is empty, adding a single record.
            for (i = numRecords = store2.getNumRecords(); i < 1; ++i) {
                store2.addRecord(tutorialState, 0, tutorialState.length);
            }

            store2.closeRecordStore();

            store = RecordStore.openRecordStore("smsData", true);
            for (i = numRecords = store.getNumRecords(); i < 1; ++i) {
                store.addRecord(GameCanvas.feeSentCounts, 0, GameCanvas.feeSentCounts.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static void setSlot(byte slot) {
        slotIndex = slot;
    }

    private static boolean slotFirstRun() {
        return slots[slotIndex][2] == 1;
    }

    static boolean isTutorialDone() {
        return tutorialState[0] == 1;
    }

    static int getSlotLevel() {
        byte level;
        // The stored byte is sign-extended, so levels above 127 would read back as negative.
        return level = slots[slotIndex][3];
    }

    static int getSlotLord(int slot) {
        return slots[slot][5];
    }

    static int getSlotCount(int slot) {
        return slots[slot][4];
    }

    static boolean isSlotUsed(int slot) {
        return slots[slot][0] == 1;
    }

    static boolean hasAnySave() {
        for(int i = 0; i < 3; ++i) {
            if (slots[i][0] == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reading starts at byte 5, so the level and city count stay in the slot and are read through
     * their getters. The two increments bring rptr to 7, where saveSlot began the warrior ids.
     */
    static void restoreSlot() {
        int rptr = 5;
        GameCanvas.firstRun = slotFirstRun();
        byte[] slot = slots[slotIndex];
        ++rptr;
        GameCanvas.chapterIndex = slot[5];
        slot = slots[slotIndex];
        ++rptr;
        GameCanvas.humanSideWon = slot[6] == 1;

        int i;
        for (i = 0; i < GameCanvas.warriorSlotIds.length; ++i) {
            GameCanvas.warriorSlotIds[i] = slots[slotIndex][rptr++];
        }

        for (i = 0; i < GameCanvas.playerWarlords.length; ++i) {
            PlayerSeat seat;
            (seat = GameCanvas.playerWarlords[i]).isHuman = i == 0;
            seat.lord = turnOrder[GameCanvas.chapterIndex][i];
            // The low byte is masked so that its sign does not spread into the high byte. Example:
            // 1 and 44 give 300.
            seat.score = (short) (slots[slotIndex][rptr++] << 8 | slots[slotIndex][rptr++] & 0xff);

            for (int j = 0; j < seat.groups.length; ++j) {
                byte type;
                if ((type = slots[slotIndex][rptr++]) == -1) {
                    seat.groups[j] = null;
                } else {
                    seat.groups[j] = new Skill(type, i);
                }
            }
        }

        GameCanvas.playerWarlords[0].warriorCount = slots[slotIndex][rptr++];

        for (i = 0; i < cityTable.length; ++i) {
            CityObject city = GameCanvas.cityObjects[i];
            // The first byte is the city index that init receives. Because arguments are read left
            // to right, owner is read next and warriorId last. The cityTable row is picked by the
            // city's cityIndex field as it stands before init runs.
            byte cityIndex = slots[slotIndex][rptr++];
            city.init(slots[slotIndex][rptr++], cityTable[city.cityIndex][1], cityTable[city.cityIndex][2], cityIndex, cityTable[city.cityIndex][4], slots[slotIndex][rptr++]);
        }

        PlayerSeat.rebuildCities = true;
        // When firstRun is set, the first two warrior ids are replaced from defaultWarriors for the
        // human's seat.
        if (GameCanvas.firstRun) {
            GameCanvas.warriorSlotIds[0] = defaultWarriors[GameCanvas.playerWarlords[0].lord][0];
            GameCanvas.warriorSlotIds[1] = defaultWarriors[GameCanvas.playerWarlords[0].lord][1];
        }

    }

    /**
     * A key press resets scrollImage action 0, clears textShown and saved, and returns true.
     * Otherwise it stores index and shows the text once scrollImage.update reports true.
     */
    static boolean runDialog(int index) {
        if (GameCanvas.isKeyJustPressed()) {
            scrollImage.setAction(0, true);
            textShown = false;
            saved = false;
            return true;
        } else {
            textIndex = (byte) index;
            textShown = scrollImage.update(false);
            return false;
        }
    }

    static void drawDialog(Graphics canvas) {
        scrollImage.paint(canvas, 120, 220);
        if (textShown) {
            // A wrap width of 14 cells gives 168 pixels from x = 65.
            textPanel.drawWrapped(canvas, textIndex, 65, 155, 14);
        }

    }
}
