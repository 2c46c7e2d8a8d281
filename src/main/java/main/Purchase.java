/*
 * Runs a modal SMS billing dialog as a state machine held in static fields. start picks an item
 * and opens the dialog; update is then called repeatedly, drawing the current message through
 * drawMessage and moving from prompt to sending, success, failure or cancel as the player pages
 * and presses keys. purchaseTexts, prices, remainingUses and itemCodes are indexed in parallel by
 * itemIndex, so each needs one entry per item. On success the item is granted, the billed count is
 * deducted in SmsSender, and remainingUses plus three DialogueData flags are saved in the order
 * loadProgress reads them.
 */
package main;

import app.engine.Drawable;
import app.engine.ScreenDraw;
import app.engine.SmsSender;
import app.engine.TextPager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Handles in-game item purchasing via SMS payment.
 * Presents purchase confirmation, sends SMS to the operator,
 * and grants items/buffs based on payment result.
 */
public final class Purchase {
    /** Purchase confirmation prompts (one per item). */
    private static String[] purchaseTexts = {
        "\u8fd8\u5728\u4e3a\u91d1\u94b1\u4e0d\u8db3\u70e6\u607c\u5417\uff1f\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4fbf\u53ef\u83b7\u5f9720000\u91d1\u5e01\u53e6\u8d60\u90012\u4e2a\u56de\u57ce\u5377\u3002\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u786e\u5b9a\u540e\u5c06\u81ea\u52a8\u53d1\u9001\u8ba1\u8d39\u77ed\u4fe1\uff0c\u662f\u5426\u652f\u4ed8\uff1f",
        "\u8fd8\u5728\u4e3a\u96be\u6389\u843d\u7684\u4efb\u52a1\u7269\u54c1\u70e6\u607c\u5417\uff1f\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4fbf\u53ef\u62e5\u6709100%\u6389\u5b9d\u7387\u54e6\uff01\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u786e\u5b9a\u540e\u5c06\u81ea\u52a8\u53d1\u9001\u8ba1\u8d39\u77ed\u4fe1\uff0c\u662f\u5426\u652f\u4ed8\uff1f",
        "\u88c5\u5907\u4e0d\u540c\u7684\u79f0\u53f7\u53ef\u4ee5\u63d0\u5347\u89d2\u8272\u76f8\u5e94\u7684\u5c5e\u6027\uff0c\u4f60\u62e5\u6709\u591a\u5c11\u79f0\u53f7\u5462\uff1f\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u4fbf\u53ef\u83b7\u5f97\u6240\u6709\u79f0\u53f7\u3002\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u786e\u5b9a\u540e\u5c06\u81ea\u52a8\u53d1\u9001\u8ba1\u8d39\u77ed\u4fe1\uff0c\u662f\u5426\u652f\u4ed8\uff1f",
        "\u60a8\u7684\u89d2\u8272\u5df2\u7ecf\u6b7b\u4ea1\u3002\u53ea\u97002\u5143\u53ef\u7acb\u5373\u539f\u5730\u590d\u6d3b\uff0c\u5e76\u4e14\u83b7\u5f975\u5206\u949f\u65e0\u654c\u65f6\u95f4\u3002\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u786e\u5b9a\u540e\u5c06\u81ea\u52a8\u53d1\u9001\u8ba1\u8d39\u77ed\u4fe1\uff0c\u662f\u5426\u652f\u4ed8\uff1f",
        "\u653b\u51fb\u66b4\u51fb\u53ef\u4ea7\u751f\u53cc\u500d\u4f24\u5bb3\u3002\u53ea\u97002\u5143\u4fbf\u53ef\u5c06\u66b4\u51fb\u7387\u63d0\u5347\u81f3100%\u3002\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u786e\u5b9a\u540e\u5c06\u81ea\u52a8\u53d1\u9001\u8ba1\u8d39\u77ed\u4fe1\uff0c\u662f\u5426\u652f\u4ed8\uff1f",
        "\u606d\u559c\uff01\u60a8\u5df2\u6e10\u5165\u4f73\u5883\u3002\u540e\u9762\u7684\u6e38\u620f\u5c06\u66f4\u52a0\u7cbe\u5f69\u3002\u67ab\u4e0e\u5c0f\u83f2\u7684\u547d\u8fd0\uff0c\u4e0a\u53e4\u4e16\u754c\u7684\u672a\u6765\u5168\u90e8\u638c\u63e1\u5728\u60a8\u7684\u624b\u4e2d\u3002\u53ea\u97004\u5143\u4fbf\u53ef\u6c38\u4e45\u5f00\u542f\u6240\u6709\u5173\u5361\uff0c\u5e76\u514d\u8d39\u8d60\u90015000\u91d1\u5e01\u53ca3\u4e2a\u56de\u7a0b\u5377\u3002\u611f\u8c22\u60a8\u5bf9\u672c\u4ea7\u54c1\u7684\u652f\u6301\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01\u9700\u53d1\u90012\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u786e\u5b9a\u540e\u5c06\u81ea\u52a8\u53d1\u9001\u8ba1\u8d39\u77ed\u4fe1\uff0c\u662f\u5426\u652f\u4ed8\uff1f"
    };

