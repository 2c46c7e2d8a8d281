package main;

import app.engine.Drawable;
import app.engine.RandomUtil;
import app.engine.ScreenDraw;
import app.engine.TextPager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Runnable {

    public static int frameCount2;

    public static Graphics graphics;

    public static int screenState = 1;

    private Image buttonImage;

    private static Image coinImage;

    private static Image arrowImage;

    public static Image[] bossImages = new Image[7];

    public static boolean busy = false;

    public static boolean bonusStage = false;

    public static boolean effectOn = false;

    private static int gold;

    public static boolean messageShown = false;

    private String[] dialogOptions;

    private int actionMode;

    private int tabIndex;

    private int[] categoryPrices;

    private String[] itemDescriptions;

    private byte equipSlot;

    private byte pendingKey;

    private int quantity;

    private int itemCount;

    private static String statusMessage;


    /** 装备升级界面：itemCount 为 1 时确认升级，为 2 时处理升级失败。 */
    private void drawUpgradeScreen() {
        TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
        TextPager.drawOutlinedText(graphics,
                GameState.labelNames[TextPager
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
        ScreenDraw.drawImageAt(graphics, buttonImage, 52, 182);
        ScreenDraw.drawNumber(graphics, coinImage, gold, 70, 187, 7, 7, 0);
        if (messageShown) {
            drawDialogBox(176, 60);
        } else if (itemCount == 1) {
            int answer;
            if ((answer = drawConfirmDialog(
                    "\u786e\u5b9a\u5347\u7ea7" +
                            GameState.labelNames[TextPager.getSelectedIndex()] +
                            "\u5417\uff1f",
                    "\u786e\u5b9a", "\u53d6\u6d88")) == 1) {
                // The cost is read again after the confirm and before the deduction; upgradeItem
                // runs only after gold is reduced, because the cost most likely depends on the
                // current level.
                if (gold >= GameState
                        .getUpgradeCost(GameState.choiceIds[TextPager.getSelectedIndex()])) {
                    statusMessage = GameState.labelNames[TextPager.getSelectedIndex()] +
                            "\u5347\u7ea7\u6210\u529f\u3002";
                    gold -= GameState.getUpgradeCost(GameState.choiceIds[TextPager.getSelectedIndex()]);
                    GameState.upgradeItem(GameState.choiceIds[TextPager.getSelectedIndex()]);
                    // The stat 6 thresholds 5, 9 and 15 are checked separately, not as else-if, so
                    // one upgrade crossing several thresholds unlocks every matching title (11,
                    // 12, 13).
                    if (GameState.getItemStat(GameState.choiceIds[TextPager.getSelectedIndex()],
                            6, true) >= 5) {
                        GameState.unlockTitle(11);
                    }

                    if (GameState.getItemStat(GameState.choiceIds[TextPager.getSelectedIndex()],
                            6, true) >= 9) {
                        GameState.unlockTitle(12);
                    }

                    if (GameState.getItemStat(GameState.choiceIds[TextPager.getSelectedIndex()],
                            6, true) >= 15) {
                        GameState.unlockTitle(13);
                    }
                    itemCount = 0;
                } else {
                    statusMessage =
                            "\u5347\u7ea7\u5931\u8d25\uff0c\u91d1\u94b1\u4e0d\u8db3\u3002";
                    // State 2 plays effect 0 after the failure message closes and then returns to
                    // the description view.
                    itemCount = 2;
                }
                TextPager.reset(false);
                messageShown = true;
            } else {
                if (answer == 2) {
                    itemCount = 0;
                }
            }
        } else {
            // When itemCount is 0, the description is shown; the confirm key pages through it, and
            // only when the last page is passed does the confirmation dialog open.
            if (itemCount == 2) {
                EffectPlayer.play(0);
                itemCount = 0;
            } else {
                TextPager.drawWrappedText(graphics, "\u88c5\u5907\u5347\u7ea7\u9700\u82b1\u8d39" +
                                GameState.getUpgradeCost(GameState.choiceIds[TextPager.getSelectedIndex()]) +
                                "\u91d1\u5e01\u3002" +
                                GameState.describeItem(GameState.choiceIds[TextPager
                                        .getSelectedIndex()]),
                        15597476,
                        16, 49, 144,
                        118);
                if (isKeyHeld(65536)) {
                    TextPager.reset(false);
                    if (screenState == 20) {
                        // Backing out subtracts 10 from whichever mode variable drives the current
                        // screen: actionMode when screenState is 20, otherwise pendingKey, so the
                        // modes for these sub-screens lie 10 above their parent.
                        actionMode -= 10;
                    } else {
                        pendingKey -= 10;
                    }
                } else {
                    if (isKeyHeld(49184)) {
                        if (TextPager.isPageShown()) {
                            if (!TextPager.nextPage()) {
                                TextPager.reset(false);
                                itemCount = 1;
                            }
                        } else {
                            TextPager.showAllLines();
                        }
                    }
                }
            }
        }
    }

    private void drawBuyScreen() {
        TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
        TextPager.drawOutlinedText(graphics, dialogOptions[tabIndex + 1],
                -1, 30 - Drawable.fontHeight >> 1,
                15597476, 6764371, 20);
        ScreenDraw.drawBorderedRect(graphics, 48, 180, 78, 21,
                7299920, 14658680);
        ScreenDraw.drawBorderedRect(graphics, 50, 181, 74, 19,
                14658680, 16708041);
        ScreenDraw.drawImageAt(graphics, buttonImage, 52, 182);
        ScreenDraw.drawNumber(graphics, coinImage, gold, 70, 187, 7, 7, 0);
        if (messageShown) {
            drawDialogBox(176, 60);
            // drawDialogBox can clear messageShown when the message is dismissed; checking it
            // again right away lets the buy screen leave in the same frame the message closes.
            if (!messageShown) {
                TextPager.reset(false);
                // After a purchase, whether it succeeded or not, the buy screen returns to its
                // parent once the message is closed, unlike the upgrade screen, which stays.
                actionMode -= 10;
            }
        } else {
            int answer;
            if ((answer = drawConfirmDialog(GameState.getItemStat(GameState.choiceIds[TextPager.getSelectedIndex()],
                    8, false) +
                            "\u91d1\u5e01\u8d2d\u4e70" +
                            GameState.names[GameState.choiceIds[TextPager
                                    .getSelectedIndex()]] +
                            "?",
                    "\u786e\u5b9a", "\u53d6\u6d88")) == 1) {
                // The price is checked against gold only after confirmation; a single unit is
                // bought per confirm, so the price is not multiplied.
                if (gold >= GameState
                        .getItemStat(GameState.choiceIds[TextPager.getSelectedIndex()],
                                8, false)) {
                    gold -= GameState
                            .getItemStat(GameState.choiceIds[TextPager.getSelectedIndex()],
                                    8, false);
                    GameState.addItem(GameState.choiceIds[TextPager.getSelectedIndex()], 1);
                    statusMessage =
                            "\u8d2d\u4e70\u6210\u529f\u3002";
                } else {
                    statusMessage =
                            "\u8d2d\u4e70\u5931\u8d25\uff0c\u91d1\u94b1\u4e0d\u8db3\u3002";
                }
                messageShown = true;
                TextPager.reset(false);
            } else {
                // Any answer other than 1 or 2 means the dialog is still open, so nothing changes
                // for that frame.
                if (answer == 2) {
                    TextPager.reset(false);
                    actionMode -= 10;
                }
            }
        }
    }

    private void drawSellScreen() {
        TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
        TextPager.drawOutlinedText(graphics, dialogOptions[tabIndex + 1],
                -1, 30 - Drawable.fontHeight >> 1,
                15597476, 6764371, 20);
        ScreenDraw.drawBorderedRect(graphics, 48, 180, 78, 21,
                7299920, 14658680);
        ScreenDraw.drawBorderedRect(graphics, 50, 181, 74, 19,
                14658680, 16708041);
        ScreenDraw.drawImageAt(graphics, buttonImage, 52, 182);
        ScreenDraw.drawNumber(graphics, coinImage, gold, 70, 187, 7, 7, 0);
        if (messageShown) {
            drawDialogBox(164, 60);
        } else {
            int answer;
            if ((answer = drawConfirmDialog(GameState.getItemStat(GameState.choiceIds[TextPager.getSelectedIndex()],
                    8, false) / 2 +
                            "\u91d1\u5e01\u5356\u6389" + GameState.names[GameState
                                    .choiceIds[TextPager.getSelectedIndex()]] +
                            "?",
                    "\u786e\u5b9a", "\u53d6\u6d88")) == 1) {
                // An item that equals equipped slot 1 cannot be sold; this check comes before the
                // price check, so the in-use message takes priority.
                if (GameState.choiceIds[TextPager.getSelectedIndex()] == GameState.equippedIds[1]) {
                    statusMessage =
                            "\u6b63\u5728\u4f7f\u7528\u7269\u54c1\u4e0d\u53ef\u51fa\u552e\u3002";
                    TextPager.reset(false);
                    messageShown = true;
                } else if (GameState.getItemStat(GameState
                        .choiceIds[TextPager.getSelectedIndex()], 8, false) == 0) {
                    statusMessage =
                            "\u6b64\u7269\u54c1\u4e0d\u53ef\u51fa\u552e\u3002";
                    TextPager.reset(false);
                    messageShown = true;
                } else {
                    // The sale returns half the purchase price, rounded down by integer division,
                    // for example 75 gold for a price of 151; the item's whole count is cleared,
                    // not just one unit.
                    addCoins(GameState.getItemStat(GameState
                            .choiceIds[TextPager.getSelectedIndex()], 8, false) / 2);
                    GameState.clearItemCount(GameState.choiceIds[TextPager
                            .getSelectedIndex()]);
                    TextPager.reset(false);
                    actionMode -= 10;
                    // After the count is cleared, the cache is dropped and the menu is rebuilt so
                    // the sold item no longer shows; quantity + 5 is passed through as the menu
                    // identifier.
                    GameState.clearCache();
                    GameState.buildItemMenu(quantity + 5);
                }
            } else {
                if (answer == 2) {
                    TextPager.reset(false);
                    actionMode -= 10;
                }
            }
        }
    }

    /** 道具商店：equipSlot 为 1 时选择数量，为 2 时确认购买，为 3 时处理金币不足。 */
    private void drawItemScreen() {
        TextPager.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
        TextPager.drawOutlinedText(graphics,
                "\u9053\u5177", -1,
                30 - Drawable.fontHeight >> 1, 15597476, 6764371, 20);
        ScreenDraw.drawBorderedRect(graphics, 48, 183, 78, 21,
                7299920, 14658680);
        ScreenDraw.drawBorderedRect(graphics, 50, 184, 74, 19,
                14658680, 16708041);
        ScreenDraw.drawImageAt(graphics, buttonImage, 52, 185);
        ScreenDraw.drawNumber(graphics, coinImage, gold, 70, 190, 7, 7, 0);
        TextPager.drawListMenu(graphics, new String[]{
                        "\u5956\u5238",
                        "\u56de\u57ce\u5377",
                        "\u4e07\u5251\u5f52\u5b97",
                        "\u5fa1\u5251\u98de\u884c",
                        "\u6218\u6c14\u4e39",
                        "\u7f61\u6c14\u4e38",
                        "\u9738\u6c14\u91d1\u4e39"
                }, categoryPrices,
                null, 12, 30, 150, 4);
        if (messageShown) {
            drawDialogBox(176, 60);
        } else if (equipSlot == 1) {
            int column = 0;
            int row = 0;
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
            // The total is the unit price of the selected row times quantity, for example 3 × 200
            // = 600; the same product is recomputed for the confirm text, the gold check and the
            // deduction, so all four must stay identical.
            TextPager.drawOutlinedText(graphics, "\u603b\u8ba1" +
                            categoryPrices[TextPager.getSelectedIndex()] * quantity +
                            "\u91d1\u5e01",
                    -1, 110, 15597476,
                    6895186, 20);
            if (isKeyHeld(65536)) {
                TextPager.reset(false);
                equipSlot = 0;
            } else if (isKeyHeld(49184)) {
                TextPager.reset(false);
                equipSlot = 2;
            } else if (isKeyHeld(6416)) {
                if (quantity > 1) {
                    --quantity;
                }
            } else if (isKeyHeld(9284) &&
                    TextPager.getSelectedIndex() != 0
                    &&
                    TextPager.getSelectedIndex() != 2
                    &&
                    TextPager.getSelectedIndex() != 3) {
                // 奖券与技能书每次只能买一个
                ++quantity;
            }
        } else {
            if (equipSlot == 2) {
                int answer;
                if ((answer = drawConfirmDialog("\u6d88\u8017" +
                                categoryPrices[TextPager.getSelectedIndex()] *
                                        quantity +
                                "\u91d1\u5e01\u8d2d\u4e70\u6b64\u7269\u54c1\uff1f",
                        "\u786e\u5b9a", "\u53d6\u6d88")) == 1) {
                    if (gold >= categoryPrices[TextPager.getSelectedIndex()] * quantity) {
                        gold -= categoryPrices[TextPager
                                .getSelectedIndex()] * quantity;
                        statusMessage =
                                "\u8d2d\u4e70\u6210\u529f\u3002";
                        switch (TextPager.getSelectedIndex()) {
                            case 0: {
                                // 奖券：按千分比抽取奖金
                                int roll;
                                // The lottery roll is uniform over 0..999, so the bands give 911
                                // sixth-prize outcomes, then 50, 30, 5, 3 and 1 for the fifth
                                // through first prizes; the cost is already deducted before the
                                // roll, and the final roll < 1000 branch always matches.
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
                                GameState.addItem(53, quantity);
                                break;
                            case 2:
                                GameState.learnSkill(1);
                                break;
                            case 3:
                                GameState.learnSkill(2);
                                break;
                            case 4:
                                GameState.addItem(50, quantity);
                                break;
                            case 5:
                                GameState.addItem(51, quantity);
                                break;
                            case 6:
                                GameState.addItem(52, quantity);
                        }
                        // Resetting quantity to 0 after a purchase makes the next entry set it
                        // back to 1 via the confirm key on the list, so it is never reused across
                        // purchases.
                        quantity = 0;
                        equipSlot = 0;
                    } else {
                        statusMessage =
                                "\u91d1\u5e01\u4e0d\u8db3\u3002";
                        // State 3 is handled on the next frame after the message closes: it plays
                        // effect 0 and returns to the list.
                        equipSlot = 3;
                    }
                    TextPager.reset(false);
                    messageShown = true;
                } else {
                    if (answer == 2) {
                        quantity = 0;
                        equipSlot = 0;
                        TextPager.reset(false);
                    }
                }
            } else {
                if (equipSlot == 3) {
                    EffectPlayer.play(0);
                    quantity = 0;
                    equipSlot = 0;
                    TextPager.reset(false);
                } else {
                    ScreenDraw.drawBorderedRect(graphics, 12, 136, 150, 48,
                            6907220, 14593146);
                    ScreenDraw.drawBorderedRect(graphics, 14, 138, 146, 44,
                            9600109, 8020827);
                    TextPager.drawWrappedText(graphics,
                            itemDescriptions[TextPager.getSelectedIndex()], 15597476, 16,
                            138, 142, 42);
                    // Long descriptions advance a page on their own when stepReached(20) fires,
                    // because the list keys are used for selection and not for paging.
                    if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
                        TextPager.nextPage();
                    }

                    // Backing out of the shop clears the selection and quantity, so the next visit
                    // starts at the first row with no leftover count.
                    if (isKeyHeld(65536)) {
                        TextPager.reset(false);
                        TextPager.resetSelection();
                        actionMode = 0;
                        quantity = 0;
                    } else {
                        if (isKeyHeld(49184)) {
                            // Skills already learned (flags 1 and 2 for rows 2 and 3) are refused
                            // before entering quantity selection, because learning again would
                            // only charge the cost a second time.
                            if ((GameState.enabledFlags[1] &&
                                    TextPager.getSelectedIndex() == 2)
                                    ||
                                    (GameState.enabledFlags[2] &&
                                            TextPager
                                                    .getSelectedIndex() == 3)) {
                                statusMessage =
                                        "\u6b64\u6280\u80fd\u5df2\u5b66\u4f1a\uff0c\u65e0\u987b\u8d2d\u4e70\u3002";
                                TextPager.reset(false);
                                messageShown = true;
                            } else {
                                quantity = 1;
                                equipSlot = 1;
                            }
                            TextPager.reset(false);
                        } else {
                            // The key masks 1028 and 2304 move the list cursor; the pager is reset
                            // first so the new row's description starts at its first page.
                            if (isKeyHeld(1028)) {
                                TextPager.reset(false);
                                TextPager.pressUp();
                            } else {
                                if (isKeyHeld(2304)) {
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

}
