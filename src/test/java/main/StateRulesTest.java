/*
 * Checks DialogueData's rules for a new game, for levelling and for milestone titles by calling
 * its methods directly and then reading its static fields. The first and third tests go through
 * ShopTest.newGame so that they start from the reset a new game runs; the levelling test sets
 * level and experience itself.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of main.DialogueData, through the calls the screens and actors make. */
public class StateRulesTest extends GameTest {

    @Test
    public void newGameStartsFromTheResetValuesEvenAfterPermanentBonuses() throws Exception {
        // These values are raised before the reset so the test can show that none of them survive
        // into the new game.
        DialogueData.level = 8;
        DialogueData.bonusHp = 20;
        DialogueData.bonusMp = 10;
        DialogueData.addItem(50, 1);
        ShopTest.newGame();
        assertEquals(1, DialogueData.level);
        assertEquals(100, DialogueData.getMaxHp());
        assertEquals(100, DialogueData.currentHp);
        assertEquals(100, DialogueData.energy);
        assertEquals(0, ShopTest.gold());
        assertArrayEquals(new int[] {0, 10, -1, -1, -1}, DialogueData.equippedIds);
        assertEquals(1, ShopTest.count(10));
        assertFalse(DialogueData.hasItem(50));
        assertEquals(1, DialogueData.getStatus(0));
    }

    @Test
    public void levelUpKeepsTheRestRefillsToTheNewMaximaAndUnlocksTheLevelTitle() {
        DialogueData.level = 1;
        DialogueData.experience = 0;
        // From level 1, 100 reaches level 2 and the next 200 reaches level 3, leaving 0
        // experience.
        DialogueData.addExp(100 + 200);
        assertEquals(3, DialogueData.level);
        assertEquals(0, DialogueData.experience);

        DialogueData.titleUnlocked[9] = false;
        DialogueData.level = 9;
        DialogueData.currentHp = 1;
        DialogueData.energy = 1;
        // At level 9 the 900 reaches level 10 and 30 is left over. The level-up refills HP and
        // energy to the new maxima from 1.
        DialogueData.addExp(900 + 30); // a quest reward, no kill
        assertEquals(10, DialogueData.level);
        assertEquals(30, DialogueData.experience);
        assertEquals(DialogueData.getMaxHp(), DialogueData.currentHp);
        assertEquals(DialogueData.getMaxEnergy(), DialogueData.energy);
        assertTrue(DialogueData.titleUnlocked[9]);
    }

    @Test
    public void aHundredKillsAndTenThousandGoldUnlockTheirTitles() throws Exception {
        ShopTest.newGame();
        DialogueData.titleUnlocked[3] = false;
        DialogueData.titleUnlocked[4] = false;
        // The record at 81 * 3 is set to 99, so one more defeat brings it to the 100 that title 3
        // needs.
        DialogueData.questRecords[81 * 3] = 99;
        DialogueData.onEnemyDefeated(24);
        DialogueData.checkMilestoneTitles();
        assertTrue(DialogueData.titleUnlocked[3]);
        // Gold is 0 after newGame, so 9999 leaves title 4 locked and one more coin makes exactly
        // 10000, which unlocks it.
        GameCanvas.addCoins(9999);
        assertFalse(DialogueData.titleUnlocked[4]);
        GameCanvas.addCoins(1);
        assertTrue(DialogueData.titleUnlocked[4]);
    }
}