    /** Number of billing messages required per item. */
    private static int[] prices = {1, 1, 1, 1, 1, 2};

    /** Remaining purchases allowed per item (-1 = unlimited, 0 = already enabled). */
    private static int[] remainingUses = {-1, 1, 1, -1, 1, 1};

    /** Currently shown purchase item index. */
    private static int itemIndex = 0;

    /** State: 0=idle, 1=asking, 2=sending SMS, 3=success, 4=failure, 5=cancelled. */
    private static int state = 0;

    /** Whether the purchase menu popup is visible. */
    private static boolean active = false;

    /**
     * One sender is reused for every purchase; update starts a send on it, then polls the static
     * SmsSender.isSending and getLastResult to learn the outcome.
     */
    private static SmsSender sms = new SmsSender();

    /** SMS payload codes per item. */
    private static String[] itemCodes = {"06", "03", "04", "02", "10", "01"};

    /**
     * Opens the purchase prompt for the given item.
     */
    public static void start(int index) {
        // Only the item and visibility change here. State is left alone because every branch that
        // sets active to false first sets state back to 0. The index must be 0 to 5, the range the
        // parallel item arrays cover.
        TextPager.reset(false);
        itemIndex = index;
        active = true;
    }

    /**
     * Updates and draws the purchase dialog.
     * Runs the payment flow: ask -> send SMS -> verify result -> grant item.
     * @return true while the purchase menu is still open
     */
    public static boolean update() {
        // When no dialog is open this returns false at once without drawing anything, so it can be
        // called every frame.
        if (!active) return active;
        ScreenDraw.fillScreen(GameCanvas.graphics, 0x83048);

        switch (state) {
        case 0:
        case 1:
            // A count of 0 means a one-time item was already bought. Only the already-enabled
            // notice is shown, no soft keys are offered, and the dialog closes as soon as that
            // page is shown.
            if (remainingUses[itemIndex] == 0) {
                drawMessage("\u6b64\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u4e0d\u7528\u518d\u6b21\u5f00\u542f\u3002                    ", 176, 150, 27);
                if (TextPager.isPageShown()) {
                    state = 0;
                    active = false;
                    TextPager.reset(false);
                }
            } else {
                drawMessage(purchaseTexts[itemIndex] + "\u5ba2\u670d\u7535\u8bdd010-00000000\u3002", 176, 150, 27);
                // Soft keys appear only once the last page of the prompt has been reached, so the
                // player must page through the whole text before choosing.
                if (TextPager.isPageShown() && !TextPager.hasMorePages()) {
                    TextPager.drawSoftKeys(GameCanvas.graphics, "\u662f", "\u5426");
                    // On the first frame the soft keys appear, state 0 only moves to 1. Keys are
                    // read from the next frame on, so the choice is never taken on the frame the
                    // prompt finishes.
                    if (state == 1) {
                        if (GameCanvas.isKeyPressed(49184)) {
                            // Confirm purchase
                            SmsSender.sentCount = SmsSender.loadSentCount();
                            // The stored count offsets the messages still needed. Item 5 costs 2:
                            // with a stored count of 2 nothing is sent and the item is delivered
                            // at once; with a count of 0, send is asked for 2 messages.
                            if (prices[itemIndex] - SmsSender.sentCount <= 0) {
                                state = 3; // enough messages already sent, deliver item
                            } else {
                                String smsNum = "106600000";
                                // Comma-separated body made of a fixed prefix, the GameID, Code
                                // and Term application properties, a fixed field and the item's
                                // code. itemCodes therefore decides which item the message names.
                                String smsBody = "APP_ID_PLACEHOLDER," + cMIDlet.instance.getAppProperty("GameID") + "," + cMIDlet.instance.getAppProperty("Code") + "," + "0001," + cMIDlet.instance.getAppProperty("Term") + "," + itemCodes[itemIndex];
                                sms.send(prices[itemIndex] - SmsSender.sentCount, smsNum, smsBody);
                                state = 2;
                            }
                            // The pager is reset after either choice so the next state's message
                            // starts unpaged.
                            TextPager.reset(false);
                        } else {
                            // Cancel only moves to state 5; that state closes the dialog once its
                            // page is shown.
                            if (GameCanvas.isKeyPressed(65536)) {
                                // Cancel
                                state = 5;
                            }
                        }
                    } else {
                        state = 1;
                    }
                }
            }
            break;
        case 2:
            // Waiting for SMS result
            drawMessage("\u53d1\u9001\u4e2d\u2026\u2026          ", 176, 150, 27);
            // Waits until both the page is shown and the sender is idle. A last result of 0 counts
            // as success; any other value counts as failure.
            if (TextPager.isPageShown() && !SmsSender.isSending()) {
                TextPager.reset(false);
                if (SmsSender.getLastResult() == 0) {
                    state = 3;
                } else {
                    state = 4;
                }
            }
            break;
        case 3:
            drawMessage("\u652f\u4ed8\u6210\u529f\uff01\u8bf7\u60a8\u5b58\u50a8\u6e38\u620f\u8fdb\u5ea6\uff0c\u4ee5\u514d\u7ed9\u60a8\u5e26\u6765\u4e0d\u5fc5\u8981\u7684\u635f\u5931\u3002\u795d\u60a8\u6e38\u620f\u6109\u5feb\u3002", 176, 150, 27);
            // Granting happens in the same frame that closes the dialog and resets state, so each
            // pass through state 3 grants the item once.
            if (TextPager.isPageShown()) {
                // Grant the purchased item based on type
                switch (itemIndex) {
                case 0: // 20000 coins plus two of item 53
                    GameCanvas.addCoins(20000);
                    GameCanvas.addMessage("\u83b7\u5f9720000\u91d1\u5e01");
                    DialogueData.addItem(53, 2);
                    break;
                case 1:
                    DialogueData.flagS = true;
                    break;
                case 2: // All titles
                    for (int i = 0; i < DialogueData.titleUnlocked.length; i++) {
                        DialogueData.unlockTitle(i);
                    }
                    break;
                case 3: // Revive with full stats
                    DialogueData.energy = DialogueData.getMaxEnergy();
                    DialogueData.currentHp = DialogueData.getMaxHp();
                    GameCanvas.invincibleTimer = 30000;
                    break;
                case 4:
                    DialogueData.capped = true;
                    break;
                case 5: // Full unlock plus 5000 coins and three of item 53
                    DialogueData.ended = true;
                    GameCanvas.addCoins(5000);
                    DialogueData.addItem(53, 3);
                    break;
                }
                // Deducts the price from the count and persists it. For example, a stored count of
                // 2 for item 5 becomes 0, so those messages are not counted toward a later
                // purchase.
                SmsSender.saveSentCount(SmsSender.sentCount -= prices[itemIndex]);
                // Entries of -1 are never decreased, so items 0 and 3 stay repeatable. The others
                // drop from 1 to 0, which sends later opens to the already-enabled notice.
                if (remainingUses[itemIndex] > 0) {
                    remainingUses[itemIndex]--;
                }
                // Saved right after granting so the new counts and flags survive a restart.
                saveProgress();
                state = 0;
                active = false;
                TextPager.reset(false);
            }
            break;
        case 4:
            drawMessage("\u652f\u4ed8\u5931\u8d25\uff01          ", 176, 150, 27);
            if (TextPager.isPageShown()) {
                // Failure returns to state 0 but leaves the dialog active, so the prompt reappears
                // and the player can retry or cancel.
                state = 0;
                TextPager.reset(false);
            }
            break;
        case 5:
            // Cancelled
            if (TextPager.isPageShown()) {
                // Cancelling item 5 still opens level select; cancelling any other item just
                // closes the dialog.
                switch (itemIndex) {
                case 5:
                    cMIDlet.game.openLevelSelect();
                    break;
                }
                state = 0;
                active = false;
                TextPager.reset(false);
            }
            break;
        }
        return active;
    }

