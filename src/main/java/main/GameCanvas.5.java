package main;

import app.engine.Drawable;
import app.engine.RandomUtil;
import app.engine.ScreenDraw;
import app.engine.TextPager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Runnable {
    public static boolean statusFlag;
    public static int statusValue;
    public static Graphics graphics;
    public static int screenState = 1;
    private Image buttonImage;
    private static Image coinImage;
    private static Image cursorImage;
    private static Image arrowImage;
    public static Image[] buttonImages = new Image[14];
    public static Image panelImage, borderImage2, bgImage;
    public static Image[] digitImages = new Image[10];
    public static Image cursorImage2;
    public static Image extraImage;
    static boolean isActive = true;
    private static int gold;
    public static boolean messageShown = false;
    private static boolean dirty = false;
    private int mainCursor;
    private int bagPage;

    public static int counter = 0;
    private int[] levelIds;
    public static int chapterId;
    // per-level state: 10 is locked, 2..9 cycles while highlighted, 0 once entered
    static byte[] flags = {0, 10, 10, 10, 10, 10, 10, 10, 10};
    static boolean actionLock = false;

    private static String[] dialogLines = {null, null, null, null, null, null, null, null, null, null};
    
    private String[] itemNames;
    private String[] dialogOptions;
    
    static boolean confirmMode = false;
    static int selectedId = -1;
    private int actionMode;
    private int tabIndex;
    private int quantity;
    // shop sub-state: 0 item list, 1 quantity entry, 2 confirmation
    private int itemCount;
    private static String statusMessage;

    private void updateMainMenu() {
        switch (bagPage) {
            case 0: {
                ScreenDraw.fillScreen(graphics, 0);
                ScreenDraw.clipRows(graphics, 0, 0, 176, 204);
                ScreenDraw.fillScreen(graphics, 0x021E33);
                drawListDialog(new String[]{
                    "情剑天涯时空之恋",
                    "游戏称号",
                    "游戏技巧"
                }, mainCursor, true, true);
                if (isKeyHeld(49184)) {
                    switch (mainCursor) {
                        case 0: {
                            TextPager.reset(false);
                            DialogueData.buildTitleMenu(1);
                            bagPage = 1;
                            break;
                        }
                        case 1: {
                            bagPage = 2;
                            break;
                        }
                    }
                }
                if (isKeyHeld(65536)) {
                    screenState = 5;
                    return;
                }
                if (isKeyHeld(5140)) {
                    --mainCursor;
                    if (mainCursor < 0) {
                        mainCursor = 1;
                        return;
                    }
                } else if (isKeyHeld(10560) && ++mainCursor > 1) {
                    mainCursor = 0;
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
                TextPager.drawWrappedText(graphics, DialogueData.descriptionNames[TextPager.getSelectedIndex()], 0xEDFFA4, 16, 145, 142, 42);
                if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                    TextPager.nextPage();
                }
                if (isKeyHeld(1028)) {
                    TextPager.reset(false);
                    TextPager.pressUp();
                    return;
                }
                if (isKeyHeld(2304)) {
                    TextPager.reset(false);
                    TextPager.pressDown();
                    return;
                }
                if (isKeyHeld(65536)) {
                    TextPager.reset(false);
                    TextPager.resetSelection();
                    DialogueData.clearCache();
                    bagPage = 0;
                    return;
                }
                return;
            }
            case 2: {
                TextPager.drawMenuPage(graphics, DialogueData.guideTips, 88, 50, null, null);
                TextPager.drawOutlinedText(graphics, "游戏技巧", -1, 30 - Drawable.fontHeight >> 1, 0xEDFFA4, 0x693752, 20);
                if (isKeyHeld(65536)) {
                    bagPage = 0;
                    TextPager.resetMenuPage();
                    return;
                }
                if (isKeyHeld(5140)) {
                    TextPager.prevMenuPage();
                    return;
                }
                if (isKeyHeld(10560)) {
                    TextPager.nextMenuPage();
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    public final void startStage(int character) {
        DialogueData.buildFilteredTaskList(character);
        loadImages();
        screenState = 24;
    }

    private void updateStageSelect() {
        ScreenDraw.fillScreen(graphics, 0x021E33);
        drawListDialog(DialogueData.labelNames, tabIndex, true, true);
        for (int i = 1; i < DialogueData.labelNames.length; ++i) {
            // The cursor strip is cut into 12-pixel frames picked by status minus one, so status 1
            // uses the frame at x 0, status 2 at x 12, and so on.
            ScreenDraw.drawClippedImage(graphics, cursorImage, (176 - Drawable.font.stringWidth(DialogueData.labelNames[i]) >> 1) - 28, 48 + (i - 1) * 24, 12, 17, 12 * (DialogueData.getStatus(DialogueData.choiceIds[i]) - 1), 0);
        }
        if (isKeyHeld(49184)) {
            // Index 0 of labelNames and choiceIds is the dialog title, so the tab cursor is offset
            // by one; only entries with status 1 or 3 can be chosen, any other status ignores the
            // key.
            if (DialogueData.getStatus(DialogueData.choiceIds[tabIndex + 1]) == 1 || DialogueData.getStatus(DialogueData.choiceIds[tabIndex + 1]) == 3) {
                selectedId = DialogueData.choiceIds[tabIndex + 1];
            } else {
                return;
            }
            confirmMode = true;
            tabIndex = 0;
            TextPager.reset(false);
            DialogueData.clearCache();
            releaseImages(false);
            loadLevelImages(GameCanvas.chapterId);
            // Every map trigger is reset before returning to screen state 7, both after a
            // confirmed choice and after backing out, so triggers fire again on the map.
            for (int j = 0; j < MapScroller.triggers.length; ++j) {
                MapScroller.triggers[j].reset();
            }
            screenState = 7;
            return;
        }
        if (isKeyHeld(65536)) {
            tabIndex = 0;
            TextPager.reset(false);
            DialogueData.clearCache();
            releaseImages(false);
            loadLevelImages(GameCanvas.chapterId);
            for (int k = 0; k < MapScroller.triggers.length; ++k) {
                MapScroller.triggers[k].reset();
            }
            screenState = 7;
            return;
        }
        if (isKeyHeld(5140)) {
            --tabIndex;
            if (tabIndex < 0) {
                // The list holds labelNames.length - 1 choosable rows after the title, so wrapping
                // up lands on index length - 2 and wrapping down returns to 0.
                tabIndex = DialogueData.labelNames.length - 2;
            }
        } else if (isKeyHeld(10560) && ++tabIndex > DialogueData.labelNames.length - 2) {
            tabIndex = 0;
        }
    }

    public static void markDirty() {
        dirty = true;
    }

    public final void openItemMenu() {
        releaseImages(true);
        screenState = 22;
    }

    private void updateLevelSelect() {
        ScreenDraw.fillScreen(graphics, 0x021E33);
        graphics.setColor(0x262B56);
        graphics.fillRect(0, 0, 176, 20);
        TextPager.drawOutlinedText(graphics, "选择关卡", -1, 2, 0xFFFFCD, 0x4B2200, 20);
        for (int i = 0; i < 9; ++i) {
            if (counter == i) {
                ScreenDraw.drawBorderedRect(graphics, -2, 20 - (22 - Drawable.fontHeight >> 1) + i * 20, 180, 22, 0x331100, 0x7B5802);
                TextPager.drawOutlinedText(graphics, "< " + GameCanvas.mapNames[i] + " >", -1, 20 + i * 20, 0xEDFFA4, 0x673753, 20);
            } else if (flags[i] == 10) {
                TextPager.drawOutlinedText(graphics, mapNames[i], -1, 20 + i * 20, 0xA5A59C, 0x673753, 20);
            } else {
                TextPager.drawOutlinedText(graphics, mapNames[i], -1, 20 + i * 20, 0xE3A229, 0x673753, 20);
            }
            // Each frame a highlighted-and-entered level's flag counts down from 9 to 2 and wraps
            // back to 9 on reaching 1, giving a repeating cycle; values 0, 1 and 10 are left
            // alone, so locked (10) and visited (0) levels never animate.
            if (flags[i] > 1 && flags[i] <= 9 && (--flags[i] == 1)) {
                flags[i] = 9;
            }
        }
        TextPager.drawSoftKeys(graphics, "确定", null);
        if (isKeyHeld(49184)) {
            // A chapter id of -1 means no level has been entered yet; frameCount is set to 7
            // before chapterId is overwritten, and a later check for chapter 0 may replace it with
            // 18.
            if (GameCanvas.chapterId == -1) {
                DialogueData.frameCount = 7;
            }
            GameCanvas.chapterId = levelIds[counter];
            if (GameCanvas.chapterId == 0) {
                DialogueData.frameCount = 18;
            }
            // Entering a level sets its flag to 0, which stops the highlight countdown and draws
            // it in the unlocked colour from then on.
            flags[counter] = 0;
            screenState = 2;
            // Only the third list entry triggers Purchase.start(5), and only while
            // DialogueData.ended is false.
            if (counter == 2 && !DialogueData.ended) {
                Purchase.start(5);
            }
        } else if (isKeyHeld(5140)) {
            if (--counter < 0) {
                counter = 0;
            }
            // Moving up onto a locked entry (flag above 9) steps back down one, so the cursor
            // stays put when the row above is locked; at row 0 the clamp already kept it at 0.
            if (flags[counter] > 9) {
                ++counter;
            }
        } else if (isKeyHeld(10560)) {
            if (++counter > 8) {
                counter = 8;
            }
            // Moving down onto a locked entry steps back up one; with the clamp to 8 this keeps
            // the cursor on the last unlocked row reached.
            if (flags[counter] > 9) {
                --counter;
            }
        }
    }

    /**
     * Fills the first free slot of the ten-line message queue and raises actionLock; when all ten
     * slots are taken the message is dropped and the lock is left as it was.
     */
    public static void addMessage(String message) {
        for (int i = 0; i < dialogLines.length; ++i) {
            if (GameCanvas.dialogLines[i] == null) {
                dialogLines[i] = message;
                actionLock = true;
                return;
            }
        }
    }

    public final void initShopMenu(boolean addMission) {
        if (addMission) {
            (this.itemNames = new String[4])[0] = "道具NPC";
            this.itemNames[2] = "道具购买";
            this.itemNames[3] = "道具卖出";
            this.itemNames[1] = "   任务   ";
        } else {
            (this.itemNames = new String[3])[0] = "道具NPC";
            this.itemNames[1] = "道具购买";
            this.itemNames[2] = "道具卖出";
        }
        TextPager.reset(false);
        loadImages();
        screenState = 19;
    }

    private void updateShop() {
        drawListDialog(itemNames, tabIndex, true, true);
        if (isKeyHeld(49184)) {
            // A three-entry menu has no mission row, so rows are 0 buy, 1 sell, 2 mission; with
            // four entries they shift to 0 mission, 1 buy, 2 sell.
            if (itemNames.length == 3) {
                if (tabIndex == 0) {
                    actionMode = 1;
                    DialogueData.buildItemMenu(13);
                } else if (tabIndex == 2) {
                    tabIndex = 0;
                    itemNames = null;
                    actionMode = 0;
                    TextPager.reset(false);
                    startStage(11);
                } else {
                    actionMode = 2;
                    DialogueData.buildItemMenu(14);
                }
            } else if (tabIndex == 1) {
                actionMode = 1;
                DialogueData.buildItemMenu(13);
            } else if (tabIndex == 0) {
                tabIndex = 0;
                itemNames = null;
                actionMode = 0;
                TextPager.reset(false);
                startStage(11);
            } else {
                actionMode = 2;
                DialogueData.buildItemMenu(14);
            }
            // Reached after every confirm choice, including the mission branch that has already
            // reset the pager and switched to stage 24.
            TextPager.reset(false);
            return;
        }
        if (isKeyHeld(65536)) {
            tabIndex = 0;
            itemNames = null;
            TextPager.reset(false);
            releaseImages(false);
            loadLevelImages(chapterId);
            for (int k = 0; k < MapScroller.triggers.length; ++k) {
                MapScroller.triggers[k].reset();
            }
            screenState = 7;
            return;
        }
        if (isKeyHeld(5140)) {
            --tabIndex;
            if (tabIndex < 0) {
                tabIndex = itemNames.length - 2;
            }
        } else if (isKeyHeld(10560) && ++tabIndex > itemNames.length - 2) {
            tabIndex = 0;
        }
    }

    private void drawShop() {
        TextPager.drawSoftKeys(graphics, "确定", "返回");
        TextPager.drawOutlinedText(graphics, itemNames[tabIndex + 1], -1, 30 - Drawable.fontHeight >> 1, 0xEDFFA4, 0x673753, 20);
        ScreenDraw.drawBorderedRect(graphics, 48, 180, 78, 21, 0x6F6350, 0xDFAC78);
        ScreenDraw.drawBorderedRect(graphics, 50, 181, 74, 19, 0xDFAC78, 0xFEF1C9);
        ScreenDraw.drawImageAt(graphics, buttonImage, 52, 182);
        ScreenDraw.drawNumber(graphics, coinImage, gold, 70, 187, 7, 7, 0);
        TextPager.drawListMenu(graphics, DialogueData.labelNames, null, DialogueData.descriptionNames, 12, 30, 150, 4);
        if (messageShown) {
            drawDialogBox(164, 60);
            return;
        }
        int cost;
        // itemCount is the shop sub-state: 0 browsing the list, 1 entering a quantity, 2
        // confirming.
        if (itemCount == 1) {
            cost = 0;
            ScreenDraw.drawBorderedRect(graphics, 0, 72, 176, 60, 0x696554, 0xEDBE8C);
            ScreenDraw.drawBorderedRect(graphics, 2, 74, 172, 56, 0xEDBE8C, 0xFEEFCE);
            graphics.setColor(0xCEBEAE);
            graphics.fillRect(4, 80, 64, 20);
            graphics.fillRect(69, 80, 101, 20);
            ScreenDraw.drawClippedImage(graphics, arrowImage, 114, 71, 11, 11, 22, 0);
            ScreenDraw.drawClippedImage(graphics, arrowImage, 114, 97, 11, 11, 33, 0);
            TextPager.drawOutlinedText(graphics, "数量", 4 + (64 - Drawable.font.stringWidth("数量") >> 1), 80 + (20 - Drawable.fontHeight >> 1), 0xEDFFA4, 0x706849, 20);
            TextPager.drawOutlinedText(graphics, String.valueOf(quantity), 69 + (101 - Drawable.font.stringWidth(String.valueOf(quantity)) >> 1), 80 + (20 - Drawable.fontHeight >> 1), 0xEDFFA4, 0x693652, 20);
            if (actionMode == 1) {
                // Buying costs the item's stat 8 times quantity; selling pays a quarter of it,
                // rounded down by integer division before multiplying, e.g. price 30 gives 7 per
                // item, 21 for 3.
                TextPager.drawOutlinedText(graphics, "总计" + DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8, false) * quantity + "金币", -1, 110, 0xEDFFA4, 0x693652, 20);
            } else {
                TextPager.drawOutlinedText(graphics, "总计" + DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8, false) / 4 * quantity + "金币", -1, 110, 0xEDFFA4, 0x693652, 20);
            }
            if (isKeyHeld(65536)) {
                TextPager.reset(false);
                itemCount = 0;
                return;
            }
            if (isKeyHeld(49184)) {
                TextPager.reset(false);
                itemCount = 2;
                return;
            }
            // Quantity never goes below 1 when decreasing; when buying it has no upper bound, when
            // selling it stops at the owned count from stat 6.
            if (isKeyHeld(6416)) {
                if (quantity > 1) {
                    --quantity;
                }
            } else if (isKeyHeld(9284)) {
                if (actionMode == 1) {
                    ++quantity;
                } else if (quantity < DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 6, false)) {
                    ++quantity;
                }
            }
            return;
        }
        if (itemCount == 2) {
            cost = 0;
            int result;
            if (actionMode == 1) {
                result = drawConfirmDialog("确定购买" + DialogueData.labelNames[TextPager.getSelectedIndex()] + "吗？", "确定", "取消");
            } else {
                result = drawConfirmDialog("确定出售" + DialogueData.labelNames[TextPager.getSelectedIndex()] + "吗？", "确定", "取消");
            }
            if (result == 1) {
                if (actionMode == 1) {
                    // The purchase succeeds only if gold covers price times quantity; the item is
                    // added before gold is deducted, and the same product is recomputed for the
                    // deduction.
                    if (gold >= DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8, false) * quantity) {
                        GameCanvas.statusMessage = DialogueData.labelNames[TextPager.getSelectedIndex()] + "购买成功。";
                        DialogueData.addItem(DialogueData.choiceIds[TextPager.getSelectedIndex()], quantity);
                        gold -= DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8, false) * quantity;
                    } else {
                        GameCanvas.statusMessage = "购买失败，金钱不足。";
                    }
                } else {
                    GameCanvas.statusMessage = DialogueData.labelNames[TextPager.getSelectedIndex()] + "出售成功。";
                    DialogueData.addItem(DialogueData.choiceIds[TextPager.getSelectedIndex()], -quantity);
                    // When the sold item was the one held in focusC or focusD and none are left
                    // (stat 6 is 0), the slot is cleared to -1.
                    if (DialogueData.choiceIds[TextPager.getSelectedIndex()] == DialogueData.focusC && DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 6, false) == 0) {
                        DialogueData.focusC = -1;
                    }
                    if (DialogueData.choiceIds[TextPager.getSelectedIndex()] == DialogueData.focusD && DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 6, false) == 0) {
                        DialogueData.focusD = -1;
                    }
                    addCoins(DialogueData.getItemStat(DialogueData.choiceIds[TextPager.getSelectedIndex()], 8, false) / 4 * quantity);
                    // After a sale the item list is rebuilt with mode 14, so entries whose count
                    // dropped change without leaving the screen.
                    DialogueData.clearCache();
                    DialogueData.buildItemMenu(14);
                }
                TextPager.reset(false);
                // messageShown makes the next frames draw the result box instead of the shop
                // controls until it is cleared elsewhere.
                messageShown = true;
                itemCount = 0;
                return;
            }
            if (result == 2) {
                itemCount = 0;
            }
            return;
        } else {
            ScreenDraw.drawBorderedRect(graphics, 12, 122, 150, 48, 0x696554, 0xDEAC7A);
            ScreenDraw.drawBorderedRect(graphics, 14, 124, 146, 44, 0x927C6D, 0x7A635B);
            TextPager.drawWrappedText(graphics, DialogueData.describeItem(DialogueData.choiceIds[TextPager.getSelectedIndex()]), 0xEDFFA4, 16, 125, 142, 42);
            if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                TextPager.nextPage();
            }
            if (isKeyHeld(65536)) {
                quantity = 0;
                actionMode = 0;
                TextPager.resetSelection();
                DialogueData.clearCache();
                return;
            }
            if (isKeyHeld(49184)) {
                quantity = 1;
                // In sell mode an entry whose choice id is 0 or less cannot be opened for quantity
                // entry; quantity is still set to 1 first.
                if (actionMode == 2 && DialogueData.choiceIds[TextPager.getSelectedIndex()] <= 0) {
                    return;
                }
                itemCount = 1;
                return;
            } else {
                if (isKeyHeld(1028)) {
                    TextPager.reset(false);
                    TextPager.pressUp();
                    return;
                }
                if (isKeyHeld(2304)) {
                    TextPager.reset(false);
                    TextPager.pressDown();
                }
                return;
            }
        }
    }

    public final void initEquipMenu(boolean addMission) {
        if (addMission) {
            (this.dialogOptions = new String[5])[0] = "装备NPC";
            this.dialogOptions[2] = "装备升级";
            this.dialogOptions[3] = "装备购买";
            this.dialogOptions[4] = "装备卖出";
            this.dialogOptions[1] = "   任务   ";
        } else {
            (this.dialogOptions = new String[4])[0] = "装备NPC";
            this.dialogOptions[1] = "装备升级";
            this.dialogOptions[2] = "装备购买";
            this.dialogOptions[3] = "装备卖出";
        }
        TextPager.reset(false);
        loadImages();
        screenState = 20;
    }

    private void updateEquipMenu() {
        drawListDialog(dialogOptions, tabIndex, true, true);
        if (isKeyHeld(49184)) {
            if (dialogOptions.length == 4) {
                // actionMode values above 100 mark an equipment submenu waiting for its detail
                // step; 101 upgrade, 102 buy, 103 sell in the three-row layout. The detail step
                // subtracts 100 once a list is built.
                actionMode = tabIndex + 1 + 100;
                // In the four-entry layout (no mission) row 3 does not exist as a choosable option
                // under the wrap rule, so this branch only runs if tabIndex was left at 3 from
                // elsewhere.
                if (tabIndex == 3) {
                    dialogOptions = null;
                    tabIndex = 0;
                    actionMode = 0;
                    TextPager.reset(false);
                    startStage(13);
                }
            } else {
                // With five entries row 0 is the mission, which starts stage 13; the checks below
                // still run on the reset tabIndex of 0 and match none of them.
                if (tabIndex == 0) {
                    dialogOptions = null;
                    tabIndex = 0;
                    actionMode = 0;
                    TextPager.reset(false);
                    startStage(13);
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
            if (isKeyHeld(65536)) {
                dialogOptions = null;
                tabIndex = 0;
                TextPager.reset(false);
                releaseImages(false);
                loadLevelImages(chapterId);
                for (int j = 0; j < MapScroller.triggers.length; ++j) {
                    MapScroller.triggers[j].reset();
                }
                screenState = 7;
                return;
            }
            if (isKeyHeld(5140)) {
                --tabIndex;
                if (tabIndex < 0) {
                    tabIndex = dialogOptions.length - 2;
                }
            } else if (isKeyHeld(10560) && ++tabIndex > dialogOptions.length - 2) {
                tabIndex = 0;
            }
        }
    }
    private void updateEquipDetail() {
        // Buying (row 1 without a mission, row 2 with one) skips the slot picker and lists items
        // with mode 12 directly.
        if (this.dialogOptions.length == 4) {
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
        // quantity is reused here as the equipment slot cursor over weapon, hat, clothes and
        // artifact, 0 to 3; the chosen slot builds item mode 5 to 8.
        drawListDialog(new String[]{this.dialogOptions[this.tabIndex + 1], "武器", "帽子", "衣服", "法宝"}, this.quantity, true, true);
        // Backing out clears actionMode to 0, which leaves the detail step, and resets the slot
        // cursor for the next visit.
        if (isKeyHeld(65536)) {
            this.actionMode = 0;
            this.quantity = 0;
        } else if (isKeyHeld(49184)) {
            DialogueData.buildItemMenu(this.quantity + 5);
            this.actionMode -= 100;
            TextPager.reset(false);
        }
        if (isKeyHeld(5140)) {
            this.quantity--;
            if (this.quantity < 0) {
                this.quantity = 3;
                return;
            }
            return;
        }
        if (isKeyHeld(10560) && ++this.quantity > 3) {
            this.quantity = 0;
        }
    }
}
