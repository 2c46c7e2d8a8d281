/*
 * A single MIDP Canvas runs the game: showAndStart starts a thread whose run loop repaints about
 * every 50 ms, and each paint turns buffered keys into once-per-press bits, then draws and updates
 * the screen chosen by screenState. Screens hand over by assigning screenState and resetting
 * sub-state fields such as actionMode, confirmStep or loadStep. Static hooks such as
 * startDialogue, addMessage and requestSavePrompt let other classes raise overlays that state 7
 * shows before it updates the map. Images load lazily per stage and releaseImages drops them on
 * each switch, and progress is written field by field to one record store per save slot plus a
 * title store.
 */
package main;

import app.engine.Drawable;
import app.engine.GameData;
import app.engine.RandomUtil;
import app.engine.ScreenDraw;
import app.engine.ScreenNavigator;
import app.engine.TextPager;
import app.engine.TileMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏主类
 */
public final class GameCanvas extends Canvas implements Drawable, Runnable {
    /**
     * This refers to the most recently constructed canvas. It is set only in the constructor.
     * Single canvas instance; flushFrame repaints through it, so it must be set before run()
     * reaches a frame.
     */
    private static GameCanvas instance;
	/**
	 * Plays the background tracks. Every call here passes either "menu" or "gate" with the
	 * arguments true and 1. The track is stopped when the canvas is hidden, when the pause menu
	 * opens and at the start of each stage load.
	 */
	private ScreenNavigator musicPlayer = new ScreenNavigator();
	/**
	 * The one MapScroller instance, used for the per-frame refreshCells and the updateCells that
	 * follows a stage load; everything else on MapScroller is reached through its static members.
	 */
	private static MapScroller scroller = new MapScroller();
	/**
	 * Index into MapScroller.cells of the player-controlled cell. updateStage sets it to 0, or to
	 * 8 for chapter 701 and 5 for chapter 702. saveGame writes that cell's posX and posY, so it
	 * must point at a loaded cell whenever a save happens.
	 */
	public static int activeIndex;
	/**
	 * Set equal to activeIndex at each stage start; nothing else in this class changes it.
	 */
	public static int cameraTarget;
	public static boolean cameraMoved;
	/**
	 * Splash phase written by run(). It is 1 while the first startup image is up and 2 after the
	 * first 300 ms wait, which is when case 1 of paint switches to logoImage and starts counting
	 * splashTimer toward state 3.
	 */
	private static int initStep;
	/**
	 * A frame counter whose meaning depends on the screen. In state 9 a value of 0 means the map
	 * background still has to be drawn under the popup. In state 17 it is the horizontal slide
	 * offset of the tab labels, moving in steps of 8 up to plus or minus 40.
	 */
	public static int screenFrames;
	/**
	 * One-based cursor shared by the title menu, where it runs from 1 to mainMenuItems.length, and
	 * the pause menu, where it indexes menuActions from 1 to menuActions.length - 3. buildMenuList
	 * and resetGameSession set it back to 1 as either menu is entered.
	 */
	private static int cursorIndex = 1;
	/** 绘图句柄 */
	public static Graphics graphics;
	/**
	 * Raw key mask written from the key event callbacks and read once per paint. keyPressed and
	 * keyRepeated replace it with the single key's mask rather than OR-ing into it, so while two
	 * keys are held only the most recent press is seen.
	 */
	private static int keyState;
	/**
	 * Bits that are set now but were not set in the previous frame. Every isKeyPressed call tests
	 * this, so a key held across many frames reports a press only in its first frame.
	 */
	public static int keysPressed;
	/**
	 * Snapshot of keyState taken at the start of the previous paint. It serves both the edge test
	 * and keyReleased, which uses it to decide whether a release can be applied to keyState
	 * directly.
	 */
	public static int keysDown;
	/**
	 * Masks of keys released before any paint saw them down. Keeping these apart lets a press and
	 * a release that both fall between two frames still produce one frame of keysPressed; after
	 * that frame keyState is cleared.
	 */
	private static int releasedKeys;
	/**
	 * While above zero, keyPressed and keyRepeated ignore input. run() lowers it by one on each
	 * unpaused loop pass and clearInputState sets it, so clearInputState(5) drops presses for
	 * about five frames.
	 */
	private static int keyLockTimer;
	/**
	 * The active screen. paint has cases for 1, 2, 3, 5 to 9, 11, 16 to 22, 24 and 25, and any
	 * other value draws nothing. The value 0 ends the loop in run(), which then stops the music
	 * and destroys the MIDlet.
	 */
	public static int screenState = 1;
	/**
	 * Set by hideNotify and cleared by showNotify. While it is true, run() skips flushing frames
	 * and paint returns at once after consuming key releases.
	 */
	public static boolean paused;
	/**
	 * Set together with paused in hideNotify and cleared in showNotify; run() only waits out the
	 * 50 ms frame time while it is false.
	 */
	private static boolean needRedraw;
	/**
	 * Player sprite sheet. loadLevelImages loads it when null and releaseImages drops it, so it is
	 * read again on every stage load.
	 */
	public static Image heroImage;
	/**
	 * Per-instance menu and HUD images. loadImages fetches statLabelImage, moneyImage and
	 * headImage for the menu screens, while loadLevelImages fetches skillImage and keyImage for
	 * the status bar. releaseImages clears all of them, so each set is present only after its
	 * loader has run since the last release.
	 */
	private Image statLabelImage;
	private Image skillImage;
	private Image keyImage;
	private Image headImage;
	private Image moneyImage;
	/**
	 * Shared images filled by loadImages: the digit strip used by drawNumber, the quest status
	 * icons, the arrow strip drawn beside tabs and quantities, and the tab frame. They are cleared
	 * by releaseImages, so the menu screens call loadImages before drawing.
	 */
	private static Image numberImage;
	private static Image questStatusImage;
	private static Image arrowImage;
	private static Image tabFrameImage;
	/**
	 * There are fixed slots for 14 NPC images. Indexing past 13 throws.
	 */
	public static Image[] npcImages = new Image[14];
	/**
	 * magicDoorImage is loaded for every stage by loadLevelImages, doorImage only for chapter 501,
	 * and bgImage for every chapter except 0, 608, 609 and 610.
	 */
	public static Image magicDoorImage;
	public static Image doorImage;
	public static Image bgImage;
	/**
	 * There are fixed slots for ten enemy images.
	 */
	public static Image[] enemyImages = new Image[10];
	/**
	 * Startup images. run() loads all four before the splash; the loading screen drops the last
	 * three at loadProgress 1, and resetGameSession reloads splashImage when the title is shown
	 * again after releaseImages has cleared it.
	 */
	private static Image splashImage;
	private static Image bboxImage;
	private static Image logoImage;
	private static Image kingImage;
	/**
	 * Stage images filled by loadLevelImages for the chapters that use them and cleared by
	 * releaseImages. When loaded, bossImages slot n holds /boss(n+1).png.
	 */
	public static Image savePointImage;
	public static Image spikeImage;
	public static Image[] bossImages = new Image[7];
	public static boolean returnToVillage = false;
	/**
	 * Set true at the start of chapter 701 and when dialogue 22 ends, and false at the start of
	 * every other stage load.
	 */
	public static boolean inCutscene = false;
	/**
	 * Raised when dialogues 13, 65, 66 and 70 end, together with skipFrame, and cleared at steps 0
	 * and 2 of updateStage.
	 */
	public static boolean stageChangeRequested = false;
	/**
	 * Suffix appended to pause menu label 2. State 9 rebuilds it from soundEnabled at the top of
	 * every frame, so the other text runPauseAction assigns on a toggle is replaced one frame
	 * later.
	 */
	private static String soundLabel = "";
	/**
	 * Save menu sub-state: 0 picks a slot, 1 offers load or delete for a used slot, and 2 confirms
	 * the deletion. It is reset to 0 whenever the title menu is confirmed and when the state 3
	 * screen ends.
	 */
	private static int archiveStep;
	/**
	 * These pause-menu action codes are looked up by position, so reordering them changes which
	 * action each slot maps to.
	 */
	private static int[] pauseMenuActions = { 39, 1, 2, 3, 4, 5, 35, 36 };
	static boolean exitRequested = false;
	private static byte menuState = 0;
	static boolean isActive = true;
	static int invincibleTimer;
	/** 持有金币。 */
	private static int gold;
	/**
	 * Points at pauseMenuActions once buildMenuList has run; the pause menu navigation and
	 * selection code reads only this alias.
	 */
	private static int[] menuActions;
	/**
	 * Action code chosen from menuActions by handleNavigationKeys, or -1 after buildMenuList and
	 * resetGameSession. runPauseAction looks only at its low 16 bits.
	 */
	private static int pendingAction;
	/**
	 * Number of cursor-reachable entries without the hidden bit, counted by buildMenuList. With
	 * more than one, the cursor moves and a key confirms. With exactly one, handleNavigationKeys
	 * picks the last entry on every frame. With zero, it also runs that action at once.
	 */
	private static int enabledCount;
	/**
	 * Counts frames flushed inside waitFrame; nothing else reads it.
	 */
	private static int frameCount;
	/**
	 * System time taken just before each run-loop repaint. The loop spins until 50 ms have passed
	 * since it, so a frame that takes 30 ms to draw is followed by about 20 ms of waiting, and one
	 * that takes 70 ms by none.
	 */
	private long frameStart;
	/**
	 * Step counter of the loading screen (state 6), raised once per frame. The progress bar is 176
	 * * loadProgress / 16 pixels wide, so step 8 draws 88 pixels.
	 */
	private static int loadProgress;
	/**
	 * Current stage id: the hundreds choose the area and the remainder the section. It names the
	 * files /script<id>.bin and /p<id>.DAT, picks the tile sheet and the music, and is the first
	 * int of a save. Level select tests for -1 before overwriting it.
	 */
	public static int chapterId;
	/**
	 * Whether music plays. The startup prompt, the settings page and pause action 3 change it, and
	 * stage loads, resumes, the ending and returns to the title check it before starting a track.
	 */
	private static boolean soundEnabled = true;
	/**
	 * Page shown by state 11: 2 for settings, 3 for the help text and 4 for the about text. Title
	 * rows 3 to 5 set it from the cursor, and pause action 4 sets 3.
	 */
	private static byte infoPage;
	/** 是否正在显示弹出对话框。 */
	public static boolean messageShown = false;
	/**
	 * Whether drawKeyHints shows the digits stored by showKeyHints. A negative value passed to
	 * showKeyHints, which every stage load does, or resetAllState hides them.
	 */
	private static boolean keyHintsShown = false;
	/**
	 * Set by requestSavePrompt. State 7 shows the save question ahead of every overlay except a
	 * skipped frame and the ending, and clears the flag once either answer is given.
	 */
	private static boolean savePromptPending = false;
	/**
	 * Set when quest 44 is handed in. State 7 shows one question in chapter 0 and another
	 * elsewhere that uses item 53 on yes, clearing the flag on either answer.
	 */
	public static boolean itemPromptPending = false;
	/**
	 * While it is set, the next unskipped state 7 frame frees all images, restarts the menu track
	 * and moves to the ending story in state 16; state 16 clears it when the story finishes.
	 */
	public static boolean endingReached;
	/**
	 * Stage-load step used by updateStage, taken in the order 0, 1, 2, 6, 7 and 8. Step 8 resets
	 * it to 0, as do the game-over reload, resetGameSession and resetAllState.
	 */
	private int loadStep;
	/**
	 * Width in pixels of each wipe bar. It starts at 0, grows during step 6 and shrinks during
	 * step 7, ending at -1 after a full load.
	 */
	private int wipeWidth;
	/**
	 * Loading tips, one shown per stage load. tipIndex moves to the next at step 8 and wraps after
	 * the twelfth, and resetAllState sets it back to 0.
	 */
	private String[] tipTexts;
	private int tipIndex;
	static int eventCode = 0;
	/**
	 * Slot stores are named by appending 0, 1 or 2 to this prefix; the unlocked titles use a
	 * separate store.
	 */
	private String recordPrefix;
	/**
	 * True once loadGame has read a whole save. It keeps the opening dialogue 17 at chapter 0 from
	 * playing for a loaded game, and resetAllState clears it.
	 */
	static boolean loadedFromSave = false;
	/**
	 * Bytes of the current stage's script, read by loadScript and passed together with its length
	 * to MapScroller.load.
	 */
	private static byte[] scriptData;
	/**
	 * Cursor on the extras list, 0 or 1, matching its two selectable rows.
	 */
	private int extrasCursor;
	/**
	 * Extras page: 0 for the list, 1 for the title gallery and 2 for the tips text.
	 */
	private int extrasPage;
	/**
	 * Index of the selected map into mapNames, levelIds and mapStates, from 0 to 8. It is saved
	 * with the game and decides whether the scene title adjusts the section number.
	 */
	public static int mapIndex = 0;
	/**
	 * These entries line up by index with levelIds and mapStates, nine entries each.
	 */
	public static String[] mapNames = { "\u8f69\u8f95\u90e8\u843d", "\u96f7\u9e23\u6cfd", "\u6012\u5ca9\u5c71", "\u9b3c\u602a\u68ee\u6797", "\u4f0f\u9b54\u5c71", "\u8ff7\u96fe\u6797\u9053", "\u6606\u4ed1\u5bc6\u5883", "\u6606\u4ed1\u5c71", "\u51b0\u5bab\u6bbf" };
	private int[] levelIds;
	/**
	 * Entry 0 differs from the other eight, which all start at 10. The array has one entry per map
	 * name.
	 * per-level state: 10 is locked, 2..9 cycles while highlighted, 0 once entered
	 */
	static byte[] mapStates = { 0, 10, 10, 10, 10, 10, 10, 10, 10 };
	/**
	 * Set by addMessage and cleared by state 7 once every queued message has been read. While it
	 * is set, map updates stop and only the first filled slot of messageQueue is drawn.
	 */
	static boolean actionLock = false;
	/**
	 * Ten slots of pending messages. A slot is freed only when the player pages past its last
	 * page, and addMessage drops a message when all ten are full.
	 */
	private static String[] messageQueue = { null, null, null, null, null, null, null, null, null, null };
	/**
	 * Shop NPC menus: entry 0 is the heading and the rest are the choices. initShopMenu and
	 * initEquipMenu insert a quest entry when asked, so the array length (4 against 3, 5 against
	 * 4) tells the handlers which row does what.
	 */
	private String[] itemShopMenu;
	private String[] equipShopMenu;
	static boolean confirmMode = false;
	/**
	 * Quest id picked in the quest list, or -1 after resetAllState.
	 */
	static int selectedId = -1;
	/** 二级界面编号。 */
	private int actionMode;
	/** 标签名称数组 */
	private String[] categoryNames;
	/** 当前标签索引 */
	private int tabIndex;
	private int[] portableShopPrices;
	private String[] itemDescriptions;
	private byte itemShopStep;
	/**
	 * Sub-step of the upgrade tab, one of 1, 11 or 101; the tab's row 1 presets it to 101.
	 */
	private byte upgradeStep;
	/** 菜单中当前选中项。 */
	private int quantity;
	// shop sub-state: 0 item list, 1 quantity entry, 2 confirmation
	/** 合成界面子状态。
		0：选择合成方式，1：材料说明，2：金币说明，
		3：材料合成确认，4：金币合成确认，5：金币不足，6：合成结束 */
	private int confirmStep;
	/**
	 * Sub-step of the item popup in the second item category: 0 asks use or discard, 2 confirms
	 * the discard, and 1 assigns the item to itemKey1 or itemKey3.
	 */
	private int itemAction;
	/**
	 * Headings for the recipe screens. Row 0 is blank because drawListDialog takes it as the
	 * heading, and rows 1 to 5 head the five recipe groups, so mode 4 shows detailLines[quantity +
	 * 1] for group quantity.
	 */
	private String[] detailLines;
	/** 提示消息字符串 */
	private static String statusMessage;
	/**
	 * Save slot 0 to 2 chosen in the save menu; later saves from the map and the game-over reload
	 * use the same slot.
	 */
	private static int saveSlot;
	/**
	 * Whether each of the three slots holds a record. It is filled from hasSaveSlot when the
	 * title's first row is confirmed, and a slot's flag is cleared after deletion.
	 */
	private boolean[] archiveUsed;
	/**
	 * Step of the startup sound prompt in state 8: 0 waits one frame, 1 shows the prompt, and
	 * either answer resets it to 0.
	 */
	private int soundPromptStep;
	/**
	 * The five pause menu labels, in the same order as actions 1 to 5; label 2 gets soundLabel
	 * appended when drawn.
	 */
	private static String[] menuLabels;
	/**
	 * Set by enterGameOver and cleared by resetGameSession and at stage start; it switches state 9
	 * from the pause popup to the game-over screen.
	 */
	private static boolean playerDefeated;
	/**
	 * Half the height of the visible pause popup. It jumps between 0 and the full value fontHeight
	 * * (menuLabels.length + 1) / 2 in one frame; with a 12-pixel font that is 12 * 6 / 2 = 36, a
	 * clip 72 pixels tall centred on y 102.
	 */
	private int popupHalfHeight;
	/**
	 * 0 while the pause popup is opening or open, and 1 while it closes before the chosen action
	 * runs.
	 */
	private byte popupState;
	/**
	 * Whether state 11 was opened from a running game. It is true after any stage start and false
	 * after returning to the title, and it decides whether state 11's back key leads to the pause
	 * menu or to the title.
	 */
	private boolean fromGame;
	/**
	 * Makes the next state 7 frame draw nothing. It is set together with stageChangeRequested when
	 * some dialogues end, so the map is not drawn for one frame after the change is requested.
	 */
	private static boolean skipFrame;
	/**
	 * Frames the scene name has been shown since the stage started; the name is drawn while it is
	 * at most 30, so for 31 frames.
	 */
	private int sceneTitleTimer;
	/**
	 * Four decimal digits stored by showKeyHints, lowest first. Each value from 1 to 5 selects
	 * keyHintLabels[value - 1], while 0 or a negative value draws nothing.
	 */
	private static int[] keyHints;
	/**
	 * Cell above which the key hints are drawn, taken from activeIndex when showKeyHints is
	 * called.
	 */
	private static int keyHintCell;
	private String[] keyHintLabels;
	/**
	 * Ten message slots stored as pairs: [0] is nonzero while the slot is in use and [1] is its
	 * display time in frames. queueMessage claims the first slot whose [0] is 0.
	 */
	private static int[][] messageTimers;
	/**
	 * Text for each of the ten messageTimers slots, at the same index.
	 */
	private static String[] messageTexts;
	/**
	 * Slot most recently filled by queueMessage, used to space out messages that arrive close
	 * together.
	 */
	private static int lastMessageIndex;
	/**
	 * Remaining cooldowns of the skills on hotkeys 7 and 9. setCooldown starts one at 14, and
	 * drawStatusBar lowers each by one whenever intervalElapsed(10) fires and draws an overlay
	 * that many pixels tall. Moving a skill between keys carries its cooldown along.
	 */
	public static int leftCooldown;
	public static int rightCooldown;
	private int intervalCount;
	/**
	 * Nonzero once a pause entry has been chosen (handleNavigationKeys sets 3). It stays set while
	 * the popup closes and is reset to 0 after the action runs.
	 */
	private static int menuSelect;
	/**
	 * Title menu entries, indexed by cursorIndex - 1. Rows 1 to 6 lead to the save menu, the
	 * extras screen, info pages 2 to 4 and state 0.
	 */
	private String[] mainMenuItems;
	private int animFrame;
	/**
	 * Frame counter for the logo phase of the splash; run() starts it at -8.
	 */
	private int splashTimer;
	/**
	 * Dialogue currently or last shown. It is -1 after a stage start, so startDialogue's repeat
	 * check does not suppress the stage's first dialogue.
	 */
	private static int dialogId;
	/**
	 * Index into dialogTexts of the line on screen.
	 */
	private static int dialogLine;
	/**
	 * Which text set the dialogue came from, and which side effects run when it ends: 0 scripted,
	 * 1 quest accept, 2 quest hand-in.
	 */
	private static int dialogType;
	/**
	 * Lines of the current dialogue; set to null as soon as the last line has been read.
	 */
	private static String[] dialogTexts;
	/**
	 * Highlighted confirm-dialog button, 0 for the left and 1 for the right. It is reset to 0
	 * after every answer, so the dialog after an answer opens on the left button.
	 */
	private int buttonFocus;
	
