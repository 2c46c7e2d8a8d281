package main;

import app.engine.Drawable;
import engine.FrameTimer;
import app.engine.ScreenDraw;
import app.engine.ScreenNavigator;
import app.engine.TextPager;
import app.engine.TileMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas
        implements Drawable, Runnable {

    private ScreenNavigator screenManager = new ScreenNavigator();
    public static int activeIndex;
    public static boolean statusFlag;
    public static int frameCount2;
    private static int cursorIndex = 1;
    public static Graphics graphics;
    private static int keyState;
    public static int keysHeld;
    public static int counter2;
    private static int spareCounter;
    private static int keyLockTimer;
    public static int screenState = 1;
    public static boolean holdFlag;
    public static Image iconImage;
    private Image frameImage;
    private Image borderImage;
    public static Image[] buttonImages = new Image[14];
    public static Image titleImage;
    public static Image[] digitImages = new Image[10];
    private static Image splashImage;
    public static Image logoImage;
    public static boolean busy = false;
    private static String playerName = "";
    private static int saveMenuStep;
    private static int[] keyCodes = {39, 1, 2, 3, 4, 5, 35, 36};
    static int animTimer2;
    private static int gold;
    private static int[] levelScores;
    private static int pendingAction;
    private static int enabledCount;
    public static int chapterId;
    private static boolean soundEnabled = true;
    private static byte moveDir;
    public static boolean messageShown = false;
    private static boolean loading = false;
    private static boolean dirty = false;
    public static boolean pauseRequested = false;
    public static boolean dataLoaded;
    private int loadStep;
    private int dialogIndex;
    static int stepCounter = 0;
    private String recordStoreName;
    static boolean transitionFlag = false;
    public static int counter = 0;
    static byte[] flags = {0, 10, 10, 10, 10, 10, 10, 10, 10};
    static boolean actionLock = false;
    static boolean overlayFlag = false;
    static int selectedId = -1;
    private static String statusMessage;
    private static int saveSlot;
    private boolean[] slotUsed;
    private static String[] menuLabels;
    private static boolean autoSave;
    private int helpPage;
    private boolean fromGame;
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
    private static int equipIndex;
    private static int dialogIndex2;
    private static int dialogType;
    private static String[] dialogTexts;
    private int buttonFocus;

    public static void refreshUnits() {
        switch (DialogueData.equippedIds[1]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                DialogueData.stateG = DialogueData.equippedIds[1] + 1;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                DialogueData.stateG = DialogueData.equippedIds[1] + 2;
                break;
            case 10:
                DialogueData.stateG = 0;
                break;
            case 11:
                DialogueData.stateG = 6;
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
        ScreenDraw.fillBackground(graphics, 138803);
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
            if (slotUsed[i]) {
                TextPager.drawOutlinedText(graphics, "\u5b58\u6863\u8bb0\u5f55" + (i + 1), -1,
                        31 + ((52 - Drawable.fontHeight) >> 1) + i * 54, 15597476, 7366729, 20);
            } else {
                TextPager.drawOutlinedText(graphics, "\u65e0\u5b58\u6863\u8bb0\u5f55", -1,
                        31 + ((52 - Drawable.fontHeight) >> 1) + i * 54, 0, 10395294, 20);
            }
        }
        TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
        switch (saveMenuStep) {
            case 0:
                if (isKeyHeld(49184)) {
                    if (slotUsed[saveSlot]) {
                        TextPager.reset(false);
                        saveMenuStep = 1;
                    } else {
                        // empty slot: start a new game
                        resetAllState();
                        TextPager.reset(false);
                        releaseImages(false);
                        if (soundEnabled) {
                            screenManager.playMusic("menu", true, 1);
                        }
                        screenState = 21;
                    }
                } else if (isKeyHeld(65536)) {
                    screenState = 5;
                }
                if (isKeyHeld(5140)) {
                    if (--saveSlot < 0) {
                        saveSlot = 2;
                    }
                } else if (isKeyHeld(10560) && ++saveSlot > 2) {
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
                    saveMenuStep = 2;
                }
                if (isKeyHeld(65536)) {
                    saveMenuStep = 0;
                }
                break;
            }
            case 2: {
                int choice = drawConfirmDialog("\u662f\u5426\u5220\u9664\u5b58\u6863" + (saveSlot + 1)
                        + "\u6570\u636e\uff1f", "\u786e\u5b9a", "\u8fd4\u56de");
                if (choice == 1) {
                    try {
                        RecordStore.deleteRecordStore(recordStoreName + saveSlot);
                    } catch (RecordStoreException e) {
                    }
                    slotUsed[saveSlot] = false;
                    TextPager.reset(false);
                    saveMenuStep = 0;
                } else if (choice == 2) {
                    saveMenuStep = 0;
                    TextPager.reset(false);
                }
                if (isKeyHeld(65536)) {
                    saveMenuStep = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    public static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    private static void drawMenuItems(int x, int y) {
        int baseY = 102 - menuLabels.length * Drawable.fontHeight / 2;
        int row = 1;
        baseY -= 13;
        for (int i = 0; i < menuLabels.length; ++i) {
            String s = menuLabels[i];
            if (i == 2) {
                s = menuLabels[i] + playerName;
            }
            TextPager.drawOutlinedText(graphics, s, 88, baseY + row * Drawable.fontHeight,
                    0, 16777215, 17);
            ++row;
        }
    }

    private static void drawSelectedItem(int x, int y) {
        if (enabledCount <= 0)
            return;

        int baseY = 102 - menuLabels.length * Drawable.fontHeight / 2 - 13;

        if ((levelScores[0] & 0xFFFF) != 39) {
            baseY += 10;
        }

        // entries flagged with 0x20000 are hidden and take no row
        int index = cursorIndex - 1;
        for (int skipped = 0; skipped < cursorIndex; ++skipped) {
            if ((levelScores[skipped] & 0x20000) != 0) {
                --index;
            }
        }

        String s = menuLabels[index];
        if (index == 2) {
            s = menuLabels[index] + playerName;
        }

        TextPager.drawOutlinedText(graphics, s, 88, baseY + index * Drawable.fontHeight + Drawable.fontHeight,
                0, 6461906, 17);
    }

    public static void enterIdleState() {
        frameCount2 = 0;
        autoSave = true;
        screenState = 9;
    }

    public static void setNumberDisplay(int value, int padding) {
        if (value < 0) {
            numberDigits[0] = value;
            numberDigits[1] = value;
            numberDigits[2] = value;
            numberDigits[3] = value;
            loading = false;
            return;
        }
        numberSlot = activeIndex;
        numberDigits[0] = value % 10;
        numberDigits[1] = value / 10 % 10;
        numberDigits[2] = value / 100 % 10;
        numberDigits[3] = value / 1000;
        loading = true;
    }


    private void drawNumberDigits() {
        if (!loading || screenState != 7 || chapterId == 610) {
            return;
        }
        int baseX = (MapScroller.cells[numberSlot].posX >> 8) - MapScroller.scrollX;
        int baseY = (MapScroller.cells[numberSlot].posY >> 8) - MapScroller.scrollY - 18;
        int count = 0;
        int extra = 0;
        for (int digit = 0; digit < numberDigits.length; ++digit) {
            if (numberDigits[digit] > 0) {
                int drawX;
                int drawY;
                if (numberSlot == activeIndex) {
                    switch (numberDigits[digit]) {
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
                            + MapScroller.cells[numberSlot].bounds[1];
                }

                TextPager.drawText(graphics, separators[numberDigits[digit] - 1],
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
        ScreenDraw.drawBorderedRect(graphics, 2, 4, 66 * DialogueData.currentMp / DialogueData.getMaxStrength(), 5, 16375322, 16364836);
        ScreenDraw.drawBorderedRect(graphics, 2, 13, 52 * DialogueData.energy / DialogueData.getMaxEnergy(), 3, 33254, 5022438);
        ScreenDraw.drawBorderedRect(graphics, 2, 19, 37 * DialogueData.experience / DialogueData.getExpThreshold(), 3, 11927296, 11927296);
        if (!messageShown
                && screenState == 7
                && !actionLock
                && !pauseRequested
                && !dirty) {
            DialogueData.tickEnergy();
            ScreenDraw.drawClippedImage(graphics, borderImage, 88, 183, 20, 20, 0, 11);
            ScreenDraw.drawClippedImage(graphics, borderImage, 108, 183, 20, 20, 0, 11);
            if (DialogueData.firstSelection >= 0) {
                ScreenDraw.drawClippedImage(graphics, frameImage, 92, 186, 12, 12, DialogueData.firstSelection * 12, 0);
            }

            if (DialogueData.focusB >= 0) {
                ScreenDraw.drawClippedImage(graphics, frameImage, 112, 186, 12, 12, DialogueData.focusB * 12, 0);
            }

            if (leftCooldown > 0) {
                ScreenDraw.drawClippedImage(graphics, borderImage, 92, 185, 12, leftCooldown, 20, 11);
                if (blinkReady(10)) {
                    --leftCooldown;
                }
            }

            if (rightCooldown > 0) {
                ScreenDraw.drawClippedImage(graphics, borderImage, 112, 185, 12, rightCooldown, 20, 11);
                if (blinkReady(10)) {
                    --rightCooldown;
                }
            }

            ScreenDraw.drawClippedImage(graphics, borderImage, 96, 193, 11, 11, 22, 0);
            ScreenDraw.drawClippedImage(graphics, borderImage, 116, 193, 11, 11, 33, 0);
            TextPager.drawSoftKeys(graphics, "\u83dc\u5355", "\u79d8\u7c4d");
            if ((keysHeld & 0x10000) != 0 && DialogueData.currentMp > 0) {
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

    private boolean blinkReady(int interval) {
        ++blinkCounter;
        if (blinkCounter >= 10) {
            blinkCounter = 0;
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
            loadImage("/splash1.png");
        }
        frameCount2 = 0;
        cursorIndex = 1;
        fromGame = false;
        pendingAction = -1;
        loadStep = 0;
        autoSave = false;
        dataLoaded = false;
        if (soundEnabled) {
            screenManager.playMusic("menu", true, 1);
        }
        screenState = 5;
    }

    private void resetAllState() {
        DialogueData.cachedValues = new int[DialogueData.recordTable.length];
        System.arraycopy(DialogueData.recordTable, 0,
                DialogueData.cachedValues, 0,
                DialogueData.cachedValues.length);

        DialogueData.auxTable = new int[DialogueData.skillRecords.length];
        System.arraycopy(DialogueData.skillRecords, 0,
                DialogueData.auxTable, 0,
                DialogueData.auxTable.length);
        gold = 0;
        DialogueData.equippedIds[0] = 0;
        DialogueData.equippedIds[1] = 10;
        for (int i = 2; i < DialogueData.equippedIds.length; ++i)
            DialogueData.equippedIds[i] = -1;

        for (int i = 0; i < DialogueData.enabledFlags.length; ++i)
            DialogueData.enabledFlags[i] = false;

        flags[0] = 0;
        for (int i = 1; i < flags.length; ++i)
            flags[i] = 10;

        DialogueData.experience = 0;
        DialogueData.level = 1;
        DialogueData.energy = DialogueData.getMaxEnergy();
        DialogueData.currentMp = DialogueData.getMaxStrength();
        DialogueData.currentIndex = 0;
        DialogueData.frameCount = 0;
        DialogueData.stateG = 0;
        DialogueData.focusC = -1;
        DialogueData.focusD = -1;
        DialogueData.firstSelection = -1;
        DialogueData.focusB = -1;
        DialogueData.bonusAttack = 0;
        DialogueData.bonusDefense = 0;
        DialogueData.bonusCrit = 0;
        DialogueData.bonusMp = 0;
        DialogueData.bonusHp = 0;
        DialogueData.energy2 = 0;
        selectedId = -1;
        chapterId = 0;
        DialogueData.clearSlots();
        counter = 0;
        messageShown = false;
        busy = false;
        loadStep = 0;
        actionLock = false;
        animTimer2 = 0;
        loading = false;
        dialogIndex = 0;
    }

    private void handleMenuKey(int key) {
        switch (screenState) {
            case 9:
                switch (key & 0xFFFF) {
                    case 1:
                    case 36:
                        screenState = 7;
                        helpPage = 0;
                        frameCount2 = 0;
                        if (soundEnabled) {
                            if (chapterId != 0 && chapterId != 610 && chapterId != 701 && chapterId != 702) {
                                screenManager.playMusic("gate", true, 1);
                            } else {
                                screenManager.playMusic("menu", true, 1);
                            }
                        } else {
                            screenManager.stopMusic();
                        }
                        break;
                    case 2:
                        resetGameSession();
                        helpPage = 0;
                        break;
                    case 3:
                        soundEnabled = !soundEnabled;
                        playerName = soundEnabled ? "\u5f00\u542f" : "\u5173\u95ed";
                        break;
                    case 4:
                        screenState = 11;
                        moveDir = 3;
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
        counter2 = 0;
        keysHeld = 0;
        keyState = 0;
    }

    private void handleNavigationKeys() {
        if (enabledCount > 1) {
            if ((keysHeld & 0x1414) != 0) {
                do {
                    if (--cursorIndex <= 0) {
                        cursorIndex = levelScores.length - 3;
                    }
                } while ((levelScores[cursorIndex] & 0x20000) != 0);

                frameCount2 = 0;
            } else if ((keysHeld & 0x2940) != 0) {
                do {
                    if (++cursorIndex > levelScores.length - 3) {
                        cursorIndex = 1;
                    }
                } while ((levelScores[cursorIndex] & 0x20000) != 0);

                frameCount2 = 0;
            }

            if (((keysHeld & 0x4020)
                    != 0 || (keysHeld & 0x8000) != 0) && enabledCount > 1) {
                pendingAction = levelScores[cursorIndex];
                menuSelect = 3;
                return;
            }
        } else {
            pendingAction = levelScores[levelScores.length - 1];
            menuSelect = 3;
            if (enabledCount == 0) {
                handleMenuKey(pendingAction);
                return;
            }
        }
    }

    private static void buildMenuList(int menu) {
        cursorIndex = 1;
        levelScores = keyCodes;
        enabledCount = 0;
        for (int i = 1; i <= levelScores.length - 3; ++i) {
            if ((levelScores[i] & 0x20000) == 0) {
                ++enabledCount;
            }
        }

        if (enabledCount > 0) {
            while ((levelScores[cursorIndex] & 0x20000) != 0) {
                if (++cursorIndex > levelScores.length - 3) {
                    cursorIndex = 1;
                }
            }
        }

        menuSelect = 0;
        pendingAction = -1;
    }

    public static void startLoadDialog(int index, int type) {
        if (index == equipIndex && dialogType == type) {
            return;
        }
        if (!messageShown) {
            dialogType = type;
            dialogIndex2 = 0;
            equipIndex = index;
            messageShown = true;
            TextPager.reset(false);
            switch (dialogType) {
                case 0:
                    dialogTexts = DialogueData.getTaskTips(equipIndex);
                    break;
                case 1:
                    dialogTexts = DialogueData.getTaskDetails(equipIndex);
                    break;
                case 2:
                    dialogTexts = DialogueData.getTaskHints(equipIndex);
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
        TextPager.drawPagedText(graphics, statusMessage, 6764371,
                (176 - (width - 2 - Drawable.font
                        .stringWidth("\u8fdb")) + 4) >> 1,
                ((204 - (height - 8)) + 4) >> 1, width - Drawable.font
                        .stringWidth("\u8fdb"), height - 8);

        if (isKeyHeld(114720)) {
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
        TextPager.drawPagedText(graphics, title, 6764371,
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

        if (TextPager.isPageShown() && FrameTimer.stepped(10)) {
            TextPager.nextPage();
        }
        if (isKeyHeld(49184)) {
            TextPager.reset(false);
            if (buttonFocus == 0) {
                buttonFocus = 0;
                return 1;
            } else {
                buttonFocus = 0;
                return 2;
            }
        }
        if (isKeyHeld(4112)) {
            buttonFocus = 0;
        } else if (isKeyHeld(8256)) {
            buttonFocus = 1;
        }
        return 0;
    }
}