    /** Saves purchase remaining uses and flags to RMS slot 1. */
    private static void saveProgress() {
        // Writes six ints, then three booleans. loadProgress reads the same sequence, so both
        // methods must change together. A stream error is swallowed and leaves saveData null.
        byte[] saveData = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < remainingUses.length; i++) {
                dos.writeInt(remainingUses[i]);
            }
            dos.writeBoolean(DialogueData.flagS);
            dos.writeBoolean(DialogueData.capped);
            dos.writeBoolean(DialogueData.ended);
            saveData = bos.toByteArray();
            bos.close();
            dos.close();
        } catch (Exception e) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("buylike", true);
            // The store holds a single record: once one exists it is overwritten at ID 1,
            // otherwise it is added.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, saveData, 0, saveData.length);
            } else {
                rs.addRecord(saveData, 0, saveData.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Loads purchase remaining uses and flags from RMS slot 1. */
    public static void loadProgress() {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("buylike", true);
            // With an empty store nothing is read and the in-memory defaults stay. A read error is
            // printed, and any fields already read keep their new values.
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                for (int i = 0; i < remainingUses.length; i++) {
                    remainingUses[i] = dis.readInt();
                }
                DialogueData.flagS = dis.readBoolean();
                DialogueData.capped = dis.readBoolean();
                DialogueData.ended = dis.readBoolean();
                bis.close();
                dis.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Draws a bordered message dialog box with scrollable text
     * and handles the paging keys.
     */
    private static void drawMessage(String text, int width, int height, int top) {
        // Draw border
        ScreenDraw.drawBorderedRect(GameCanvas.graphics, 0, 27, 176, 150, 0x410D48, 0xFEEDA5);
        // The inner rectangle sits one pixel inside the outer one on every side.
        ScreenDraw.drawBorderedRect(GameCanvas.graphics, 1, 28, 174, 148, 0xFEEDA5, 0x8C8000);

        // With w as one glyph's width, text starts at x = (6 + w) >> 1 and wraps at 176 - w. For w
        // = 12 that gives x = 9 and a wrap width of 164.
        TextPager.drawWrappedText(GameCanvas.graphics, text, 0xEDFFA4, (176 - (174 - Drawable.font.stringWidth("\u8fdb")) + 4) >> 1, 33, 176 - Drawable.font.stringWidth("\u8fdb"), 142);

        // The first paging key reveals the page if it is hidden, otherwise advances. When nextPage
        // reports no further page, GameCanvas.messageShown is cleared. update advances its states
        // only after a page is shown, so each dialog waits on these keys.
        if (GameCanvas.isKeyPressed(51488)) {
            if (!TextPager.isPageShown()) {
                TextPager.showAllLines();
            } else if (!TextPager.nextPage()) {
                GameCanvas.messageShown = false;
            }
        } else if (GameCanvas.isKeyPressed(1028)) {
            // The second key steps back a page when one is shown, or reveals the page if none is.
            if (TextPager.isPageShown()) {
                TextPager.prevPage();
            } else {
                TextPager.showAllLines();
            }
        }
    }
}
