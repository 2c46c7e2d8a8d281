/*
 * Exercises save slots through the title, slot screen and stage loader. It starts new games, saves
 * via requestSavePrompt and a confirm, reads slots back, continues after game over and reloads
 * stored titles. Each slot is the record store "shanhaiyouxia" plus its index, and hasRecord tells
 * whether it holds any record. get and set reach GameCanvas fields on canvas by reflection. The
 * assertions rely on the screen states these flows reach: 18 for the slot screen, 21 for the
 * story, 7 for play, 9 for game over and 5 for the title.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends GameTest {

    /** Player x of a new game in chapter 0, and the village save point's x (script0.bin). */
    static final int START_X = 500 << 8, SAVE_POINT_X = 430 << 8;

    @Test
    public void savedSlotContinuesWhereSavedAndAnEmptySlotStartsANewGame() throws Exception {
        startNewGame(0);
        assertEquals(0, GameCanvas.chapterId);
        // Positions are pixels shifted left 8, so START_X is 500 << 8 = 128000.
        assertEquals(START_X, player().posX);
        set("gold", 777);
        DialogueData.level = 5;
        DialogueData.addItem(32, 1);
        // Moved away from START_X, so the reload below proves the position came from the save.
        player().posX = SAVE_POINT_X;
        saveAtSavePoint();
        // Saving in the village leaves gold untouched.
        assertEquals(777, get("gold"));

        openSlotScreen();
        assertTrue(((boolean[]) get("archiveUsed"))[0]);
        press(FIRE); // slot 1 in use: 读取 / 删除
        press(FIRE); // 读取
        // Reading a slot leaves the loader in state 2, so enterStage keeps its progress.
        enterStage();
        assertEquals(0, GameCanvas.chapterId);
        assertEquals(777, get("gold"));
        assertEquals(5, DialogueData.level);
        assertTrue(DialogueData.hasItem(32));
        assertEquals(SAVE_POINT_X, player().posX);

        // a new game after a continue starts from the new-game values, not the loaded position
        startNewGame(1);
        assertEquals(START_X, player().posX);
        assertEquals(0, get("gold"));
        assertFalse(DialogueData.hasItem(32));
    }

    @Test
    public void savingOutsideTheVillageCosts500GoldAndNeedsThem() throws Exception {
        startNewGame(2);
        GameCanvas.chapterId = 102;
        // screenState is not 2 here, so enterStage restarts the loader at step 0 for chapter 102.
        enterStage();
        set("gold", 600);
        GameCanvas.requestSavePrompt();
        frame();
        press(RIGHT); // 否 closes
        press(FIRE);
        assertFalse(hasRecord(2));
        set("gold", 499);
        // 499 is below the 500 cost, so the save fails, gold stays, and the failure text is
        // queued.
        saveAtSavePoint();
        assertFalse(hasRecord(2));
        assertEquals(499, get("gold"));
        assertTrue(java.util.Arrays.asList((String[]) get("messageQueue")).contains("\u5b58\u50a8\u5931\u8d25\u91d1\u5e01\u4e0d\u8db3\u3002"));
        dismissMessages();
        set("gold", 600);
        saveAtSavePoint();
        // 600 - 500 = 100.
        assertEquals(100, get("gold"));

        set("gold", 0);
        // Zeroed so that reading slot 3 has to restore the saved 100.
        openSlotScreen();
        // From the cursor on slot 1, one UP lands on slot 3, the store written above.
        press(UP); // slot 3
        press(FIRE);
        press(FIRE);
        enterStage();
        assertEquals(102, GameCanvas.chapterId);
        assertEquals(100, get("gold"));
    }

    @Test
    public void gameOverContinueReloadsTheSlotOrElseReturnsToTheTitle() throws Exception {
        startNewGame(0);
        set("gold", 321);
        saveAtSavePoint();
        set("gold", 0);
        dieAndDeclineRevive();
        press(SOFT_RIGHT); // 继续游戏
        enterStage();
        assertEquals(321, get("gold"));

        // With slot 0's store gone, continuing has nothing to read and goes back to the title.
        RecordStore.deleteRecordStore("shanhaiyouxia0");
        dieAndDeclineRevive();
        press(SOFT_RIGHT);
        assertEquals(5, GameCanvas.screenState);
    }

    @Test
    public void unlockedTitlesAreStoredAndReadWhileLoading() throws Exception {
        // Deleting the store first means only unlockTitle(5) writes it. Clearing the flag in
        // memory afterwards means the final assertion can pass only by reading the store.
        RecordStore.deleteRecordStore("shanhaiyouxia_Title");
        DialogueData.titleUnlocked[5] = false;
        DialogueData.unlockTitle(5);
        DialogueData.titleUnlocked[5] = false;
        toTitle();
        set("loadProgress", 0);
        GameCanvas.screenState = 6;
        for (int i = 0; i < 100 && GameCanvas.screenState == 6; i++) {
            frame();
        }
        assertTrue(DialogueData.titleUnlocked[5]);
    }

    /** Back to the title as 返回主菜单 does. */
    static void toTitle() throws Exception {
        call("resetGameSession");
    }

    /** Title → 开始游戏 → the slot screen, cursor on slot 1. */
    static void openSlotScreen() throws Exception {
        toTitle();
        press(FIRE);
        assertEquals(18, GameCanvas.screenState);
        set("saveSlot", 0);
    }

    /** Clears the slot, starts a new game there, skips the story and loads chapter 0. */
    static void startNewGame(int slot) throws Exception {
        try {
            // Deleting a store that doesn't exist throws, which a fresh slot may do; that
            // exception is ignored.
            RecordStore.deleteRecordStore("shanhaiyouxia" + slot);
        } catch (Exception e) {
        }
        dismissMessages();
        openSlotScreen();
        // One DOWN per slot index: slot 2 takes two presses.
        for (int i = 0; i < slot; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(21, GameCanvas.screenState);
        // The right soft key skips the story at state 21.
        press(SOFT_RIGHT);
        enterStage();
        assertEquals(7, GameCanvas.screenState);
    }

    /** Runs the stage loader (state 2) until play starts. */
    static void enterStage() throws Exception {
        // If the loader is already running, its progress is kept; otherwise it restarts from
        // loadStep 0.
        if (GameCanvas.screenState != 2) {
            GameCanvas.screenState = 2;
            set("loadStep", 0);
        }
        for (int i = 0; i < 200 && GameCanvas.screenState != 7; i++) {
            frame();
        }
    }

    /** What touching a save point does, then 是. */
    static void saveAtSavePoint() throws Exception {
        dismissMessages();
        GameCanvas.requestSavePrompt();
        frame();
        press(FIRE);
    }

    /** Pages through the pending messages and dialogue until none is left. */
    static void dismissMessages() throws Exception {
        // Only while in play, and capped at 40 presses, so it cannot press through other screens.
        for (int i = 0; i < 40 && GameCanvas.screenState == 7
                && (GameCanvas.actionLock || get("messageShown") == Boolean.TRUE); i++) {
            press(FIRE);
        }
    }

    /** HP 0 → dying → revive offer (Purchase.start(3)) → 否 → game-over screen. */
    static void dieAndDeclineRevive() throws Exception {
        dismissMessages();
        DialogueData.currentHp = 0;
        player().setAction(13, 1);
        for (int i = 0; i < 400 && GameCanvas.screenState != 9; i++) {
            // Declines each revive offer that opens, and runs plain frames otherwise, until game
            // over or 400 iterations.
            if (field(Purchase.class, "active").getBoolean(null)) {
                press(SOFT_RIGHT);
            } else {
                frame();
            }
        }
        assertEquals(9, GameCanvas.screenState);
        assertEquals(true, get("playerDefeated"));
    }

    static boolean hasRecord(int slot) throws Exception {
        // Opening with create true makes a missing slot count as zero records instead of throwing.
        RecordStore store = RecordStore.openRecordStore("shanhaiyouxia" + slot, true);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n > 0;
    }

    static Object get(String name) throws Exception {
        // Field.get ignores its object argument for static fields, so this reaches statics such as
        // gold as well as instance fields.
        return field(GameCanvas.class, name).get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(GameCanvas.class, name).set(canvas, value);
    }
}