        /**
         * Sets the per-instance tables, switches to full-screen drawing, records this canvas as
         * the instance flushFrame repaints, and opens the menu track. The game thread is not
         * started here; showAndStart does that.
         */
        public GameCanvas() {
            super();
        new DialogueData();
        final String[] mainMenuTexts = { "\u9000\u51fa\u6e38\u620f? ", "\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6311\u6218\u6a21\u5f0f", "\u6e38\u620f\u79d8\u7c4d", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
        // Twelve loading tips shown in turn, one per stage load, wrapped to the screen width by
        // updateStage step 1.
        this.tipTexts = new String[] { "\u4eba\u7269\u5c5e\u6027\u83dc\u5355\u4e2d\uff0c\u6309\u786e\u5b9a\u952e\u53ef\u66f4\u6539\u4eba\u7269\u79f0\u53f7\u3002",
                "NPC\u5934\u4e0a\u6709\u60ca\u53f9\u53f7\uff0c\u4ee3\u8868\u6709\u65b0\u7684\u5185\u5bb9\uff0c\u5343\u4e07\u522b\u9519\u8fc7\u3002",
                "\u4efb\u52a1\u4e2d\u83dc\u5355\uff0c\u53ef\u67e5\u770b\u5df2\u63a5\u4efb\u52a1\u4fe1\u606f\u53ca\u8fdb\u5ea6\u3002",
                "\u5211\u5929\u5904\u63d0\u4f9b\u88c5\u5907\u7684\u5347\u7ea7\u548c\u4e70\u5356\u3002",
                "\u5929\u4e66\u83dc\u5355\u4e2d\uff0c\u53ef\u5408\u6210\u9ad8\u7b49\u7269\u54c1\u3002",
                "\u6280\u80fd\u83dc\u5355\u4e2d\uff0c\u53ef\u8bbe\u7f6e\u5df2\u5b66\u6280\u80fd\u4f7f\u7528\u5feb\u6377\u952e\uff087\u952e\u62169\u952e\uff09\u3002",
                "\u6309\u4f4f5\u952e\u6216\u786e\u5b9a\u952e\u4e0d\u653e\uff0c\u80fd\u8fde\u7eed\u653b\u51fb\u654c\u4eba\u3002",
                "\u9053\u5177\u83dc\u5355\u4e2d\uff0c\u53ef\u67e5\u770b\uff0c\u4f7f\u7528\u548c\u4e22\u5f03\u6240\u6709\u7c7b\u578b\u7269\u54c1\u3002",
                "\u5173\u95ed\u58f0\u97f3\u6e38\u620f\u8fd0\u884c\u66f4\u52a0\u6d41\u7545\u3002",
                "\u88c5\u5907\u83dc\u5355\u4e2d\uff0c\u53ef\u66f4\u6362\u4eba\u7269\u8eab\u4e0a\u4e0d\u540c\u7c7b\u578b\u88c5\u5907\u3002",
                "\u795e\u519c\u5904\u63d0\u4f9b\u9053\u5177\u4e70\u5356\u3002",
                "\u5173\u5361\u4e2d\u6389\u843d\u7684\u4efb\u4f55\u7269\u54c1\uff0c\u5728\u795e\u519c\u90a3\u91cc\u53ef\u4ee5\u4e70\u4e2a\u597d\u4ef7\u94b1\u3002" };
        this.tipIndex = 0;
        // Changing this prefix changes every slot store's name, so saves written under the old
        // prefix are no longer found.
        this.recordPrefix = "shanhaiyouxia";
        this.extrasCursor = 0;
        this.extrasPage = 0;
        // This has one id per entry of mapNames and mapStates, nine in all, with index 0 mapped to 0.
        // Keep the three arrays the same length and order.
        this.levelIds = new int[] { 0, 101, 201, 301, 205, 401, 105, 501, 601 };
        this.actionMode = 0;
        // Seven tab names for state 17. drawTabBar shows the neighbours with wrap-around, so index
        // 0's left neighbour is 6 and index 6's right neighbour is 0.
        this.categoryNames = new String[] { "\u79d8\u5b9d", "\u4eba\u7269", "\u88c5\u5907", "\u9053\u5177", "\u6280\u80fd", "\u5929\u4e66", "\u4efb\u52a1" };
        this.tabIndex = 0;
        // Prices of the portable shop's seven items, matched to itemDescriptions by index.
        this.portableShopPrices = new int[] { 1000, 2000, 10000, 15000, 3000, 3000, 5000 };
        // Descriptions for the seven portable-shop rows, indexed by the selected row like the
        // prices.
        this.itemDescriptions = new String[] { "\u53ea\u9700\u82b1\u8d391000\u91d1\u5e01\u4fbf\u53ef\u8d2d\u4e70\u4e00\u5f20\u5956\u5238\u3002100%\u51e0\u7387\u4e2d\u5956\uff01\u5956\u91d1\u6700\u9ad8\u989d\u5ea6\u4e94\u767e\u4e07\u91d1\u5e01\uff01\u8fd8\u7b49\u4ec0\u4e48\uff0c\u8d76\u5feb\u8bd5\u8bd5\u81ea\u5df1\u89c9\u5f97\u8fd0\u6c14\u5427\uff01",
                "\u4f7f\u7528\u540e\uff0c\u5728\u975e\u5f3a\u5236\u6218\u6597\u65f6\u4f7f\u7528\u53ef\u7acb\u523b\u56de\u5230\u8f69\u8f95\u90e8\u843d\u3002",
                "\u4e07\u5251\u5f52\u5b97\uff1a\u5251\u672f\u7684\u6700\u9ad8\u5883\u754c\uff0c\u4f7f\u7528\u65f6\u65e0\u6570\u5251\u6c14\u653b\u51fb\u654c\u4eba\u3002",
                "\u5fa1\u5251\u98de\u884c\uff1a\u811a\u8e0f\u4ed9\u5251\uff0c\u7075\u7a7a\u98de\u884c\uff0c\u4e09\u5343\u4e16\u754c\uff0c\u4efb\u541b\u9a70\u9a8b\u3002",
                "\u4f7f\u7528\u540e\uff0c\u653b\u51fb\u529b+5\uff0c\u6c38\u4e45\u63d0\u5347\u3002",
                "\u4f7f\u7528\u540e\uff0c\u9632\u5fa1\u529b+5\uff0c\u6c38\u4e45\u63d0\u5347\u3002",
                "\u4ed9\u4e39\uff0c\u77ac\u95f4\u6fc0\u53d1\u4f7f\u7528\u8005\u6f5c\u80fd\uff0c\u4f7f\u5176\u80fd\u529b\u5927\u5e45\u63d0\u5347\u3002\u9632\u5fa1\u529b+4\uff0c\u66b4\u51fb+3\uff0c\u6c38\u4e45\u63d0\u5347\u3002" };
        this.itemShopStep = 0;
        this.upgradeStep = 0;
        this.quantity = 0;
        this.confirmStep = 0;
        this.itemAction = 0;
        this.detailLines = new String[] { "", "\u79d8\u836f\u5f55", "\u795e\u5175\u5f55", "\u5934\u76d4\u5f55", "\u94e0\u7532\u5f55", "\u6cd5\u5b9d\u5f55" };
        // One flag per save slot, matching the three slots drawSaveMenu lays out.
        this.archiveUsed = new boolean[] { false, false, false };
        this.soundPromptStep = 0;
        this.popupHalfHeight = 0;
        this.popupState = 0;
        this.sceneTitleTimer = 0;
        // Labels for key hint values 1 to 5; value v draws entry v - 1.
        this.keyHintLabels = new String[] { "-2-", "-4-", "-8-", "-6-", "-5-" };
        final String[] loadingTips = { "\u79d8\u7c4d\u67e5\u770b\u89d2\u8272\u4fe1\u606f",
                "\u88c5\u5907\u79f0\u53f7\u53ef\u6709\u7279\u6548",
                "\u9053\u5177\u53ef\u5728\u795e\u519c\u5904\u51fa\u552e",
                "\u7528\u56de\u57ce\u5377\u53ef\u8282\u7701\u65f6\u95f4",
                "\u5408\u6210\u7684\u88c5\u5907\u6709\u8f83\u597d\u7684\u5c5e\u6027",
                "\u6280\u80fd\u9700\u8981\u8bbe\u7f6e\u5feb\u6377\u952e\u4f7f\u7528",
                "\u9047\u5230\u7ef3\u7d22\u53ef\u4ee5\u6500\u722c",
                "\u836f\u54c1\u5728\u9053\u5177\u7684\u8f85\u52a9\u680f\u91cc",
                "\u79d8\u7c4d\u67e5\u770b\u4efb\u52a1\u4fe1\u606f" };
        this.intervalCount = 0;
        this.mainMenuItems = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7279\u522b\u5185\u5bb9", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
        this.animFrame = 0;
        this.splashTimer = 0;
        final String[] npcLines = { "\u963f\u5f25\u9640\u4f5b\u2026\u2026\u63a5\u4e0b\u6765\u8981\u5e72\u4ec0\u4e48\u5462\uff1f",
                "\u6211\u53ef\u4ee5\u4e3a\u6b66\u5668\u5347\u7ea7\uff0c\u8ba9\u5b83\u53d1\u6325\u66f4\u5927\u7684\u5a01\u529b\u3002\u5f53\u4f60\u7684\u6b66\u529f\u8fbe\u5230\u4e00\u5b9a\u6c34\u5e73\u540e\uff0c\u6211\u53ef\u4ee5\u5e26\u4f60\u8fdb\u5165\u6728\u4eba\u5df7\u8bd5\u7ec3\uff0c\u4f7f\u4f60\u7684\u6b66\u529f\u66f4\u4e0a\u4e00\u5c42\u697c\u3002",
                "\u8fd9\u91cc\u662f\u5c11\u6797\u7684\u94f8\u7ec3\u79d8\u7c4d\uff0c\u53ea\u8981\u6709\u7d20\u6750\uff0c\u5c31\u53ef\u4ee5\u5408\u6210\u6b66\u5668\u3002",
                "\u5728\u8fd9\u91cc\u5b66\u4e60\u6218\u6597\u7684\u57fa\u672c\u65b9\u6cd5\uff0c\u518d\u5f00\u59cb\u8fdb\u884c\u6e38\u620f\u6bd4\u8f83\u597d\u3002" };
        this.buttonFocus = 0;
        // Full-screen mode gives the canvas the whole display for the fixed 176 by 204 layout that
        // every screen here draws to.
        setFullScreenMode(true);
        GameCanvas.instance = this;
        // The menu music is prepared last, after every field above has its starting value.
        this.musicPlayer.open("menu", true, 1);
    }
	
	// Adds gold; reaching 10000 and 100000 reports milestones 4 and 5
	static void addCoins(final int n) {
        // gold is raised before either comparison, so one call that crosses both thresholds (for
        // example 9000 + 100000) requests titles 4 and 5 together, and every later call while gold
        // stays that high requests them again.
        if ((GameCanvas.gold += n) >= 10000) {
            DialogueData.unlockTitle(4);
        }
        if (GameCanvas.gold >= 100000) {
            DialogueData.unlockTitle(5);
        }
    }
	
	/**
	 * Prepares the menu, shop and quest screens. It first calls releaseImages(false), which also
	 * drops the stage images and every sprite sheet's image, so each caller that later returns to
	 * the map reloads them with loadLevelImages and applyImage. The first image that fails stops
	 * the rest silently, leaving them null.
	 */
	private void loadImages() {
        try {
               releaseImages(false);
            if (GameCanvas.arrowImage == null) {
                GameCanvas.arrowImage = Image.createImage("/point.png");
            }
            if (GameCanvas.numberImage == null) {
                GameCanvas.numberImage = Image.createImage("/num.png");
            }
            if (this.moneyImage == null) {
                this.moneyImage = Image.createImage("/money.png");
            }
            if (GameCanvas.tabFrameImage == null) {
                GameCanvas.tabFrameImage = Image.createImage("/kuang1.png");
            }
            if (GameCanvas.questStatusImage == null) {
                GameCanvas.questStatusImage = Image.createImage("/tash.png");
            }
            if (this.statLabelImage == null) {
                this.statLabelImage = Image.createImage("/cool2.png");
            }
            if (this.headImage == null) {
                this.headImage = Image.createImage("/head0.png");
            }
        }
        catch (Exception ex) {}
    }
	
	static {
        final String[] statLabels = { "\u751f\u547d", "\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb" };
        GameCanvas.saveSlot = 0;
        GameCanvas.menuLabels = new String[] { "\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u6e38\u620f\u58f0\u97f3", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f" };
        GameCanvas.skipFrame = false;
        GameCanvas.keyHints = new int[] { 0, 0, 0, 0 };
        GameCanvas.keyHintCell = 0;
        // Ten [in-use, frames] pairs for queueMessage, matching the ten entries of messageTexts.
        GameCanvas.messageTimers = new int[10][2];
        GameCanvas.messageTexts = new String[] { null, null, null, null, null, null, null, null, null, null };
        GameCanvas.leftCooldown = 0;
        GameCanvas.rightCooldown = 0;
    }

    /**
     * Loads the hero sheet, the tile sheet for chapterId and the images that stage id uses, then
     * images every stage uses. Each slot is filled only when null, and callers release first, so
     * after releaseImages the listed files are read again. An id with no case, such as 104, gets
     * only the common images, and the first failure prints a trace and skips the rest.
     */
    private void loadLevelImages(final int id) {
        try {
            if (heroImage == null)
                heroImage = Image.createImage("/zhujiao1.png");
            // chapterId / 100 picks the tile file, shifted by one: 0 to 99 give /level1_tile.png,
            // 205 gives /level3_tile.png and 601 gives /level7_tile.png. The 400s reuse
            // /level4_tile.png like the 300s.
            if (GameCanvas.chapterId / 100 == 4) {
                TileMap.loadTileImage("/level4_tile.png");
            } else {
                TileMap.loadTileImage(new StringBuffer().append("/level").append(GameCanvas.chapterId / 100 + 1)
                        .append("_tile.png").toString());
            }
            // Slot n of enemyImages, bossImages and npcImages holds the file numbered n + 1,
            // except npcImages[0] under 609. Stages sharing a layout share a case: 105 and 106,
            // 301 and 302, 502 and 503, 604 and 605.
            switch (id) {
                case 0:
                    if (GameCanvas.savePointImage == null)
                        GameCanvas.savePointImage = Image.createImage("/save.png");
                    // Fills npcImages[0..8] from "/npc1.png" to "/npc9.png"; the file number is
                    // always the index plus one.
                    for (int i = 0; i < 9; i++) {
                        if (GameCanvas.npcImages[i] == null) {
                            GameCanvas.npcImages[i] = Image.createImage
                                    (new StringBuffer().append("/npc").append(i + 1)
                                            .append(".png").toString());
                        }
                    }
                    break;
                case 101:
                    if (GameCanvas.enemyImages[4] == null)
                        GameCanvas.enemyImages[4] = Image.createImage("/enemy5.png");
                    if (GameCanvas.enemyImages[8] == null)
                        GameCanvas.enemyImages[8] = Image.createImage("/enemy9.png");
                    break;
                case 102:
                    if (GameCanvas.enemyImages[4] == null)
                        GameCanvas.enemyImages[4] = Image.createImage("/enemy5.png");
                    if (GameCanvas.enemyImages[1] == null)
                        GameCanvas.enemyImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.savePointImage == null)
                        GameCanvas.savePointImage = Image.createImage("/save.png");
                    break;
                case 103:
                    if (GameCanvas.enemyImages[0] == null)
                        GameCanvas.enemyImages[0] = Image.createImage("/enemy1.png");
                    break;
                case 105:
                case 106:
                    if (GameCanvas.enemyImages[0] == null)
                        GameCanvas.enemyImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.enemyImages[8] == null)
                        GameCanvas.enemyImages[8] = Image.createImage("/enemy9.png");
                    if (GameCanvas.savePointImage == null)
                        GameCanvas.savePointImage = Image.createImage("/save.png");
                    if (GameCanvas.spikeImage == null)
                        GameCanvas.spikeImage = Image.createImage("/dici.png");
                    break;
                case 107:
                    if (GameCanvas.bossImages[3] == null)
                        GameCanvas.bossImages[3] = Image.createImage("/boss4.png");
                    if (GameCanvas.npcImages[1] == null)
                        GameCanvas.npcImages[1] = Image.createImage("/npc2.png");
                    break;
                case 201:
                    if (GameCanvas.enemyImages[5] == null)
                        GameCanvas.enemyImages[5] = Image.createImage("/enemy6.png");
                    if (GameCanvas.enemyImages[9] == null)
                        GameCanvas.enemyImages[9] = Image.createImage("/enemy10.png");
                    break;
                case 202:
                    if (GameCanvas.enemyImages[1] == null)
                        GameCanvas.enemyImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.enemyImages[5] == null)
                        GameCanvas.enemyImages[5] = Image.createImage("/enemy6.png");
                    if (GameCanvas.savePointImage == null)
                        GameCanvas.savePointImage = Image.createImage("/save.png");
                    break;
                case 203:
                    if (GameCanvas.enemyImages[1] == null)
                        GameCanvas.enemyImages[1] = Image.createImage("/enemy2.png");
                    break;
                case 205:
                    if (GameCanvas.enemyImages[0] == null)
                        GameCanvas.enemyImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.enemyImages[5] == null)
                        GameCanvas.enemyImages[5] = Image.createImage("/enemy6.png");
                    if (GameCanvas.spikeImage == null)
                        GameCanvas.spikeImage = Image.createImage("/dici.png");
                    break;
                case 206:
                    if (GameCanvas.enemyImages[1] == null)
                        GameCanvas.enemyImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.enemyImages[5] == null)
                        GameCanvas.enemyImages[5] = Image.createImage("/enemy6.png");
                    if (GameCanvas.savePointImage == null)
                        GameCanvas.savePointImage = Image.createImage("/save.png");
                    if (GameCanvas.spikeImage == null)
                        GameCanvas.spikeImage = Image.createImage("/dici.png");
                    break;
                case 207:
                    if (GameCanvas.bossImages[1] == null)
                        GameCanvas.bossImages[1] = Image.createImage("/boss2.png");
                    break;
                case 301:
                case 302:
                    if (GameCanvas.enemyImages[1] == null)
                        GameCanvas.enemyImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.enemyImages[9] == null)
                        GameCanvas.enemyImages[9] = Image.createImage("/enemy10.png");
                    if (GameCanvas.savePointImage == null)
                        GameCanvas.savePointImage = Image.createImage("/save.png");
                    if (GameCanvas.spikeImage == null)
                        GameCanvas.spikeImage = Image.createImage("/dici.png");
                    break;
                case 303:
                    if (GameCanvas.bossImages[0] == null)
                        GameCanvas.bossImages[0] = Image.createImage("/boss1.png");
                    break;
                case 401:
                    if (GameCanvas.enemyImages[0] == null)
                        GameCanvas.enemyImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.enemyImages[4] == null)
                        GameCanvas.enemyImages[4] = Image.createImage("/enemy5.png");
                    if (GameCanvas.spikeImage == null)
                        GameCanvas.spikeImage = Image.createImage("/dici.png");
                    break;
                case 402:
                    if (GameCanvas.enemyImages[4] == null)
                        GameCanvas.enemyImages[4] = Image.createImage("/enemy5.png");
                    if (GameCanvas.enemyImages[1] == null)
                        GameCanvas.enemyImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.savePointImage == null)
                        GameCanvas.savePointImage = Image.createImage("/save.png");
                    if (GameCanvas.spikeImage == null)
                        GameCanvas.spikeImage = Image.createImage("/dici.png");
                    break;
                case 403:
                    if (GameCanvas.bossImages[2] == null)
                        GameCanvas.bossImages[2] = Image.createImage("/boss3.png");
                    break;
                case 501:
                    if (GameCanvas.savePointImage == null)
                        GameCanvas.savePointImage = Image.createImage("/save.png");
                    if (GameCanvas.npcImages[12] == null)
                        GameCanvas.npcImages[12] = Image.createImage("/npc13.png");
                    if (GameCanvas.npcImages[13] == null)
                        GameCanvas.npcImages[13] = Image.createImage("/npc14.png");
                    if (GameCanvas.doorImage == null)
                        GameCanvas.doorImage = Image.createImage("/door.png");
                    break;
                case 502:
                case 503:
                    if (GameCanvas.enemyImages[0] == null)
                        GameCanvas.enemyImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.spikeImage == null)
                        GameCanvas.spikeImage = Image.createImage("/dici.png");
                    break;
                case 601:
                    // Chapter 601 adds NPC files 10 to 12 in slots 9 to 11.
                    for (int i = 9; i < 12; i++) {
                        if (GameCanvas.npcImages[i] == null) {
                            GameCanvas.npcImages[i] = Image.createImage
                                    (new StringBuffer().append("/npc").append(i + 1)
                                            .append(".png").toString());
                        }
                    }
                    if (GameCanvas.savePointImage == null)
                        GameCanvas.savePointImage = Image.createImage("/save.png");
                    break;
                case 602:
                    if (GameCanvas.enemyImages[0] == null)
                        GameCanvas.enemyImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.enemyImages[1] == null)
                        GameCanvas.enemyImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.spikeImage == null)
                        GameCanvas.spikeImage = Image.createImage("/dici.png");
                    break;
                case 603:
                    if (GameCanvas.enemyImages[0] == null)
                        GameCanvas.enemyImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.enemyImages[1] == null)
                        GameCanvas.enemyImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.spikeImage == null)
                        GameCanvas.spikeImage = Image.createImage("/dici.png");
                    break;
                case 604:
                case 605:
                    if (GameCanvas.enemyImages[0] == null)
                        GameCanvas.enemyImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.enemyImages[9] == null)
                        GameCanvas.enemyImages[9] = Image.createImage("/enemy10.png");
                    if (GameCanvas.spikeImage == null)
                        GameCanvas.spikeImage = Image.createImage("/dici.png");
                    break;
                case 608:
                    if (GameCanvas.bossImages[5] == null)
                        GameCanvas.bossImages[5] = Image.createImage("/boss6.png");
                    break;
                case 609:
                    if (GameCanvas.bossImages[6] == null)
                        GameCanvas.bossImages[6] = Image.createImage("/boss7.png");
                    // Index 0 of npcImages holds "/story2.png" here rather than "/npc1.png", so
                    // whichever level loads slot 0 first decides its image until the next release.
                    if (GameCanvas.npcImages[0] == null)
                        GameCanvas.npcImages[0] = Image.createImage("/story2.png");
                    if (GameCanvas.npcImages[1] == null)
                        GameCanvas.npcImages[1] = Image.createImage("/npc2.png");
                    break;
                case 610:
                    // Chapter 610 loads /npc1.png to /npc8.png except slot 3.
                    for (int i = 0; i < 8; i++) {
                        if (i != 3 && GameCanvas.npcImages[i] == null) {
                            GameCanvas.npcImages[i] = Image.createImage
                                    (new StringBuffer().append("/npc").append(i + 1)
                                            .append(".png").toString());
                        }
                    }
                    break;
            }
            // Loaded for every chapter, including those with no case above.
            if (GameCanvas.magicDoorImage == null)
                GameCanvas.magicDoorImage = Image.createImage("/magicdoor.png");
            // The backdrop is skipped for chapter 0 and for chapters 608 to 610.
            if (GameCanvas.chapterId != 0 &&
                    GameCanvas.chapterId != 608 &&
                    GameCanvas.chapterId != 609 &&
                    GameCanvas.chapterId != 610 &&
                    GameCanvas.bgImage == null) {
                GameCanvas.bgImage = Image.createImage("/ceo.png");
            }
            // The status bar draws these two images in every stage.
            if (this.skillImage == null)
                this.skillImage = Image.createImage("/res.png");
            if (this.keyImage == null)
                this.keyImage = Image.createImage("/key.png");
        } catch (final Exception ex) {
            // Images after the failing one in this method stay null, and the stage still loads
            // without them.
            ex.printStackTrace();
        }
    }

    // fullReset = true resets the map scroller fully; otherwise only its sheet images are dropped.
    private void releaseImages(final boolean fullReset) {
        // Only references are cleared; the images are reclaimed by the garbage collector, which
        // the System.gc call at the end asks to run before the next batch is decoded.
        GameCanvas.heroImage = null;
        GameCanvas.savePointImage = null;
        GameCanvas.spikeImage = null;
        this.statLabelImage = null;
        this.headImage = null;
        this.moneyImage = null;
        GameCanvas.bgImage = null;
        GameCanvas.arrowImage = null;
        // Slots are nulled one by one so the arrays keep their fixed lengths of 14, 10 and 7 for
        // later index-based loading.
        for (int i = 0; i < GameCanvas.npcImages.length; i++) {
            GameCanvas.npcImages[i] = null;
        }
        for (int i = 0; i < GameCanvas.enemyImages.length; i++) {
            GameCanvas.enemyImages[i] = null;
        }
        for (int i = 0; i < GameCanvas.bossImages.length; i++) {
            GameCanvas.bossImages[i] = null;
        }
        GameCanvas.numberImage = null;
        GameCanvas.splashImage = null;
        GameCanvas.questStatusImage = null;
        this.skillImage = null;
        this.keyImage = null;
        GameCanvas.tabFrameImage = null;
        GameCanvas.magicDoorImage = null;
        // Sheet images are cleared only when no full reset is done; each entry of MapScroller.sheets
        // must be non-null here or the loop throws.
        if (fullReset) {
            MapScroller.reset();
        } else {
            for (int i = 0; i < MapScroller.sheets.length; i++) {
                MapScroller.sheets[i].image = null;
            }
        }
        // TileMap keeps its own tile images, which are dropped here as well.
        TileMap.releaseImages();
        System.gc();
    }

    /**
     * Loads the title background and returns false instead of throwing when the file cannot be
     * read, leaving splashImage as it was; callers here ignore the result.
     */
    private static boolean loadSplashImage(final String s) {
        try {
            GameCanvas.splashImage = Image.createImage(s);
            return true;
        } catch (final Exception ex) {
            return false;
        }
    }

    /**
     * Puts this canvas on the MIDlet's display and starts a new thread running run(); each call
     * starts another loop over the same static state.
     */
    public final void showAndStart() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Passing null to Display.setCurrent asks the device to move the MIDlet to the background.
     */
    public static void hide() {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    /**
     * Runs one frame: computes the key edges, checks the suspend and purchase overlays, then
     * dispatches on screenState. All drawing goes through the static graphics field, which is set
     * only for the duration of this call.
     */
    public final void paint(Graphics g) {
        // keys that went down since the previous frame
        keysPressed = ~keysDown & keyState;
        // Storing this snapshot makes the next frame's test compare against this frame, so a key
        // held for three frames sets its keysPressed bit only in the first.
        keysDown = keyState;
        graphics = g;
        // Resets the row clip to the whole screen so a clip left by the pause popup or a helper
        // does not cut off this frame.
        ScreenDraw.clipRows(g, 0, 0, 176, 204);
        try {
            // While the suspend screen is up nothing is drawn. The key buffer is still consumed
            // here so a press made during suspension does not fire once play resumes. An offer
            // opened by Purchase.start draws over the whole screen and takes the keys until it
            // closes; the current screen waits under it.
            if (paused || Purchase.update()) {
                if (releasedKeys != 0) {
                    keyState = 0;
                }
                releasedKeys = 0;
                graphics = null;
                return;
            }
            // The label lets the message loop in state 7 leave the whole switch after drawing one
            // message.
            screens: switch (screenState) {
                // Splash. Before run sets initStep 2, bboxImage is drawn. With splashTimer
                // starting at -8, the first branch counts 9 frames up to 1 and the second 19 more
                // up to 20, so the logo stays for 28 frames before the frame that moves to state
                // 3.
                case 1:
                    {
                        graphics.setColor(-1);
                        graphics.fillRect(0, 0, 176, 204);
                        if (initStep == 2) {
                            if (logoImage != null) {
                                graphics.drawImage(logoImage, 88, 102, 3);
                            }
                            if (splashTimer <= 0) {
                                splashTimer++;
                                break;
                            }
                            if (splashTimer < 20) {
                                splashTimer++;
                                break;
                            }
                            screenState = 3;
                            break;
                        }
                        if (bboxImage != null) {
                            graphics.drawImage(bboxImage, 88, 102, 3);
                        }
                        break;
                    }
                // Stage loading runs one updateStage step per frame until step 8 switches to state
                // 7.
                case 2:
                    updateStage();
                    break;
                // Shows kingImage until intervalElapsed(10) fires. That counter is shared with the
                // status bar, so the wait lasts at most 10 frames; then the sound prompt in state
                // 8 begins with the save menu step reset.
                case 3:
                    {
                        ScreenDraw.fillScreen(graphics, 15395305);
                        if (kingImage != null) {
                            graphics.drawImage(kingImage, 88, 102, 3);
                        }
                        if (intervalElapsed(10)) {
                            screenState = 8;
                            screenFrames = 0;
                            archiveStep = 0;
                        }
                        break;
                    }
                // Title menu. Only one entry is shown at a time, mainMenuItems[cursorIndex - 1],
                // and the keys step through them.
                case 5:
                    {
                        ScreenDraw.fillScreen(graphics, 16711680);
                        ScreenDraw.clipRows(graphics, 0, 0, 176, 204);
                        graphics.drawImage(splashImage, 0, 0, 20);
                        animFrame++;
                        animFrame %= 12;
                        TextPager.drawOutlinedText(graphics, mainMenuItems[cursorIndex - 1], -1,
                                151 + (26 - Drawable.fontHeight >> 1), 15597476, 6764371, 20);
                        // 49184 is 0x8000 | 0x4020, the masks mapKeyCode returns for key codes 22
                        // and 20 (the latter including digit 5's bit 32), so any of those keys
                        // confirms.
                        if (isKeyPressed(49184)) {
                            switch (cursorIndex) {
                                // Starting a game first scans all three slots so the save menu can
                                // mark empty ones, and it resets DialogueData.selectedSlot.
                                case 1:
                                    for (int i = 0; i < archiveUsed.length; i++) {
                                        archiveUsed[i] = hasSaveSlot(i);
                                    }
                                    screenState = 18;
                                    DialogueData.selectedSlot = 0;
                                    break;
                                case 2:
                                    screenState = 25;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    {
                                        screenFrames = 0;
                                        // Cursor 3, 4 and 5 map to infoPage 2, 3 and 4, which state
                                        // 11 reads to choose the settings, help or about page.
                                        infoPage = (byte) (cursorIndex - 1);
                                        screenState = 11;
                                        break;
                                    }
                                case 6:
                                    // State 0 ends the run loop, which stops the music and
                                    // destroys the MIDlet.
                                    screenState = 0;
                                    break;
                                default:
                                    break;
                            }
                            // Cleared after any confirm so the next screen starts its own frame
                            // count and save-menu step from zero.
                            screenFrames = 0;
                            archiveStep = 0;
                        }
                        // 5140 is 1028 | 4112, the masks of key codes 1 and 2, which carry digits
                        // 2 and 4. Moving back from entry 1 wraps to entry 6, and the break keeps
                        // it to one move per frame.
                        if (isKeyPressed(5140)) {
                            if (--cursorIndex < 1) {
                                cursorIndex = mainMenuItems.length;
                            }
                            break;
                        }
                        // 10560 is 2304 | 8256, the masks of key codes 6 and 5, which carry digits
                        // 8 and 6; moving past entry 6 wraps to 1.
                        if (isKeyPressed(10560) && ++cursorIndex > mainMenuItems.length) {
                            cursorIndex = 1;
                        }
                        break;
                    }
                case 6:
                    {
                        ScreenDraw.fillScreen(graphics, 0);
                        graphics.drawImage(splashImage, 0, 0, 20);
                        TextPager.drawOutlinedText(graphics, "\u88c5\u8f7d\u4e2d......", -1,
                                151 + (26 - Drawable.fontHeight >> 1), 15597476, 6362880, 20);
                        // The bar grows with the step: step 4 draws 176 * 4 / 16 = 44 pixels and
                        // step 16 the full width.
                        int barWidth = 176 * loadProgress / 16;
                        graphics.setColor(16711680);
                        graphics.drawLine(0, 203, 176, 203);
                        graphics.setColor(16777215);
                        graphics.drawLine(0, 203, barWidth, 203);
                        // One loading step runs per frame. Step 1 drops the splash images and
                        // collects garbage, step 3 loads resources and step 15 finishes loading.
                        // Steps 0, 2 and 4..14 only redraw the bar. Any later step sends the game
                        // back to the title with screenFrames set to 1.
                        if (loadProgress != 0) {
                            if (loadProgress == 1) {
                                logoImage = null;
                                bboxImage = null;
                                kingImage = null;
                                System.gc();
                            } else if (loadProgress != 2) {
                                if (loadProgress == 3) {
                                    // Reads every sprite sheet from /a.bin into
                                    // MapScroller.sheets. The loops in releaseImages(false) and in
                                    // the menu exits walk that array, so it has to exist before
                                    // any of them runs.
                                    loadAnimations();
                                } else if (loadProgress <= 3 || loadProgress > 14) {
                                    if (loadProgress != 15) {
                                        screenFrames = 1;
                                        resetGameSession();
                                        break;
                                    }
                                    // Step 15 restores the unlocked titles from their store; on
                                    // the next frame step 16 falls into the branch above and opens
                                    // the title.
                                    loadTitleFlags();
                                }
                            }
                        }
                        loadProgress++;
                        break;
                    }
                // Map play. The checks below form a priority order: skipped frame, ending, save
                // prompt, queued messages, item prompt, dialogue, and only then the normal update.
                // Each overlay redraws the map and status bar without refreshCells, so the world
                // does not move behind it.
                case 7:
                    {
                        if (skipFrame) {
                            skipFrame = false;
                            break;
                        }
                        // Once the data-loaded flag is set, the scene is released and control
                        // passes to state 16, which plays the closing story.
                        if (endingReached) {
                            // releaseImages(true) also resets MapScroller before the story screen
                            // takes over.
                            releaseImages(true);
                            if (soundEnabled) {
                                musicPlayer.playMusic("menu", true, 1);
                            }
                            screenState = 16;
                            break;
                        }
                        if (savePromptPending) {
                            TileMap.draw(MapScroller.scrollX, MapScroller.scrollY, graphics);
                            MapScroller.refreshVisible();
                            drawStatusBar();
                            int choice;
                            if (chapterId == 0) {
                                choice = drawConfirmDialog("\u5b58\u50a8\u6e38\u620f\u8bb0\u5f55\uff1f", "\u662f", "\u5426");
                            } else {
                                choice = drawConfirmDialog("\u82b1\u8d39500\u91d1\u5e01\u5b58\u50a8\u6e38\u620f\u8bb0\u5f55\uff1f",
                                        "\u662f", "\u5426");
                            }
                            // drawConfirmDialog is read as 1 or 2 once the player decides. Any other
                            // value keeps dirty set so the prompt shows again next frame.
                            if (choice == 1) {
                                // Saving is free in chapter 0 and costs 500 gold elsewhere. With
                                // 420 gold the failure message is queued, nothing is written and
                                // the prompt still closes.
                                if (chapterId != 0) {
                                    if (gold < 500) {
                                        addMessage("\u5b58\u50a8\u5931\u8d25\u91d1\u5e01\u4e0d\u8db3\u3002");
                                    } else {
                                        gold -= 500;
                                        // Writes to the slot chosen in the save menu, replacing
                                        // its record.
                                        saveGame(saveSlot);
                                        addMessage("\u6e38\u620f\u5b58\u50a8\u6210\u529f\u3002");
                                    }
                                } else {
                                    saveGame(saveSlot);
                                    addMessage("\u6e38\u620f\u5b58\u50a8\u6210\u529f\u3002");
                                }
                                savePromptPending = false;
                                break;
                            }
                            if (choice == 2) {
                                savePromptPending = false;
                            }
                            break;
                        }
                        // Messages come from addMessage. The lowest filled slot is shown, so a
                        // message added after slot 0 is freed appears before older ones in higher
                        // slots.
                        if (actionLock) {
                            TileMap.draw(MapScroller.scrollX, MapScroller.scrollY, graphics);
                            MapScroller.refreshVisible();
                            drawStatusBar();
                            for (int i = 0; i < messageQueue.length; i++) {
                                if (messageQueue[i] != null) {
                                    ScreenDraw.drawBorderedRect(graphics, 0, 87, 176, 30, 6907220, 16635556);
                                    ScreenDraw.drawBorderedRect(graphics, 3, 90, 170, 24, 16568212, 16707534);
                                    TextPager.drawWrappedText(graphics, messageQueue[i], 6764371,
                                            176 - (174 - Drawable.font.stringWidth("\u8fdb")) + 4 >> 1,
                                            92 + (20 - Drawable.fontHeight >> 1), 176 - Drawable.font.stringWidth("\u8fdb"),
                                            Drawable.fontHeight * (24 / Drawable.fontHeight));
                                    // A press first reveals the rest of the current page if it is
                                    // still appearing, then turns pages; the slot is freed only
                                    // after its last page.
                                    if (isKeyPressed(49184)) {
                                        if (TextPager.isPageShown()) {
                                            if (!TextPager.nextPage()) {
                                                TextPager.reset(false);
                                                messageQueue[i] = null;
                                            }
                                        } else {
                                            TextPager.showAllLines();
                                        }
                                    }
                                    // one message at a time
                                    break screens;
                                }
                            }
                            // No filled slot is left, so map play resumes on the next frame.
                            actionLock = false;
                            break;
                        }
                        if (itemPromptPending) {
                            TileMap.draw(MapScroller.scrollX, MapScroller.scrollY, graphics);
                            MapScroller.refreshVisible();
                            drawStatusBar();
                            // In chapter 0 the answer leads to dialogue 73 or 74; dialogue 73
                            // ending swaps item 32 for item 33.
                            if (chapterId == 0) {
                                int choice;
                                if ((choice = drawConfirmDialog("\u662f\u5426\u4ea4\u6362\u7269\u54c1\uff1f", "\u662f", "\u5426")) == 1) {
                                    startDialogue(73, 0);
                                    itemPromptPending = false;
                                    break;
                                }
                                if (choice == 2) {
                                    startDialogue(74, 0);
                                    itemPromptPending = false;
                                }
                                break;
                            }
                            int choice;
                            // Outside chapter 0, a yes uses item 53 through DialogueData.useItem.
                            if ((choice = drawConfirmDialog("\u662f\u5426\u4f7f\u7528\u56de\u57ce\u5377\u56de\u57ce\uff1f", "\u662f",
                                    "\u5426")) == 1) {
                                DialogueData.useItem(53);
                                itemPromptPending = false;
                                break;
                            }
                            if (choice == 2) {
                                itemPromptPending = false;
                            }
                            break;
                        }
                        // Dialogue box at the bottom; dialogTexts holds the lines loaded by
                        // startDialogue.
                        if (messageShown) {
                            TileMap.draw(MapScroller.scrollX, MapScroller.scrollY, graphics);
                            MapScroller.refreshVisible();
                            drawStatusBar();
                            if (messageShown) {
                                int textColor = 2829099;
                                ScreenDraw.drawBorderedRect(graphics, 0, 154, 176, 50, 4341019, 15527124);
                                TextPager.drawWrappedText(graphics, dialogTexts[dialogLine], textColor, 3,
                                        (42 - (Drawable.fontHeight << 1) >> 1) + 204 - 47, 170, Drawable.fontHeight << 1);
                                // Same paging as the message queue. Each finished line moves on to
                                // the next, and System.gc runs between lines.
                                if (isKeyPressed(49184)) {
                                    if (TextPager.isPageShown()) {
                                        if (!TextPager.nextPage()) {
                                            TextPager.reset(false);
                                            dialogLine++;
                                            System.gc();
                                            // Side effects run only after the last line's last
                                            // page, and dialogTexts is dropped first so a new
                                            // dialogue started below is not overwritten.
                                            // dialogType 0 runs scripted events by dialogId, 1
                                            // advances a quest that was just accepted, and 2 pays
                                            // out a finished quest.
                                            if (dialogLine >= dialogTexts.length) {
                                                dialogLine = 0;
                                                messageShown = false;
                                                dialogTexts = null;
                                                switch (dialogType) {
                                                    case 0:
                                                        switch (dialogId) {
                                                            case 3:
                                                                if (soundEnabled) {
                                                                    musicPlayer.playMusic("gate", true, 1);
                                                                }
                                                                break;
                                                            case 13:
                                                                skipFrame = true;
                                                                stageChangeRequested = true;
                                                                break;
                                                            // Dialogue 18 changes cell 7's action and mirroring,
                                                            // refreshes weaponLook and mirrors the player's
                                                            // cell.
                                                            case 18:
                                                                MapScroller.cells[7].setAction(4, 1);
                                                                MapScroller.cells[7].setMirrored(true);
                                                                applyWeaponLook();
                                                                MapScroller.cells[activeIndex].setMirrored(true);
                                                                break;
                                                            case 19:
                                                                MapScroller.cells[7].setAction(0, 1);
                                                                DialogueData.addItem(32, 1);
                                                                break;
                                                            // Chains straight into dialogue 22. This works only
                                                            // because messageShown was cleared above, since
                                                            // startDialogue does nothing while a dialogue is
                                                            // shown.
                                                            case 21:
                                                                MapScroller.cells[activeIndex].setMirrored(false);
                                                                startDialogue(22, 0);
                                                                break;
                                                            // Dialogue 22 moves the player cell, starts its
                                                            // action 3 and marks the cutscene.
                                                            case 22:
                                                                MapScroller.cells[activeIndex].transferTo(0, 3);
                                                                MapScroller.cells[activeIndex].setAction(3, 1);
                                                                MapScroller.cells[activeIndex].setMirrored(false);
                                                                inCutscene = true;
                                                                break;
                                                            case 23:
                                                                applyWeaponLook();
                                                                break;
                                                            case 35:
                                                                DialogueData.setQuestState(54, 1);
                                                                DialogueData.setQuestState(55, 1);
                                                                break;
                                                            case 42:
                                                                MapScroller.cells[31].setMirrored(false);
                                                                MapScroller.cells[31].setAction(4, 1);
                                                                break;
                                                            case 43:
                                                                MapScroller.cells[24].setAction(9, 1);
                                                                break;
                                                            // Dialogues 64 and 67 shake the map with the
                                                            // argument 6.
                                                            case 64:
                                                                MapScroller.shake(6);
                                                                break;
                                                            case 65:
                                                                skipFrame = true;
                                                                stageChangeRequested = true;
                                                                break;
                                                            // 66 and 70 also lock the keys for 5 frames through
                                                            // startTransition, so the press that closed the
                                                            // dialogue does not carry into the next scene.
                                                            case 66:
                                                                skipFrame = true;
                                                                stageChangeRequested = true;
                                                                startTransition(5);
                                                                break;
                                                            case 67:
                                                                MapScroller.shake(6);
                                                                break;
                                                            case 70:
                                                                skipFrame = true;
                                                                stageChangeRequested = true;
                                                                startTransition(5);
                                                                break;
                                                            case 71:
                                                                MapScroller.cells[7].flags[3] = true;
                                                                break;
                                                            case 73:
                                                                {
                                                                    DialogueData.addItem(33, 1);
                                                                    DialogueData.removeItem(32, 1);
                                                                    break;
                                                                }
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    case 1:
                                                        // A quest already at status 2 goes to 3. Otherwise
                                                        // it is set to 2, and if getStatus still reports 1
                                                        // afterwards the quest lists are rebuilt.
                                                        if (DialogueData.getStatus(dialogId) == 2) {
                                                            DialogueData.setQuestState(dialogId, 3);
                                                        } else {
                                                            DialogueData.setQuestState(dialogId, 2);
                                                            if (DialogueData.getStatus(dialogId) == 1) {
                                                                DialogueData.refreshQuests();
                                                            }
                                                        }
                                                        // Quest dialogues 2, 7, 10, 13, 18 and 23 open
                                                        // scenes 1..6 in order. Each sets mapStates[scene] to 9
                                                        // and announces the scene by its mapNames entry.
                                                        if (dialogId == 2) {
                                                            mapStates[1] = 9;
                                                            addMessage(new StringBuffer()
                                                                    .append("\u5f00\u542f\u65b0\u573a\u666f ")
                                                                    .append(mapNames[1]).toString());
                                                            break;
                                                        }
                                                        if (dialogId == 7) {
                                                            mapStates[2] = 9;
                                                            addMessage(new StringBuffer()
                                                                    .append("\u5f00\u542f\u65b0\u573a\u666f ")
                                                                    .append(mapNames[2]).toString());
                                                            break;
                                                        }
                                                        if (dialogId == 10) {
                                                            mapStates[3] = 9;
                                                            addMessage(new StringBuffer()
                                                                    .append("\u5f00\u542f\u65b0\u573a\u666f ")
                                                                    .append(mapNames[3]).toString());
                                                            break;
                                                        }
                                                        if (dialogId == 13) {
                                                            mapStates[4] = 9;
                                                            addMessage(new StringBuffer()
                                                                    .append("\u5f00\u542f\u65b0\u573a\u666f ")
                                                                    .append(mapNames[4]).toString());
                                                            break;
                                                        }
                                                        if (dialogId == 18) {
                                                            mapStates[5] = 9;
                                                            addMessage(new StringBuffer()
                                                                    .append("\u5f00\u542f\u65b0\u573a\u666f ")
                                                                    .append(mapNames[5]).toString());
                                                            break;
                                                        }
                                                        if (dialogId == 23) {
                                                            mapStates[6] = 9;
                                                            addMessage(new StringBuffer()
                                                                    .append("\u5f00\u542f\u65b0\u573a\u666f ")
                                                                    .append(mapNames[6]).toString());
                                                        }
                                                        break;
                                                    case 2:
                                                        // The hand-in sets status 4, runs finishQuest and
                                                        // gives the reward item, then adds gold and
                                                        // experience with a message for each that is above
                                                        // zero.
                                                        DialogueData.setQuestState(dialogId, 4);
                                                        DialogueData.finishQuest(dialogId);
                                                        DialogueData.addItem(DialogueData.rewardItem(dialogId),
                                                                DialogueData.rewardCount(dialogId));
                                                        if (DialogueData.rewardGold(dialogId) > 0) {
                                                            addCoins(DialogueData.rewardGold(dialogId));
                                                            addMessage(new StringBuffer().append("\u83b7\u5f97")
                                                                    .append(DialogueData.rewardGold(dialogId))
                                                                    .append("\u91d1\u5e01").toString());
                                                        }
                                                        if (DialogueData.rewardExp(dialogId) > 0) {
                                                            DialogueData.addExp(DialogueData.rewardExp(dialogId));
                                                            addMessage(new StringBuffer().append("\u83b7\u5f97")
                                                                    .append(DialogueData.rewardExp(dialogId))
                                                                    .append("\u7ecf\u9a8c").toString());
                                                        }
                                                        // Handing in quest 44 raises the item question,
                                                        // which state 7 shows once this dialogue has closed.
                                                        if (dialogId == 44) {
                                                            itemPromptPending = true;
                                                        } else if (dialogId == 0) {
                                                            // Quest 0 also teaches skill 0 and queues four
                                                            // messages; they show after the dialogue closes,
                                                            // because actionLock is checked before messageShown.
                                                            DialogueData.learnSkill(0);
                                                            addMessage("\u5728\u968f\u8eab\u5546\u5e97\u4e2d\u53ef\u8d2d\u4e70\u5176\u5b83\u6280\u80fd\u3002");
                                                            addMessage("\u6b66\u5668\u53ef\u5728\u5211\u5929\u5904\u5347\u7ea7\u4e5f\u53ef\u9009\u62e9\u79d8\u7c4d\uff0c\u5728\u79d8\u5b9d\u754c\u9762\u4e2d\u81ea\u884c\u5347\u7ea7\u3002");
                                                            addMessage("\u79d8\u7c4d\u8fdb\u5165\u5c5e\u6027\u83dc\u5355\uff0c\u9009\u62e9\u88c5\u5907\u9009\u9879\u5bdf\u770b\u6216\u88c5\u5907\u6b66\u5668\u3002\u88c5\u5907\u53ef\u4ee5\u5728\u5211\u5929\u5904\u63d0\u5347\u7b49\u7ea7\uff0c\u6bcf\u53471\u7ea7\uff0c\u88c5\u5907\u7684\u57fa\u672c\u5c5e\u6027\u5f97\u5230\u63d0\u5347\u3002");
                                                            addMessage("\u79d8\u7c4d\u8fdb\u5165\u5c5e\u6027\u83dc\u5355\uff0c\u9009\u62e9\u6280\u80fd\u9009\u9879\u8bbe\u7f6e\u6280\u80fd\u4f7f\u7528\u5feb\u6377\u952e\uff08\u4e0d\u8bbe\u7f6e\u65e0\u6cd5\u4f7f\u7528\uff09\u3002");
                                                        } else if (dialogId == 1) {
                                                            addMessage("\u79d8\u7c4d\u8fdb\u5165\u5c5e\u6027\u83dc\u5355\uff0c\u9009\u62e9\u9053\u5177\u9009\u9879\u5728\u8f85\u52a9\u7c7b\u4e2d\u5bdf\u770b\u6216\u4f7f\u7528\u9053\u5177\u3002");
                                                        } else if (dialogId == 2) {
                                                            addMessage("\u5929\u4e66\u53ef\u7528\u4e8e\u5408\u6210\u88c5\u5907\u548c\u836f\u54c1\uff0c\u79d8\u7c4d\u8fdb\u5165\u5c5e\u6027\u83dc\u5355\uff0c\u9009\u62e9\u5929\u4e66\u9009\u9879\uff0c\u70b9\u51fb\u76f8\u5e94\u7269\u54c1\uff0c\u6536\u96c6\u8db3\u591f\u7684\u6750\u6599\u5408\u6210\u3002");
                                                        } else if (dialogId == 24) {
                                                            DialogueData.learnSkill(2);
                                                        } else if (dialogId == 43) {
                                                            DialogueData.learnSkill(1);
                                                        }
                                                        // When a follow-up exists it becomes the current
                                                        // quest and its dialogue starts at once. Every path
                                                        // through this block breaks before the title 8
                                                        // unlock and updateCurrentMainQuest at the end of the case.
                                                        if (DialogueData.hasFollowUp(dialogId)) {
                                                            DialogueData.setQuestState(
                                                                    DialogueData.currentMainQuest = DialogueData.followUpQuest(dialogId), 1);
                                                            DialogueData.startQuest(DialogueData.currentMainQuest);
                                                            startDialogue(DialogueData.currentMainQuest, 1);
                                                            if (DialogueData.extraQuest(dialogId) > 0) {
                                                                DialogueData.setQuestState(DialogueData.extraQuest(dialogId), 1);
                                                            }
                                                            // Quests 29, 35 and 38 also open side quests 65 to
                                                            // 67, 68 to 70 and 71 to 74.
                                                            if (dialogId == 29) {
                                                                DialogueData.setQuestState(65, 1);
                                                                DialogueData.setQuestState(66, 1);
                                                                DialogueData.setQuestState(67, 1);
                                                                break;
                                                            }
                                                            if (dialogId == 35) {
                                                                DialogueData.setQuestState(68, 1);
                                                                DialogueData.setQuestState(69, 1);
                                                                DialogueData.setQuestState(70, 1);
                                                                break;
                                                            }
                                                            if (dialogId == 38) {
                                                                DialogueData.setQuestState(71, 1);
                                                                DialogueData.setQuestState(72, 1);
                                                                DialogueData.setQuestState(73, 1);
                                                                DialogueData.setQuestState(74, 1);
                                                            }
                                                            break;
                                                        }
                                                        if (DialogueData.followUpQuest(dialogId) > 0) {
                                                            DialogueData.setQuestState(DialogueData.followUpQuest(dialogId), 1);
                                                        }
                                                        // Without a follow-up dialogue, quest 45 opens
                                                        // quests 76 to 80, and each of 76 to 80 unlocks
                                                        // titles 14 to 18 in order.
                                                        if (dialogId == 45) {
                                                            DialogueData.setQuestState(76, 1);
                                                            DialogueData.setQuestState(77, 1);
                                                            DialogueData.setQuestState(78, 1);
                                                            DialogueData.setQuestState(79, 1);
                                                            DialogueData.setQuestState(80, 1);
                                                        } else if (dialogId == 76) {
                                                            DialogueData.unlockTitle(14);
                                                        } else if (dialogId == 77) {
                                                            DialogueData.unlockTitle(15);
                                                        } else if (dialogId == 78) {
                                                            DialogueData.unlockTitle(16);
                                                        } else if (dialogId == 79) {
                                                            DialogueData.unlockTitle(17);
                                                        } else if (dialogId == 80) {
                                                            DialogueData.unlockTitle(18);
                                                        }
                                                        DialogueData.unlockTitle(8);
                                                        DialogueData.updateCurrentMainQuest();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    // A press while the page is still appearing shows it at once
                                    // instead of turning it.
                                    TextPager.showAllLines();
                                }
                            }
                            break;
                        }
                        // Normal play: the actors update, then the map is drawn at the scroll
                        // position.
                        scroller.refreshCells(true);
                        TileMap.draw(MapScroller.scrollX, MapScroller.scrollY, graphics);
                        // screenState is tested again because public hooks such as enterGameOver
                        // and openQuestList change it; then the HUD and the pause key wait for the
                        // next frame.
                        if (screenState == 7) {
                            MapScroller.refreshVisible();
                            if (sceneTitleTimer <= 30) {
                                sceneTitleTimer++;
                                // No scene name appears in chapters 701, 702 and 610; chapter 0
                                // shows the map name alone.
                                if (chapterId != 701 && chapterId != 702 && chapterId != 610) {
                                    String chapterLabel = "";
                                    // The section is chapterId % 100, so 203 gives 3. Maps 4 and 6
                                    // start at chapters 205 and 105, so 4 is subtracted and both
                                    // read 1.
                                    if (chapterId != 0) {
                                        chapterLabel = new StringBuffer().append(" \u7b2c ").append(chapterId % 100).append(" \u8282")
                                                .toString();
                                    }
                                    if (mapIndex == 4) {
                                        chapterLabel = new StringBuffer().append(" \u7b2c ").append(chapterId % 100 - 4).append(" \u8282")
                                                .toString();
                                    } else if (mapIndex == 6) {
                                        chapterLabel = new StringBuffer().append(" \u7b2c ").append(chapterId % 100 - 4).append(" \u8282")
                                                .toString();
                                    }
                                    TextPager.drawOutlinedText(graphics,
                                            new StringBuffer().append(mapNames[mapIndex]).append(chapterLabel).toString(), -1,
                                            204 - Drawable.fontHeight >> 1, 0, 16777215, 20);
                                }
                            }
                            drawKeyHints();
                            drawStatusBar();
                            // left soft key opens the pause menu
                            if (isKeyPressed(32768)) {
                                screenState = 9;
                                // Builds the pause entries and puts the cursor on the first
                                // enabled one; screenFrames 0 makes state 9 draw the map once
                                // underneath.
                                buildMenuList(1);
                                screenFrames = 0;
                                musicPlayer.stopMusic();
                            }
                        }
                        break;
                    }
                case 8:
                    {
                        // The first frame only advances soundPromptStep, so the sound prompt is drawn
                        // starting from the next frame.
                        switch (soundPromptStep) {
                            case 0:
                                soundPromptStep = 1;
                                break;
                            case 1:
                                ScreenDraw.fillScreen(graphics, 0);
                                graphics.drawImage(splashImage, 0, 0, 20);
                                TextPager.drawOutlinedText(graphics, "\u5173\u95ed\u97f3\u4e50\u6e38\u620f\u66f4\u52a0\u6d41\u7545", -1,
                                        204 - Drawable.fontHeight - 60, 16770143, 0, 20);
                                TextPager.drawOutlinedText(graphics, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", -1,
                                        151 + (26 - Drawable.fontHeight >> 1), 16770143, 0, 20);
                                TextPager.drawSoftKeys(graphics, "\u662f", "\u5426");
                                // Raw edge bits are tested here. Either answer goes on to loading
                                // (state 6) and resets soundPromptStep so the prompt can show again.
                                if ((keysPressed & 0x8000) != 0) {
                                    screenState = 6;
                                    // The menu track starts before soundEnabled is set, so this
                                    // call is not guarded by it.
                                    musicPlayer.playMusic("menu", true, 1);
                                    soundEnabled = true;
                                    soundPromptStep = 0;
                                    break;
                                }
                                if ((keysPressed & 0x10000) != 0) {
                                    screenState = 6;
                                    soundEnabled = false;
                                    soundPromptStep = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 9:
                    {
                        // Rebuilt every frame, so the label always matches soundEnabled.
                        soundLabel = soundEnabled ? "\uff1a\u5f00\u542f" : "\uff1a\u5173\u95ed";
                        // The map, HUD and soft keys are drawn only on frames where screenFrames
                        // is 0, which it is after entering and after each action; later frames
                        // draw only the popup.
                        if (screenFrames == 0) {
                            if (!playerDefeated) {
                                TileMap.draw(MapScroller.scrollX, MapScroller.scrollY, graphics);
                                MapScroller.refreshVisible();
                                drawStatusBar();
                            } else {
                                TileMap.draw(MapScroller.scrollX, MapScroller.scrollY, graphics);
                                MapScroller.refreshVisible();
                                TextPager.drawOutlinedText(graphics, "\u6e38\u620f\u5931\u8d25", -1, 102, 0, 16777215, 20);
                                drawStatusBar();
                            }
                            if (!playerDefeated) {
                                TextPager.drawSoftKeys(graphics, "\u786e\u8ba4", null);
                            } else {
                                TextPager.drawSoftKeys(graphics, "\u9000\u51fa", "\u7ee7\u7eed\u6e38\u620f");
                            }
                            screenFrames++;
                        }
                        if (!playerDefeated) {
                            // the pause popup opens and closes vertically around the screen centre
                            ScreenDraw.clipRows(graphics, 0, 102 - popupHalfHeight, 176, popupHalfHeight << 1);
                            // The labels are drawn, then the selected one is drawn again on top in
                            // the highlight colour.
                            drawMenuItems(88, 102);
                            drawSelectedItem(88, 102);
                            if (popupState == 0) {
                                // Opening takes one step to full size and returns for that frame.
                                // Closing steps back to 0 and resets screenFrames so the background
                                // is redrawn.
                                if (popupHalfHeight < Drawable.fontHeight * (menuLabels.length + 1) / 2) {
                                    popupHalfHeight += Drawable.fontHeight * (menuLabels.length + 1) / 2;
                                    break;
                                }
                            } else if (popupState == 1 && popupHalfHeight > 0) {
                                popupHalfHeight -= Drawable.fontHeight * (menuLabels.length + 1) / 2;
                                screenFrames = 0;
                                break;
                            }
                            // Moves the cursor and, on a confirm key, sets pendingAction and
                            // menuSelect.
                            handleNavigationKeys();
                            // These actions first close the popup. Because menuSelect stays
                            // set, the action runs on the frame popupHalfHeight reaches 0.
                            if (popupHalfHeight != 0 && menuSelect > 0 && (pendingAction == 1 || pendingAction == 2
                                    || pendingAction == 4 || pendingAction == 5 || pendingAction == 36)) {
                                popupState = 1;
                                break;
                            }
                            // Action 3 (sound) runs here without closing the popup. After any
                            // action the background is redrawn and the popup reopens.
                            if (menuSelect > 0) {
                                runPauseAction(pendingAction);
                                screenFrames = 0;
                                menuSelect = 0;
                                popupState = 0;
                            }
                            break;
                        }
                        // After a game over the first key reloads slot saveSlot and resumes
                        // play if that slot exists, otherwise it returns to the title. The other
                        // key always returns to the title.
                        if (isKeyPressed(65536)) {
                            loadStep = 0;
                            if (hasSaveSlot(saveSlot)) {
                                // Every field is reset to new-game values before loading so
                                // anything the record does not hold starts clean, then the stage
                                // reloads through state 2.
                                resetAllState();
                                loadGame(saveSlot);
                                releaseImages(true);
                                screenState = 2;
                                break;
                            }
                            // No record in the slot, so play goes back to the title.
                            resetGameSession();
                            break;
                        }
                        if (isKeyPressed(32768)) {
                            resetGameSession();
                        }
                        break;
                    }
                case 11:
                    {
                        // 0x10000 is the mask of key code 21. It leaves the page and rewinds the
                        // scroll text so the next scrolling page starts at its top.
                        if ((keysPressed & 0x10000) != 0) {
                            if (!fromGame) {
                                screenState = 5;
                            } else {
                                screenFrames = 0;
                                screenState = 9;
                            }
                            TextPager.resetScroll();
                            break;
                        }
                        if (infoPage == 2) {
                            ScreenDraw.fillScreen(graphics, 138803);
                            TextPager.drawOutlinedText(graphics, "\u6e38\u620f\u8bbe\u7f6e", -1, 5 + (20 - Drawable.fontHeight >> 1),
                                    15597476, 6895442, 20);
                            soundLabel = soundEnabled ? "\u6e38\u620f\u58f0\u97f3\uff1a\u5f00\u542f"
                                    : "\u6e38\u620f\u58f0\u97f3\uff1a\u5173\u95ed";
                            TextPager.drawOutlinedText(graphics, soundLabel, 176 - Drawable.font.stringWidth(soundLabel) >> 1, 102, 0,
                                    16777215, 20);
                            TextPager.drawSoftKeys(graphics, "\u66f4\u6539", "\u8fd4\u56de");
                            // The assignment inside the test flips soundEnabled first; turning it
                            // on plays the menu track and turning it off stops the music.
                            if (isKeyPressed(49184)) {
                                if (soundEnabled = !soundEnabled) {
                                    musicPlayer.playMusic("menu", true, 1);
                                    break;
                                }
                                musicPlayer.stopMusic();
                            }
                            break;
                        }
                        if (infoPage == 4) {
                            // The about and help pages scroll with the same masks the title menu
                            // uses to move its cursor.
                            TextPager.drawScrollText(graphics, DialogueData.aboutText, 88, 30, null, null);
                            TextPager.drawOutlinedText(graphics, "\u6e38\u620f\u5173\u4e8e", -1, 30 - Drawable.fontHeight >> 1,
                                    15597476, 6895442, 20);
                            if (isKeyPressed(5140)) {
                                TextPager.scrollUp();
                            }
                            if (isKeyPressed(10560)) {
                                TextPager.scrollDown();
                            }
                            break;
                        }
                        if (infoPage == 3) {
                            TextPager.drawScrollText(graphics, DialogueData.helpText, 88, 30, null, null);
                            TextPager.drawOutlinedText(graphics, "\u6e38\u620f\u5e2e\u52a9", -1, 30 - Drawable.fontHeight >> 1,
                                    15597476, 6895442, 20);
                            if (isKeyPressed(5140)) {
                                TextPager.scrollUp();
                            }
                            if (isKeyPressed(10560)) {
                                TextPager.scrollDown();
                            }
                        }
                        break;
                    }
                case 16:
                    ScreenDraw.fillScreen(graphics, 138803);
                    // Which story plays depends on whether item 32 is held. Both end by clearing
                    // endingReached and returning to the title, and the skip key jumps ahead in the
                    // story.
                    if (!DialogueData.hasItem(32)) {
                        if (TextPager.drawStory(graphics, DialogueData.endingText)) {
                            cMIDlet.game.resetGameSession();
                            endingReached = false;
                            break;
                        }
                        if (isKeyPressed(65536)) {
                            TextPager.skipStory();
                        }
                        break;
                    }
                    if (TextPager.drawStory(graphics, DialogueData.epilogueText)) {
                        endingReached = false;
                        resetGameSession();
                        break;
                    }
                    if (isKeyPressed(65536)) {
                        TextPager.skipStory();
                    }
                    break;
                case 17:
                    {
                        ScreenDraw.fillScreen(graphics, 138803);
                        graphics.setColor(2501462);
                        graphics.fillRect(0, 0, 176, 30);
                        // actionMode selects the tab screen: 0 the tab itself, 1 and 2 slide to
                        // the previous or next tab, 3 picks a title, 4 lists recipes, 5 crafts, 6
                        // equips a slot, 7 lists items, 8 is the portable shop and 9 upgrades
                        // gear.
                        switch (actionMode) {
                            case 0:
                                updateMenuState();
                                break;
                            case 1:
                                drawTabBar();
                                // Slides 8 pixels a frame, so after 5 frames (40 pixels) the tab
                                // moves left, wrapping from 0 to 6. The skill and quest tabs load
                                // their lists on arrival.
                                if ((screenFrames += 8) >= 40) {
                                    screenFrames = 0;
                                    if (tabIndex > 0) {
                                        tabIndex--;
                                    } else {
                                        tabIndex = 6;
                                        DialogueData.loadQuestPage();
                                    }
                                    actionMode = 0;
                                    if (tabIndex == 4) {
                                        DialogueData.loadSkillPage();
                                    }
                                }
                                break;
                            case 2:
                                drawTabBar();
                                // The same slide to the right, wrapping from 6 to 0.
                                if ((screenFrames -= 8) <= -40) {
                                    screenFrames = 0;
                                    if (tabIndex < 6) {
                                        tabIndex++;
                                    } else {
                                        tabIndex = 0;
                                    }
                                    actionMode = 0;
                                    if (tabIndex == 4) {
                                        DialogueData.loadSkillPage();
                                    } else if (tabIndex == 6) {
                                        DialogueData.loadQuestPage();
                                    }
                                }
                                break;
                            case 3:
                                {
                                    TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                                    TextPager.drawOutlinedText(graphics, "\u79f0\u53f7\u9009\u62e9", -1,
                                            5 + (20 - Drawable.fontHeight >> 1), 15597476, 6362880, 20);
                                    ScreenDraw.drawBorderedRect(graphics, 12, 36, 150, 24, 7299920, 14658680);
                                    graphics.setColor(16708041);
                                    graphics.fillRect(15, 38, 50, 20);
                                    graphics.fillRect(67, 38, 92, 20);
                                    ScreenDraw.drawClippedImage(graphics, statLabelImage, 27, 42, 25, 13, 0, 39);
                                    // titleTable holds three entries per title, and entry 3n is
                                    // drawn for title id n.
                                    TextPager.drawOutlinedText(graphics, DialogueData.titleTable[DialogueData.equippedIds[0] * 3], 111,
                                            36 + (24 - Drawable.fontHeight >> 1), 15597476, 7085131, 17);
                                    TextPager.drawListMenu(graphics, DialogueData.labelNames, null, DialogueData.choiceLabels, 12, 61,
                                            150, 3);
                                    ScreenDraw.drawBorderedRect(graphics, 12, 136, 150, 48, 6907220, 14593146);
                                    ScreenDraw.drawBorderedRect(graphics, 14, 138, 146, 44, 9600109, 8020827);
                                    if (messageShown) {
                                        drawDialogBox(176, 60);
                                        break;
                                    }
                                    TextPager.drawWrappedText(graphics,
                                            DialogueData.descriptionNames[DialogueData.choiceIds[TextPager.getSelectedIndex()]],
                                            15597476, 16, 139, 142, 42);
                                    // Long descriptions turn their pages on their own whenever
                                    // RandomUtil.stepReached(20) reports true.
                                    if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                                        TextPager.nextPage();
                                    }
                                    if (isKeyPressed(65536)) {
                                        TextPager.reset(false);
                                        TextPager.resetSelection();
                                        DialogueData.clearList();
                                        actionMode = 0;
                                        break;
                                    }
                                    if (isKeyPressed(49184)) {
                                        // Only unlocked titles can be worn; buildTitleMenu(0)
                                        // rebuilds the list after the change, and the result shows
                                        // in the message box.
                                        if (DialogueData.titleUnlocked[DialogueData.choiceIds[TextPager.getSelectedIndex()]]) {
                                            DialogueData.equippedIds[0] = DialogueData.choiceIds[TextPager.getSelectedIndex()];
                                            DialogueData.buildTitleMenu(0);
                                            statusMessage = "\u79f0\u53f7\u66f4\u6539\u6210\u529f";
                                        } else {
                                            statusMessage = "\u79f0\u53f7\u672a\u6fc0\u6d3b";
                                        }
                                        messageShown = true;
                                        TextPager.reset(false);
                                        break;
                                    }
                                    if (isKeyPressed(1028)) {
                                        TextPager.reset(false);
                                        TextPager.pressUp();
                                        break;
                                    }
                                    if (isKeyPressed(2304)) {
                                        TextPager.reset(false);
                                        TextPager.pressDown();
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                                    // detailLines[quantity + 1] is the heading of the recipe group
                                    // chosen on the tab.
                                    TextPager.drawOutlinedText(graphics, detailLines[quantity + 1], -1,
                                            5 + (20 - Drawable.fontHeight >> 1), 15597476, 6362880, 20);
                                    ScreenDraw.drawBorderedRect(graphics, 48, 183, 78, 21, 7299920, 14658680);
                                    ScreenDraw.drawBorderedRect(graphics, 50, 184, 74, 19, 14658680, 16708041);
                                    ScreenDraw.drawImageAt(graphics, moneyImage, 52, 185);
                                    ScreenDraw.drawNumber(graphics, numberImage, gold, 70, 190, 7, 7, 0);
                                    TextPager.drawListMenu(graphics, DialogueData.labelNames, null, null, 12, 30, 150, 4);
                                    ScreenDraw.drawBorderedRect(graphics, 12, 136, 150, 48, 6907220, 14593146);
                                    ScreenDraw.drawBorderedRect(graphics, 14, 138, 146, 44, 9600109, 8020827);
                                    if (messageShown) {
                                        drawDialogBox(176, 60);
                                        break;
                                    }
                                    TextPager.drawWrappedText(graphics,
                                            DialogueData.describeItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]),
                                            15597476, 16, 139, 142, 42);
                                    if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                                        TextPager.nextPage();
                                    }
                                    if (isKeyPressed(65536)) {
                                        DialogueData.clearList();
                                        TextPager.reset(false);
                                        TextPager.resetSelection();
                                        actionMode = 0;
                                        break;
                                    }
                                    if (isKeyPressed(49184)) {
                                        // Confirm goes to the crafting screen for the highlighted
                                        // recipe.
                                        actionMode = 5;
                                        TextPager.reset(false);
                                        break;
                                    }
                                    if (isKeyPressed(1028)) {
                                        TextPager.reset(false);
                                        TextPager.pressUp();
                                        break;
                                    }
                                    if (isKeyPressed(2304)) {
                                        TextPager.reset(false);
                                        TextPager.pressDown();
                                    }
                                    break;
                                }
                            case 5:
                                updateSynthesis();
                                break;
                            case 6:
                                {
                                    TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                                    TextPager.drawOutlinedText(graphics, "\u88c5\u5907", -1, 30 - Drawable.fontHeight >> 1, 15597476,
                                            6764371, 20);
                                    ScreenDraw.drawBorderedRect(graphics, 12, 36, 150, 24, 7299920, 14658680);
                                    graphics.setColor(16708041);
                                    graphics.fillRect(15, 38, 50, 20);
                                    graphics.fillRect(67, 38, 92, 20);
                                    TextPager.drawOutlinedText(graphics, "\u6b66\u5668", 17, 36 + (24 - Drawable.fontHeight >> 1),
                                            15597476, 6764371, 20);
                                    // equippedIds[0] is the title, so gear slot quantity, from 0
                                    // to 3, is equippedIds[quantity + 1].
                                    TextPager.drawOutlinedText(graphics,
                                            DialogueData.equippedIds[quantity + 1] < 0 ? "\u672a\u88c5\u5907"
                                                    : DialogueData.names[DialogueData.equippedIds[quantity + 1]],
                                            111, 36 + (24 - Drawable.fontHeight >> 1), 15597476, 7085131, 17);
                                    TextPager.drawListMenu(graphics, DialogueData.labelNames, null, null, 12, 61, 150, 3);
                                    ScreenDraw.drawBorderedRect(graphics, 12, 136, 150, 48, 6907220, 14593146);
                                    ScreenDraw.drawBorderedRect(graphics, 14, 138, 146, 44, 9600109, 8020827);
                                    if (messageShown) {
                                        drawDialogBox(176, 60);
                                        break;
                                    }
                                    TextPager.drawWrappedText(graphics,
                                            DialogueData.describeItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]),
                                            15597476, 16, 139, 142, 42);
                                    if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                                        TextPager.nextPage();
                                    }
                                    if (isKeyPressed(65536)) {
                                        TextPager.reset(false);
                                        TextPager.resetSelection();
                                        DialogueData.clearList();
                                        actionMode = 0;
                                        break;
                                    }
                                    // A choice id of -2 or less is ignored. A negative id above -2
                                    // means "unequip", which is refused for slot 0 (the weapon).
                                    // Only a weapon change calls applyWeaponLook.
                                    if (isKeyPressed(49184) && DialogueData.choiceIds[TextPager.getSelectedIndex()] > -2) {
                                        if (DialogueData.choiceIds[TextPager.getSelectedIndex()] < 0 && quantity == 0) {
                                            statusMessage = "\u65e0\u6cd5\u5378\u4e0b\uff0c\u6b66\u5668\u53ea\u80fd\u66f4\u6362\u3002";
                                        } else {
                                            DialogueData.equippedIds[quantity + 1] = DialogueData.choiceIds[TextPager.getSelectedIndex()];
                                            if (DialogueData.equippedIds[quantity + 1] < 0) {
                                                statusMessage = "\u88c5\u5907\u5df2\u5378\u4e0b\u3002";
                                            } else {
                                                statusMessage = new StringBuffer()
                                                        .append(DialogueData.names[DialogueData.equippedIds[quantity + 1]])
                                                        .append("\u5df2\u88c5\u5907\u3002").toString();
                                                if (quantity == 0) {
                                                    applyWeaponLook();
                                                }
                                            }
                                        }
                                        messageShown = true;
                                        TextPager.reset(false);
                                        break;
                                    }
                                    if (isKeyPressed(1028)) {
                                        TextPager.reset(false);
                                        TextPager.pressUp();
                                        break;
                                    }
                                    if (isKeyPressed(2304)) {
                                        TextPager.reset(false);
                                        TextPager.pressDown();
                                    }
                                    break;
                                }
                            case 7:
                                {
                                    TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                                    TextPager.drawOutlinedText(graphics, "\u9053\u5177", -1, 30 - Drawable.fontHeight >> 1, 15597476,
                                            6764371, 20);
                                    TextPager.drawListMenu(graphics, DialogueData.labelNames, null, DialogueData.descriptionNames, 12,
                                            30, 150, 3);
                                    ScreenDraw.drawBorderedRect(graphics, 12, 136, 150, 48, 6907220, 14593146);
                                    ScreenDraw.drawBorderedRect(graphics, 14, 138, 146, 44, 9600109, 8020827);
                                    if (messageShown) {
                                        // Only the second item category (quantity 1) offers use
                                        // and hotkeys; the other categories only offer discarding.
                                        if (quantity == 1) {
                                            switch (itemAction) {
                                                case 0:
                                                    {
                                                        int choice;
                                                        if ((choice = drawConfirmDialog(
                                                                DialogueData.names[DialogueData.choiceIds[TextPager.getSelectedIndex()]],
                                                                "\u4f7f\u7528", "\u4e22\u5f03")) == 1) {
                                                            DialogueData.useItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]);
                                                            messageShown = false;
                                                            DialogueData.clearList();
                                                            // The list is rebuilt from DialogueData after use so
                                                            // the counts shown match.
                                                            DialogueData.buildItemMenu(quantity + 9);
                                                            break;
                                                        }
                                                        if (choice == 2) {
                                                            TextPager.reset(false);
                                                            itemAction = 2;
                                                        }
                                                        break;
                                                    }
                                                case 1:
                                                    {
                                                        int choice;
                                                        if ((choice = drawConfirmDialog("\u8bbe\u7f6e\u4f7f\u7528\u5feb\u6377\u952e",
                                                                "1\u952e", "3\u952e")) == 1) {
                                                            // An item sits on one hotkey at most: assigning it
                                                            // to itemKey1 clears itemKey3 when that held the
                                                            // same id, and the branch below does the reverse.
                                                            if ((DialogueData.itemKey1 = DialogueData.choiceIds[TextPager
                                                                    .getSelectedIndex()]) == DialogueData.itemKey3) {
                                                                DialogueData.itemKey3 = -1;
                                                            }
                                                            TextPager.reset(false);
                                                            messageShown = false;
                                                            itemAction = 0;
                                                            break;
                                                        }
                                                        if (choice == 2) {
                                                            DialogueData.itemKey3 = DialogueData.choiceIds[TextPager.getSelectedIndex()];
                                                            if (DialogueData.itemKey1 == DialogueData.itemKey3) {
                                                                DialogueData.itemKey1 = -1;
                                                            }
                                                            TextPager.reset(false);
                                                            messageShown = false;
                                                            itemAction = 0;
                                                        }
                                                        break;
                                                    }
                                                case 2:
                                                    {
                                                        int choice;
                                                        if ((choice = drawConfirmDialog("\u662f\u5426\u4e22\u5f03\u6b64\u7269\u54c1\uff1f",
                                                                "\u786e\u5b9a", "\u53d6\u6d88")) == 1) {
                                                            DialogueData.discardItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]);
                                                            DialogueData.clearList();
                                                            DialogueData.buildItemMenu(quantity + 9);
                                                            TextPager.reset(false);
                                                            messageShown = false;
                                                            itemAction = 0;
                                                            break;
                                                        }
                                                        if (choice == 2) {
                                                            // Cancelling the discard (keeping the item) starts the hotkey step.
                                                            TextPager.reset(false);
                                                            itemAction = 1;
                                                        }
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                        } else {
                                            int choice;
                                            // Stat 8 is the value the shops price items by; an
                                            // item priced 0 cannot be discarded and only gets an
                                            // acknowledgement.
                                            if (DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8,
                                                    false) > 0) {
                                                choice = drawConfirmDialog("\u662f\u5426\u4e22\u5f03\u6b64\u7269\u54c1\uff1f",
                                                        "\u786e\u5b9a", "\u53d6\u6d88");
                                            } else {
                                                choice = drawConfirmDialog("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03\u3002",
                                                        "\u786e\u5b9a", "\u8fd4\u56de");
                                            }
                                            if (choice == 1) {
                                                if (DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8,
                                                        false) > 0) {
                                                    DialogueData.discardItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]);
                                                    DialogueData.clearList();
                                                    DialogueData.buildItemMenu(quantity + 9);
                                                }
                                                TextPager.reset(false);
                                                messageShown = false;
                                            } else if (choice == 2) {
                                                TextPager.reset(false);
                                                messageShown = false;
                                            }
                                        }
                                        // The back key closes the popup at any sub-step and
                                        // returns it to the use-or-discard step.
                                        if (isKeyPressed(65536)) {
                                            messageShown = false;
                                            itemAction = 0;
                                            TextPager.reset(false);
                                        }
                                        break;
                                    }
                                    TextPager.drawWrappedText(graphics,
                                            DialogueData.describeItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]),
                                            15597476, 16, 139, 142, 42);
                                    if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                                        TextPager.nextPage();
                                    }
                                    if (isKeyPressed(65536)) {
                                        TextPager.reset(false);
                                        TextPager.resetSelection();
                                        DialogueData.clearList();
                                        actionMode = 0;
                                        break;
                                    }
                                    if (isKeyPressed(49184)) {
                                        // Nothing opens when the first entry's id is negative.
                                        if (DialogueData.choiceIds[0] >= 0) {
                                            messageShown = true;
                                            TextPager.reset(false);
                                        }
                                        break;
                                    }
                                    if (isKeyPressed(1028)) {
                                        TextPager.reset(false);
                                        TextPager.pressUp();
                                        break;
                                    }
                                    if (isKeyPressed(2304)) {
                                        TextPager.reset(false);
                                        TextPager.pressDown();
                                    }
                                    break;
                                }
                            case 8:
                                drawItemScreen();
                                break;
                            case 9:
                                {
                                    // upgradeStep packs the sub-step: 1 is the item list, 11 (+10)
                                    // is the upgrade step, and 101 (+100) is the slot-tab header.
                                    // Confirming on the header subtracts 100 to return to the
                                    // list.
                                    switch (upgradeStep) {
                                        case 1:
                                            {
                                                TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                                                TextPager.drawOutlinedText(graphics, "\u88c5\u5907\u5347\u7ea7", -1,
                                                        30 - Drawable.fontHeight >> 1, 15597476, 6764371, 20);
                                                ScreenDraw.drawBorderedRect(graphics, 48, 183, 78, 21, 7299920, 14658680);
                                                ScreenDraw.drawBorderedRect(graphics, 50, 184, 74, 19, 14658680, 16708041);
                                                ScreenDraw.drawImageAt(graphics, moneyImage, 52, 185);
                                                ScreenDraw.drawNumber(graphics, numberImage, gold, 70, 190, 7, 7, 0);
                                                TextPager.drawListMenu(graphics, DialogueData.labelNames, null,
                                                        DialogueData.descriptionNames, 12, 30, 150, 4);
                                                ScreenDraw.drawBorderedRect(graphics, 12, 134, 150, 48, 6907220, 14593146);
                                                ScreenDraw.drawBorderedRect(graphics, 14, 136, 146, 44, 9600109, 8020827);
                                                TextPager.drawWrappedText(graphics,
                                                        DialogueData.describeItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]),
                                                        15597476, 16, 137, 142, 42);
                                                if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                                                    TextPager.nextPage();
                                                }
                                                // Backing out goes up to the slot header rather than
                                                // closing the tab.
                                                if (isKeyPressed(65536)) {
                                                    upgradeStep += 100;
                                                    TextPager.resetSelection();
                                                    DialogueData.clearList();
                                                    break;
                                                }
                                                if (isKeyPressed(49184)) {
                                                    if (DialogueData.choiceIds[TextPager.getSelectedIndex()] >= 0) {
                                                        upgradeStep += 10;
                                                        TextPager.reset(false);
                                                    }
                                                    break;
                                                }
                                                if (isKeyPressed(1028)) {
                                                    TextPager.reset(false);
                                                    TextPager.pressUp();
                                                    break;
                                                }
                                                if (isKeyPressed(2304)) {
                                                    TextPager.reset(false);
                                                    TextPager.pressDown();
                                                }
                                                break;
                                            }
                                        case 11:
                                            drawUpgradeScreen();
                                            break;
                                        // Slot header for upgrades. Confirm builds the list for
                                        // slot quantity (list quantity + 5) and returns to step 1,
                                        // and back leaves to the tab.
                                        case 101:
                                            {
                                                drawListDialog(new String[]{"\u88c5\u5907\u5347\u7ea7", "\u6b66\u5668",
                                                        "\u5e3d\u5b50", "\u8863\u670d", "\u6cd5\u5b9d"}, quantity, true,
                                                        true);
                                                if (isKeyPressed(65536)) {
                                                    actionMode = 0;
                                                    quantity = 0;
                                                    TextPager.reset(false);
                                                } else if (isKeyPressed(49184)) {
                                                    DialogueData.buildItemMenu(quantity + 5);
                                                    upgradeStep -= 100;
                                                    TextPager.reset(false);
                                                }
                                                // The cursor wraps over the four slots, 0 to 3.
                                                if (isKeyPressed(5140)) {
                                                    quantity--;
                                                    if (quantity < 0) {
                                                        quantity = 3;
                                                    }
                                                    break;
                                                }
                                                if (isKeyPressed(10560)) {
                                                    quantity++;
                                                    if (quantity > 3) {
                                                        quantity = 0;
                                                    }
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    }
                case 18:
                    drawSaveMenu();
                    break;
                case 19:
                    {
                        ScreenDraw.fillScreen(graphics, 138803);
                        // actionMode here is 0 for the NPC menu, 1 for the buy list and 2 for the
                        // sell list.
                        switch (actionMode) {
                            case 0:
                                updateShop();
                                break;
                            case 1:
                            case 2:
                                drawShop();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 20:
                    {
                        ScreenDraw.fillScreen(graphics, 138803);
                        // actionMode here is 0 for the NPC menu, 101 to 103 for the slot headers
                        // of the upgrade, buy and sell tabs, 1 to 3 for their item lists, and 11
                        // to 13 for the action screens opened from those lists.
                        switch (actionMode) {
                            case 0:
                                updateEquipMenu();
                                break;
                            case 1:
                            case 2:
                            case 3:
                                {
                                    TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                                    TextPager.drawOutlinedText(graphics, equipShopMenu[tabIndex + 1], -1,
                                            30 - Drawable.fontHeight >> 1, 15597476, 6764371, 20);
                                    ScreenDraw.drawBorderedRect(graphics, 48, 180, 78, 21, 7299920, 14658680);
                                    ScreenDraw.drawBorderedRect(graphics, 50, 181, 74, 19, 14658680, 16708041);
                                    ScreenDraw.drawImageAt(graphics, moneyImage, 52, 182);
                                    ScreenDraw.drawNumber(graphics, numberImage, gold, 70, 187, 7, 7, 0);
                                    TextPager.drawListMenu(graphics, DialogueData.labelNames, null, DialogueData.descriptionNames,
                                            12, 30, 150, 4);
                                    ScreenDraw.drawBorderedRect(graphics, 12, 122, 150, 48, 6907220, 14593146);
                                    ScreenDraw.drawBorderedRect(graphics, 14, 124, 146, 44, 9600109, 8020827);
                                    TextPager.drawWrappedText(graphics,
                                            DialogueData.describeItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]),
                                            15597476, 16, 125, 142, 42);
                                    if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                                        TextPager.nextPage();
                                    }
                                    // Backing out adds 100 to return to the slot header, except in
                                    // the buy tab (row 1 without a quest entry, row 2 with one),
                                    // which has no header and goes back to the NPC menu.
                                    if (isKeyPressed(65536)) {
                                        actionMode += 100;
                                        if (equipShopMenu.length == 4) {
                                            if (tabIndex == 1) {
                                                actionMode = 0;
                                                quantity = 0;
                                            }
                                        } else if (tabIndex == 2) {
                                            actionMode = 0;
                                            quantity = 0;
                                        }
                                        TextPager.resetSelection();
                                        DialogueData.clearList();
                                        break;
                                    }
                                    if (isKeyPressed(49184)) {
                                        // Confirm adds 10, so 1 becomes 11 (upgrade), 2 becomes 12
                                        // (buy) and 3 becomes 13 (sell).
                                        if (DialogueData.choiceIds[TextPager.getSelectedIndex()] >= 0) {
                                            actionMode += 10;
                                            TextPager.reset(false);
                                        }
                                        break;
                                    }
                                    if (isKeyPressed(1028)) {
                                        TextPager.reset(false);
                                        TextPager.pressUp();
                                        break;
                                    }
                                    if (isKeyPressed(2304)) {
                                        TextPager.reset(false);
                                        TextPager.pressDown();
                                    }
                                    break;
                                }
                            case 11:
                                drawUpgradeScreen();
                                break;
                            case 12:
                                drawBuyScreen();
                                break;
                            case 13:
                                drawSellScreen();
                                break;
                            case 101:
                            case 102:
                            case 103:
                                updateEquipDetail();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 21:
                    // Opening story of a new game; when it ends the first stage loads through
                    // state 2.
                    if (TextPager.drawStory(graphics, DialogueData.storyText)) {
                        screenState = 2;
                        break;
                    }
                    if (isKeyPressed(65536)) {
                        TextPager.skipStory();
                    }
                    break;
                case 22:
                    updateLevelSelect();
                    break;
                case 24:
                    updateQuestList();
                    break;
                case 25:
                    updateExtrasMenu();
                    break;
                default:
                    break;
            }
            // Ends the frame: a release that paint had not seen down clears the whole key state
            // once that press has had its frame, and graphics is cleared until the next paint.
            if (releasedKeys != 0) {
                keyState = 0;
            }
            releasedKeys = 0;
            graphics = null;
            return;
        } catch (Exception ex) {
            // An exception ends the frame after printing its trace, and the next frame runs the
            // same state again.
            ex.printStackTrace();
            return;
        }
    }

   /**
    * Wipe effect: one bar of width wipeWidth is drawn at the left of each 16-pixel column, 11
    * columns covering 176 pixels. The row argument is not used.
    */
   private void drawTransition(int row, int dir) {
      graphics.setColor(0);
      ScreenDraw.clipRows(graphics, 0, 0, 176, 204);
      // Starting from 0, direction 1 draws widths 1 to 16 (at 16 the eleven bars cover all 176
      // pixels) and moves to step 7 on the 17th call without drawing. Direction 2 then draws 16
      // down to 0 and moves to step 8 once the width drops below 0.
      if (dir == 1) {
         this.wipeWidth++;
         if (this.wipeWidth > 16) {
            this.loadStep = 7;
            return;
         }
      } else {
         this.wipeWidth--;
         if (this.wipeWidth < 0) {
            this.loadStep = 8;
            return;
         }
      }

      for (int col = 0; col < 11; ++col) {
         graphics.fillRect(col << 4, 0, this.wipeWidth, 204);
      }

   }

   /**
    * Loads the stage named by chapterId over several frames, one loadStep per call: 0 resets
    * per-stage state and reads the script, 1 shows a tip until RandomUtil.stepReached(20), 2 frees
    * everything and loads images, tiles and cells, 6 wipes to black, 7 draws the new map while the
    * wipe opens, and 8 starts the music and enters state 7.
    */
   private void updateStage() {
      if (this.loadStep == 0) {
         musicPlayer.stopMusic();
         activeIndex = 0;
         inCutscene = false;
         // Chapter 701 starts on cell 8 as a bonus stage; 702 starts on cell 5. cameraTarget follows
         // whichever start cell is chosen.
         if (chapterId == 701) {
            activeIndex = 8;
            inCutscene = true;
         } else if (chapterId == 702) {
            activeIndex = 5;
         }

         cameraTarget = activeIndex;
         // -1 matches no dialogue, so startDialogue's repeat check does not block the first
         // dialogue of the stage.
         dialogId = -1;
         // Marks that state 11 pages are opened from a game, so their back key returns to the
         // pause menu.
         fromGame = true;
         playerDefeated = false;
         TileMap.hidden = false;
         stageChangeRequested = false;
         DialogueData.swordSpiritOut = false;
         DialogueData.swordRainActive = false;
         DialogueData.nextStrike = 0;
         isActive = true;
         leftCooldown = 0;
         rightCooldown = 0;
         this.sceneTitleTimer = 0;
         DialogueData.swordSpiritOut = false;
         DialogueData.swordRainActive = false;
         DialogueData.nextStrike = 0;
         isActive = true;
         leftCooldown = 0;
         rightCooldown = 0;
         // Hides any key hints left from the previous stage.
         showKeyHints(-1, -1);
         TextPager.reset(false);
         MapScroller.shake(0);
         // Ten or more deaths unlock title 2 at the next stage load.
         if (DialogueData.deathCount >= 10) {
            DialogueData.unlockTitle(2);
         }

         // A new game at chapter 0 opens dialogue 17 while quest 0 has status 1. Some later
         // sections clear one script marker each, 601 gives title 1 when no deaths occurred, and
         // 610 and 702 open their own dialogues.
         if (chapterId == 0 && !loadedFromSave && DialogueData.getStatus(0) == 1) {
            startDialogue(17, 0);
         } else if (chapterId == 104) {
            DialogueData.scriptMarkers[0] = -1;
         } else if (chapterId == 204) {
            DialogueData.scriptMarkers[2] = -1;
         } else if (chapterId == 304) {
            DialogueData.scriptMarkers[3] = -1;
         } else if (chapterId == 208) {
            DialogueData.scriptMarkers[4] = -1;
         } else if (chapterId == 601) {
            if (DialogueData.deathCount == 0) {
               DialogueData.unlockTitle(1);
            }
         } else if (chapterId == 606) {
            DialogueData.scriptMarkers[7] = -1;
         } else if (chapterId == 607) {
            DialogueData.scriptMarkers[8] = -1;
         } else if (chapterId == 610) {
            startDialogue(66, 0);
         } else if (chapterId == 702) {
            startDialogue(71, 0);
         }

         // The script must be read before MapScroller.load, which takes scriptData and its length.
         // If the script fails to load, scriptData keeps its earlier contents or stays null.
         loadScript("/script" + chapterId + ".bin");
         MapScroller.load(scriptData, scriptData.length);
         MapScroller.restoreCells(false);
         // A zero screenFrames is raised to 1 here; step 8 sets it back to 0.
         if (screenFrames == 0) {
            screenFrames = 1;
         }

         this.loadStep = 1;
      } else if (this.loadStep == 1) {
         // Tip card, redrawn each frame while this step waits.
         ScreenDraw.fillScreen(graphics, 0);
         ScreenDraw.drawBorderedRect(graphics, 0, 19, 176, 120, 16745472, 16434560);
         ScreenDraw.drawBorderedRect(graphics, 1, 20, 174, 118, 16434560, 16707534);
         TextPager.drawOutlinedText(graphics, "\u5c0f\u63d0\u793a\uff1a", -1, 24, 25011, 8962304, 20);
         String[] lines = TextPager.splitText(this.tipTexts[this.tipIndex], 176 / Drawable.font.stringWidth("\u8fdb") - 1);

         for (int line = 0; line < lines.length; ++line) {
            TextPager.drawOutlinedText(graphics, lines[line], -1, 44 + line * 20, 25011, 8962304, 20);
         }

         TextPager.drawOutlinedText(graphics, "\u88c5\u8f7d\u4e2d......", -1, 159, 16777215, 0, 20);
         if (RandomUtil.stepReached(20)) {
            this.loadStep = 2;
         }
      } else if (this.loadStep == 2) {
         activeIndex = 0;
         MapScroller.scrollX = 0;
         MapScroller.scrollY = 0;
         stageChangeRequested = false;
         // Everything from the previous screen is dropped before the stage's images, tile map and
         // cell layout are loaded, in that order.
         releaseImages(true);
         loadLevelImages(chapterId);
         TileMap.loadMap("/p" + chapterId + ".DAT");
         MapScroller.resetScroll();
         scroller.updateCells();
         // Steps 3 to 5 do not exist; the wipe starts on the next frame.
         this.loadStep = 6;
      } else if (this.loadStep == 6) {
         this.drawTransition(11, 1);
      } else if (this.loadStep == 7) {
         // The new map and HUD are drawn under the opening wipe, with the HUD rows cleared first.
         scroller.refreshCells(false);
         TileMap.draw(MapScroller.scrollX, MapScroller.scrollY, graphics);
         MapScroller.refreshVisible();
         this.drawStatusBar();
         clearHud();
         this.drawTransition(11, 2);
      } else if (this.loadStep == 8) {
         this.loadStep = 0;
         screenFrames = 0;
         if (soundEnabled) {
            // Chapters 0, 610, 701 and 702 use the menu track and all others the gate track;
            // showNotify and runPauseAction repeat the same chapter list.
            if (chapterId == 0 || chapterId == 610 || chapterId == 701 || chapterId == 702) {
               musicPlayer.playMusic("menu", true, 1);
            } else {
               musicPlayer.playMusic("gate", true, 1);
            }
         }

         // The next load shows the next of the twelve tips.
         ++this.tipIndex;
         this.tipIndex %= this.tipTexts.length;
         screenState = 7;
      }
   }

   /**
    * Replaces keyState with this key's mask, so a second key pressed while one is held takes over;
    * the call is ignored while keyLockTimer runs.
    */
   public final void keyPressed(int key) {
      if (keyLockTimer > 0) {
         return;
      }
      keyState = mapKeyCode(key);
   }

   /**
    * Bits that are also set in keysDown are cleared from keyState on release. Any other bit is
    * kept in releasedKeys instead.
    */
   public final void keyReleased(int key) {
      int mask = mapKeyCode(key);
      if ((keysDown & mask) != 0) {
         keyState &= ~mask;
      } else {
         releasedKeys |= mask;
      }

   }

   public final void keyRepeated(int key) {
      if (keyLockTimer > 0) {
         return;
      }
      keyState = mapKeyCode(key);
   }

   // Maps a device key code to the game's key bit mask.
   private static int mapKeyCode(int keyCode) {
      // Math.abs maps both signs of device codes 1, 2, 5, 6, 20, 21 and 22. Each of the first five
      // masks also contains one digit's bit, for example 1028 is 1024 plus 4, the bit of '2', so
      // tests on those masks accept either key.
      switch (Math.abs(keyCode)) {
         case 1:
            return 1028;
         case 2:
            return 4112;
         case 5:
            return 8256;
         case 6:
            return 2304;
         case 20:
            return 16416;
         case 21:
            return 65536;
         case 22:
            return 32768;
         default:
            // Only unmatched codes reach the MIDP standard codes for '#' (35), '*' (42) and '0' to
            // '9' (48 to 57); digit n gets bit 1 << n, so '5' is 32.
            switch (keyCode) {
               case 35:
                  return 524288;
               case 42:
                  return 262144;
               case 48:
                  return 1;
               case 49:
                  return 2;
               case 50:
                  return 4;
               case 51:
                  return 8;
               case 52:
                  return 16;
               case 53:
                  return 32;
               case 54:
                  return 64;
               case 55:
                  return 128;
               case 56:
                  return 256;
               case 57:
                  return 512;
               default:
                  return 0;
            }
      }
   }

   /**
    * Called when the canvas leaves the screen; the music stops and the loop idles until
    * showNotify.
    */
   protected final void hideNotify() {
      musicPlayer.stopMusic();
      needRedraw = true;
      paused = true;
   }

   /**
    * Resuming during map play opens the pause menu with keys locked for 2 frames. Shop and menu
    * screens resume the stage's track, title-type screens resume the menu track, and other states
    * resume silently.
    */
   protected final void showNotify() {
      paused = false;
      needRedraw = false;
      if (screenState == 7) {
         screenFrames = 0;
         screenState = 9;
         buildMenuList(1);
         clearInputState(2);
      } else if (screenState != 5 && screenState != 11 && screenState != 16 && screenState != 18 && screenState != 21 && screenState != 22 && screenState != 25) {
         if (screenState == 17 || screenState == 19 || screenState == 20 || screenState == 23 || screenState == 24) {
            if (soundEnabled) {
               if (chapterId == 0 || chapterId == 610 || chapterId == 701 || chapterId == 702) {
                  musicPlayer.playMusic("menu", true, 1);
               } else {
                  musicPlayer.playMusic("gate", true, 1);
               }
            }
         }
      } else if (soundEnabled) {
         musicPlayer.playMusic("menu", true, 1);
      }
   }

   /**
    * repaint queues a paint and serviceRepaints blocks until it has run, so each loop pass
    * finishes drawing its frame before timing its wait.
    */
   private static void flushFrame() {
      instance.repaint();
      instance.serviceRepaints();
   }

   /**
    * Blocks until one frame has been drawn, then busy-waits until ms milliseconds have passed
    * since the call. The frames argument is not used. frameCount starts at 0, so the loop ends
    * after the first unpaused frame. The elapsed >= 0 test ends the wait if the clock goes
    * backwards.
    */
   private static void waitFrame(int frames, int ms) {
      long start = System.currentTimeMillis();

      frameCount = 0;
      while (frameCount < 1) {
         Thread.yield();
         if (!paused) {
            flushFrame();
            ++frameCount;

            long elapsed;
            do {
               Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - start) < ms && elapsed >= 0L);
            start = System.currentTimeMillis();
         }
      }

   }

   /**
    * Body of the game thread. After the startup splash it repaints once per pass and keeps passes
    * at least 50 ms apart, about 20 frames a second, until screenState becomes 0.
    */
   public final void run() {
      Thread.yield();
      Purchase.loadProgress();
      // The splash runs only while screenState still has its initial value 1.
      if (screenState == 1) {
         try {
            bboxImage = Image.createImage("/bbox.png");
            logoImage = Image.createImage("/red.png");
            kingImage = Image.createImage("/king86.png");
            if (splashImage == null) {
               loadSplashImage("/splash1.png");
            }
         } catch (Exception e) {
            ;
         }

         // -8 gives the logo its extra frames counted in paint's case 1. initStep 1 holds the
         // first image for at least 300 ms, then initStep 2 switches to the logo for a 200 ms
         // frame before the main loop takes over.
         this.splashTimer = -8;
         initStep = 1;
         waitFrame(1, 300);
         initStep = 2;
         waitFrame(1, 200);
      }

      // Each pass flushes one frame, then spins until 50 ms after its start; frames slower than 50
      // ms are not waited for.
      while (screenState != 0) {
         Thread.yield();
         if (!paused) {
            if (keyLockTimer > 0) {
               --keyLockTimer;
            }

            this.frameStart = System.currentTimeMillis();
            flushFrame();
            if (!needRedraw) {
               long elapsed;
               do {
                  Thread.yield();
               } while ((elapsed = System.currentTimeMillis() - this.frameStart) < 50L && elapsed >= 0L);
            }
         }
      }

      // screenState 0 has been reached: the music stops and the MIDlet is destroyed from this
      // thread.
      this.musicPlayer.stopMusic();
      cMIDlet.instance.destroyApp(true);
   }

   /**
    * Reads record 1 of the title store as one boolean per titleUnlocked entry, in index order. The
    * store is created when missing; a record shorter than the array throws partway, which is
    * swallowed and leaves the later flags unchanged.
    */
   private static void loadTitleFlags() {
      RecordStore store;
      try {
         if ((store = RecordStore.openRecordStore("shanhaiyouxia_Title", true)).getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);

            for (int i = 0; i < DialogueData.titleUnlocked.length; ++i) {
               DialogueData.titleUnlocked[i] = in.readBoolean();
            }

            bytes.close();
            in.close();
            store.closeRecordStore();
            store = null;
         }
         store.closeRecordStore();
      } catch (Exception e) {}
   }

   /**
    * Writes one byte per titleUnlocked entry into record 1 of the title store, replacing it, or
    * adding it when the store is empty. The store name matches the one loadTitleFlags opens.
    */
   static void saveTitleFlags() {
      byte[] data = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for (int i = 0; i < DialogueData.titleUnlocked.length; ++i) {
            out.writeBoolean(DialogueData.titleUnlocked[i]);
         }

         data = bytes.toByteArray();
         bytes.close();
         out.close();
      } catch (Exception e) {
         ;
      }

      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("shanhaiyouxia_Title", true)).getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {}
   }

   /**
    * Serializes the game into record 1 of slot slotNum's store. The write order is the file
    * format: loadGame reads the same fields in the same order, so a field added or moved here must
    * change there too, and records written before such a change no longer line up.
    */
   private void saveGame(int slotNum) {
      byte[] data = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeInt(chapterId);
         out.writeInt(DialogueData.level);
         out.writeInt(DialogueData.currentHp);
         out.writeInt(DialogueData.energy);
         out.writeInt(DialogueData.experience);

         int i;
         for (i = 0; i < DialogueData.equippedIds.length; ++i) {
            out.writeInt(DialogueData.equippedIds[i]);
         }

         for (i = 0; i < mapStates.length; ++i) {
            out.writeByte(mapStates[i]);
         }

         for (i = 0; i < DialogueData.learnedSkills.length; ++i) {
            out.writeBoolean(DialogueData.learnedSkills[i]);
         }

         out.writeInt(DialogueData.skillKey7);
         out.writeInt(DialogueData.skillKey9);

         // Only the first four values of each group of eight are stored.
         for (i = 0; i < DialogueData.itemRecords.length; i += 8) {
            out.writeInt(DialogueData.itemRecords[i]);
            out.writeInt(DialogueData.itemRecords[i+1]);
            out.writeInt(DialogueData.itemRecords[i+2]);
            out.writeInt(DialogueData.itemRecords[i+3]);
         }

         out.writeInt(DialogueData.currentMainQuest);

         for (i = 0; i < DialogueData.questRecords.length; ++i) {
            out.writeInt(DialogueData.questRecords[i]);
         }

         out.writeByte(DialogueData.weaponLook);
         // The player cell's position is stored; loadGame puts it in DialogueData.savedPosX and
         // savedPosY rather than into a cell.
         out.writeInt(MapScroller.cells[activeIndex].posX);
         out.writeInt(MapScroller.cells[activeIndex].posY);

         for (i = 0; i < DialogueData.scriptMarkers.length; ++i) {
            out.writeByte(DialogueData.scriptMarkers[i]);
         }

         out.writeInt(DialogueData.itemKey1);
         out.writeInt(DialogueData.itemKey3);
         out.writeInt(DialogueData.deathCount);
         out.writeInt(DialogueData.energyRegenTicks);
         out.writeInt(gold);
         out.writeInt(mapIndex);
         out.writeInt(DialogueData.bonusAttack);
         out.writeInt(DialogueData.bonusDefense);
         out.writeInt(DialogueData.bonusCrit);
         out.writeInt(DialogueData.bonusMp);
         out.writeInt(DialogueData.bonusHp);
         data = bytes.toByteArray();
         bytes.close();
         out.close();
      } catch (Exception e) {
         ;
      }

      try {
         RecordStore store;
         // The store is created on first save; record 1 is replaced when present, otherwise it is
         // added as the first record.
         if ((store = RecordStore.openRecordStore(recordPrefix + slotNum, true)).getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Opening with create set means that checking an unused slot creates an empty store for it;
    * such a store still reports false, as does any error.
    */
   private boolean hasSaveSlot(int slotNum) {
      RecordStore store;
      try {
         if ((store = RecordStore.openRecordStore(recordPrefix + slotNum, true)).getNumRecords() > 0) {
            store.closeRecordStore();
            return true;
         } else {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

      return false;
   }

   /**
    * Reads the slot's record in saveGame's order. The store is created when missing, which returns
    * false. An exception partway leaves the fields read so far changed, returns false and does not
    * set loadedFromSave; callers here ignore the result.
    */
   private boolean loadGame(int slotNum) {
      RecordStore store;
      try {
         if ((store = RecordStore.openRecordStore(recordPrefix + slotNum, true)).getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in;
            chapterId = (in = new DataInputStream(bytes)).readInt();
            DialogueData.level = in.readInt();
            DialogueData.currentHp = in.readInt();
            DialogueData.energy = in.readInt();
            DialogueData.experience = in.readInt();

            int i;
            for (i = 0; i < DialogueData.equippedIds.length; ++i) {
               DialogueData.equippedIds[i] = in.readInt();
            }

            for (i = 0; i < mapStates.length; ++i) {
               mapStates[i] = in.readByte();
            }

            for (i = 0; i < DialogueData.learnedSkills.length; ++i) {
               DialogueData.learnedSkills[i] = in.readBoolean();
            }

            DialogueData.skillKey7 = in.readInt();
            DialogueData.skillKey9 = in.readInt();

            for (i = 0; i < DialogueData.itemRecords.length; i += 8) {
               DialogueData.itemRecords[i] = in.readInt();
               DialogueData.itemRecords[i+1] = in.readInt();
               DialogueData.itemRecords[i+2] = in.readInt();
               DialogueData.itemRecords[i+3] = in.readInt();
            }

            DialogueData.currentMainQuest = in.readInt();

            for (i = 0; i < DialogueData.questRecords.length; ++i) {
               DialogueData.questRecords[i] = in.readInt();
            }

            DialogueData.weaponLook = in.readByte();
            DialogueData.savedPosX = in.readInt();
            DialogueData.savedPosY = in.readInt();

            for (i = 0; i < DialogueData.scriptMarkers.length; ++i) {
               DialogueData.scriptMarkers[i] = in.readByte();
            }

            DialogueData.itemKey1 = in.readInt();
            DialogueData.itemKey3 = in.readInt();
            // The death count written by saveGame is read only to keep the stream aligned;
            // DialogueData.deathCount keeps its value.
            in.readInt();
            DialogueData.energyRegenTicks = in.readInt();
            gold = in.readInt();
            mapIndex = in.readInt();
            DialogueData.bonusAttack = in.readInt();
            DialogueData.bonusDefense = in.readInt();
            DialogueData.bonusCrit = in.readInt();
            DialogueData.bonusMp = in.readInt();
            DialogueData.bonusHp = in.readInt();
            loadedFromSave = true;
            bytes.close();
            in.close();
            store.closeRecordStore();
            return true;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }

      return false;
   }

   /**
    * Returns the next byte as 0 to 255, or -1 at the end of the stream or on any error.
    */
   static int readStreamByte(InputStream in) {
      try {
         return in.read();
      } catch (Exception e) {
         return -1;
      }
   }

   // Reads a big-endian unsigned 16-bit value.
   static final int readUnsignedShort(byte[] data, int offset) {
      int high;
      // Bytes are signed in Java, so each negative one is lifted by 256: for 0x01, 0xF0 the high
      // byte is 1 and the low byte -16, giving 256 - 16 + 256 = 496, which is 0x01F0.
      if ((high = data[offset++]) < 0) {
         high += 256;
      }

      int value = (high << 8) + data[offset];
      if (data[offset] < 0) {
         value += 256;
      }

      return value;
   }

   // Reads all sprite animations from /a.bin and returns the number of bytes consumed.
   private int loadAnimations() {
      try {
         InputStream in;
         // Format: a sprite count, then per sprite an image id, a pixel-data length in 4-byte
         // units, that data, a row count and the rows, then a frame count and the frames. Every
         // count here is read with GameData.readShort except the per-row and per-frame byte
         // fields.
         int spriteCount = GameData.readShort(in = this.getClass().getResourceAsStream("/a.bin"));
         int totalBytes = 2;
         MapScroller.sheets = new Sprite[spriteCount];

         for (int s = 0; s < spriteCount; ++s) {
            Sprite sprite = new Sprite();
            MapScroller.sheets[s] = sprite;
            sprite.imageId = GameData.readShort(in);
            int pixelCount = GameData.readShort(in);
            // pixelCount counts 4-byte units, so a count of 10 reserves 40 bytes.
            sprite.pixels = new byte[pixelCount << 2];
            int spriteBytes = 4 + GameData.readBytes(in, sprite.pixels, 0, pixelCount << 2);
            int rowCount = GameData.readShort(in);
            spriteBytes += 2;
            sprite.palette = new byte[rowCount << 3];
            sprite.tileRows = new byte[rowCount][];

            // Each row: one byte skipped, a length in 4-byte units, that many bytes, then 8
            // palette bytes stored at offset r * 8.
            for (int r = 0; r < rowCount; ++r) {
               readStreamByte(in);
               int rowLength = readStreamByte(in);
               spriteBytes += 2;
               sprite.tileRows[r] = new byte[rowLength << 2];
               spriteBytes += GameData.readBytes(in, sprite.tileRows[r], 0, rowLength << 2);
               spriteBytes += GameData.readBytes(in, sprite.palette, r << 3, 8);
            }

            int frameTotal = GameData.readShort(in);
            spriteBytes += 2;
            sprite.rowCounts = new byte[frameTotal];
            sprite.tileData = new byte[frameTotal][];
            sprite.extra = new byte[frameTotal];
            sprite.offsets = new short[frameTotal << 2];

            for (int f = 0; f < frameTotal; ++f) {
               // Each frame block: its length byte, a tile count, two bytes per tile, one extra
               // byte, then 16-bit offsets filling the rest of the block.
               int blockLength = readStreamByte(in);
               int tileCount = readStreamByte(in);
               spriteBytes += 2;
               sprite.rowCounts[f] = (byte) tileCount;
               sprite.tileData[f] = new byte[tileCount << 1];
               spriteBytes += GameData.readBytes(in, sprite.tileData[f], 0, tileCount << 1);
               sprite.extra[f] = (byte) readStreamByte(in);
               ++spriteBytes;

               // The rest of the block holds 16-bit offsets.
               int offsetCount = (blockLength - 1 - (tileCount << 1) - 1) / 2;
               // For blockLength 10 and tileCount 2 that is (10 - 1 - 4 - 1) / 2 = 2 offsets,
               // stored at f * 4 + o; the array reserves four per frame.
               for (int o = 0; o < offsetCount; ++o) {
                  sprite.offsets[(f << 2) + o] = (short) GameData.readShort(in);
                  spriteBytes += 2;
               }
            }

            // totalBytes counts the sprite count's 2 bytes plus each sprite's bytes as read.
            totalBytes += spriteBytes;
         }

         in.close();
         return totalBytes;
      } catch (Exception e) {
         // On failure the sheets read so far stay in MapScroller.sheets, the rest of the array
         // stays null, and 0 is returned.
         System.out.println("Anim_err");
         return 0;
      }
   }

   /**
    * Reads a stage script: a signed 16-bit length, then that many bytes into scriptData. A length
    * of 0x8000 or more reads as negative and the allocation throws. Errors are swallowed, so a
    * missing file leaves the previous scriptData in place, while a short file leaves the tail of
    * the new array zero.
    */
   private static void loadScript(String name) {
      try {
         DataInputStream in;
         short length;
         scriptData = new byte[length = (in = new DataInputStream(GameCanvas.class.getResourceAsStream(name))).readShort()];
         for (short i = 0; i < length; ++i) {
            scriptData[i] = in.readByte();
         }

         in.close();
      } catch (Exception e) {
         ;
      }
   }

    /**
     * Extras screen. extrasPage 0 is a two-row list, 1 the title gallery and 2 a scrolling tips
     * text, and back on page 0 returns to the title menu.
     */
    private void updateExtrasMenu() {
        switch (extrasPage) {
            case 0: {
                ScreenDraw.fillScreen(graphics, 0);
                ScreenDraw.clipRows(graphics, 0, 0, 176, 204);
                ScreenDraw.fillScreen(graphics, 0x021E33);
                // drawListDialog uses the first string as the heading, so only two rows are
                // selectable, matching extrasCursor 0 and 1.
                drawListDialog(new String[]{
                    "情剑天涯时空之恋",
                    "游戏称号",
                    "游戏技巧"
                }, extrasCursor, true, true);
                if (isKeyPressed(49184)) {
                    switch (extrasCursor) {
                        case 0: {
                            TextPager.reset(false);
                            // The title list is built in mode 1 before the gallery reads
                            // labelNames and choiceLabels.
                            DialogueData.buildTitleMenu(1);
                            extrasPage = 1;
                            break;
                        }
                        case 1: {
                            extrasPage = 2;
                            break;
                        }
                    }
                }
                if (isKeyPressed(65536)) {
                    screenState = 5;
                    return;
                }
                // Up from row 0 wraps to row 1 and down from row 1 wraps to row 0.
                if (isKeyPressed(5140)) {
                    --extrasCursor;
                    if (extrasCursor < 0) {
                        extrasCursor = 1;
                        return;
                    }
                } else if (isKeyPressed(10560) && ++extrasCursor > 1) {
                    extrasCursor = 0;
                }
                return;
            }
            case 1: {
                ScreenDraw.fillScreen(graphics, 0);
                ScreenDraw.clipRows(graphics, 0, 0, 176, 204);
                ScreenDraw.fillScreen(graphics, 0x021E33);
                TextPager.drawSoftKeys(graphics, null, "返回");
                TextPager.drawOutlinedText(graphics, "游戏称号", -1, 30 - Drawable.fontHeight >> 1, 0xEDFFA4, 0x693752, 20);
                TextPager.drawListMenu(graphics, DialogueData.labelNames, null, DialogueData.choiceLabels, 12, 46, 150, 4);
                ScreenDraw.drawBorderedRect(graphics, 12, 142, 150, 48, 0x696554, 0xDEAC7A);
                ScreenDraw.drawBorderedRect(graphics, 14, 144, 146, 44, 0x927C6D, 0x7A635B);
                // Descriptions are indexed by the row directly here, whereas the in-game title
                // picker goes through choiceIds.
                TextPager.drawWrappedText(graphics, DialogueData.descriptionNames[TextPager.getSelectedIndex()], 0xEDFFA4, 16, 145, 142, 42);
                if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                    TextPager.nextPage();
                }
                if (isKeyPressed(1028)) {
                    TextPager.reset(false);
                    TextPager.pressUp();
                    return;
                }
                if (isKeyPressed(2304)) {
                    TextPager.reset(false);
                    TextPager.pressDown();
                    return;
                }
                if (isKeyPressed(65536)) {
                    TextPager.reset(false);
                    TextPager.resetSelection();
                    DialogueData.clearList();
                    extrasPage = 0;
                    return;
                }
                return;
            }
            case 2: {
                TextPager.drawScrollText(graphics, DialogueData.guideTips, 88, 50, null, null);
                TextPager.drawOutlinedText(graphics, "游戏技巧", -1, 30 - Drawable.fontHeight >> 1, 0xEDFFA4, 0x693752, 20);
                if (isKeyPressed(65536)) {
                    extrasPage = 0;
                    // The scroll is rewound so the next scrolling page starts at its top.
                    TextPager.resetScroll();
                    return;
                }
                if (isKeyPressed(5140)) {
                    TextPager.scrollUp();
                    return;
                }
                if (isKeyPressed(10560)) {
                    TextPager.scrollDown();
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Opens the quest list for one NPC: the list is filtered by character (the item NPC passes 11
     * and the equipment NPC 13), and loadImages swaps the stage images for the menu images.
     */
    public final void openQuestList(int character) {
        DialogueData.buildFilteredTaskList(character);
        loadImages();
        screenState = 24;
    }

    /**
     * Quest list for one NPC. Rows are labelNames[1..], each with a status icon. Confirming a
     * quest with status 1 or 3 records it and returns to the map, and both that and backing out
     * reload the stage images first.
     */
    private void updateQuestList() {
        ScreenDraw.fillScreen(graphics, 0x021E33);
        drawListDialog(DialogueData.labelNames, tabIndex, true, true);
        for (int i = 1; i < DialogueData.labelNames.length; ++i) {
            // The icon is cut from questStatusImage at 12 pixels per status, so status 3 uses x
            // 24; it sits 28 pixels left of the centred name.
            ScreenDraw.drawClippedImage(graphics, questStatusImage, (176 - Drawable.font.stringWidth(DialogueData.labelNames[i]) >> 1) - 28, 48 + (i - 1) * 24, 12, 17, 12 * (DialogueData.getStatus(DialogueData.choiceIds[i]) - 1), 0);
        }
        if (isKeyPressed(49184)) {
            // A quest with any other status ignores the press, and the list stays open.
            if (DialogueData.getStatus(DialogueData.choiceIds[tabIndex + 1]) == 1 || DialogueData.getStatus(DialogueData.choiceIds[tabIndex + 1]) == 3) {
                selectedId = DialogueData.choiceIds[tabIndex + 1];
            } else {
                return;
            }
            confirmMode = true;
            tabIndex = 0;
            TextPager.reset(false);
            DialogueData.clearList();
            releaseImages(false);
            loadLevelImages(GameCanvas.chapterId);
            // Every map trigger takes its image again before returning to screen state 7, both
            // after a confirmed choice and after backing out, since releaseImages(false) dropped it.
            for (int j = 0; j < MapScroller.sheets.length; ++j) {
                MapScroller.sheets[j].applyImage();
            }
            screenState = 7;
            return;
        }
        if (isKeyPressed(65536)) {
            tabIndex = 0;
            TextPager.reset(false);
            DialogueData.clearList();
            releaseImages(false);
            loadLevelImages(GameCanvas.chapterId);
            for (int k = 0; k < MapScroller.sheets.length; ++k) {
                MapScroller.sheets[k].applyImage();
            }
            screenState = 7;
            return;
        }
        if (isKeyPressed(5140)) {
            --tabIndex;
            if (tabIndex < 0) {
                // Rows run from 0 to labelNames.length - 2 because entry 0 is the heading; up from
                // row 0 wraps to the last.
                tabIndex = DialogueData.labelNames.length - 2;
            }
        } else if (isKeyPressed(10560) && ++tabIndex > DialogueData.labelNames.length - 2) {
            tabIndex = 0;
        }
    }

    /**
     * Asks state 7 to show the save question on its next frame.
     */
    public static void requestSavePrompt() {
        savePromptPending = true;
    }

    /**
     * Frees all images, including MapScroller's, before the level list takes over.
     */
    public final void openLevelSelect() {
        releaseImages(true);
        screenState = 22;
    }

    /**
     * Level list: nine rows 20 pixels apart. The selected row is boxed, rows at 10 are drawn grey
     * and the rest in the normal colour, and confirm starts the row's stage through state 2.
     */
    private void updateLevelSelect() {
        ScreenDraw.fillScreen(graphics, 0x021E33);
        graphics.setColor(0x262B56);
        graphics.fillRect(0, 0, 176, 20);
        TextPager.drawOutlinedText(graphics, "选择关卡", -1, 2, 0xFFFFCD, 0x4B2200, 20);
        for (int i = 0; i < 9; ++i) {
            if (mapIndex == i) {
                ScreenDraw.drawBorderedRect(graphics, -2, 20 - (22 - Drawable.fontHeight >> 1) + i * 20, 180, 22, 0x331100, 0x7B5802);
                TextPager.drawOutlinedText(graphics, "< " + GameCanvas.mapNames[i] + " >", -1, 20 + i * 20, 0xEDFFA4, 0x673753, 20);
            } else if (mapStates[i] == 10) {
                TextPager.drawOutlinedText(graphics, mapNames[i], -1, 20 + i * 20, 0xA5A59C, 0x673753, 20);
            } else {
                TextPager.drawOutlinedText(graphics, mapNames[i], -1, 20 + i * 20, 0xE3A229, 0x673753, 20);
            }
            // Rows with a state from 2 to 9 count down one per frame and jump back to 9 when they
            // reach 1, so a newly opened map cycles from 9 to 2; entering a map sets it to 0,
            // which stops the cycle.
            if (mapStates[i] > 1 && mapStates[i] <= 9 && (--mapStates[i] == 1)) {
                mapStates[i] = 9;
            }
        }
        TextPager.drawSoftKeys(graphics, "确定", null);
        if (isKeyPressed(49184)) {
            // A chapter id of -1 means no level has been entered yet; arrivalIndex is set to 7
            // before chapterId is overwritten, and a later check for chapter 0 may replace it with
            // 18.
            if (GameCanvas.chapterId == -1) {
                DialogueData.arrivalIndex = 7;
            }
            // levelIds maps the row to its first chapter, for example row 4 to 205.
            GameCanvas.chapterId = levelIds[mapIndex];
            if (GameCanvas.chapterId == 0) {
                DialogueData.arrivalIndex = 18;
            }
            mapStates[mapIndex] = 0;
            screenState = 2;
            // Entering map 2 also opens purchase offer 5 unless DialogueData.ended is set.
            if (mapIndex == 2 && !DialogueData.ended) {
                Purchase.start(5);
            }
        } else if (isKeyPressed(5140)) {
            // The cursor moves at most one row, and the move is undone when the target is locked
            // (above 9). A locked row therefore blocks travel past it: from row 3 with row 2
            // locked, the cursor stays on 3.
            if (--mapIndex < 0) {
                mapIndex = 0;
            }
            if (mapStates[mapIndex] > 9) {
                ++mapIndex;
            }
        } else if (isKeyPressed(10560)) {
            if (++mapIndex > 8) {
                mapIndex = 8;
            }
            if (mapStates[mapIndex] > 9) {
                --mapIndex;
            }
        }
    }

    /**
     * Puts the message in the first free of the ten slots and sets actionLock; when all are full
     * the message is dropped and actionLock is left as it was.
     */
    public static void addMessage(String message) {
        for (int i = 0; i < messageQueue.length; ++i) {
            if (GameCanvas.messageQueue[i] == null) {
                messageQueue[i] = message;
                actionLock = true;
                return;
            }
        }
    }

    /**
     * Sets up the item NPC menu and switches to state 19. With addMission the quest entry is row 0
     * and buy and sell follow; without it buy is row 0 and sell row 1. loadImages drops the stage
     * images.
     */
    public final void initShopMenu(boolean addMission) {
        if (addMission) {
            (this.itemShopMenu = new String[4])[0] = "道具NPC";
            this.itemShopMenu[2] = "道具购买";
            this.itemShopMenu[3] = "道具卖出";
            this.itemShopMenu[1] = "   任务   ";
        } else {
            (this.itemShopMenu = new String[3])[0] = "道具NPC";
            this.itemShopMenu[1] = "道具购买";
            this.itemShopMenu[2] = "道具卖出";
        }
        TextPager.reset(false);
        loadImages();
        screenState = 19;
    }

    /**
     * NPC menu of the item shop. Confirm opens the buy list (list 13), the sell list (list 14) or
     * the quest list according to the row, and back returns to the map after reloading the stage
     * images.
     */
    private void updateShop() {
        drawListDialog(itemShopMenu, tabIndex, true, true);
        if (isKeyPressed(49184)) {
            if (itemShopMenu.length == 3) {
                if (tabIndex == 0) {
                    actionMode = 1;
                    DialogueData.buildItemMenu(13);
                } else if (tabIndex == 2) {
                    tabIndex = 0;
                    itemShopMenu = null;
                    actionMode = 0;
                    TextPager.reset(false);
                    openQuestList(11);
                } else {
                    actionMode = 2;
                    DialogueData.buildItemMenu(14);
                }
            } else if (tabIndex == 1) {
                actionMode = 1;
                DialogueData.buildItemMenu(13);
            } else if (tabIndex == 0) {
                tabIndex = 0;
                itemShopMenu = null;
                actionMode = 0;
                TextPager.reset(false);
                openQuestList(11);
            } else {
                actionMode = 2;
                DialogueData.buildItemMenu(14);
            }
            TextPager.reset(false);
            return;
        }
        if (isKeyPressed(65536)) {
            tabIndex = 0;
            itemShopMenu = null;
            TextPager.reset(false);
            releaseImages(false);
            loadLevelImages(chapterId);
            // Every sprite sheet takes its image again, because loadImages dropped them when the
            // shop opened.
            for (int k = 0; k < MapScroller.sheets.length; ++k) {
                MapScroller.sheets[k].applyImage();
            }
            screenState = 7;
            return;
        }
        if (isKeyPressed(5140)) {
            --tabIndex;
            if (tabIndex < 0) {
                tabIndex = itemShopMenu.length - 2;
            }
        } else if (isKeyPressed(10560) && ++tabIndex > itemShopMenu.length - 2) {
            tabIndex = 0;
        }
    }

    /**
     * Buy or sell list of the item shop, with a quantity step and a confirm step for each trade.
     */
    private void drawShop() {
        TextPager.drawSoftKeys(graphics, "确定", "返回");
        TextPager.drawOutlinedText(graphics, itemShopMenu[tabIndex + 1], -1, 30 - Drawable.fontHeight >> 1, 0xEDFFA4, 0x673753, 20);
        ScreenDraw.drawBorderedRect(graphics, 48, 180, 78, 21, 0x6F6350, 0xDFAC78);
        ScreenDraw.drawBorderedRect(graphics, 50, 181, 74, 19, 0xDFAC78, 0xFEF1C9);
        ScreenDraw.drawImageAt(graphics, moneyImage, 52, 182);
        ScreenDraw.drawNumber(graphics, numberImage, gold, 70, 187, 7, 7, 0);
        TextPager.drawListMenu(graphics, DialogueData.labelNames, null, DialogueData.descriptionNames, 12, 30, 150, 4);
        if (messageShown) {
            drawDialogBox(164, 60);
            return;
        }
        // confirmStep is the shop sub-state: 0 browsing the list, 1 entering a quantity, 2
        // confirming.
        if (confirmStep == 1) {
            ScreenDraw.drawBorderedRect(graphics, 0, 72, 176, 60, 0x696554, 0xEDBE8C);
            ScreenDraw.drawBorderedRect(graphics, 2, 74, 172, 56, 0xEDBE8C, 0xFEEFCE);
            graphics.setColor(0xCEBEAE);
            graphics.fillRect(4, 80, 64, 20);
            graphics.fillRect(69, 80, 101, 20);
            ScreenDraw.drawClippedImage(graphics, arrowImage, 114, 71, 11, 11, 22, 0);
            ScreenDraw.drawClippedImage(graphics, arrowImage, 114, 97, 11, 11, 33, 0);
            TextPager.drawOutlinedText(graphics, "数量", 4 + (64 - Drawable.font.stringWidth("数量") >> 1), 80 + (20 - Drawable.fontHeight >> 1), 0xEDFFA4, 0x706849, 20);
            TextPager.drawOutlinedText(graphics, String.valueOf(quantity), 69 + (101 - Drawable.font.stringWidth(String.valueOf(quantity)) >> 1), 80 + (20 - Drawable.fontHeight >> 1), 0xEDFFA4, 0x693652, 20);
            // Buying costs the stat-8 price per unit; selling pays a quarter, divided before
            // multiplying, so 3 units of a 150-gold item sell for 150 / 4 * 3 = 37 * 3 = 111.
            if (actionMode == 1) {
                TextPager.drawOutlinedText(graphics, "总计" + DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8, false) * quantity + "金币", -1, 110, 0xEDFFA4, 0x693652, 20);
            } else {
                TextPager.drawOutlinedText(graphics, "总计" + DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8, false) / 4 * quantity + "金币", -1, 110, 0xEDFFA4, 0x693652, 20);
            }
            if (isKeyPressed(65536)) {
                TextPager.reset(false);
                confirmStep = 0;
                return;
            }
            if (isKeyPressed(49184)) {
                TextPager.reset(false);
                confirmStep = 2;
                return;
            }
            // 6416 is 4112 | 2304 (key codes 2 and 6) and lowers the count to no less than 1. 9284
            // is 1028 | 8256 (codes 1 and 5) and raises it, without limit when buying and up to
            // the held count (stat 6) when selling.
            if (isKeyPressed(6416)) {
                if (quantity > 1) {
                    --quantity;
                }
            } else if (isKeyPressed(9284)) {
                if (actionMode == 1) {
                    ++quantity;
                } else if (quantity < DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 6, false)) {
                    ++quantity;
                }
            }
            return;
        }
        if (confirmStep == 2) {
            int result;
            if (actionMode == 1) {
                result = drawConfirmDialog("确定购买" + DialogueData.labelNames[TextPager.getSelectedIndex()] + "吗？", "确定", "取消");
            } else {
                result = drawConfirmDialog("确定出售" + DialogueData.labelNames[TextPager.getSelectedIndex()] + "吗？", "确定", "取消");
            }
            if (result == 1) {
                if (actionMode == 1) {
                    // The whole total must be affordable: with 250 gold, 2 units at 150 fail and
                    // nothing changes.
                    if (gold >= DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8, false) * quantity) {
                        GameCanvas.statusMessage = DialogueData.labelNames[TextPager.getSelectedIndex()] + "购买成功。";
                        DialogueData.addItem(DialogueData.choiceIds[TextPager.getSelectedIndex()], quantity);
                        gold -= DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8, false) * quantity;
                    } else {
                        GameCanvas.statusMessage = "购买失败，金钱不足。";
                    }
                } else {
                    GameCanvas.statusMessage = DialogueData.labelNames[TextPager.getSelectedIndex()] + "出售成功。";
                    // A negative count removes the sold units.
                    DialogueData.addItem(DialogueData.choiceIds[TextPager.getSelectedIndex()], -quantity);
                    // When the sold item was the one held in itemKey1 or itemKey3 and none are left
                    // (stat 6 is 0), the slot is cleared to -1.
                    if (DialogueData.choiceIds[TextPager.getSelectedIndex()] == DialogueData.itemKey1 && DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 6, false) == 0) {
                        DialogueData.itemKey1 = -1;
                    }
                    if (DialogueData.choiceIds[TextPager.getSelectedIndex()] == DialogueData.itemKey3 && DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 6, false) == 0) {
                        DialogueData.itemKey3 = -1;
                    }
                    // Paid at the same quarter price shown in the total, then the sell list is
                    // rebuilt from the new counts.
                    addCoins(DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8, false) / 4 * quantity);
                    DialogueData.clearList();
                    DialogueData.buildItemMenu(14);
                }
                TextPager.reset(false);
                messageShown = true;
                confirmStep = 0;
                return;
            }
            if (result == 2) {
                confirmStep = 0;
            }
            return;
        } else {
            ScreenDraw.drawBorderedRect(graphics, 12, 122, 150, 48, 0x696554, 0xDEAC7A);
            ScreenDraw.drawBorderedRect(graphics, 14, 124, 146, 44, 0x927C6D, 0x7A635B);
            TextPager.drawWrappedText(graphics, DialogueData.describeItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]), 0xEDFFA4, 16, 125, 142, 42);
            if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                TextPager.nextPage();
            }
            if (isKeyPressed(65536)) {
                quantity = 0;
                actionMode = 0;
                TextPager.resetSelection();
                DialogueData.clearList();
                return;
            }
            if (isKeyPressed(49184)) {
                quantity = 1;
                // The sell list ignores entries with id 0 or below; the count starts at 1 for
                // either list.
                if (actionMode == 2 && DialogueData.choiceIds[TextPager.getSelectedIndex()] <= 0) {
                    return;
                }
                confirmStep = 1;
                return;
            } else {
                if (isKeyPressed(1028)) {
                    TextPager.reset(false);
                    TextPager.pressUp();
                    return;
                }
                if (isKeyPressed(2304)) {
                    TextPager.reset(false);
                    TextPager.pressDown();
                }
                return;
            }
        }
    }

    /**
     * Sets up the equipment NPC menu and switches to state 20. With addMission row 0 opens quests
     * and rows 1 to 3 upgrade, buy and sell; without it those three are rows 0 to 2. loadImages
     * drops the stage images.
     */
    public final void initEquipMenu(boolean addMission) {
        if (addMission) {
            (this.equipShopMenu = new String[5])[0] = "装备NPC";
            this.equipShopMenu[2] = "装备升级";
            this.equipShopMenu[3] = "装备购买";
            this.equipShopMenu[4] = "装备卖出";
            this.equipShopMenu[1] = "   任务   ";
        } else {
            (this.equipShopMenu = new String[4])[0] = "装备NPC";
            this.equipShopMenu[1] = "装备升级";
            this.equipShopMenu[2] = "装备购买";
            this.equipShopMenu[3] = "装备卖出";
        }
        TextPager.reset(false);
        loadImages();
        screenState = 20;
    }

    /**
     * NPC menu for equipment. The tab chosen becomes actionMode 101 to 103 (upgrade, buy, sell),
     * so updateEquipDetail handles the slot header on the next frame.
     */
    private void updateEquipMenu() {
        drawListDialog(equipShopMenu, tabIndex, true, true);
        if (isKeyPressed(49184)) {
            if (equipShopMenu.length == 4) {
                // Without a quest entry, row r becomes 101 + r.
                actionMode = tabIndex + 1 + 100;
                if (tabIndex == 3) {
                    equipShopMenu = null;
                    tabIndex = 0;
                    actionMode = 0;
                    TextPager.reset(false);
                    openQuestList(13);
                }
            } else {
                // With a quest entry, row 0 opens the quest list and rows 1 to 3 become 101 to
                // 103.
                if (tabIndex == 0) {
                    equipShopMenu = null;
                    tabIndex = 0;
                    actionMode = 0;
                    TextPager.reset(false);
                    openQuestList(13);
                }
                if (tabIndex == 1) {
                    actionMode = 101;
                } else if (tabIndex == 2) {
                    actionMode = 102;
                } else if (tabIndex == 3) {
                    actionMode = 103;
                }
            }
        } else {
            if (isKeyPressed(65536)) {
                equipShopMenu = null;
                tabIndex = 0;
                TextPager.reset(false);
                releaseImages(false);
                loadLevelImages(chapterId);
                for (int j = 0; j < MapScroller.sheets.length; ++j) {
                    MapScroller.sheets[j].applyImage();
                }
                screenState = 7;
                return;
            }
            if (isKeyPressed(5140)) {
                --tabIndex;
                if (tabIndex < 0) {
                    tabIndex = equipShopMenu.length - 2;
                }
            } else if (isKeyPressed(10560) && ++tabIndex > equipShopMenu.length - 2) {
                tabIndex = 0;
            }
        }
    }
    /**
     * Slot header step of the equipment tabs. The buy tab has no header: it builds list 12 and
     * drops straight to its list (102 becomes 2). Other tabs show the four slots, and confirm
     * builds list quantity + 5 for the chosen slot and drops to the list mode.
     */
    private void updateEquipDetail() {
        if (this.equipShopMenu.length == 4) {
            if (this.tabIndex == 1) {
                DialogueData.buildItemMenu(12);
                this.actionMode -= 100;
                TextPager.reset(false);
                return;
            }
        } else if (this.tabIndex == 2) {
            DialogueData.buildItemMenu(12);
            this.actionMode -= 100;
            TextPager.reset(false);
            return;
        }
        drawListDialog(new String[]{this.equipShopMenu[this.tabIndex + 1], "武器", "帽子", "衣服", "法宝"}, this.quantity, true, true);
        if (isKeyPressed(65536)) {
            this.actionMode = 0;
            this.quantity = 0;
        } else if (isKeyPressed(49184)) {
            DialogueData.buildItemMenu(this.quantity + 5);
            this.actionMode -= 100;
            TextPager.reset(false);
        }
        if (isKeyPressed(5140)) {
            this.quantity--;
            if (this.quantity < 0) {
                this.quantity = 3;
                return;
            }
            return;
        }
        if (isKeyPressed(10560) && ++this.quantity > 3) {
            this.quantity = 0;
        }
    }

    /** 装备升级界面：confirmStep 为 1 时确认升级，为 2 时处理升级失败。 */
    private void drawUpgradeScreen() {
        TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
        TextPager.drawOutlinedText(graphics,
                DialogueData.labelNames[TextPager
                        .getSelectedIndex()],
                -1, 5 + (20 - Drawable.fontHeight >> 1),
                15597476, 6362880, 20);
        ScreenDraw.drawBorderedRect(graphics, 12, 46, 150, 124,
                6907220, 14593146);
        ScreenDraw.drawBorderedRect(graphics, 14, 48, 146, 120,
                9600109, 8020827);
        ScreenDraw.drawBorderedRect(graphics, 48, 180, 78, 21,
                7299920, 14658680);
        ScreenDraw.drawBorderedRect(graphics, 50, 181, 74, 19,
                14658680, 16708041);
        ScreenDraw.drawImageAt(graphics, moneyImage, 52, 182);
        ScreenDraw.drawNumber(graphics, numberImage, gold, 70, 187, 7, 7, 0);
        if (messageShown) {
            drawDialogBox(176, 60);
        } else if (confirmStep == 1) {
            int answer;
            if ((answer = drawConfirmDialog(
                    "\u786e\u5b9a\u5347\u7ea7" +
                            DialogueData.labelNames[TextPager.getSelectedIndex()] +
                            "\u5417\uff1f",
                    "\u786e\u5b9a", "\u53d6\u6d88")) == 1) {
                // The cost is read from getUpgradeCost before upgradeItem runs, so the price paid
                // is the one the description showed.
                if (gold >= DialogueData
                        .getUpgradeCost(DialogueData.choiceIds[TextPager.getSelectedIndex()])) {
                    statusMessage = DialogueData.labelNames[TextPager.getSelectedIndex()] +
                            "\u5347\u7ea7\u6210\u529f\u3002";
                    gold -= DialogueData.getUpgradeCost(DialogueData.choiceIds[TextPager.getSelectedIndex()]);
                    DialogueData.upgradeItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]);
                    // The upgrade level, read as stat 6 with the flag true, unlocks title 11 at 5,
                    // title 12 at 9 and title 13 at 15; all three are checked each time, so
                    // reaching level 9 requests 11 and 12 together.
                    if (DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()],
                            6, true) >= 5) {
                        DialogueData.unlockTitle(11);
                    }

                    if (DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()],
                            6, true) >= 9) {
                        DialogueData.unlockTitle(12);
                    }

                    if (DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()],
                            6, true) >= 15) {
                        DialogueData.unlockTitle(13);
                    }
                    confirmStep = 0;
                } else {
                    statusMessage =
                            "\u5347\u7ea7\u5931\u8d25\uff0c\u91d1\u94b1\u4e0d\u8db3\u3002";
                    confirmStep = 2;
                }
                TextPager.reset(false);
                messageShown = true;
            } else {
                if (answer == 2) {
                    confirmStep = 0;
                }
            }
        } else {
            // When confirmStep is 0, the description is shown; the confirm key pages through it, and
            // only when the last page is passed does the confirmation dialog open.
            if (confirmStep == 2) {
                // Reached after the out-of-gold message closes: purchase offer 0 opens once and
                // the screen returns to the description.
                Purchase.start(0);
                confirmStep = 0;
            } else {
                TextPager.drawWrappedText(graphics, "\u88c5\u5907\u5347\u7ea7\u9700\u82b1\u8d39" +
                                DialogueData.getUpgradeCost(DialogueData.choiceIds[TextPager.getSelectedIndex()]) +
                                "\u91d1\u5e01\u3002" +
                                DialogueData.describeItem(DialogueData.choiceIds[TextPager
                                        .getSelectedIndex()]),
                        15597476,
                        16, 49, 144,
                        118);
                if (isKeyPressed(65536)) {
                    TextPager.reset(false);
                    if (screenState == 20) {
                        // Backing out subtracts 10 from whichever mode variable drives the current
                        // screen: actionMode when screenState is 20, otherwise upgradeStep, so the
                        // modes for these sub-screens lie 10 above their parent.
                        actionMode -= 10;
                    } else {
                        upgradeStep -= 10;
                    }
                } else {
                    if (isKeyPressed(49184)) {
                        if (TextPager.isPageShown()) {
                            if (!TextPager.nextPage()) {
                                TextPager.reset(false);
                                confirmStep = 1;
                            }
                        } else {
                            TextPager.showAllLines();
                        }
                    }
                }
            }
        }
    }

    /**
     * Buys one unit of the selected gear at its stat-8 price. After the result message closes, or
     * on cancel, actionMode drops by 10 back to the list (12 becomes 2).
     */
    private void drawBuyScreen() {
        TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
        TextPager.drawOutlinedText(graphics, equipShopMenu[tabIndex + 1],
                -1, 30 - Drawable.fontHeight >> 1,
                15597476, 6764371, 20);
        ScreenDraw.drawBorderedRect(graphics, 48, 180, 78, 21,
                7299920, 14658680);
        ScreenDraw.drawBorderedRect(graphics, 50, 181, 74, 19,
                14658680, 16708041);
        ScreenDraw.drawImageAt(graphics, moneyImage, 52, 182);
        ScreenDraw.drawNumber(graphics, numberImage, gold, 70, 187, 7, 7, 0);
        if (messageShown) {
            drawDialogBox(176, 60);
            // drawDialogBox has just cleared messageShown, so this is the frame on which the
            // message closed.
            if (!messageShown) {
                TextPager.reset(false);
                actionMode -= 10;
            }
        } else {
            int answer;
            if ((answer = drawConfirmDialog(DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()],
                    8, false) +
                            "\u91d1\u5e01\u8d2d\u4e70" +
                            DialogueData.names[DialogueData.choiceIds[TextPager
                                    .getSelectedIndex()]] +
                            "?",
                    "\u786e\u5b9a", "\u53d6\u6d88")) == 1) {
                if (gold >= DialogueData
                        .getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()],
                                8, false)) {
                    gold -= DialogueData
                            .getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()],
                                    8, false);
                    DialogueData.addItem(DialogueData.choiceIds[TextPager.getSelectedIndex()], 1);
                    statusMessage =
                            "\u8d2d\u4e70\u6210\u529f\u3002";
                } else {
                    statusMessage =
                            "\u8d2d\u4e70\u5931\u8d25\uff0c\u91d1\u94b1\u4e0d\u8db3\u3002";
                }
                messageShown = true;
                TextPager.reset(false);
            } else {
                if (answer == 2) {
                    TextPager.reset(false);
                    actionMode -= 10;
                }
            }
        }
    }

    private void drawSellScreen() {
        TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
        TextPager.drawOutlinedText(graphics, equipShopMenu[tabIndex + 1],
                -1, 30 - Drawable.fontHeight >> 1,
                15597476, 6764371, 20);
        ScreenDraw.drawBorderedRect(graphics, 48, 180, 78, 21,
                7299920, 14658680);
        ScreenDraw.drawBorderedRect(graphics, 50, 181, 74, 19,
                14658680, 16708041);
        ScreenDraw.drawImageAt(graphics, moneyImage, 52, 182);
        ScreenDraw.drawNumber(graphics, numberImage, gold, 70, 187, 7, 7, 0);
        if (messageShown) {
            drawDialogBox(164, 60);
        } else {
            int answer;
            if ((answer = drawConfirmDialog(DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()],
                    8, false) / 2 +
                            "\u91d1\u5e01\u5356\u6389" + DialogueData.names[DialogueData
                                    .choiceIds[TextPager.getSelectedIndex()]] +
                            "?",
                    "\u786e\u5b9a", "\u53d6\u6d88")) == 1) {
                if (DialogueData.choiceIds[TextPager.getSelectedIndex()] == DialogueData.equippedIds[1]) {
                    statusMessage =
                            "\u6b63\u5728\u4f7f\u7528\u7269\u54c1\u4e0d\u53ef\u51fa\u552e\u3002";
                    TextPager.reset(false);
                    messageShown = true;
                } else if (DialogueData.getItemStat(DialogueData
                        .choiceIds[TextPager.getSelectedIndex()], 8, false) == 0) {
                    statusMessage =
                            "\u6b64\u7269\u54c1\u4e0d\u53ef\u51fa\u552e\u3002";
                    TextPager.reset(false);
                    messageShown = true;
                } else {
                    addCoins(DialogueData.getItemStat(DialogueData
                            .choiceIds[TextPager.getSelectedIndex()], 8, false) / 2);
                    DialogueData.clearItemCount(DialogueData.choiceIds[TextPager
                            .getSelectedIndex()]);
                    TextPager.reset(false);
                    actionMode -= 10;
                    DialogueData.clearList();
                    DialogueData.buildItemMenu(quantity + 5);
                }
            } else {
                if (answer == 2) {
                    TextPager.reset(false);
                    actionMode -= 10;
                }
            }
        }
    }

    /** 道具商店：itemShopStep 为 1 时选择数量，为 2 时确认购买，为 3 时处理金币不足。 */
    private void drawItemScreen() {
        TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
        TextPager.drawOutlinedText(graphics,
                "\u9053\u5177", -1,
                30 - Drawable.fontHeight >> 1, 15597476, 6764371, 20);
        ScreenDraw.drawBorderedRect(graphics, 48, 183, 78, 21,
                7299920, 14658680);
        ScreenDraw.drawBorderedRect(graphics, 50, 184, 74, 19,
                14658680, 16708041);
        ScreenDraw.drawImageAt(graphics, moneyImage, 52, 185);
        ScreenDraw.drawNumber(graphics, numberImage, gold, 70, 190, 7, 7, 0);
        TextPager.drawListMenu(graphics, new String[]{
                        "\u5956\u5238",
                        "\u56de\u57ce\u5377",
                        "\u4e07\u5251\u5f52\u5b97",
                        "\u5fa1\u5251\u98de\u884c",
                        "\u6218\u6c14\u4e39",
                        "\u7f61\u6c14\u4e38",
                        "\u9738\u6c14\u91d1\u4e39"
                }, portableShopPrices,
                null, 12, 30, 150, 4);
        if (messageShown) {
            drawDialogBox(176, 60);
        } else if (itemShopStep == 1) {
            ScreenDraw.drawBorderedRect(graphics, 0, 72,
                    176, 60, 6907220,
                    15580812);
            ScreenDraw.drawBorderedRect(graphics, 2, 74,
                    172, 56, 15580812,
                    16707534);
            graphics.setColor(13549230);
            graphics.fillRect(4, 80, 64, 20);
            graphics.fillRect(69, 80, 101, 20);
            ScreenDraw.drawClippedImage(graphics, arrowImage, 114, 71, 11, 11, 22, 0);
            ScreenDraw.drawClippedImage(graphics, arrowImage, 114, 97, 11, 11, 33, 0);
            TextPager.drawOutlinedText(graphics, "\u6570\u91cf", 4 + (64 - Drawable.font
                            .stringWidth("\u6570\u91cf") >> 1), 80 + (20 - Drawable.fontHeight >> 1),
                    15597476, 7366729, 20);
            TextPager.drawOutlinedText(graphics,
                    String.valueOf(quantity), 69 + (101 - Drawable.font
                            .stringWidth(String.valueOf(quantity)) >> 1),
                    80 + (20 - Drawable.fontHeight >> 1), 15597476, 6895186, 20);
            TextPager.drawOutlinedText(graphics, "\u603b\u8ba1" +
                            portableShopPrices[TextPager.getSelectedIndex()] * quantity +
                            "\u91d1\u5e01",
                    -1, 110, 15597476,
                    6895186, 20);
            if (isKeyPressed(65536)) {
                TextPager.reset(false);
                itemShopStep = 0;
            } else if (isKeyPressed(49184)) {
                TextPager.reset(false);
                itemShopStep = 2;
            } else if (isKeyPressed(6416)) {
                if (quantity > 1) {
                    --quantity;
                }
            } else if (isKeyPressed(9284) &&
                    TextPager.getSelectedIndex() != 0
                    &&
                    TextPager.getSelectedIndex() != 2
                    &&
                    TextPager.getSelectedIndex() != 3) {
                // 奖券与技能书每次只能买一个
                ++quantity;
            }
        } else {
            if (itemShopStep == 2) {
                int answer;
                if ((answer = drawConfirmDialog("\u6d88\u8017" +
                                portableShopPrices[TextPager.getSelectedIndex()] *
                                        quantity +
                                "\u91d1\u5e01\u8d2d\u4e70\u6b64\u7269\u54c1\uff1f",
                        "\u786e\u5b9a", "\u53d6\u6d88")) == 1) {
                    if (gold >= portableShopPrices[TextPager.getSelectedIndex()] * quantity) {
                        gold -= portableShopPrices[TextPager
                                .getSelectedIndex()] * quantity;
                        statusMessage =
                                "\u8d2d\u4e70\u6210\u529f\u3002";
                        switch (TextPager.getSelectedIndex()) {
                            case 0: {
                                // 奖券：按千分比抽取奖金
                                int roll;
                                if ((roll = RandomUtil.randomBelow(1000)) < 911) {
                                    statusMessage =
                                            "\u606d\u559c\u60a8\u4e2d\u516d\u7b49\u5956,500\u91d1\u5e01\u3002";
                                    addCoins(500);
                                } else if (roll < 961) {
                                    statusMessage =
                                            "\u606d\u559c\u60a8\u4e2d\u4e94\u7b49\u5956,1000\u91d1\u5e01\u3002";
                                    addCoins(1000);
                                } else if (roll < 991) {
                                    statusMessage =
                                            "\u606d\u559c\u60a8\u4e2d\u56db\u7b49\u5956,2000\u91d1\u5e01\u3002";
                                    addCoins(2000);
                                } else if (roll < 996) {
                                    statusMessage =
                                            "\u606d\u559c\u60a8\u4e2d\u4e09\u7b49\u5956,10000\u91d1\u5e01\u3002";
                                    addCoins(10000);
                                } else if (roll < 999) {
                                    statusMessage =
                                            "\u606d\u559c\u60a8\u4e2d\u4e8c\u7b49\u5956,100000\u91d1\u5e01\u3002";
                                    addCoins(100000);
                                } else if (roll < 1000) {
                                    statusMessage =
                                            "\u606d\u559c\u60a8\u4e2d\u4e00\u7b49\u5956,5000000\u91d1\u5e01\u3002";
                                    addCoins(5000000);
                                }
                                break;
                            }
                            case 1:
                                DialogueData.addItem(53, quantity);
                                break;
                            case 2:
                                DialogueData.learnSkill(1);
                                break;
                            case 3:
                                DialogueData.learnSkill(2);
                                break;
                            case 4:
                                DialogueData.addItem(50, quantity);
                                break;
                            case 5:
                                DialogueData.addItem(51, quantity);
                                break;
                            case 6:
                                DialogueData.addItem(52, quantity);
                        }
                        quantity = 0;
                        itemShopStep = 0;
                    } else {
                        statusMessage =
                                "\u91d1\u5e01\u4e0d\u8db3\u3002";
                        itemShopStep = 3;
                    }
                    TextPager.reset(false);
                    messageShown = true;
                } else {
                    if (answer == 2) {
                        quantity = 0;
                        itemShopStep = 0;
                        TextPager.reset(false);
                    }
                }
            } else {
                if (itemShopStep == 3) {
                    Purchase.start(0);
                    quantity = 0;
                    itemShopStep = 0;
                    TextPager.reset(false);
                } else {
                    ScreenDraw.drawBorderedRect(graphics, 12, 136, 150, 48,
                            6907220, 14593146);
                    ScreenDraw.drawBorderedRect(graphics, 14, 138, 146, 44,
                            9600109, 8020827);
                    TextPager.drawWrappedText(graphics,
                            itemDescriptions[TextPager.getSelectedIndex()], 15597476, 16,
                            138, 142, 42);
                    if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                        TextPager.nextPage();
                    }

                    if (isKeyPressed(65536)) {
                        TextPager.reset(false);
                        TextPager.resetSelection();
                        actionMode = 0;
                        quantity = 0;
                    } else {
                        if (isKeyPressed(49184)) {
                            if ((DialogueData.learnedSkills[1] &&
                                    TextPager.getSelectedIndex() == 2)
                                    ||
                                    (DialogueData.learnedSkills[2] &&
                                            TextPager
                                                    .getSelectedIndex() == 3)) {
                                statusMessage =
                                        "\u6b64\u6280\u80fd\u5df2\u5b66\u4f1a\uff0c\u65e0\u987b\u8d2d\u4e70\u3002";
                                TextPager.reset(false);
                                messageShown = true;
                            } else {
                                quantity = 1;
                                itemShopStep = 1;
                            }
                            TextPager.reset(false);
                        } else {
                            if (isKeyPressed(1028)) {
                                TextPager.reset(false);
                                TextPager.pressUp();
                            } else {
                                if (isKeyPressed(2304)) {
                                    TextPager.reset(false);
                                    TextPager.pressDown();
                                }
                            }
                        }
                    }
                }
            }
        }
    }


	/**
	 * 更新并绘制游戏菜单的各个标签页。
	 */
	private void updateMenuState() {
		drawTabBar();

		switch (tabIndex) {
		case 0:
			drawListDialog(new String[] {"", "随身商店", "装备升级",
				"天降财神", "福星高照", "荣誉无限", "杀气无限"}, quantity, true, true);
			confirmChoice:
			if (isKeyPressed(0x10000)) {
				actionMode = 0;
				quantity = 0;
			} else if (isKeyPressed(0xC020)) {
				switch (quantity) {
				case 0:
					actionMode = 8;
					break confirmChoice;
				case 1:
					actionMode = 9;
					// Opening the shop presets upgradeStep to 0x65 and resets the row, so the shop
					// screen starts at its first entry.
					upgradeStep = 0x65;
					quantity = 0;
					break confirmChoice;
				case 2:
					Purchase.start(0);
					break confirmChoice;
				case 3:
					Purchase.start(1);
					break confirmChoice;
				case 4:
					Purchase.start(2);
					break confirmChoice;
				case 5:
					Purchase.start(4);
					break confirmChoice;
				}
			}

			if (isKeyPressed(0x1414)) {
				quantity--;
				if (quantity < 0) {
					quantity = 5;
				}
			} else if (isKeyPressed(0x2940)) {
				quantity++;
				if (quantity > 5) {
					quantity = 0;
				}
			}
			break;
		case 1:
			graphics.setColor(6831623);
			graphics.fillRect(11, 45, 56, 29);
			ScreenDraw.drawImageAt(graphics, headImage, 11, 14);

			ScreenDraw.drawBorderedRect(graphics, 12, 90, 150, 24, 7299920, 14658680);
			graphics.setColor(16708041);
			graphics.fillRect(15, 92, 50, 20);
			graphics.fillRect(67, 92, 92, 20);
			for (int i = 0; i < 4; i++) {
				ScreenDraw.drawBorderedRect(graphics, 12, 115 + (i << 4), 150, 15, 7096386, 6110524);
			}

			ScreenDraw.drawBorderedRect(graphics, 48, 180, 78, 21, 7299920, 14658680);
			ScreenDraw.drawBorderedRect(graphics, 50, 181, 74, 19, 14658680, 16708041);
			ScreenDraw.drawImageAt(graphics, moneyImage, 52, 182);
			ScreenDraw.drawNumber(graphics, numberImage, gold, 70, 187, 7, 7, 0);

			ScreenDraw.drawClippedImage(graphics, statLabelImage, 71, 45, 25, 13, 0, 0);
			ScreenDraw.drawBorderedRect(graphics, 103, 46, 61, 4, 2497292, 5252865);
			// Bar width is scaled by integer division, for example HP 30 of max 60 gives
			// 61*30/60 = 30 pixels; a max of 0 would throw ArithmeticException.
			ScreenDraw.drawBorderedRect(graphics, 103, 45, 61 * DialogueData.currentHp / DialogueData.getMaxHp(), 6, 2497292, 16364836);
			ScreenDraw.drawBorderedRect(graphics, 104, 46, 59 * DialogueData.currentHp / DialogueData.getMaxHp(), 4, 16364836, 16375322);
			ScreenDraw.drawNumber(graphics, numberImage, DialogueData.currentHp, 130, 52, 7, 7, 1);
			ScreenDraw.drawClippedImage(graphics, numberImage, 130, 52, 7, 7, 70, 0);
			ScreenDraw.drawNumber(graphics, numberImage, DialogueData.getMaxHp(), 137, 52, 7, 7, 0);

			ScreenDraw.drawClippedImage(graphics, statLabelImage, 71, 60, 25, 13, 0, 13);
			ScreenDraw.drawBorderedRect(graphics, 103, 61, 61, 4, 2497292, 5252865);
			ScreenDraw.drawBorderedRect(graphics, 103, 60, 61 * DialogueData.energy / DialogueData.getMaxEnergy(), 6, 2497292, 33254);
			ScreenDraw.drawBorderedRect(graphics, 104, 61, 59 * DialogueData.energy / DialogueData.getMaxEnergy(), 4, 33254, 5022438);
			ScreenDraw.drawNumber(graphics, numberImage, DialogueData.energy, 130, 67, 7, 7, 1);
			ScreenDraw.drawClippedImage(graphics, numberImage, 130, 67, 7, 7, 70, 0);
			ScreenDraw.drawNumber(graphics, numberImage, DialogueData.getMaxEnergy(), 137, 67, 7, 7, 0);

			ScreenDraw.drawClippedImage(graphics, statLabelImage, 71, 75, 25, 13, 0, 104);
			ScreenDraw.drawBorderedRect(graphics, 103, 76, 61, 4, 2497292, 5252865);
			ScreenDraw.drawBorderedRect(graphics, 103, 75, 61 * DialogueData.experience / DialogueData.getExpThreshold(), 6, 2497292, 44836);
			ScreenDraw.drawBorderedRect(graphics, 104, 76, 59 * DialogueData.experience / DialogueData.getExpThreshold(), 4, 44836, 59697);
			ScreenDraw.drawNumber(graphics, numberImage, DialogueData.experience, 130, 82, 7, 7, 1);
			ScreenDraw.drawClippedImage(graphics, numberImage, 130, 82, 7, 7, 70, 0);
			ScreenDraw.drawNumber(graphics, numberImage, DialogueData.getExpThreshold(), 137, 82, 7, 7, 0);

			ScreenDraw.drawClippedImage(graphics, statLabelImage, 17, 75, 25, 13, 0, 26);
			ScreenDraw.drawNumber(graphics, numberImage, DialogueData.level, 51, 79, 7, 7, 0);
			ScreenDraw.drawClippedImage(graphics, statLabelImage, 27, 96, 25, 13, 0, 39);
			if (DialogueData.equippedIds[0] > 0) {
				TextPager.drawOutlinedText(graphics, DialogueData.titleTable[DialogueData.equippedIds[0] * 3], 111, 90 + ((24 - Drawable.fontHeight) >> 1), 15597476, 7085131, 17);
			} else {
				TextPager.drawOutlinedText(graphics, "按5更换称号", 111, 90 + ((24 - Drawable.fontHeight) >> 1), 15597476, 7085131, 17);
			}

			ScreenDraw.drawClippedImage(graphics, statLabelImage, 17, 116, 25, 13, 0, 52);
			ScreenDraw.drawNumber(graphics, numberImage, DialogueData.getAttack(), 71, 119, 7, 7, 0);
			ScreenDraw.drawClippedImage(graphics, statLabelImage, 17, 132, 25, 13, 0, 65);
			ScreenDraw.drawNumber(graphics, numberImage, DialogueData.getDefense(), 71, 135, 7, 7, 0);
			ScreenDraw.drawClippedImage(graphics, statLabelImage, 17, 148, 25, 13, 0, 78);
			ScreenDraw.drawNumber(graphics, numberImage, DialogueData.getCritRate(), 71, 151, 7, 7, 0);
			ScreenDraw.drawClippedImage(graphics, statLabelImage, 17, 164, 25, 13, 0, 91);
			ScreenDraw.drawNumber(graphics, numberImage, DialogueData.getMaxMana(), 71, 167, 7, 7, 0);

			if (isKeyPressed(0xC020)) {
				TextPager.reset(false);
				DialogueData.buildTitleMenu(0);
				actionMode = 3;
			}
			break;
		case 2:
			drawListDialog(new String[] {"", "武器", "帽子", "衣服", "法宝"}, quantity, true, true);
			if (isKeyPressed(0x10000)) {
				actionMode = 0;
				quantity = 0;
			} else if (isKeyPressed(0xC020)) {
				DialogueData.buildItemMenu(quantity + 5);
				actionMode = 6;
			}

			if (isKeyPressed(0x1414)) {
				quantity--;
				if (quantity < 0) {
					quantity = 3;
				}
			} else if (isKeyPressed(0x2940)) {
				quantity++;
				if (quantity > 3) {
					quantity = 0;
				}
			}
			break;
		case 3:
			drawListDialog(new String[] {"", "装备", "辅助", "材料"}, quantity, true, true);
			if (isKeyPressed(0x10000)) {
				actionMode = 0;
				quantity = 0;
			} else if (isKeyPressed(0xC020)) {
				actionMode = 7;
				DialogueData.buildItemMenu(quantity + 9);
			}

			if (isKeyPressed(0x1414)) {
				quantity--;
				if (quantity < 0) {
					quantity = 2;
				}
			} else if (isKeyPressed(0x2940)) {
				quantity++;
				if (quantity > 2) {
					quantity = 0;
				}
			}
			break;
		case 4:
			TextPager.drawSoftKeys(graphics, "确定", "返回");
			TextPager.drawListMenu(graphics, DialogueData.labelNames, null, null, 12, 30, 150, 4);

			ScreenDraw.drawBorderedRect(graphics, 12, 136, 150, 48, 6907220, 14593146);
			ScreenDraw.drawBorderedRect(graphics, 14, 138, 146, 44, 9600109, 8020827);
			int choice;
			if (messageShown) {
				if ((choice = drawConfirmDialog("设置此技能快捷键", "7键", "9键")) == 1) {
					DialogueData.skillKey7 = DialogueData.choiceIds[TextPager.getSelectedIndex()];
					if (DialogueData.skillKey7 == DialogueData.skillKey9) {
						DialogueData.skillKey9 = -1;
						leftCooldown = rightCooldown;
						rightCooldown = 0;
					}
					TextPager.reset(false);
					messageShown = false;
				} else if (choice == 2) {
					DialogueData.skillKey9 = DialogueData.choiceIds[TextPager.getSelectedIndex()];
					if (DialogueData.skillKey7 == DialogueData.skillKey9) {
						DialogueData.skillKey7 = -1;
						rightCooldown = leftCooldown;
						leftCooldown = 0;
					}
					TextPager.reset(false);
					messageShown = false;
				}
			} else {
				if (DialogueData.choiceIds[TextPager.getSelectedIndex()] < 0) {
					TextPager.drawWrappedText(graphics, "无可用技能。 ", 15597476, 16, 139, 142, 42);
				} else {
					TextPager.drawWrappedText(graphics, DialogueData.swordSkillDescriptions[DialogueData.choiceIds[TextPager.getSelectedIndex()]], 15597476, 16, 139, 142, 42);
				}
				if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
					TextPager.nextPage();
				}

				if (isKeyPressed(0x10000)) {
					TextPager.reset(false);
					TextPager.resetSelection();
					actionMode = 0;
				} else if (isKeyPressed(0xC020)) {
					if (DialogueData.choiceIds[TextPager.getSelectedIndex()] >= 0) {
						messageShown = true;
					}
					TextPager.reset(false);
				} else if (isKeyPressed(0x404)) {
					TextPager.reset(false);
					TextPager.pressUp();
				} else if (isKeyPressed(0x900)) {
					TextPager.reset(false);
					TextPager.pressDown();
				}
			}
			break;
		case 5:
			if (!DialogueData.hasItem(0x36)) {
				TextPager.drawOutlinedText(graphics, "未习得天书技能", 0xFFFFFFFF, 204 - Drawable.fontHeight >> 1, 15597476, 6764371, 20);
			} else {
				drawListDialog(detailLines, quantity, true, true);
				if (isKeyPressed(0x10000)) {
					actionMode = 0;
					quantity = 0;
				} else if (isKeyPressed(0xC020)) {
					DialogueData.buildItemMenu(quantity);
					actionMode = 4;
				}

				if (isKeyPressed(0x1414)) {
					quantity--;
					if (quantity < 0) {
						quantity = 4;
					}
				} else if (isKeyPressed(0x2940)) {
					quantity++;
					if (quantity > 4) {
						quantity = 0;
					}
				}
			}
			break;
		case 6:
			TextPager.drawSoftKeys(graphics, "确定", "返回");
			ScreenDraw.drawBorderedRect(graphics, 12, 30, 150, 24, 7299920, 14658680);
			graphics.setColor(16708041);
			graphics.fillRect(15, 32, 144, 20);
			TextPager.drawOutlinedText(graphics, "已接任务列表", -1, 30 + ((24 - Drawable.fontHeight) >> 1), 15597476, 7085131, 20);

			TextPager.drawListMenu(graphics, DialogueData.labelNames, null, null, 12, 55, 150, 5);
			if (messageShown) {
				drawDialogBox(176, 120);
			} else if (isKeyPressed(0x10000)) {
				TextPager.reset(false);
				TextPager.resetSelection();
				actionMode = 0;
			} else if (isKeyPressed(0xC020) && DialogueData.choiceIds[TextPager.getSelectedIndex()] >= 0) {
				statusMessage = DialogueData.getTaskSummary(DialogueData.choiceIds[TextPager.getSelectedIndex()]);
				messageShown = true;
				TextPager.reset(false);
			} else if (isKeyPressed(0x404)) {
				TextPager.reset(false);
				TextPager.pressUp();
			} else if (isKeyPressed(0x900)) {
				TextPager.reset(false);
				TextPager.pressDown();
			}
			break;
		}

		if (messageShown) {
			return;
		}

		// Leaving the menu frees the menu images, reloads the current chapter's level images and
		// re-applies every map trigger's image before going back to screen state 7.
		if (isKeyPressed(0x10000)) {
			tabIndex = 0;
			quantity = 0;
			TextPager.resetSelection();
			TextPager.reset(false);
			releaseImages(false);
			loadLevelImages(chapterId);
			for (int i = 0; i < MapScroller.sheets.length; i++) {
				MapScroller.sheets[i].applyImage();
			}
			screenState = 7;
		} else if (isKeyPressed(0x1010)) {
			actionMode = 1;
			screenFrames = 0;
			quantity = 0;
			TextPager.resetSelection();
			TextPager.reset(false);
		} else if (isKeyPressed(0x2040)) {
			actionMode = 2;
			screenFrames = 0;
			quantity = 0;
			TextPager.reset(false);
		}
	}

	/**
	 * 执行装备合成流程。
	 * 处理装备的合成过程，包括材料检查和金币扣除。
	 */
	private void updateSynthesis() {
		TextPager.drawSoftKeys(graphics, "确定", "返回");
		TextPager.drawOutlinedText(graphics, DialogueData.labelNames[TextPager.getSelectedIndex()], -1, 5 + ((20 - Drawable.fontHeight) >> 1), 15597476, 6362880, 20);
		ScreenDraw.drawBorderedRect(graphics, 12, 36, 150, 144, 6907220, 14593146);
		ScreenDraw.drawBorderedRect(graphics, 14, 38, 146, 140, 9600109, 8020827);

		if (messageShown) {
			drawDialogBox(176, 60);
			return;
		}

		int choice = 0;
		// confirmStep 1 and 2 page through the requirement text; confirm first shows all lines, and
		// once the last page is passed it moves on to the matching confirm state, 3 or 4.
		if (confirmStep == 1) {
			TextPager.drawWrappedText(graphics, DialogueData.describeRecipe(DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 7, false)), 15597476, 16, 39, 144, 138);
			if (isKeyPressed(0x10000)) {
				TextPager.reset(false);
				actionMode = 4;
				confirmStep = 0;
				return;
			}

			if (isKeyPressed(0xC020)) {
				if (!TextPager.isPageShown()) {
					TextPager.showAllLines();
					return;
				}

				if (!TextPager.nextPage()) {
					TextPager.reset(false);
					confirmStep = 3;
					return;
				}
			}
		} else if (confirmStep == 2) {
			TextPager.drawWrappedText(graphics, "合成需要" + DialogueData.getCraftCost(DialogueData.choiceIds[TextPager.getSelectedIndex()]) + "金币。", 15597476, 16, 39, 144, 138);
			if (isKeyPressed(0x10000)) {
				TextPager.reset(false);
				actionMode = 4;
				confirmStep = 0;
				return;
			}

			if (isKeyPressed(0xC020)) {
				if (!TextPager.isPageShown()) {
					TextPager.showAllLines();
					return;
				}

				if (!TextPager.nextPage()) {
					TextPager.reset(false);
					confirmStep = 4;
					return;
				}
			}
		} else if (confirmStep == 3) {
			if ((choice = drawConfirmDialog("合成" + DialogueData.labelNames[TextPager.getSelectedIndex()] + "？", "确定", "取消")) == 1) {
				if (DialogueData.hasEnoughItems(DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 7, false))) {
					statusMessage = DialogueData.labelNames[TextPager.getSelectedIndex()] + "合成成功。";
					DialogueData.addItem(DialogueData.choiceIds[TextPager.getSelectedIndex()], 1);
					DialogueData.consumeItems(DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 7, false));
					// 清除已不再持有的装备
					for (int idx = 1; idx < DialogueData.equippedIds.length; idx++) {
						if (!DialogueData.hasItem(DialogueData.equippedIds[idx])) {
							DialogueData.equippedIds[idx] = -1;
						}
					}
					applyWeaponLook();
				} else {
					statusMessage = "合成失败，材料不足。";
				}
				TextPager.reset(false);
				messageShown = true;
				confirmStep = 6;
				return;
			} else if (choice == 2) {
				confirmStep = 0;
				TextPager.reset(false);
				actionMode = 4;
				return;
			}
		} else if (confirmStep == 4) {
			if ((choice = drawConfirmDialog("合成" + DialogueData.labelNames[TextPager.getSelectedIndex()] + "？", "确定", "取消")) == 1) {
				if (gold >= DialogueData.getCraftCost(DialogueData.choiceIds[TextPager.getSelectedIndex()])) {
					gold -= DialogueData.getCraftCost(DialogueData.choiceIds[TextPager.getSelectedIndex()]);
					statusMessage = DialogueData.labelNames[TextPager.getSelectedIndex()] + "合成成功。";
					DialogueData.addItem(DialogueData.choiceIds[TextPager.getSelectedIndex()], 1);
					// 清除已不再持有的装备
					for (int idx = 1; idx < DialogueData.equippedIds.length; idx++) {
						if (!DialogueData.hasItem(DialogueData.equippedIds[idx])) {
							DialogueData.equippedIds[idx] = -1;
						}
					}
					applyWeaponLook();
					confirmStep = 6;
				} else {
					statusMessage = "合成失败，金币不足。";
					confirmStep = 5;
				}
				TextPager.reset(false);
				messageShown = true;
				return;
			} else if (choice == 2) {
				confirmStep = 0;
				TextPager.reset(false);
				actionMode = 4;
				return;
			}
		} else if (confirmStep == 5) {
			Purchase.start(0);
			confirmStep = 6;
			TextPager.reset(false);
			return;
		} else if (confirmStep == 6) {
			confirmStep = 0;
			TextPager.reset(false);
			actionMode = 4;
			return;
		} else {
			if ((choice = drawConfirmDialog("请选择合成方式", "材料", "金币")) == 1) {
				confirmStep = 1;
				TextPager.reset(false);
				return;
			} else if (choice == 2) {
				confirmStep = 2;
				TextPager.reset(false);
			}
		}
	}

	/**
	 * 绘制标签栏。
	 * 显示当前标签及其左右相邻的标签，首尾循环。
	 */
	private void drawTabBar() {
		TextPager.drawSoftKeys(graphics, "确定", "返回");
		ScreenDraw.drawImageAt(graphics, tabFrameImage, 50, 3);
		if (tabIndex > 0) {
			TextPager.drawOutlinedText(graphics, categoryNames[tabIndex - 1], 32 + screenFrames, 3 + ((24 - Drawable.fontHeight) >> 1), 14918185, 6764371, 17);
			ScreenDraw.drawClippedImage(graphics, arrowImage, 39, 9, 11, 11, 0, 0);
		} else if (tabIndex == 0) {
			TextPager.drawOutlinedText(graphics, categoryNames[6], 32 + screenFrames, 3 + ((24 - Drawable.fontHeight) >> 1), 14918185, 6764371, 17);
			ScreenDraw.drawClippedImage(graphics, arrowImage, 39, 9, 11, 11, 0, 0);
		}
		if (actionMode == 1 || actionMode == 2) {
			TextPager.drawOutlinedText(graphics, categoryNames[tabIndex], 72 + screenFrames, 3 + ((24 - Drawable.fontHeight) >> 1), 14918185, 6764371, 17);
		} else {
			TextPager.drawOutlinedText(graphics, categoryNames[tabIndex], 72 + screenFrames, 3 + ((24 - Drawable.fontHeight) >> 1), 16239730, 6764371, 17);
		}
		if (tabIndex < 6) {
			TextPager.drawOutlinedText(graphics, categoryNames[tabIndex + 1], 112 + screenFrames, 3 + ((24 - Drawable.fontHeight) >> 1), 14918185, 6764371, 17);
			ScreenDraw.drawClippedImage(graphics, arrowImage, 94, 9, 11, 11, 11, 0);
		} else if (tabIndex == 6) {
			TextPager.drawOutlinedText(graphics, categoryNames[0], 112 + screenFrames, 3 + ((24 - Drawable.fontHeight) >> 1), 14918185, 6764371, 17);
			ScreenDraw.drawClippedImage(graphics, arrowImage, 94, 9, 11, 11, 11, 0);
		}
	}

    public static void applyWeaponLook() {
        switch (DialogueData.equippedIds[1]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                DialogueData.weaponLook = DialogueData.equippedIds[1] + 1;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                DialogueData.weaponLook = DialogueData.equippedIds[1] + 2;
                break;
            case 10:
                DialogueData.weaponLook = 0;
                break;
            case 11:
                DialogueData.weaponLook = 6;
                break;
            default:
                break;
        }
        Actor cell = MapScroller.cells[activeIndex];
        if(activeIndex == 0 && (cell.action == 0 || cell.action == 3 ||
                (20<=cell.action && cell.action<=41))){
            MapScroller.cells[activeIndex].transferTo(0, 0);
            MapScroller.cells[activeIndex].setAction(0, 1);
        }

    }

    private void drawSaveMenu() {
        ScreenDraw.fillScreen(graphics, 138803);
        graphics.setColor(2501462);
        graphics.fillRect(0, 0, 176, 30);
        TextPager.drawOutlinedText(graphics, "\u5b58\u6863\u8bb0\u5f55", -1, (30 - Drawable.fontHeight) >> 1,
                15597476, 6764371, 20);
        for (int i = 0; i < 3; ++i) {
            ScreenDraw.drawBorderedRect(graphics, -1, 31 + i * 54, 162, 52, 6907220, 14593146);
            if (saveSlot == i) {
                ScreenDraw.drawBorderedRect(graphics, -1, 33 + i * 54, 158, 48, 14593146, 16708041);
            } else {
                ScreenDraw.drawBorderedRect(graphics, -1, 33 + i * 54, 158, 48, 14593146, 13549230);
            }
            if (archiveUsed[i]) {
                TextPager.drawOutlinedText(graphics, "\u5b58\u6863\u8bb0\u5f55" + (i + 1), -1,
                        31 + ((52 - Drawable.fontHeight) >> 1) + i * 54, 15597476, 7366729, 20);
            } else {
                TextPager.drawOutlinedText(graphics, "\u65e0\u5b58\u6863\u8bb0\u5f55", -1,
                        31 + ((52 - Drawable.fontHeight) >> 1) + i * 54, 0, 10395294, 20);
            }
        }
        TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
        switch (archiveStep) {
            case 0:
                if (isKeyPressed(49184)) {
                    if (archiveUsed[saveSlot]) {
                        TextPager.reset(false);
                        archiveStep = 1;
                    } else {
                        // empty slot: start a new game
                        resetAllState();
                        TextPager.reset(false);
                        releaseImages(false);
                        if (soundEnabled) {
                            musicPlayer.playMusic("menu", true, 1);
                        }
                        screenState = 21;
                    }
                } else if (isKeyPressed(65536)) {
                    screenState = 5;
                }
                if (isKeyPressed(5140)) {
                    if (--saveSlot < 0) {
                        saveSlot = 2;
                    }
                } else if (isKeyPressed(10560) && ++saveSlot > 2) {
                    saveSlot = 0;
                }
                break;
            case 1: {
                int choice = drawConfirmDialog("\u5b58\u6863" + (saveSlot + 1), "\u8bfb\u53d6", "\u5220\u9664");
                if (choice == 1) {
                    resetAllState();
                    loadGame(saveSlot);
                    TextPager.reset(false);
                    screenState = 2;
                } else if (choice == 2) {
                    TextPager.reset(false);
                    archiveStep = 2;
                }
                if (isKeyPressed(65536)) {
                    archiveStep = 0;
                }
                break;
            }
            case 2: {
                int choice = drawConfirmDialog("\u662f\u5426\u5220\u9664\u5b58\u6863" + (saveSlot + 1)
                        + "\u6570\u636e\uff1f", "\u786e\u5b9a", "\u8fd4\u56de");
                if (choice == 1) {
                    try {
                        RecordStore.deleteRecordStore(recordPrefix + saveSlot);
                    } catch (RecordStoreException e) {
                    }
                    archiveUsed[saveSlot] = false;
                    TextPager.reset(false);
                    archiveStep = 0;
                } else if (choice == 2) {
                    archiveStep = 0;
                    TextPager.reset(false);
                }
                if (isKeyPressed(65536)) {
                    archiveStep = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    private static void drawMenuItems(int x, int y) {
        int baseY = y - menuLabels.length * Drawable.fontHeight / 2;
        int row = 1;
        baseY -= 13;
        for (int i = 0; i < menuLabels.length; ++i) {
            String s = menuLabels[i];
            if (i == 2) {
                s = menuLabels[i] + soundLabel;
            }
            TextPager.drawOutlinedText(graphics, s, x, baseY + row * Drawable.fontHeight,
                    0, 16777215, 17);
            ++row;
        }
    }

    private static void drawSelectedItem(int x, int y) {
        if (enabledCount <= 0)
            return;

        int baseY = y - menuLabels.length * Drawable.fontHeight / 2 - 13;

        if ((menuActions[0] & 0xFFFF) != 39) {
            baseY += 10;
        }

        // entries flagged with 0x20000 are hidden and take no row
        int index = cursorIndex - 1;
        for (int i = 0; i < cursorIndex; ++i) {
            if ((menuActions[i] & 0x20000) != 0) {
                --index;
            }
        }

        String s = menuLabels[index];
        if (index == 2) {
            s = menuLabels[index] + soundLabel;
        }

        TextPager.drawOutlinedText(graphics, s, x, baseY + index * Drawable.fontHeight + Drawable.fontHeight,
                0, 6461906, 17);
    }

    public static void enterGameOver() {
        screenFrames = 0;
        playerDefeated = true;
        screenState = 9;
    }

    public static void showKeyHints(int value, int padding) {
        if (value < 0) {
            keyHints[0] = value;
            keyHints[1] = value;
            keyHints[2] = value;
            keyHints[3] = value;
            keyHintsShown = false;
            return;
        }
        keyHintCell = activeIndex;
        keyHints[0] = value % 10;
        keyHints[1] = value / 10 % 10;
        keyHints[2] = value / 100 % 10;
        keyHints[3] = value / 1000;
        keyHintsShown = true;
    }


    private void drawKeyHints() {
        if (!keyHintsShown || screenState != 7 || chapterId == 610) {
            return;
        }
        int baseX = (MapScroller.cells[keyHintCell].posX >> 8) - MapScroller.scrollX;
        int baseY = (MapScroller.cells[keyHintCell].posY >> 8) - MapScroller.scrollY - 18;
        for (int digit = 0; digit < keyHints.length; ++digit) {
            if (keyHints[digit] > 0) {
                int drawX;
                int drawY;
                if (keyHintCell == activeIndex) {
                    switch (keyHints[digit]) {
                        case 1:
                            drawX = baseX;
                            drawY = baseY - 18
                                    + MapScroller.cells[activeIndex].bounds[1];
                            break;
                        case 3:
                        default:
                            drawX = baseX;
                            drawY = baseY
                                    + MapScroller.cells[activeIndex].bounds[1];
                            break;
                        case 2:
                            drawX = baseX - 18;
                            drawY = baseY - 14;
                            break;
                        case 4:
                            drawX = baseX + 18;
                            drawY = baseY - 14;
                            break;
                    }
                } else {
                    drawX = baseX;
                    drawY = baseY
                            + MapScroller.cells[keyHintCell].bounds[1];
                }

                TextPager.drawText(graphics, keyHintLabels[keyHints[digit] - 1],
                        drawX, drawY, 0xffff00, 20);
            }
        }
    }

    private void drawStatusBar() {
        if (TileMap.hidden) {
            return;
        }

        clearHud();
        if (!MapScroller.cells[activeIndex].flags[3] && chapterId == 701) {
            if (!messageShown
                    && screenState == 7
                    && !actionLock) {
                TextPager.drawSoftKeys(graphics, "\u83dc\u5355", null);
            }
            return;
        }
        graphics.setColor(16776431);
        graphics.drawRect(0, 2, 69, 9);
        graphics.drawRect(0, 11, 55, 6);
        graphics.drawRect(0, 17, 40, 6);
        ScreenDraw.drawBorderedRect(graphics, 2, 4, 66 * DialogueData.currentHp / DialogueData.getMaxHp(), 5, 16375322, 16364836);
        ScreenDraw.drawBorderedRect(graphics, 2, 13, 52 * DialogueData.energy / DialogueData.getMaxEnergy(), 3, 33254, 5022438);
        ScreenDraw.drawBorderedRect(graphics, 2, 19, 37 * DialogueData.experience / DialogueData.getExpThreshold(), 3, 11927296, 11927296);
        if (!messageShown
                && screenState == 7
                && !actionLock
                && !itemPromptPending
                && !savePromptPending) {
            DialogueData.tickEnergy();
            ScreenDraw.drawClippedImage(graphics, keyImage, 88, 183, 20, 20, 0, 11);
            ScreenDraw.drawClippedImage(graphics, keyImage, 108, 183, 20, 20, 0, 11);
            if (DialogueData.skillKey7 >= 0) {
                ScreenDraw.drawClippedImage(graphics, skillImage, 92, 186, 12, 12, DialogueData.skillKey7 * 12, 0);
            }

            if (DialogueData.skillKey9 >= 0) {
                ScreenDraw.drawClippedImage(graphics, skillImage, 112, 186, 12, 12, DialogueData.skillKey9 * 12, 0);
            }

            // One tick a frame for both cooldowns, so two running at once each count down.
            boolean tick = intervalElapsed(10);
            if (leftCooldown > 0) {
                ScreenDraw.drawClippedImage(graphics, keyImage, 92, 185, 12, leftCooldown, 20, 11);
                if (tick) {
                    --leftCooldown;
                }
            }

            if (rightCooldown > 0) {
                ScreenDraw.drawClippedImage(graphics, keyImage, 112, 185, 12, rightCooldown, 20, 11);
                if (tick) {
                    --rightCooldown;
                }
            }

            ScreenDraw.drawClippedImage(graphics, keyImage, 96, 193, 11, 11, 22, 0);
            ScreenDraw.drawClippedImage(graphics, keyImage, 116, 193, 11, 11, 33, 0);
            TextPager.drawSoftKeys(graphics, "\u83dc\u5355", "\u79d8\u7c4d");
            if ((keysPressed & 0x10000) != 0 && DialogueData.currentHp > 0) {
                TextPager.reset(false);
                loadImages();
                screenState = 17;
            }
        }
    }

    public static void queueMessage(String text) {
        for (int i = 0; i < messageTimers.length; ++i) {
            if (messageTimers[i][0] == 0) {
                messageTexts[i] = text;
                messageTimers[i][0] = 1;
                messageTimers[i][1] = 60;
                if (60 - messageTimers[lastMessageIndex][1] <= 20) {
                    messageTimers[i][1] = 80 - (60 - messageTimers[lastMessageIndex][1]);
                }

                lastMessageIndex = i;
                return;
            }
        }

    }

    public static void setCooldown(int which) {
        switch (which) {
            case 1:
                leftCooldown = 14;
                return;
            case 2:
                rightCooldown = 14;
                return;
        }
    }

    private boolean intervalElapsed(int interval) {
        ++intervalCount;
        if (intervalCount >= interval) {
            intervalCount = 0;
            return true;
        } else {
            return false;
        }
    }

    private static void clearHud() {
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 27);
        graphics.fillRect(0, 182, 176, 22);
    }

    private static void drawListDialog(String[] lines, int selected,
                                       boolean keepOpen, boolean showHint) {
        TextPager.drawOutlinedText(graphics, lines[0], -1, (30 - Drawable.fontHeight) >> 1,
                15597476, 6764371, 20);
        for (int i = 0; i < lines.length - 1; ++i) {
            if (selected == i) {
                ScreenDraw.drawBorderedRect(graphics, 14, 46 + i * 24, 147, 21,
                        5781612, 16304248);
            } else {
                ScreenDraw.drawBorderedRect(graphics, 14, 46 + i * 24, 147, 21,
                        3346688, 8083458);
            }
            TextPager.drawOutlinedText(graphics, lines[i + 1], -1,
                    46 + i * 24 + ((21 - Drawable.fontHeight) >> 1),
                    15597476, 6764371, 20);
        }
        TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", null);
        TextPager.drawSoftKeys(graphics, null, "\u8fd4\u56de");
    }

    private void resetGameSession() {
        releaseImages(true);
        if (splashImage == null) {
            loadSplashImage("/splash1.png");
        }
        screenFrames = 0;
        cursorIndex = 1;
        fromGame = false;
        pendingAction = -1;
        loadStep = 0;
        playerDefeated = false;
        endingReached = false;
        if (soundEnabled) {
            musicPlayer.playMusic("menu", true, 1);
        }
        screenState = 5;
    }

    private void resetAllState() {
        DialogueData.questRecords = new int[DialogueData.questDefaults.length];
        System.arraycopy(DialogueData.questDefaults, 0,
                DialogueData.questRecords, 0,
                DialogueData.questRecords.length);

        DialogueData.itemRecords = new int[DialogueData.itemDefaults.length];
        System.arraycopy(DialogueData.itemDefaults, 0,
                DialogueData.itemRecords, 0,
                DialogueData.itemRecords.length);
        gold = 0;
        DialogueData.equippedIds[0] = 0;
        DialogueData.equippedIds[1] = 10;
        for (int i = 2; i < DialogueData.equippedIds.length; ++i)
            DialogueData.equippedIds[i] = -1;

        for (int i = 0; i < DialogueData.learnedSkills.length; ++i)
            DialogueData.learnedSkills[i] = false;

        mapStates[0] = 0;
        for (int i = 1; i < mapStates.length; ++i)
            mapStates[i] = 10;

        DialogueData.experience = 0;
        DialogueData.level = 1;
        DialogueData.currentMainQuest = 0;
        DialogueData.arrivalIndex = 0;
        DialogueData.weaponLook = 0;
        DialogueData.itemKey1 = -1;
        DialogueData.itemKey3 = -1;
        DialogueData.skillKey7 = -1;
        DialogueData.skillKey9 = -1;
        DialogueData.bonusAttack = 0;
        DialogueData.bonusDefense = 0;
        DialogueData.bonusCrit = 0;
        DialogueData.bonusMp = 0;
        DialogueData.bonusHp = 0;
        DialogueData.energy = DialogueData.getMaxEnergy();
        DialogueData.currentHp = DialogueData.getMaxHp();
        DialogueData.energyRegenTicks = 0;
        selectedId = -1;
        chapterId = 0;
        loadedFromSave = false;
        DialogueData.resetScriptMarkers();
        mapIndex = 0;
        messageShown = false;
        returnToVillage = false;
        loadStep = 0;
        actionLock = false;
        invincibleTimer = 0;
        keyHintsShown = false;
        tipIndex = 0;
    }

    private void runPauseAction(int key) {
        switch (screenState) {
            case 9:
                switch (key & 0xFFFF) {
                    case 1:
                    case 36:
                        screenState = 7;
                        popupHalfHeight = 0;
                        screenFrames = 0;
                        if (soundEnabled) {
                            if (chapterId != 0 && chapterId != 610 && chapterId != 701 && chapterId != 702) {
                                musicPlayer.playMusic("gate", true, 1);
                            } else {
                                musicPlayer.playMusic("menu", true, 1);
                            }
                        } else {
                            musicPlayer.stopMusic();
                        }
                        break;
                    case 2:
                        resetGameSession();
                        popupHalfHeight = 0;
                        break;
                    case 3:
                        soundEnabled = !soundEnabled;
                        soundLabel = soundEnabled ? "\u5f00\u542f" : "\u5173\u95ed";
                        break;
                    case 4:
                        screenState = 11;
                        infoPage = 3;
                        break;
                    case 5:
                        screenState = 0;
                        break;
                }
                break;
            default:
                break;
        }
    }

    public static void clearInputState(int lockTime) {
        keyLockTimer = lockTime;
        keysDown = 0;
        keysPressed = 0;
        keyState = 0;
    }

    private void handleNavigationKeys() {
        if (enabledCount > 1) {
            if ((keysPressed & 0x1414) != 0) {
                do {
                    if (--cursorIndex <= 0) {
                        cursorIndex = menuActions.length - 3;
                    }
                } while ((menuActions[cursorIndex] & 0x20000) != 0);

                screenFrames = 0;
            } else if ((keysPressed & 0x2940) != 0) {
                do {
                    if (++cursorIndex > menuActions.length - 3) {
                        cursorIndex = 1;
                    }
                } while ((menuActions[cursorIndex] & 0x20000) != 0);

                screenFrames = 0;
            }

            if (((keysPressed & 0x4020)
                    != 0 || (keysPressed & 0x8000) != 0) && enabledCount > 1) {
                pendingAction = menuActions[cursorIndex];
                menuSelect = 3;
                return;
            }
        } else {
            pendingAction = menuActions[menuActions.length - 1];
            menuSelect = 3;
            if (enabledCount == 0) {
                runPauseAction(pendingAction);
                return;
            }
        }
    }

    private static void buildMenuList(int menu) {
        cursorIndex = 1;
        menuActions = pauseMenuActions;
        enabledCount = 0;
        for (int i = 1; i <= menuActions.length - 3; ++i) {
            if ((menuActions[i] & 0x20000) == 0) {
                ++enabledCount;
            }
        }

        if (enabledCount > 0) {
            while ((menuActions[cursorIndex] & 0x20000) != 0) {
                if (++cursorIndex > menuActions.length - 3) {
                    cursorIndex = 1;
                }
            }
        }

        menuSelect = 0;
        pendingAction = -1;
    }

    public static void startDialogue(int index, int type) {
        if (index == dialogId && dialogType == type) {
            return;
        }
        if (!messageShown) {
            dialogType = type;
            dialogLine = 0;
            dialogId = index;
            messageShown = true;
            TextPager.reset(false);
            switch (dialogType) {
                case 0:
                    dialogTexts = DialogueData.getScriptLines(dialogId);
                    break;
                case 1:
                    dialogTexts = DialogueData.getAcceptLines(dialogId);
                    break;
                case 2:
                    dialogTexts = DialogueData.getHandInLines(dialogId);
                    break;
            }
        }
    }

    private static void drawDialogBox(int width, int height) {
        ScreenDraw.drawBorderedRect(graphics, (176 - width) >> 1, (204 - height) >> 1,
                width, height, 6907220, 15580812);
        ScreenDraw.drawBorderedRect(graphics, (176 - (width - 4)) >> 1,
                (204 - (height - 4)) >> 1, width - 4, height - 4,
                15580812, 16707534);
        TextPager.drawWrappedText(graphics, statusMessage, 6764371,
                (176 - (width - 2 - Drawable.font
                        .stringWidth("\u8fdb")) + 4) >> 1,
                ((204 - (height - 8)) + 4) >> 1, width - Drawable.font
                        .stringWidth("\u8fdb"), height - 8);

        if (isKeyPressed(114720)) {
            if (TextPager.isPageShown()) {
                if (!TextPager.nextPage()) {
                    TextPager.reset(false);
                    messageShown = false;
                    clearInputState(0);
                }
            } else {
                TextPager.showAllLines();
            }
        }
    }

    private int drawConfirmDialog(String title, String okLabel, String cancelLabel) {
        ScreenDraw.drawBorderedRect(graphics, 6, 71, 164, 62, 6907220, 16635556);
        ScreenDraw.drawBorderedRect(graphics, 9, 74, 158, 56, 16568212, 16707534);
        ScreenDraw.drawBorderedRect(graphics, -1, 76, 154, 24, 16707534, 13549230);
        TextPager.drawWrappedText(graphics, title, 6764371,
                (176 - (162 - Drawable.font
                        .stringWidth("\u8fdb")) + 4) >> 1,
                76 + ((24 - Drawable.fontHeight) >> 1),
                164 - Drawable.font.stringWidth("\u8fdb"), Drawable.fontHeight);
        if (buttonFocus == 0) {
            ScreenDraw.drawBorderedRect(graphics, 14, 101, 54, 25, 16707534, 13549230);
        } else if (buttonFocus == 1) {
            ScreenDraw.drawBorderedRect(graphics, 109, 101, 54, 25, 16707534, 13549230);
        }

        TextPager.drawShadowText(graphics, okLabel, 14
                + ((54 - Drawable.font.stringWidth("\u786e\u5b9a")) >> 1),
                101 + ((25 - Drawable.fontHeight) >> 1),
                15597476, 6764371, 20);
        TextPager.drawShadowText(graphics, cancelLabel, 109
                + ((54 - Drawable.font.stringWidth("\u786e\u5b9a")) >> 1),
                101 + ((25 - Drawable.fontHeight) >> 1),
                15597476, 6764371, 20);

        if (TextPager.isPageShown() && RandomUtil.stepReached(10)) {
            TextPager.nextPage();
        }
        if (isKeyPressed(49184)) {
            TextPager.reset(false);
            if (buttonFocus == 0) {
                buttonFocus = 0;
                return 1;
            } else {
                buttonFocus = 0;
                return 2;
            }
        }
        if (isKeyPressed(4112)) {
            buttonFocus = 0;
        } else if (isKeyPressed(8256)) {
            buttonFocus = 1;
        }
        return 0;
    }

    /**
     * Hands a closing dialogue over to the ending: keys are locked for the given number of frames,
     * as the scripted boss scenes do, so no press reaches the map or skips the story.
     */
    private static void startTransition(int frames) {
        clearInputState(frames);
    }
}
