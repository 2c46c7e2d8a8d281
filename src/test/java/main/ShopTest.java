/*
 * Drives the item shop, the forge and the status menu with simulated key presses on the live
 * GameCanvas, then checks gold, item counts, equipment slots, hotkeys and stats. Helpers reach
 * private static state by reflection: setGold writes the gold field and offerOpen reads
 * Purchase.active. newGame replays the reset that an empty save slot runs. Each test calls newGame
 * first, so it starts from the same reset values, and then sets on DialogueData only the gold,
 * items or flags it needs before pressing keys.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The item shop (state 19), the forge (state 20) and the status menu (state 17), by their keys. */
public class ShopTest extends GameTest {

    static void setGold(int n) throws Exception {
        // The field is static, so setInt takes null for its object.
        field(GameCanvas.class, "gold").setInt(null, n);
    }


    /** What an empty save slot runs (resetAllState), then chapter 0 loads and its tip is paged away. */
    static void newGame() throws Exception {
        call("resetAllState");
        // These four menu fields belong to the canvas instance and resetAllState does not clear
        // them here, so they are zeroed by hand so that a menu from an earlier test cannot carry
        // its cursor or quantity over.
        for (String name : new String[] {"actionMode", "tabIndex", "quantity", "confirmStep"}) {
            field(GameCanvas.class, name).setInt(canvas, 0);
        }
        // State 2 with loadStep 0 restarts the chapter load from its first step. Frames then run
        // until the stage state 7 appears, giving up after 200.
        GameCanvas.screenState = 2;
        field(GameCanvas.class, "loadStep").setInt(canvas, 0);
        for (int i = 0; i < 200 && GameCanvas.screenState != 7; i++) {
            frame();
        }
        // Up to 40 FIRE presses page away the chapter tip and anything else that holds input,
        // until neither actionLock nor messageShown is set.
        for (int i = 0; i < 40 && (GameCanvas.actionLock || GameCanvas.messageShown); i++) {
            press(FIRE);
        }
        assertEquals(7, GameCanvas.screenState);
    }

    /** Pages the open message box away. */
    static void closeMessage() {
        // Ten presses are the limit, so a box that never closes fails the assertion instead of
        // looping forever.
        for (int i = 0; i < 10 && GameCanvas.messageShown; i++) {
            press(FIRE);
        }
        assertFalse(GameCanvas.messageShown);
    }

    /** The right soft key on the HUD, then the tab slides right (n > 0) or left to tab n mod 7. */
    static void statusTab(int slides) {
        // The status menu opens as state 17 on its first tab. For example, slides = -2 presses
        // LEFT twice and lands on tab 5, because (0 - 2) mod 7 = 5.
        press(SOFT_RIGHT);
        assertEquals(17, GameCanvas.screenState);
        for (int i = 0; i < Math.abs(slides); i++) {
            press(slides > 0 ? RIGHT : LEFT);
            // Five frames run after each slide before the next key is pressed.
            frames(5);
        }
    }

    static boolean offerOpen() throws Exception {
        // Purchase.active is static, so get takes null for its object.
        return field(Purchase.class, "active").getBoolean(null);
    }

