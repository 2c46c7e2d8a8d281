package main;

import app.engine.Drawable;
import app.engine.ScreenNavigator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable , Runnable
{
    /**
     * This refers to the most recently constructed canvas. It is set only in the constructor.
     */
    private static GameCanvas instance;
	private static EffectPlayer helper = new EffectPlayer();
	private ScreenNavigator screenManager = new ScreenNavigator();
	private static MapScroller scroller = new MapScroller();
	public static int activeIndex;
	public static int cursorY;
	public static boolean dirty2;
	private static int initStep;
	public static int frameCount2;
	/**
	 * This starts at 1 rather than 0.
	 */
	private static int cursorIndex = 1;
	public static Graphics graphics;
	private static int keyState;
	public static int keysHeld;
	public static int counter2;
	private static int keyBuffer;
	private static int keyLockTimer;
	/**
	 * The starting screen state is 1, not 0.
	 */
	public static int screenState = 1;
	public static boolean paused;
	private static boolean needRedraw;
	public static Image backImage;
	private Image bufferImage;
	private Image frameImage;
	private Image borderImage;
	private Image headImage;
	private Image buttonImage;
	private static Image coinImage;
	private static Image cursorImage;
	private static Image arrowImage;
	private static Image endingImage;
	/**
	 * There are fixed slots for 14 button images. Indexing past 13 throws.
	 */
	public static Image[] buttonImages = new Image[14];
	public static Image panelImage;
	public static Image borderImage2;
	public static Image bgImage;
	/**
	 * There is one image per decimal digit, 0 through 9.
	 */
	public static Image[] digitImages = new Image[10];
	private static Image splashImage;
	private static Image bboxImage;
	private static Image equipImage;
	private static Image kingImage;
	public static Image cursorImage2;
	public static Image bgImage2;
	/**
	 * There are fixed slots for seven boss images.
	 */
	public static Image[] bossImages = new Image[7];
	public static boolean busy = false;
	public static boolean bonusStage = false;
	public static boolean effectOn = false;
	private static String playerName = "";
	private static int archiveStep;
	/**
	 * These key codes are looked up by position, so reordering them changes which action each slot
	 * maps to.
	 */
	private static int[] keyCodes = { 39, 1, 2, 3, 4, 5, 35, 36 };
	static boolean exitRequested = false;
	private static byte menuState = 0;
	static boolean isActive = true;
	static int animTimer2;
	private static int gold;
	private static int[] levelScores;
	private static int pendingAction;
	private static int enabledCount;
	private static int frameCount;
	private long frameStart;
	private static int loadProgress;
	public static int chapterId;
	private static boolean soundEnabled = true;
	private static byte moveDir;
	public static boolean messageShown = false;
	private static boolean loading = false;
	private static boolean dirty = false;
	public static boolean pauseRequested = false;
	public static boolean dataLoaded;
	private int loadStep;
	private int scrollOffset;
	private String[] menuTexts;
	private int dialogIndex;
	static int eventCode = 0;
	private String recordPrefix;
	static boolean isRunning = false;
	private static byte[] saveBuffer;
	private int mainCursor;
	private int bagPage;
	public static int counter = 0;
	/**
	 * These entries line up by index with levelIds and flags, nine entries each.
	 */
	public static String[] mapNames = { "\u8f69\u8f95\u90e8\u843d", "\u96f7\u9e23\u6cfd", "\u6012\u5ca9\u5c71", "\u9b3c\u602a\u68ee\u6797", "\u4f0f\u9b54\u5c71", "\u8ff7\u96fe\u6797\u9053", "\u6606\u4ed1\u5bc6\u5883", "\u6606\u4ed1\u5c71", "\u51b0\u5bab\u6bbf" };
	private int[] levelIds;
	/**
	 * Entry 0 differs from the other eight, which all start at 10. The array has one entry per map
	 * name.
	 */
	static byte[] flags = { 0, 10, 10, 10, 10, 10, 10, 10, 10 };
	static boolean actionLock = false;
	/**
	 * Ten slots, null until filled. Readers must skip null entries.
	 */
	private static String[] dialogLines = { null, null, null, null, null, null, null, null, null, null };
	private String[] itemNames;
	private String[] dialogOptions;
	static boolean confirmMode = false;
	/**
	 * The value -1 means nothing is selected.
	 */
	static int selectedId = -1;
	private int actionMode;
	private String[] categoryNames;
	private int tabIndex;
	private int[] categoryPrices;
	private String[] itemDescriptions;
	private byte equipSlot;
	private byte pendingKey;
	private int quantity;
	private int itemCount;
	private int itemAction;
	private String[] detailLines;
	private static String statusMessage;
	private static int messageTimer;
	private boolean[] archiveUsed;
	private int questCount;
	private static String[] menuLabels;
	private static boolean autoSave;
	private int helpPage;
	private byte helpIndex;
	private boolean fromGame;
	private static boolean pendingRefresh;
	private int animTimer;
	private static int[] numberDigits;
	private static int numberSlot;
	private String[] separators;
	private static int[][] messageTimers;
	private static String[] messageTexts;
	private static int lastMessageIndex;
	public static int leftCooldown;
	public static int rightCooldown;
	private int blinkCounter;
	private static int menuSelect;
	private String[] mainMenuItems;
	private int animFrame;
	private int introOffset;
	private static int equipIndex;
	private static int dialogIndex2;
	private static int dialogType;
	private static String[] dialogTexts;
	private int buttonFocus;
	
        public GameCanvas() {
            super();
        // The constructed object is not kept here.
        new GameState();
        final String[] mainMenuTexts = { "\u9000\u51fa\u6e38\u620f? ", "\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6311\u6218\u6a21\u5f0f", "\u6e38\u620f\u79d8\u7c4d", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
        this.menuTexts = new String[] { "\u4eba\u7269\u5c5e\u6027\u83dc\u5355\u4e2d\uff0c\u6309\u786e\u5b9a\u952e\u53ef\u66f4\u6539\u4eba\u7269\u79f0\u53f7\u3002",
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
        this.dialogIndex = 0;
        // Several levels can share an index, so this order is not one-to-one.
        final byte[] levelOrder = { 1, 2, 3, 5, 5, 6, 7, 8 };
        this.recordPrefix = "shanhaiyouxia";
        this.mainCursor = 0;
        this.bagPage = 0;
        // This has one id per entry of mapNames and flags, nine in all, with index 0 mapped to 0.
        // Keep the three arrays the same length and order.
        this.levelIds = new int[] { 0, 101, 201, 301, 205, 401, 105, 501, 601 };
        this.actionMode = 0;
        this.categoryNames = new String[] { "\u79d8\u5b9d", "\u4eba\u7269", "\u88c5\u5907", "\u9053\u5177", "\u6280\u80fd", "\u5929\u4e66", "\u4efb\u52a1" };
        this.tabIndex = 0;
        // Prices are matched to categoryNames by index, seven each. Adding a category means adding
        // a price at the same position.
        this.categoryPrices = new int[] { 1000, 2000, 10000, 15000, 3000, 3000, 5000 };
        this.itemDescriptions = new String[] { "\u53ea\u9700\u82b1\u8d391000\u91d1\u5e01\u4fbf\u53ef\u8d2d\u4e70\u4e00\u5f20\u5956\u5238\u3002100%\u51e0\u7387\u4e2d\u5956\uff01\u5956\u91d1\u6700\u9ad8\u989d\u5ea6\u4e94\u767e\u4e07\u91d1\u5e01\uff01\u8fd8\u7b49\u4ec0\u4e48\uff0c\u8d76\u5feb\u8bd5\u8bd5\u81ea\u5df1\u89c9\u5f97\u8fd0\u6c14\u5427\uff01",
                "\u4f7f\u7528\u540e\uff0c\u5728\u975e\u5f3a\u5236\u6218\u6597\u65f6\u4f7f\u7528\u53ef\u7acb\u523b\u56de\u5230\u8f69\u8f95\u90e8\u843d\u3002",
                "\u4e07\u5251\u5f52\u5b97\uff1a\u5251\u672f\u7684\u6700\u9ad8\u5883\u754c\uff0c\u4f7f\u7528\u65f6\u65e0\u6570\u5251\u6c14\u653b\u51fb\u654c\u4eba\u3002",
                "\u5fa1\u5251\u98de\u884c\uff1a\u811a\u8e0f\u4ed9\u5251\uff0c\u7075\u7a7a\u98de\u884c\uff0c\u4e09\u5343\u4e16\u754c\uff0c\u4efb\u541b\u9a70\u9a8b\u3002",
                "\u4f7f\u7528\u540e\uff0c\u653b\u51fb\u529b+5\uff0c\u6c38\u4e45\u63d0\u5347\u3002",
                "\u4f7f\u7528\u540e\uff0c\u9632\u5fa1\u529b+5\uff0c\u6c38\u4e45\u63d0\u5347\u3002",
                "\u4ed9\u4e39\uff0c\u77ac\u95f4\u6fc0\u53d1\u4f7f\u7528\u8005\u6f5c\u80fd\uff0c\u4f7f\u5176\u80fd\u529b\u5927\u5e45\u63d0\u5347\u3002\u9632\u5fa1\u529b+4\uff0c\u66b4\u51fb+3\uff0c\u6c38\u4e45\u63d0\u5347\u3002" };
        this.equipSlot = 0;
        this.pendingKey = 0;
        this.quantity = 0;
        this.itemCount = 0;
        this.itemAction = 0;
        this.detailLines = new String[] { "", "\u79d8\u836f\u5f55", "\u795e\u5175\u5f55", "\u5934\u76d4\u5f55", "\u94e0\u7532\u5f55", "\u6cd5\u5b9d\u5f55" };
        // This holds one used flag per archive slot, three slots in all.
        this.archiveUsed = new boolean[] { false, false, false };
        this.questCount = 0;
        this.helpPage = 0;
        this.helpIndex = 0;
        this.animTimer = 0;
        // The order of these strings matters to whoever indexes them.
        this.separators = new String[] { "-2-", "-4-", "-8-", "-6-", "-5-" };
        final String[] loadingTips = { "\u79d8\u7c4d\u67e5\u770b\u89d2\u8272\u4fe1\u606f",
                "\u88c5\u5907\u79f0\u53f7\u53ef\u6709\u7279\u6548",
                "\u9053\u5177\u53ef\u5728\u795e\u519c\u5904\u51fa\u552e",
                "\u7528\u56de\u57ce\u5377\u53ef\u8282\u7701\u65f6\u95f4",
                "\u5408\u6210\u7684\u88c5\u5907\u6709\u8f83\u597d\u7684\u5c5e\u6027",
                "\u6280\u80fd\u9700\u8981\u8bbe\u7f6e\u5feb\u6377\u952e\u4f7f\u7528",
                "\u9047\u5230\u7ef3\u7d22\u53ef\u4ee5\u6500\u722c",
                "\u836f\u54c1\u5728\u9053\u5177\u7684\u8f85\u52a9\u680f\u91cc",
                "\u79d8\u7c4d\u67e5\u770b\u4efb\u52a1\u4fe1\u606f" };
        this.blinkCounter = 0;
        this.mainMenuItems = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7279\u522b\u5185\u5bb9", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
        this.animFrame = 0;
        this.introOffset = 0;
        final String[] npcLines = { "\u963f\u5f25\u9640\u4f5b\u2026\u2026\u63a5\u4e0b\u6765\u8981\u5e72\u4ec0\u4e48\u5462\uff1f",
                "\u6211\u53ef\u4ee5\u4e3a\u6b66\u5668\u5347\u7ea7\uff0c\u8ba9\u5b83\u53d1\u6325\u66f4\u5927\u7684\u5a01\u529b\u3002\u5f53\u4f60\u7684\u6b66\u529f\u8fbe\u5230\u4e00\u5b9a\u6c34\u5e73\u540e\uff0c\u6211\u53ef\u4ee5\u5e26\u4f60\u8fdb\u5165\u6728\u4eba\u5df7\u8bd5\u7ec3\uff0c\u4f7f\u4f60\u7684\u6b66\u529f\u66f4\u4e0a\u4e00\u5c42\u697c\u3002",
                "\u8fd9\u91cc\u662f\u5c11\u6797\u7684\u94f8\u7ec3\u79d8\u7c4d\uff0c\u53ea\u8981\u6709\u7d20\u6750\uff0c\u5c31\u53ef\u4ee5\u5408\u6210\u6b66\u5668\u3002",
                "\u5728\u8fd9\u91cc\u5b66\u4e60\u6218\u6597\u7684\u57fa\u672c\u65b9\u6cd5\uff0c\u518d\u5f00\u59cb\u8fdb\u884c\u6e38\u620f\u6bd4\u8f83\u597d\u3002" };
        this.buttonFocus = 0;
        ((Canvas)this).setFullScreenMode(true);
        ((Canvas)this).setFullScreenMode(true);
        // The static instance is set before any screen opens, so code run by the first screen can
        // already reach this canvas through it.
        GameCanvas.instance = this;
        // The first screen opens last, after every field above has its starting value.
        this.screenManager.open("menu", true, 1);
    }
	
	// Adds gold; reaching 10000 and 100000 reports milestones 4 and 5
	static void addCoins(final int n) {
        // The threshold checks run after the addition, so one large deposit can report milestones
        // 4 and 5 together. Both checks run on every call, so each later call made while gold
        // stays at or above a threshold reports that milestone again.
        if ((GameCanvas.gold += n) >= 10000) {
            GameState.reachMilestone(4);
        }
        // This is not an else branch, because anything at or above 100000 is also at or above
        // 10000.
        if (GameCanvas.gold >= 100000) {
            GameState.reachMilestone(5);
        }
    }
	
	/**
	 * Images that are already loaded are kept, and only null fields are filled, so this is cheap
	 * to call again once everything is loaded.
	 */
	private void loadImages() {
        // A single try wraps every load. If one resource fails, the loads after it in this order
        // are skipped and those fields stay null until the next call. Drawing code must tolerate
        // null images.
        try {
               // Release runs before the null checks. Whatever the release nulls out is loaded
               // again below, and whatever it leaves in place is reused.
               releaseImages(false);
            if (GameCanvas.arrowImage == null) {
                GameCanvas.arrowImage = Image.createImage("/point.png");
            }
            if (GameCanvas.coinImage == null) {
                GameCanvas.coinImage = Image.createImage("/num.png");
            }
            if (this.buttonImage == null) {
                this.buttonImage = Image.createImage("/money.png");
            }
            if (GameCanvas.endingImage == null) {
                GameCanvas.endingImage = Image.createImage("/kuang1.png");
            }
            if (GameCanvas.cursorImage == null) {
                GameCanvas.cursorImage = Image.createImage("/tash.png");
            }
            if (this.bufferImage == null) {
                this.bufferImage = Image.createImage("/cool2.png");
            }
            if (this.headImage == null) {
                this.headImage = Image.createImage("/head0.png");
            }
        }
        catch (Exception ex) {}
    }
	
	static {
        final String[] statLabels = { "\u751f\u547d", "\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb" };
        GameCanvas.messageTimer = 0;
        GameCanvas.menuLabels = new String[] { "\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u6e38\u620f\u58f0\u97f3", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f" };
        GameCanvas.pendingRefresh = false;
        // Four slots, one digit each, so larger values do not fit without growing the array.
        GameCanvas.numberDigits = new int[] { 0, 0, 0, 0 };
        GameCanvas.numberSlot = 0;
        // Each of the ten messages has a pair of ints here, indexed the same way as messageTexts.
        // Both arrays must stay ten long.
        GameCanvas.messageTimers = new int[10][2];
        GameCanvas.messageTexts = new String[] { null, null, null, null, null, null, null, null, null, null };
        GameCanvas.leftCooldown = 0;
        GameCanvas.rightCooldown = 0;
        final int[] bqpos = { 0, 1 };
        final int[] yajuepos = { 5, 6, 11, 12, 17 };
        final int[] fyjcpos = { 8, 13, 14, 15, 16 };
        final int[] dacipos = { 7, 8, 14, 15, 16 };
        // These are packed 0xRRGGBB values of the kind Graphics.setColor(int) takes. The first
        // four are shades of red that get darker in turn, for example 16711680 is 0xFF0000 and
        // 10485760 is 0xA00000. The last four are black.
        final int[] colors = { 16711680, 14811136, 12517376, 10485760, 0, 0, 0, 0 };
    }
}
