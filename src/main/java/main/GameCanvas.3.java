package main;

import app.engine.Drawable;
import app.engine.RandomUtil;
import app.engine.ScreenDraw;
import app.engine.ScreenNavigator;
import app.engine.TextPager;
import app.engine.TileMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Runnable {
    private ScreenNavigator navigator = new ScreenNavigator();
    private static MapScroller mapScroller = new MapScroller();
    public static int activeIndex;
    public static int cursorY;
    private static int initStep;
    public static int frameCount2;
    private static int cursorIndex = 1;
    public static Graphics graphics;
    private static int keyState;
    public static int keysHeld;
    public static int counter2;
    private static int keyBuffer;
    public static int screenState = 1;
    public static boolean drawOnce;
    public static Image backImage;
    private Image bufferImage;
    private Image buttonImage;
    private static Image coinImage;
    public static Image[] buttonImages = new Image[14];
    public static Image panelImage;
    public static Image borderImage2;
    public static Image bgImage;
    public static Image[] digitImages = new Image[10];
    private static Image splashImage;
    private static Image bboxImage;
    private static Image equipImage;
    private static Image kingImage;
    public static Image cursorImage2;
    public static Image bgImage2;
    public static Image[] bossImages = new Image[7];
    public static boolean busy = false;
    public static boolean bonusStage = false;
    public static boolean effectOn = false;
    private static String playerName = "";
    private static int archiveStep;
    static boolean exitRequested = false;
    static boolean isActive = true;
    static int animTimer;
    private static int gold;
    private static int pendingAction;
    private static int loadProgress;
    public static int chapterId;
    private static boolean soundEnabled = true;
    private static byte moveDir;
    public static boolean messageShown = false;
    private static boolean dirty = false;
    public static boolean pauseRequested = false;
    public static boolean dataLoaded;
    private int loadStep;
    static int eventCode = 0;
    static boolean isRunning = false;
    public static int counter = 0;
    static byte[] flags = {0, 10, 10, 10, 10, 10, 10, 10, 10};
    static boolean actionLock = false;
    private static String[] dialogLines = {null, null, null, null, null, null, null, null, null, null};
    private String[] dialogOptions;
    private int actionMode;
    private int tabIndex;
    private byte pendingKey;
    private int quantity;
    private int itemAction;
    private String[] detailLines;
    private static String statusMessage;
    private static int messageTimer;
    private boolean[] archiveUsed;
    private int questCount;
    private static String[] menuLabels;
    private static boolean autoSave;
    private int helpPage;
    private byte popupState;
    private boolean fromPauseMenu;
    private static boolean skipFrame;
    private int sceneTitleTimer;
    private static int pauseSelected;
    private String[] mainMenuLabels;
    private int menuFrame;
    private int splashTimer;
    private static int dialogId;
    private static int dialogLine;
    private static int dialogType;
    private static String[] dialogText;

    public final void paint(Graphics g) {
        // keys that went down since the previous frame
        keysHeld = ~counter2 & keyState;
        counter2 = keyState;
        graphics = g;
        // Reset the clip to the full 176x204 screen every frame, because some screens narrow it
        // (the pause popup does) and the clip would otherwise carry into the next frame.
        ScreenDraw.setClip(g, 0, 0, 176, 204);
        try {
            // While the suspend screen is up nothing is drawn. The key buffer is still consumed
            // here so a press made during suspension does not fire once play resumes.
            if (suspendScreen.isShown()) {
                if (keyBuffer != 0) {
                    keyState = 0;
                }
                keyBuffer = 0;
                graphics = null;
                return;
            }
            screens: switch (screenState) {
                case 1:
                    {
                        graphics.setColor(-1);
                        graphics.fillRect(0, 0, 176, 204);
                        // Only at init step 2 does the splash count frames. Frames run while
                        // splashTimer is 0..19 and the switch to state 3 happens when it reaches
                        // 20, so the image stays about 21 frames.
                        if (initStep == 2) {
                            if (equipImage != null) {
                                graphics.drawImage(equipImage, 88, 102, 3);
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
                        // Before init step 2 only this image is drawn and the state never advances
                        // from here.
                        if (bboxImage != null) {
                            graphics.drawImage(bboxImage, 88, 102, 3);
                        }
                        break;
                    }
                case 2:
                    updatePlaying();
                    break;
                case 3:
                    {
                        ScreenDraw.fillScreen(graphics, 15395305);
                        if (kingImage != null) {
                            graphics.drawImage(kingImage, 88, 102, 3);
                        }
                        if (waitFrames(10)) {
                            screenState = 8;
                            frameCount2 = 0;
                            archiveStep = 0;
                        }
                        break;
                    }
                case 5:
                    {
                        ScreenDraw.fillScreen(graphics, 16711680);
                        ScreenDraw.setClip(graphics, 0, 0, 176, 204);
                        graphics.drawImage(splashImage, 0, 0, 20);
                        menuFrame++;
                        menuFrame %= 12;
                        // cursorIndex runs 1..6, so the label array is read at cursorIndex - 1.
                        TextPager.drawOutlinedText(graphics, mainMenuLabels[cursorIndex - 1], -1,
                                151 + (26 - Drawable.fontHeight >> 1), 15597476, 6764371, 20);
                        if (isKeyHeld(49184)) {
                            switch (cursorIndex) {
                                case 1:
                                    // Refresh which save slots exist before entering the slot
                                    // screen, so it never shows stale slots.
                                    for (int i = 0; i < archiveUsed.length; i++) {
                                        archiveUsed[i] = saveExists(i);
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
                                        int option = cursorIndex;
                                        frameCount2 = 0;
                                        // Cursor 3, 4 and 5 map to moveDir 2, 3 and 4, which state
                                        // 11 reads to choose the settings, help or about page.
                                        moveDir = (byte) (option - 1);
                                        screenState = 11;
                                        break;
                                    }
                                case 6:
                                    screenState = 0;
                                    break;
                                default:
                                    break;
                            }
                            // Every confirmed choice restarts the frame counter and archive step,
                            // so the target screen starts from its first frame.
                            frameCount2 = 0;
                            archiveStep = 0;
                        }
                        // The break after moving up means that if up and down both fire in one
                        // frame, only up counts. The cursor wraps 1 -> 6 and 6 -> 1.
                        if (isKeyHeld(5140)) {
                            if (--cursorIndex < 1) {
                                cursorIndex = 6;
                            }
                            break;
                        }
                        if (isKeyHeld(10560) && ++cursorIndex > 6) {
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
                        // The bar fills in sixteenths of the screen width; for example,
                        // loadProgress 8 gives 176 * 8 / 16 = 88 pixels.
                        int barWidth = 176 * loadProgress / 16;
                        graphics.setColor(16711680);
                        graphics.drawLine(0, 203, 176, 203);
                        graphics.setColor(16777215);
                        graphics.drawLine(0, 203, barWidth, 203);
                        // One loading step runs per frame. Step 1 drops the splash images and
                        // collects garbage, step 3 loads resources and step 15 finishes loading.
                        // Steps 0, 2 and 4..14 only redraw the bar. Any later step sends the game
                        // back to the title with frameCount2 set to 1.
                        if (loadProgress != 0) {
                            if (loadProgress == 1) {
                                equipImage = null;
                                bboxImage = null;
                                kingImage = null;
                                System.gc();
                            } else if (loadProgress != 2) {
                                if (loadProgress == 3) {
                                    loadResources();
                                } else if (loadProgress <= 3 || loadProgress > 14) {
                                    if (loadProgress != 15) {
                                        frameCount2 = 1;
                                        returnToTitle();
                                        break;
                                    }
                                    finishLoading();
                                }
                            }
                        }
                        // This advances after every step, including the first frame at 0, so the
                        // sequence cannot stall.
                        loadProgress++;
                        break;
                    }
                case 7:
                    {
                        // Consume exactly one frame without drawing or handling input, so a key
                        // press that ended a dialogue is not also handled by the map.
                        if (skipFrame) {
                            skipFrame = false;
                            break;
                        }
                        // Once the data-loaded flag is set, the scene is rebuilt and control
                        // passes to state 16, which plays the closing story.
                        if (dataLoaded) {
                            initScene(true);
                            if (soundEnabled) {
                                navigator.play("menu", true, 1);
                            }
                            screenState = 16;
                            break;
                        }
                        // The save prompt redraws the map underneath each frame. Saving is free
                        // when chapterId is 0 and otherwise costs 500 gold. When gold is short,
                        // nothing is deducted and nothing is saved.
                        if (dirty) {
                            TileMap.draw(MapScroller.cameraX, MapScroller.cameraY, graphics);
                            MapScroller.drawActors();
                            drawHud();
                            int choice;
                            if (chapterId == 0) {
                                choice = confirmDialog("\u5b58\u50a8\u6e38\u620f\u8bb0\u5f55\uff1f", "\u662f", "\u5426");
                            } else {
                                choice = confirmDialog("\u82b1\u8d39500\u91d1\u5e01\u5b58\u50a8\u6e38\u620f\u8bb0\u5f55\uff1f",
                                        "\u662f", "\u5426");
                            }
                            // confirmDialog is read as 1 or 2 once the player decides. Any other
                            // value keeps dirty set so the prompt shows again next frame.
                            if (choice == 1) {
                                if (chapterId != 0) {
                                    if (gold < 500) {
                                        showMessage("\u5b58\u50a8\u5931\u8d25\u91d1\u5e01\u4e0d\u8db3\u3002");
                                    } else {
                                        gold -= 500;
                                        saveGame(messageTimer);
                                        showMessage("\u6e38\u620f\u5b58\u50a8\u6210\u529f\u3002");
                                    }
                                } else {
                                    saveGame(messageTimer);
                                    showMessage("\u6e38\u620f\u5b58\u50a8\u6210\u529f\u3002");
                                }
                                // dirty is cleared after both success and the gold failure, so a
                                // failed save does not ask again.
                                dirty = false;
                                break;
                            }
                            if (choice == 2) {
                                dirty = false;
                            }
                            break;
                        }
                        if (actionLock) {
                            TileMap.draw(MapScroller.cameraX, MapScroller.cameraY, graphics);
                            MapScroller.drawActors();
                            drawHud();
                            // Show only the first pending message. The labelled break ends the
                            // frame while any message remains, and actionLock is released only
                            // when every slot is null.
                            for (int i = 0; i < dialogLines.length; i++) {
                                if (dialogLines[i] != null) {
                                    ScreenDraw.drawBorderedRect(graphics, 0, 87, 176, 30, 6907220, 16635556);
                                    ScreenDraw.drawBorderedRect(graphics, 3, 90, 170, 24, 16568212, 16707534);
                                    // Text width is the screen minus one glyph, and its x comes
                                    // from the same width. With a 12-pixel glyph the width is 164
                                    // and x is (176 - 162 + 4) >> 1 = 9. The height is the largest
                                    // multiple of the font height that fits 24 pixels: 24 for a
                                    // 12-pixel font, 16 for a 16-pixel font.
                                    TextPager.drawWrappedText(graphics, dialogLines[i], 6764371,
                                            176 - (174 - Drawable.font.stringWidth("\u8fdb")) + 4 >> 1,
                                            92 + (20 - Drawable.fontHeight >> 1), 176 - Drawable.font.stringWidth("\u8fdb"),
                                            Drawable.fontHeight * (24 / Drawable.fontHeight));
                                    // The first press completes the current page; later presses
                                    // turn pages. When the last page is passed, the slot is
                                    // cleared so the next message shows.
                                    if (isKeyHeld(49184)) {
                                        if (TextPager.isPageShown()) {
                                            if (!TextPager.nextPage()) {
                                                TextPager.reset(false);
                                                dialogLines[i] = null;
                                            }
                                        } else {
                                            TextPager.showWholePage();
                                        }
                                    }
                                    // one message at a time
                                    break screens;
                                }
                            }
                            actionLock = false;
                            break;
                        }
                        if (pauseRequested) {
                            TileMap.draw(MapScroller.cameraX, MapScroller.cameraY, graphics);
                            MapScroller.drawActors();
                            drawHud();
                            // When chapterId is 0 this prompt starts dialogue 73 or 74 depending
                            // on the answer. In other chapters it offers item 53 instead, and
                            // declining only closes the prompt.
                            if (chapterId == 0) {
                                int choice;
                                if ((choice = confirmDialog("\u662f\u5426\u4ea4\u6362\u7269\u54c1\uff1f", "\u662f", "\u5426")) == 1) {
                                    startDialog(73, 0);
                                    pauseRequested = false;
                                    break;
                                }
                                if (choice == 2) {
                                    startDialog(74, 0);
                                    pauseRequested = false;
                                }
                                break;
                            }
                            int choice;
                            if ((choice = confirmDialog("\u662f\u5426\u4f7f\u7528\u56de\u57ce\u5377\u56de\u57ce\uff1f", "\u662f",
                                    "\u5426")) == 1) {
                                DialogueData.useItem(53);
                                pauseRequested = false;
                                break;
                            }
                            if (choice == 2) {
                                pauseRequested = false;
                            }
                            break;
                        }
                        if (messageShown) {
                            TileMap.draw(MapScroller.cameraX, MapScroller.cameraY, graphics);
                            MapScroller.drawActors();
                            drawHud();
                            if (messageShown) {
                                int textColor = 2829099;
                                ScreenDraw.drawBorderedRect(graphics, 0, 154, 176, 50, 4341019, 15527124);
                                // The box holds two lines of text. Its y is (42 - 2 * fontHeight)
                                // / 2 + 157, which is 166 for a 12-pixel font.
                                TextPager.drawWrappedText(graphics, dialogText[dialogLine], textColor, 3,
                                        (42 - (Drawable.fontHeight << 1) >> 1) + 204 - 47, 170, Drawable.fontHeight << 1);
                                if (isKeyHeld(49184)) {
                                    if (TextPager.isPageShown()) {
                                        if (!TextPager.nextPage()) {
                                            TextPager.reset(false);
                                            dialogLine++;
                                            System.gc();
                                            // Side effects run only after the last line's last
                                            // page, and dialogText is dropped first so a new
                                            // dialogue started below is not overwritten.
                                            // dialogType 0 runs scripted events by dialogId, 1
                                            // advances a quest that was just accepted, and 2 pays
                                            // out a finished quest.
                                            if (dialogLine >= dialogText.length) {
                                                dialogLine = 0;
                                                messageShown = false;
                                                dialogText = null;
                                                switch (dialogType) {
                                                    case 0:
                                                        switch (dialogId) {
                                                            case 3:
                                                                if (soundEnabled) {
                                                                    navigator.play("gate", true, 1);
                                                                }
                                                                break;
                                                            case 13:
                                                                // skipFrame makes state 7 skip the next frame after
                                                                // this dialogue.
                                                                skipFrame = true;
                                                                effectOn = true;
                                                                break;
                                                            case 18:
                                                                MapScroller.actors[7].setState(4, 1);
                                                                MapScroller.actors[7].setActive(true);
                                                                updateEquipment();
                                                                MapScroller.actors[activeIndex].setActive(true);
                                                                break;
                                                            case 19:
                                                                MapScroller.actors[7].setState(0, 1);
                                                                DialogueData.addItem(32, 1);
                                                                break;
                                                            case 21:
                                                                MapScroller.actors[activeIndex].setActive(false);
                                                                // Dialogue 21 chains straight into dialogue 22,
                                                                // whose own end handler then runs.
                                                                startDialog(22, 0);
                                                                break;
                                                            case 22:
                                                                MapScroller.actors[activeIndex].setFrame(0, 3);
                                                                MapScroller.actors[activeIndex].setState(3, 1);
                                                                MapScroller.actors[activeIndex].setActive(false);
                                                                bonusStage = true;
                                                                break;
                                                            case 23:
                                                                updateEquipment();
                                                                break;
                                                            case 35:
                                                                DialogueData.setQuestState(54, 1);
                                                                DialogueData.setQuestState(55, 1);
                                                                break;
                                                            case 42:
                                                                MapScroller.actors[31].setActive(false);
                                                                MapScroller.actors[31].setState(4, 1);
                                                                break;
                                                            case 43:
                                                                MapScroller.actors[24].setState(9, 1);
                                                                break;
                                                            case 64:
                                                                MapScroller.runEvent(6);
                                                                break;
                                                            case 65:
                                                                skipFrame = true;
                                                                effectOn = true;
                                                                break;
                                                            case 66:
                                                                skipFrame = true;
                                                                effectOn = true;
                                                                startTransition(5);
                                                                break;
                                                            case 67:
                                                                MapScroller.runEvent(6);
                                                                break;
                                                            case 70:
                                                                skipFrame = true;
                                                                effectOn = true;
                                                                startTransition(5);
                                                                break;
                                                            case 71:
                                                                MapScroller.actors[7].flags[3] = true;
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
                                                        // A quest already in state 2 moves to 3; any other
                                                        // state becomes 2.
                                                        if (DialogueData.getQuestState(dialogId) == 2) {
                                                            DialogueData.setQuestState(dialogId, 3);
                                                        } else {
                                                            DialogueData.setQuestState(dialogId, 2);
                                                            if (DialogueData.getQuestState(dialogId) == 1) {
                                                                DialogueData.refreshQuests();
                                                            }
                                                        }
                                                        // Quest dialogues 2, 7, 10, 13, 18 and 23 open
                                                        // scenes 1..6 in order. Each sets flags[scene] to 9
                                                        // and announces the scene by its sceneNames entry.
                                                        if (dialogId == 2) {
                                                            flags[1] = 9;
                                                            showMessage(new StringBuffer()
                                                                    .append("\u5f00\u542f\u65b0\u573a\u666f ")
                                                                    .append(sceneNames[1]).toString());
                                                            break;
                                                        }
                                                        if (dialogId == 7) {
                                                            flags[2] = 9;
                                                            showMessage(new StringBuffer()
                                                                    .append("\u5f00\u542f\u65b0\u573a\u666f ")
                                                                    .append(sceneNames[2]).toString());
                                                            break;
                                                        }
                                                        if (dialogId == 10) {
                                                            flags[3] = 9;
                                                            showMessage(new StringBuffer()
                                                                    .append("\u5f00\u542f\u65b0\u573a\u666f ")
                                                                    .append(sceneNames[3]).toString());
                                                            break;
                                                        }
                                                        if (dialogId == 13) {
                                                            flags[4] = 9;
                                                            showMessage(new StringBuffer()
                                                                    .append("\u5f00\u542f\u65b0\u573a\u666f ")
                                                                    .append(sceneNames[4]).toString());
                                                            break;
                                                        }
                                                        if (dialogId == 18) {
                                                            flags[5] = 9;
                                                            showMessage(new StringBuffer()
                                                                    .append("\u5f00\u542f\u65b0\u573a\u666f ")
                                                                    .append(sceneNames[5]).toString());
                                                            break;
                                                        }
                                                        if (dialogId == 23) {
                                                            flags[6] = 9;
                                                            showMessage(new StringBuffer()
                                                                    .append("\u5f00\u542f\u65b0\u573a\u666f ")
                                                                    .append(sceneNames[6]).toString());
                                                        }
                                                        break;
                                                    case 2:
                                                        // Completion sets state 4 and grants the item reward
                                                        // unconditionally. Gold and experience are granted
                                                        // and announced only when the reward is positive.
                                                        DialogueData.setQuestState(dialogId, 4);
                                                        DialogueData.finishQuest(dialogId);
                                                        DialogueData.addItem(DialogueData.rewardItem(dialogId),
                                                                DialogueData.rewardCount(dialogId));
                                                        if (DialogueData.rewardGold(dialogId) > 0) {
                                                            addGold(DialogueData.rewardGold(dialogId));
                                                            showMessage(new StringBuffer().append("\u83b7\u5f97")
                                                                    .append(DialogueData.rewardGold(dialogId))
                                                                    .append("\u91d1\u5e01").toString());
                                                        }
                                                        if (DialogueData.rewardExp(dialogId) > 0) {
                                                            DialogueData.addExp(DialogueData.rewardExp(dialogId));
                                                            showMessage(new StringBuffer().append("\u83b7\u5f97")
                                                                    .append(DialogueData.rewardExp(dialogId))
                                                                    .append("\u7ecf\u9a8c").toString());
                                                        }
                                                        // Dialogue 44 reopens the pause prompt on the next
                                                        // frame, which in chapter 0 offers dialogue 73.
                                                        if (dialogId == 44) {
                                                            pauseRequested = true;
                                                        } else if (dialogId == 0) {
                                                            DialogueData.unlockFeature(0);
                                                            showMessage("\u5728\u968f\u8eab\u5546\u5e97\u4e2d\u53ef\u8d2d\u4e70\u5176\u5b83\u6280\u80fd\u3002");
                                                            showMessage("\u6b66\u5668\u53ef\u5728\u5211\u5929\u5904\u5347\u7ea7\u4e5f\u53ef\u9009\u62e9\u79d8\u7c4d\uff0c\u5728\u79d8\u5b9d\u754c\u9762\u4e2d\u81ea\u884c\u5347\u7ea7\u3002");
                                                            showMessage("\u79d8\u7c4d\u8fdb\u5165\u5c5e\u6027\u83dc\u5355\uff0c\u9009\u62e9\u88c5\u5907\u9009\u9879\u5bdf\u770b\u6216\u88c5\u5907\u6b66\u5668\u3002\u88c5\u5907\u53ef\u4ee5\u5728\u5211\u5929\u5904\u63d0\u5347\u7b49\u7ea7\uff0c\u6bcf\u53471\u7ea7\uff0c\u88c5\u5907\u7684\u57fa\u672c\u5c5e\u6027\u5f97\u5230\u63d0\u5347\u3002");
                                                            showMessage("\u79d8\u7c4d\u8fdb\u5165\u5c5e\u6027\u83dc\u5355\uff0c\u9009\u62e9\u6280\u80fd\u9009\u9879\u8bbe\u7f6e\u6280\u80fd\u4f7f\u7528\u5feb\u6377\u952e\uff08\u4e0d\u8bbe\u7f6e\u65e0\u6cd5\u4f7f\u7528\uff09\u3002");
                                                        } else if (dialogId == 1) {
                                                            showMessage("\u79d8\u7c4d\u8fdb\u5165\u5c5e\u6027\u83dc\u5355\uff0c\u9009\u62e9\u9053\u5177\u9009\u9879\u5728\u8f85\u52a9\u7c7b\u4e2d\u5bdf\u770b\u6216\u4f7f\u7528\u9053\u5177\u3002");
                                                        } else if (dialogId == 2) {
                                                            showMessage("\u5929\u4e66\u53ef\u7528\u4e8e\u5408\u6210\u88c5\u5907\u548c\u836f\u54c1\uff0c\u79d8\u7c4d\u8fdb\u5165\u5c5e\u6027\u83dc\u5355\uff0c\u9009\u62e9\u5929\u4e66\u9009\u9879\uff0c\u70b9\u51fb\u76f8\u5e94\u7269\u54c1\uff0c\u6536\u96c6\u8db3\u591f\u7684\u6750\u6599\u5408\u6210\u3002");
                                                        } else if (dialogId == 24) {
                                                            DialogueData.unlockFeature(2);
                                                        } else if (dialogId == 43) {
                                                            DialogueData.unlockFeature(1);
                                                        }
                                                        // When a follow-up exists it becomes the current
                                                        // quest and its dialogue starts at once. Every path
                                                        // through this block breaks before the title 8
                                                        // unlock and updateStatus at the end of the case.
                                                        if (DialogueData.hasFollowUp(dialogId)) {
                                                            DialogueData.setQuestState(
                                                                    DialogueData.currentQuest = DialogueData.followUpQuest(dialogId), 1);
                                                            DialogueData.startQuest(DialogueData.currentQuest);
                                                            startDialog(DialogueData.currentQuest, 1);
                                                            if (DialogueData.extraQuest(dialogId) > 0) {
                                                                DialogueData.setQuestState(DialogueData.extraQuest(dialogId), 1);
                                                            }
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
                                                        // Without a follow-up chain, a positive follow-up id
                                                        // is only marked state 1 and no dialogue starts.
                                                        if (DialogueData.followUpQuest(dialogId) > 0) {
                                                            DialogueData.setQuestState(DialogueData.followUpQuest(dialogId), 1);
                                                        }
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
                                                        // Title 8 is granted on every completion that
                                                        // reaches here, after any quest-specific title.
                                                        DialogueData.unlockTitle(8);
                                                        DialogueData.updateStatus();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    TextPager.showWholePage();
                                }
                            }
                            break;
                        }
                        // The scroller update can change screenState, so actors, the HUD and the
                        // pause key are handled only if the map is still the active screen.
                        mapScroller.update(true);
                        TileMap.draw(MapScroller.cameraX, MapScroller.cameraY, graphics);
                        if (screenState == 7) {
                            MapScroller.drawActors();
                            // The scene title shows for 31 frames after sceneTitleTimer is reset.
                            // Chapters 701, 702 and 610 show no title.
                            if (sceneTitleTimer <= 30) {
                                sceneTitleTimer++;
                                if (chapterId != 701 && chapterId != 702 && chapterId != 610) {
                                    String chapterLabel = "";
                                    // The section number is chapterId % 100; for example,
                                    // chapterId 105 gives 5. In scenes 4 and 6 the number is
                                    // lowered by 4, so 105 shows as 1.
                                    if (chapterId != 0) {
                                        chapterLabel = new StringBuffer().append(" \u7b2c ").append(chapterId % 100).append(" \u8282")
                                                .toString();
                                    }
                                    if (counter == 4) {
                                        chapterLabel = new StringBuffer().append(" \u7b2c ").append(chapterId % 100 - 4).append(" \u8282")
                                                .toString();
                                    } else if (counter == 6) {
                                        chapterLabel = new StringBuffer().append(" \u7b2c ").append(chapterId % 100 - 4).append(" \u8282")
                                                .toString();
                                    }
                                    TextPager.drawOutlinedText(graphics,
                                            new StringBuffer().append(sceneNames[counter]).append(chapterLabel).toString(), -1,
                                            204 - Drawable.fontHeight >> 1, 0, 16777215, 20);
                                }
                            }
                            drawSceneOverlay();
                            drawHud();
                            // left soft key opens the pause menu
                            if (isKeyHeld(32768)) {
                                screenState = 9;
                                resetMenu(1);
                                frameCount2 = 0;
                                navigator.stop();
                            }
                        }
                        break;
                    }
                case 8:
                    {
                        // The first frame only advances questCount, so the sound prompt is drawn
                        // starting from the next frame.
                        switch (questCount) {
                            case 0:
                                questCount = 1;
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
                                // (state 6) and resets questCount so the prompt can show again.
                                if ((keysHeld & 0x8000) != 0) {
                                    screenState = 6;
                                    navigator.play("menu", true, 1);
                                    soundEnabled = true;
                                    questCount = 0;
                                    break;
                                }
                                if ((keysHeld & 0x10000) != 0) {
                                    screenState = 6;
                                    soundEnabled = false;
                                    questCount = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 9:
                    {
                        playerName = soundEnabled ? "\uff1a\u5f00\u542f" : "\uff1a\u5173\u95ed";
                        // The map and HUD are drawn only on the first pause frame. Later frames
                        // draw just the popup over what is already on screen.
                        if (frameCount2 == 0) {
                            if (!autoSave) {
                                TileMap.draw(MapScroller.cameraX, MapScroller.cameraY, graphics);
                                MapScroller.drawActors();
                                drawHud();
                            } else {
                                TileMap.draw(MapScroller.cameraX, MapScroller.cameraY, graphics);
                                MapScroller.drawActors();
                                TextPager.drawOutlinedText(graphics, "\u6e38\u620f\u5931\u8d25", -1, 102, 0, 16777215, 20);
                                drawHud();
                            }
                            if (!autoSave) {
                                TextPager.drawSoftKeys(graphics, "\u786e\u8ba4", null);
                            } else {
                                TextPager.drawSoftKeys(graphics, "\u9000\u51fa", "\u7ee7\u7eed\u6e38\u620f");
                            }
                            frameCount2++;
                        }
                        if (!autoSave) {
                            // the pause popup opens and closes vertically around the screen centre
                            ScreenDraw.setClip(graphics, 0, 102 - helpPage, 176, helpPage << 1);
                            drawPopupFrame(88, 102);
                            drawPopupItems(88, 102);
                            if (popupState == 0) {
                                // Opening takes one step to full size and returns for that frame.
                                // Closing steps back to 0 and resets frameCount2 so the background
                                // is redrawn.
                                if (helpPage < Drawable.fontHeight * (menuLabels.length + 1) / 2) {
                                    helpPage += Drawable.fontHeight * (menuLabels.length + 1) / 2;
                                    break;
                                }
                            } else if (popupState == 1 && helpPage > 0) {
                                helpPage -= Drawable.fontHeight * (menuLabels.length + 1) / 2;
                                frameCount2 = 0;
                                break;
                            }
                            updatePauseMenu();
                            // These actions first close the popup. Because pauseSelected stays
                            // set, the action runs on the frame helpPage reaches 0.
                            if (helpPage != 0 && pauseSelected > 0 && (pendingAction == 1 || pendingAction == 2
                                    || pendingAction == 4 || pendingAction == 5 || pendingAction == 36)) {
                                popupState = 1;
                                break;
                            }
                            if (pauseSelected > 0) {
                                handlePauseAction(pendingAction);
                                frameCount2 = 0;
                                pauseSelected = 0;
                                popupState = 0;
                            }
                            break;
                        }
                        // After a game over the first key reloads slot messageTimer and resumes
                        // play if that slot exists, otherwise it returns to the title. The other
                        // key always returns to the title.
                        if (isKeyHeld(65536)) {
                            loadStep = 0;
                            if (saveExists(messageTimer)) {
                                prepareLoad();
                                loadGame(messageTimer);
                                initScene(true);
                                screenState = 2;
                                break;
                            }
                            returnToTitle();
                            break;
                        }
                        if (isKeyHeld(32768)) {
                            returnToTitle();
                        }
                        break;
                    }
                case 11:
                    {
                        // The back key returns to the pause menu or the main menu, whichever
                        // opened this screen, and resets the text scroll.
                        if ((keysHeld & 0x10000) != 0) {
                            if (!fromPauseMenu) {
                                screenState = 5;
                            } else {
                                frameCount2 = 0;
                                screenState = 9;
                            }
                            TextPager.resetScroll();
                            break;
                        }
                        if (moveDir == 2) {
                            ScreenDraw.fillScreen(graphics, 138803);
                            TextPager.drawOutlinedText(graphics, "\u6e38\u620f\u8bbe\u7f6e", -1, 5 + (20 - Drawable.fontHeight >> 1),
                                    15597476, 6895442, 20);
                            playerName = soundEnabled ? "\u6e38\u620f\u58f0\u97f3\uff1a\u5f00\u542f"
                                    : "\u6e38\u620f\u58f0\u97f3\uff1a\u5173\u95ed";
                            TextPager.drawOutlinedText(graphics, playerName, 176 - Drawable.font.stringWidth(playerName) >> 1, 102, 0,
                                    16777215, 20);
                            TextPager.drawSoftKeys(graphics, "\u66f4\u6539", "\u8fd4\u56de");
                            if (isKeyHeld(49184)) {
                                // The assignment toggles sound, and its new value chooses whether
                                // music plays or stops.
                                if (soundEnabled = !soundEnabled) {
                                    navigator.play("menu", true, 1);
                                    break;
                                }
                                navigator.stop();
                            }
                            break;
                        }
                        if (moveDir == 4) {
                            TextPager.drawScrollText(graphics, DialogueData.aboutText, 88, 30, null, null);
                            TextPager.drawOutlinedText(graphics, "\u6e38\u620f\u5173\u4e8e", -1, 30 - Drawable.fontHeight >> 1,
                                    15597476, 6895442, 20);
                            if (isKeyHeld(5140)) {
                                TextPager.scrollUp();
                            }
                            if (isKeyHeld(10560)) {
                                TextPager.scrollDown();
                            }
                            break;
                        }
                        if (moveDir == 3) {
                            TextPager.drawScrollText(graphics, DialogueData.helpText, 88, 30, null, null);
                            TextPager.drawOutlinedText(graphics, "\u6e38\u620f\u5e2e\u52a9", -1, 30 - Drawable.fontHeight >> 1,
                                    15597476, 6895442, 20);
                            if (isKeyHeld(5140)) {
                                TextPager.scrollUp();
                            }
                            if (isKeyHeld(10560)) {
                                TextPager.scrollDown();
                            }
                        }
                        break;
                    }
                case 16:
                    ScreenDraw.fillScreen(graphics, 138803);
                    // Which story plays depends on whether item 32 is held. Both end by clearing
                    // dataLoaded and returning to the title, and the skip key jumps ahead in the
                    // story.
                    if (!DialogueData.hasItem(32)) {
                        if (TextPager.drawStory(graphics, DialogueData.endingText)) {
                            cMIDlet.canvas.returnToTitle();
                            dataLoaded = false;
                            break;
                        }
                        if (isKeyHeld(65536)) {
                            TextPager.skipStory();
                        }
                        break;
                    }
                    if (TextPager.drawStory(graphics, DialogueData.epilogueText)) {
                        dataLoaded = false;
                        returnToTitle();
                        break;
                    }
                    if (isKeyHeld(65536)) {
                        TextPager.skipStory();
                    }
                    break;
                case 17:
                    {
                        ScreenDraw.fillScreen(graphics, 138803);
                        graphics.setColor(2501462);
                        graphics.fillRect(0, 0, 176, 30);
                        switch (actionMode) {
                            case 0:
                                drawStatusTabs();
                                break;
                            case 1:
                                drawTabSlide();
                                // The tab slide moves 8 pixels per frame, so a change takes 5
                                // frames. Tabs 0..6 wrap, and tab 4 loads the skill page while tab
                                // 6 loads the quest page.
                                if ((frameCount2 += 8) >= 40) {
                                    frameCount2 = 0;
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
                                drawTabSlide();
                                if ((frameCount2 -= 8) <= -40) {
                                    frameCount2 = 0;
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
                                    ScreenDraw.drawClippedImage(graphics, bufferImage, 27, 42, 25, 13, 0, 39);
                                    // titleTable holds three entries per title, and this reads the
                                    // first entry of the equipped title.
                                    TextPager.drawOutlinedText(graphics, DialogueData.titleTable[DialogueData.equippedIds[0] * 3], 111,
                                            36 + (24 - Drawable.fontHeight >> 1), 15597476, 7085131, 17);
                                    TextPager.drawListMenu(graphics, DialogueData.labelNames, null, DialogueData.choiceLabels, 12, 61,
                                            150, 3);
                                    ScreenDraw.drawBorderedRect(graphics, 12, 136, 150, 48, 6907220, 14593146);
                                    ScreenDraw.drawBorderedRect(graphics, 14, 138, 146, 44, 9600109, 8020827);
                                    if (messageShown) {
                                        drawStatusMessage(176, 60);
                                        break;
                                    }
                                    TextPager.drawWrappedText(graphics,
                                            DialogueData.descriptionNames[DialogueData.choiceIds[TextPager.getSelectedIndex()]],
                                            15597476, 16, 139, 142, 42);
                                    if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                                        TextPager.nextPage();
                                    }
                                    if (isKeyHeld(65536)) {
                                        TextPager.reset(false);
                                        TextPager.resetSelection();
                                        DialogueData.clearCache();
                                        actionMode = 0;
                                        break;
                                    }
                                    if (isKeyHeld(49184)) {
                                        // Selecting a locked title only sets a message; the
                                        // equipped title is unchanged.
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
                                    if (isKeyHeld(1028)) {
                                        TextPager.reset(false);
                                        TextPager.pressUp();
                                        break;
                                    }
                                    if (isKeyHeld(2304)) {
                                        TextPager.reset(false);
                                        TextPager.pressDown();
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                                    // detailLines is indexed by quantity + 1, so index 0 is never
                                    // read here.
                                    TextPager.drawOutlinedText(graphics, detailLines[quantity + 1], -1,
                                            5 + (20 - Drawable.fontHeight >> 1), 15597476, 6362880, 20);
                                    ScreenDraw.drawBorderedRect(graphics, 48, 183, 78, 21, 7299920, 14658680);
                                    ScreenDraw.drawBorderedRect(graphics, 50, 184, 74, 19, 14658680, 16708041);
                                    ScreenDraw.drawImageAt(graphics, buttonImage, 52, 185);
                                    ScreenDraw.drawNumber(graphics, coinImage, gold, 70, 190, 7, 7, 0);
                                    TextPager.drawListMenu(graphics, DialogueData.labelNames, null, null, 12, 30, 150, 4);
                                    ScreenDraw.drawBorderedRect(graphics, 12, 136, 150, 48, 6907220, 14593146);
                                    ScreenDraw.drawBorderedRect(graphics, 14, 138, 146, 44, 9600109, 8020827);
                                    if (messageShown) {
                                        drawStatusMessage(176, 60);
                                        break;
                                    }
                                    TextPager.drawWrappedText(graphics,
                                            DialogueData.describeItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]),
                                            15597476, 16, 139, 142, 42);
                                    if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                                        TextPager.nextPage();
                                    }
                                    if (isKeyHeld(65536)) {
                                        DialogueData.clearCache();
                                        TextPager.reset(false);
                                        TextPager.resetSelection();
                                        actionMode = 0;
                                        break;
                                    }
                                    if (isKeyHeld(49184)) {
                                        actionMode = 5;
                                        TextPager.reset(false);
                                        break;
                                    }
                                    if (isKeyHeld(1028)) {
                                        TextPager.reset(false);
                                        TextPager.pressUp();
                                        break;
                                    }
                                    if (isKeyHeld(2304)) {
                                        TextPager.reset(false);
                                        TextPager.pressDown();
                                    }
                                    break;
                                }
                            case 5:
                                updateSkillLearning();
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
                                    TextPager.drawOutlinedText(graphics,
                                            DialogueData.equippedIds[quantity + 1] < 0 ? "\u672a\u88c5\u5907"
                                                    : DialogueData.names[DialogueData.equippedIds[quantity + 1]],
                                            111, 36 + (24 - Drawable.fontHeight >> 1), 15597476, 7085131, 17);
                                    TextPager.drawListMenu(graphics, DialogueData.labelNames, null, null, 12, 61, 150, 3);
                                    ScreenDraw.drawBorderedRect(graphics, 12, 136, 150, 48, 6907220, 14593146);
                                    ScreenDraw.drawBorderedRect(graphics, 14, 138, 146, 44, 9600109, 8020827);
                                    if (messageShown) {
                                        drawStatusMessage(176, 60);
                                        break;
                                    }
                                    TextPager.drawWrappedText(graphics,
                                            DialogueData.describeItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]),
                                            15597476, 16, 139, 142, 42);
                                    if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                                        TextPager.nextPage();
                                    }
                                    if (isKeyHeld(65536)) {
                                        TextPager.reset(false);
                                        TextPager.resetSelection();
                                        DialogueData.clearCache();
                                        actionMode = 0;
                                        break;
                                    }
                                    // A choice id of -2 or less is ignored. A negative id above -2
                                    // means "unequip", which is refused for slot 0 (the weapon).
                                    // Only a weapon change calls updateEquipment.
                                    if (isKeyHeld(49184) && DialogueData.choiceIds[TextPager.getSelectedIndex()] > -2) {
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
                                                    updateEquipment();
                                                }
                                            }
                                        }
                                        messageShown = true;
                                        TextPager.reset(false);
                                        break;
                                    }
                                    if (isKeyHeld(1028)) {
                                        TextPager.reset(false);
                                        TextPager.pressUp();
                                        break;
                                    }
                                    if (isKeyHeld(2304)) {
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
                                        // Slot 1 items offer use, hotkey or discard sub-steps
                                        // through itemAction. Items in other slots only offer
                                        // discard, and only when item attribute 8 is positive.
                                        if (quantity == 1) {
                                            switch (itemAction) {
                                                case 0:
                                                    {
                                                        int choice;
                                                        if ((choice = confirmDialog(
                                                                DialogueData.names[DialogueData.choiceIds[TextPager.getSelectedIndex()]],
                                                                "\u4f7f\u7528", "\u4e22\u5f03")) == 1) {
                                                            DialogueData.useItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]);
                                                            messageShown = false;
                                                            DialogueData.clearCache();
                                                            // The item list is rebuilt for slot quantity + 9
                                                            // after use, so used-up items drop out of it.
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
                                                        if ((choice = confirmDialog("\u8bbe\u7f6e\u4f7f\u7528\u5feb\u6377\u952e",
                                                                "1\u952e", "3\u952e")) == 1) {
                                                            // An item can sit on only one hotkey. Assigning it
                                                            // to one key clears the other if that key held the
                                                            // same item.
                                                            if ((DialogueData.hotkey1Item = DialogueData.choiceIds[TextPager
                                                                    .getSelectedIndex()]) == DialogueData.hotkey3Item) {
                                                                DialogueData.hotkey3Item = -1;
                                                            }
                                                            TextPager.reset(false);
                                                            messageShown = false;
                                                            itemAction = 0;
                                                            break;
                                                        }
                                                        if (choice == 2) {
                                                            DialogueData.hotkey3Item = DialogueData.choiceIds[TextPager.getSelectedIndex()];
                                                            if (DialogueData.hotkey1Item == DialogueData.hotkey3Item) {
                                                                DialogueData.hotkey1Item = -1;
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
                                                        if ((choice = confirmDialog("\u662f\u5426\u4e22\u5f03\u6b64\u7269\u54c1\uff1f",
                                                                "\u786e\u5b9a", "\u53d6\u6d88")) == 1) {
                                                            DialogueData.discardItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]);
                                                            DialogueData.clearCache();
                                                            DialogueData.buildItemMenu(quantity + 9);
                                                            TextPager.reset(false);
                                                            messageShown = false;
                                                            itemAction = 0;
                                                            break;
                                                        }
                                                        if (choice == 2) {
                                                            TextPager.reset(false);
                                                            messageShown = false;
                                                            itemAction = 0;
                                                        }
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                        } else {
                                            int choice;
                                            if (DialogueData.itemAttribute(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8,
                                                    false) > 0) {
                                                choice = confirmDialog("\u662f\u5426\u4e22\u5f03\u6b64\u7269\u54c1\uff1f",
                                                        "\u786e\u5b9a", "\u53d6\u6d88");
                                            } else {
                                                choice = confirmDialog("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03\u3002",
                                                        "\u786e\u5b9a", "\u8fd4\u56de");
                                            }
                                            if (choice == 1) {
                                                if (DialogueData.itemAttribute(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8,
                                                        false) > 0) {
                                                    DialogueData.discardItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]);
                                                    DialogueData.clearCache();
                                                    DialogueData.buildItemMenu(quantity + 9);
                                                }
                                                TextPager.reset(false);
                                                messageShown = false;
                                            } else if (choice == 2) {
                                                TextPager.reset(false);
                                                messageShown = false;
                                            }
                                        }
                                        if (isKeyHeld(65536)) {
                                            messageShown = false;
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
                                    if (isKeyHeld(65536)) {
                                        TextPager.reset(false);
                                        TextPager.resetSelection();
                                        DialogueData.clearCache();
                                        actionMode = 0;
                                        break;
                                    }
                                    if (isKeyHeld(49184)) {
                                        // An empty list is marked by a negative first id, and
                                        // confirming on it does nothing.
                                        if (DialogueData.choiceIds[0] >= 0) {
                                            messageShown = true;
                                            TextPager.reset(false);
                                        }
                                        break;
                                    }
                                    if (isKeyHeld(1028)) {
                                        TextPager.reset(false);
                                        TextPager.pressUp();
                                        break;
                                    }
                                    if (isKeyHeld(2304)) {
                                        TextPager.reset(false);
                                        TextPager.pressDown();
                                    }
                                    break;
                                }
                            case 8:
                                updateBookPage();
                                break;
                            case 9:
                                {
                                    // pendingKey packs the sub-step: 1 is the item list, 11 (+10)
                                    // is the upgrade step, and 101 (+100) is the slot-tab header.
                                    // Confirming on the header subtracts 100 to return to the
                                    // list.
                                    switch (pendingKey) {
                                        case 1:
                                            {
                                                TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                                                TextPager.drawOutlinedText(graphics, "\u88c5\u5907\u5347\u7ea7", -1,
                                                        30 - Drawable.fontHeight >> 1, 15597476, 6764371, 20);
                                                ScreenDraw.drawBorderedRect(graphics, 48, 183, 78, 21, 7299920, 14658680);
                                                ScreenDraw.drawBorderedRect(graphics, 50, 184, 74, 19, 14658680, 16708041);
                                                ScreenDraw.drawImageAt(graphics, buttonImage, 52, 185);
                                                ScreenDraw.drawNumber(graphics, coinImage, gold, 70, 190, 7, 7, 0);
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
                                                if (isKeyHeld(65536)) {
                                                    pendingKey += 100;
                                                    TextPager.resetSelection();
                                                    DialogueData.clearCache();
                                                    break;
                                                }
                                                if (isKeyHeld(49184)) {
                                                    // Confirmation needs a real item id; negative
                                                    // entries are skipped.
                                                    if (DialogueData.choiceIds[TextPager.getSelectedIndex()] >= 0) {
                                                        pendingKey += 10;
                                                        TextPager.reset(false);
                                                    }
                                                    break;
                                                }
                                                if (isKeyHeld(1028)) {
                                                    TextPager.reset(false);
                                                    TextPager.pressUp();
                                                    break;
                                                }
                                                if (isKeyHeld(2304)) {
                                                    TextPager.reset(false);
                                                    TextPager.pressDown();
                                                }
                                                break;
                                            }
                                        case 11:
                                            updateUpgrade();
                                            break;
                                        case 101:
                                            {
                                                drawTabHeader(new String[]{"\u88c5\u5907\u5347\u7ea7", "\u6b66\u5668",
                                                        "\u5e3d\u5b50", "\u8863\u670d", "\u6cd5\u5b9d"}, quantity, true,
                                                        true);
                                                if (isKeyHeld(65536)) {
                                                    actionMode = 0;
                                                    quantity = 0;
                                                    TextPager.reset(false);
                                                } else if (isKeyHeld(49184)) {
                                                    DialogueData.buildItemMenu(quantity + 5);
                                                    pendingKey -= 100;
                                                    TextPager.reset(false);
                                                }
                                                // The header cycles through four slots, 0..3, and
                                                // wraps at both ends.
                                                if (isKeyHeld(5140)) {
                                                    quantity--;
                                                    if (quantity < 0) {
                                                        quantity = 3;
                                                    }
                                                    break;
                                                }
                                                if (isKeyHeld(10560)) {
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
                    updateSlotSelect();
                    break;
                case 19:
                    {
                        ScreenDraw.fillScreen(graphics, 138803);
                        switch (actionMode) {
                            case 0:
                                updateShopList();
                                break;
                            case 1:
                            case 2:
                                updateShopTrade();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 20:
                    {
                        ScreenDraw.fillScreen(graphics, 138803);
                        switch (actionMode) {
                            case 0:
                                updateForgeMenu();
                                break;
                            case 1:
                            case 2:
                            case 3:
                                {
                                    TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                                    TextPager.drawOutlinedText(graphics, dialogOptions[tabIndex + 1], -1,
                                            30 - Drawable.fontHeight >> 1, 15597476, 6764371, 20);
                                    ScreenDraw.drawBorderedRect(graphics, 48, 180, 78, 21, 7299920, 14658680);
                                    ScreenDraw.drawBorderedRect(graphics, 50, 181, 74, 19, 14658680, 16708041);
                                    ScreenDraw.drawImageAt(graphics, buttonImage, 52, 182);
                                    ScreenDraw.drawNumber(graphics, coinImage, gold, 70, 187, 7, 7, 0);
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
                                    if (isKeyHeld(65536)) {
                                        // The back key adds 100 to return to the tab view. It
                                        // leaves the forge entirely instead from tab 1 when there
                                        // are 4 options, or from tab 2 otherwise.
                                        actionMode += 100;
                                        if (dialogOptions.length == 4) {
                                            if (tabIndex == 1) {
                                                actionMode = 0;
                                                quantity = 0;
                                            }
                                        } else if (tabIndex == 2) {
                                            actionMode = 0;
                                            quantity = 0;
                                        }
                                        TextPager.resetSelection();
                                        DialogueData.clearCache();
                                        break;
                                    }
                                    if (isKeyHeld(49184)) {
                                        if (DialogueData.choiceIds[TextPager.getSelectedIndex()] >= 0) {
                                            // Adding 10 moves to the per-mode step: 11 upgrade, 12
                                            // detail or 13 result.
                                            actionMode += 10;
                                            TextPager.reset(false);
                                        }
                                        break;
                                    }
                                    if (isKeyHeld(1028)) {
                                        TextPager.reset(false);
                                        TextPager.pressUp();
                                        break;
                                    }
                                    if (isKeyHeld(2304)) {
                                        TextPager.reset(false);
                                        TextPager.pressDown();
                                    }
                                    break;
                                }
                            case 11:
                                updateUpgrade();
                                break;
                            case 12:
                                updateForgeDetail();
                                break;
                            case 13:
                                updateForgeResult();
                                break;
                            case 101:
                            case 102:
                            case 103:
                                updateForgeTabs();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 21:
                    if (TextPager.drawStory(graphics, DialogueData.storyText)) {
                        screenState = 2;
                        break;
                    }
                    if (isKeyHeld(65536)) {
                        TextPager.skipStory();
                    }
                    break;
                case 22:
                    updateMapScreen();
                    break;
                case 24:
                    updateRankScreen();
                    break;
                case 25:
                    updateLoadMenu();
                    break;
                default:
                    break;
            }
            // The key state is cleared only when a key event was buffered during this frame.
            // graphics is nulled so nothing draws outside paint.
            if (keyBuffer != 0) {
                keyState = 0;
            }
            keyBuffer = 0;
            graphics = null;
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }
}