    @Test
    public void itemShopBuysAQuantityForGoldAndSellsForAQuarterOfThePrice() throws Exception {
        newGame();
        setGold(100);
        // A frame runs after the menu opens so that it is drawn before the first key arrives.
        canvas.initShopMenu(false);
        frame();
        press(FIRE); // 道具购买: 止血草 30
        press(FIRE);
        press(RIGHT); // quantity 2
        press(FIRE);
        press(FIRE); // 确定
        assertEquals(2, count(34));
        // Two at 30 each: 100 - 2 * 30 = 40.
        assertEquals(40, gold());
        closeMessage();
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        // This second purchase of two would cost 60, more than the 40 left, so the count and the
        // gold stay as they were.
        press(FIRE); // 60 > 40
        assertEquals(2, count(34));
        assertEquals(40, gold());
        closeMessage();

        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE); // 道具卖出
        // Item 34 is put on key 1 first, so the sale can show that selling every held item clears
        // the key (the -1 checked below).
        DialogueData.itemKey1 = 34;
        press(FIRE);
        press(RIGHT);
        press(RIGHT); // stops at the 2 held
        press(FIRE);
        press(FIRE);
        assertEquals(0, count(34));
        // A sale pays a quarter of the price with integer division: 30 / 4 = 7 each, so 40 + 7 * 2
        // = 54.
        assertEquals(40 + 30 / 4 * 2, gold());
        assertEquals(-1, DialogueData.itemKey1);
        closeMessage();
        // The first soft key leaves the sell list and the second leaves the shop, back to the
        // stage state 7.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void forgeUpgradesTheWeaponAndShortGoldOpensTheGoldOffer() throws Exception {
        newGame();
        // Title 11 starts locked, so the assertion after the upgrade shows that the upgrade
        // unlocks it.
        DialogueData.titleUnlocked[11] = false;
        DialogueData.itemRecords[10 * 8 + 1] = 4; // 木剑 +4: the next upgrade costs 1000
        setGold(1050);
        int attack = DialogueData.getAttack();
        canvas.initEquipMenu(false);
        frame();
        press(FIRE); // 装备升级
        press(FIRE); // 武器
        press(FIRE); // 木剑
        press(FIRE); // the cost text shown whole
        press(FIRE); // past its last page
        press(FIRE); // 确定
        // The +4 to +5 upgrade costs 1000: 1050 - 1000 = 50.
        assertEquals(50, gold());
        assertEquals(5, DialogueData.getItemStat(10, 6, true));
        // The upgrade moves the record read by getItemStat(10, 6, true) from 4 to 5 and adds 2 to
        // the attack.
        assertEquals(attack + 2, DialogueData.getAttack());
        assertTrue(DialogueData.titleUnlocked[11]);
        closeMessage();

        press(FIRE);
        press(FIRE);
        press(FIRE); // 1200 > 50
        assertEquals(5, DialogueData.getItemStat(10, 6, true));
        closeMessage();
        // One frame lets the gold offer open after the message closes.
        frame();
        assertTrue(offerOpen());
        // SOFT_RIGHT is repeated, up to 300 times, until the offer closes. Declining leaves the
        // gold at 50.
        for (int i = 0; i < 300 && offerOpen(); i++) {
            press(SOFT_RIGHT); // 否, once the offer is shown whole
        }
        assertFalse(offerOpen());
        assertEquals(50, gold());
    }

    @Test
    public void forgeBuysOneEquipmentItemAndSellsItForHalfThePrice() throws Exception {
        newGame();
        setGold(130);
        canvas.initEquipMenu(false);
        frame();
        press(DOWN);
        press(FIRE); // 装备购买
        for (int i = 0; i < 4; i++) {
            // Four steps down the equipment list reach item 12.
            press(DOWN); // 布帽 100
        }
        press(FIRE);
        press(FIRE);
        assertEquals(1, count(12));
        // 130 - 100 = 30.
        assertEquals(30, gold());
        closeMessage();
        // The hat is worn in slot 2 and upgraded before the sale, so the checks afterwards show
        // that selling clears both.
        DialogueData.equippedIds[2] = 12;
        DialogueData.upgradeItem(12);
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE); // 装备卖出
        press(DOWN);
        press(FIRE); // 帽子
        press(FIRE);
        press(FIRE);
        assertEquals(0, count(12));
        // Equipment sells for half its price: 30 + 100 / 2 = 80.
        assertEquals(80, gold());
        assertEquals(-1, DialogueData.equippedIds[2]); // a sold hat is taken off and loses its upgrade
        assertEquals(0, DialogueData.getItemStat(12, 6, true));
    }

    @Test
    public void statusMenuEquipsAndUnequipsAHatAndTheDefenceFollows() throws Exception {
        newGame();
        DialogueData.addItem(12, 1);
        int defence = DialogueData.getDefense();
        statusTab(2); // 装备
        press(DOWN);
        press(FIRE); // 帽子
        press(FIRE); // 布帽
        assertEquals(12, DialogueData.equippedIds[2]);
        // Wearing item 12 adds 2 to the defence, and taking it off below removes the 2 again.
        assertEquals(defence + 2, DialogueData.getDefense());
        closeMessage();
        press(SOFT_RIGHT);
        press(FIRE);
        press(DOWN);
        press(FIRE); // 卸下装备
        assertEquals(-1, DialogueData.equippedIds[2]);
        assertEquals(defence, DialogueData.getDefense());
        closeMessage();
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void statusMenuUsesAnItemThenDiscardsOneAfterItsConfirm() throws Exception {
        newGame();
        DialogueData.addItem(34, 3);
        // The maximum is 100 after newGame, so healing from 80 is capped: 80 + 50 = 130 becomes
        // 100.
        DialogueData.currentHp = 80;
        statusTab(3); // 道具
        press(DOWN);
        press(FIRE); // 辅助: 止血草 ×3
        press(FIRE);
        press(FIRE); // 使用: +50, up to the maximum
        assertEquals(100, DialogueData.currentHp);
        assertEquals(2, count(34));
        press(FIRE);
        press(RIGHT);
        press(FIRE); // 丢弃
        // The first FIRE on discard only asks for confirmation, so the count is still 2 until the
        // second FIRE.
        assertEquals(2, count(34));
        press(FIRE); // 是否丢弃此物品？确定
        assertEquals(1, count(34));
        assertEquals(100, DialogueData.currentHp);
    }

    @Test
    public void statusMenuPutsAnItemOnKeyOneThenKeyThreeAndTheKeyUsesItInTheStage() throws Exception {
        newGame();
        DialogueData.addItem(34, 3);
        statusTab(3); // 道具
        press(DOWN);
        press(FIRE); // 辅助: 止血草 ×3
        // The first pass confirms the default choice, key 1. The second pass moves RIGHT once more
        // first, to key 3.
        for (int key = 0; key < 2; key++) {
            press(FIRE);
            press(RIGHT);
            press(FIRE); // 丢弃
            press(RIGHT);
            press(FIRE); // 取消: 设置使用快捷键
            if (key == 1) {
                press(RIGHT);
            }
            press(FIRE); // 1键, then 3键
        }
        // Putting the item on key 3 takes it off key 1.
        assertEquals(-1, DialogueData.itemKey1);
        assertEquals(34, DialogueData.itemKey3);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(7, GameCanvas.screenState);
        DialogueData.currentHp = 80;
        // Key 1 now holds nothing, so pressing it uses nothing and the count stays at 3. Key 3
        // uses one item and heals 80 up to the 100 cap.
        press(Canvas.KEY_NUM1); // nothing on key 1 any more
        assertEquals(3, count(34));
        press(Canvas.KEY_NUM3);
        assertEquals(2, count(34));
        assertEquals(100, DialogueData.currentHp);
    }

    @Test
    public void statusMenuChangesOnlyToAnUnlockedTitle() throws Exception {
        newGame();
        // Title 1 is locked and title 2 unlocked, so the first choice below is refused and the
        // second is taken.
        DialogueData.titleUnlocked[1] = false;
        DialogueData.titleUnlocked[2] = true;
        int hp = DialogueData.getMaxHp();
        statusTab(1); // 人物
        press(FIRE);
        press(DOWN);
        press(FIRE); // 一身是胆, locked
        // Slot 0 holds the worn title. It stays 0 because the locked choice is refused with the
        // status message checked next.
        assertEquals(0, DialogueData.equippedIds[0]);
        assertEquals("\u79f0\u53f7\u672a\u6fc0\u6d3b", field(GameCanvas.class, "statusMessage").get(null));
        closeMessage();
        press(DOWN);
        press(FIRE); // 不屈之魂: HP+100
        assertEquals(2, DialogueData.equippedIds[0]);
        assertEquals(hp + 100, DialogueData.getMaxHp());
    }

    @Test
    public void heavenBookMakesAnItemFromMaterialsOrFromGold() throws Exception {
        newGame();
        DialogueData.addItem(54, 1);
        DialogueData.addItem(88, 1);
        DialogueData.addItem(72, 1);
        setGold(700);
        // Sliding left twice gives tab (0 - 2) mod 7 = 5.
        statusTab(-2); // 天书
        press(FIRE); // 秘药录: 还魂丹 (蛙皮 2, 水妖发 1)
        // In pass 0 one 88 is missing, so nothing is made and the 72 stays. An 88 is then added,
        // so pass 1 makes one 36 and uses up the 72. Each pass checks count(36) == i and count(72)
        // == 1 - i.
        for (int i = 0; i < 2; i++) {
            press(FIRE);
            press(FIRE); // 材料
            press(FIRE); // the materials shown whole
            press(FIRE);
            press(FIRE); // 确定
            assertEquals(i, count(36));
            assertEquals(1 - i, count(72));
            closeMessage();
            frame();
            DialogueData.addItem(88, 1); // one 蛙皮 short the first time
        }
        press(FIRE);
        press(RIGHT);
        press(FIRE); // 金币: 600
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(2, count(36));
        // The gold route makes the item with no materials left: 700 - 600 = 100.
        assertEquals(100, gold());
    }
}
