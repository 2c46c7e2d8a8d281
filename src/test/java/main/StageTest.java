package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** Playing a stage: moves against the tiles, fights, damage and death, doors, level select, bosses. */
public class StageTest extends GameTest {

    /**
     * Leaves the shared canvas in a new game once this class is done.
     */
    @AfterClass
    public static void leaveANewGame() throws Exception {
        ChapterLoadTest.newGame();
    }

    /**
     * Positions are fixed point with 8 fraction bits, so 159 << 8 is pixel 159.
     */
    static int x() {
        return player().posX >> 8;
    }

    static int y() {
        return player().posY >> 8;
    }

    /** A new game entering a chapter at an arrival record, as doors and the level select do. */
    static void enter(int chapter, int arrival) throws Exception {
        ChapterLoadTest.newGame();
        load(chapter, arrival);
    }

    static void load(int chapter, int arrival) {
        GameTest.load(chapter, arrival);
        frames(20);
        talk();
    }

    static void talk() {
        for (int i = 0; i < 100 && (GameCanvas.messageShown || GameCanvas.actionLock); i++) {
            press(SOFT_LEFT);
        }
    }

    /**
     * Keeps the key down for n frames, then runs one frame after its release.
     */
    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frame();
    }

    /**
     * Within 3 px counts as there. Steps are 4 frames while more than 12 px away and 1 frame
     * closer in, and it gives up after 100 steps.
     */
    static void walkTo(int target) {
        for (int i = 0; i < 100 && Math.abs(x() - target) > 3; i++) {
            hold(x() < target ? RIGHT : LEFT, Math.abs(x() - target) > 12 ? 4 : 1);
            talk();
        }
    }

    /** Attacks the actor in slot i, facing it from close by, until it is gone or n blows are struck. */
    static void attack(int i, int n) {
        // flags[3] is read as alive: blows stop once it is false or the slot is empty.
        for (int k = 0; k < n && MapScroller.cells[i] != null && MapScroller.cells[i].flags[3]; k++) {
            talk();
            int ex = MapScroller.cells[i].posX >> 8;
            // Beyond 24 px, walks to 20 px on the player's side of it.
            if (Math.abs(ex - x()) > 24) {
                walkTo(ex + (ex < x() ? 20 : -20));
            }
            // flags[0] is true while the player faces left.
            if (player().flags[0] != (ex < x())) {
                press(ex < x() ? LEFT : RIGHT);
            }
            press(FIRE);
            frames(4);
        }
    }

    @Test
    public void playerWalksClimbsLadderJumpsOntoLedgesAndSlopes() throws Exception {
        enter(101, 7);
        GameCanvas.invincibleTimer = 30000; // no enemy hits while trying the moves
        assertEquals(159, y());
        walkTo(326);                  // ground (type 3), then the ladder (type 7) through the platform
        press(UP);
        // Action 7 is the climb.
        assertEquals(7, player().action);
        hold(UP, 90);
        frames(20);
        assertEquals(63, y());        // stands on the one-way platform (type 4)
        hold(LEFT, 30);
        frames(20);
        assertEquals(159, y());       // walked off its end and fell to the ground
        walkTo(604);
        assertTrue(y() < 159);        // up the "/" slope (type 5) onto a step
        walkTo(660);
        walkTo(604);
        assertTrue(y() < 159);        // and back up its "\" side (type 6)
        walkTo(560);
        assertEquals(560, x(), 3);
        walkTo(688);
        press(RIGHT);
        press(UP);                    // jump at the ledge, a platform too high to jump onto
        // Waits up to 30 frames for action 15, the hold at the ledge.
        for (int i = 0; i < 30 && player().action != 15; i++) {
            frame();
        }
        assertEquals(15, player().action);
        frames(20);
        press(UP);
        frames(15);
        assertEquals(0, player().action);
        assertEquals(95, y());        // climbed up onto it
    }

    @Test
    public void killingAnEnemyGivesExperienceItsDropAndALevel() throws Exception {
        enter(101, 7);
        GameCanvas.invincibleTimer = 30000;
        DialogueData.flagS = true;    // drops every time, as the paid option does
        // Level 1 needs 100, so the kill's experience crosses it.
        DialogueData.experience = 95;
        walkTo(430);
        attack(20, 60);
        DialogueData.flagS = false;
        assertFalse(MapScroller.cells[20].flags[3]);
        player().posX = 960 << 8;     // far off: its cell is released with its status...
        for (int i = 0; i < 100 && MapScroller.cells[20] != null; i++) {
            talk();
            frame();
        }
        assertNull(MapScroller.cells[20]);
        player().posX = 430 << 8;     // ...and comes back with it: still dead
        for (int i = 0; i < 100 && MapScroller.cells[20] == null; i++) {
            talk();
            frame();
        }
        assertFalse(MapScroller.cells[20].flags[3]);
        assertTrue(DialogueData.hasItem(88));
        assertEquals(2, DialogueData.level);
        assertEquals(DialogueData.getMaxHp(), DialogueData.currentHp);
        // The maximum hp is 100 at level 1 and 120 at level 2.
        assertEquals(120, DialogueData.getMaxHp());
    }

    @Test
    public void hazardsHurtAndTheLastHitEndsTheGame() throws Exception {
        enter(301, 7);
        player().posX = 700 << 8;
        frames(40);
        for (int i = 0; i < 300 && DialogueData.currentHp == 100; i++) {
            hold(RIGHT, 1);           // onto the spikes (kind 68)
        }
        assertTrue(DialogueData.currentHp < 100);
        // At 1 hp the next hit is the last.
        DialogueData.currentHp = 1;
        // Keeps stepping on the spikes until the hit shows (action 13 or more), then waits for
        // action 14.
        for (int i = 0; i < 300 && player().action < 13; i++) {
            hold(x() < 740 ? RIGHT : LEFT, 1);
        }
        for (int i = 0; i < 100 && player().action != 14; i++) {
            frame();
        }
        assertEquals(0, DialogueData.currentHp);
        for (int i = 0; i < 100 && GameCanvas.screenState == 7; i++) {
            press(SOFT_RIGHT);        // turns down the paid revival
        }
        // State 9 follows the declined revival.
        assertEquals(9, GameCanvas.screenState);
    }

    @Test
    public void doorsLeadToTheirChapterAndTheVillageGateToTheLevelSelect() throws Exception {
        enter(101, 7);
        GameCanvas.invincibleTimer = 30000;
        // Put beside the door at 980 rather than walked there.
        player().posX = 960 << 8;
        frames(30);
        walkTo(980);
        press(UP);
        // The load ends only when the chapter has changed and the state is 7 again.
        for (int i = 0; i < 300 && (GameCanvas.chapterId == 101 || GameCanvas.screenState != 7); i++) {
            frame();
        }
        assertEquals(102, GameCanvas.chapterId);
        frames(20);
        assertEquals(64, x());        // at its arrival door

        enter(0, 18);
        // Item 32, quest 2 at state 2 and map state 9 are the progress this test gives before
        // using the gate.
        DialogueData.addItem(32, 1);
        DialogueData.setQuestState(2, 2);
        GameCanvas.mapStates[1] = 9;
        frames(20);
        walkTo(980);
        press(UP);
        for (int i = 0; i < 100 && GameCanvas.screenState == 7; i++) {
            frame();
        }
        assertEquals(22, GameCanvas.screenState);
        press(DOWN);
        press(DOWN);                  // the areas still locked are passed over
        press(FIRE);
        for (int i = 0; i < 200 && GameCanvas.screenState != 7; i++) {
            frame();
        }
        assertEquals(101, GameCanvas.chapterId);
        frames(20);
        assertEquals(64, x());
    }

    @Test
    public void aFrameWithMoreThanTenActorsDrawnOnTopRunsToItsEnd() throws Exception {
        enter(609, 7);
        // the door, both skill helpers, the final boss's eight falling objects and its flyer
        int[] onTop = { 5, 11, 12, 23, 24, 25, 26, 27, 28, 29, 30, 31 };
        // Twelve actors drawn on top, forced alive: more than ten is the case under test.
        for (int i = 0; i < onTop.length; i++) {
            MapScroller.cells[onTop[i]].flags[3] = true;
        }
        frame();
        // paint() catches what a frame throws; only a frame that runs to its end lets go of graphics
        assertNull(GameCanvas.graphics);
    }

    @Test
    public void beatenBossesLeaveTheirArenaAndGiveBackControl() throws Exception {
        // Each row holds the chapter, the boss slot, a quest set to state 2 first (-1 for none)
        // and the arrival record.
        int[][] bosses = { { 303, 19, 10, 7 }, { 403, 19, 21, 7 }, { 107, 29, 24, 8 }, { 608, 22, -1, 7 } };
        java.lang.reflect.Field hp = Actor.class.getDeclaredField("hp");
        hp.setAccessible(true);
        for (int b = 0; b < bosses.length; b++) {
            int[] boss = bosses[b];
            ChapterLoadTest.newGame();
            // Level 60 at full hp, so the player survives the walk in.
            DialogueData.level = 60;
            DialogueData.currentHp = DialogueData.getMaxHp();
            if (boss[2] >= 0) {
                DialogueData.setQuestState(boss[2], 2);
            }
            load(boss[0], boss[3]);
            // Walks right until the boss slot holds a live actor.
            for (int i = 0; i < 200 && (MapScroller.cells[boss[1]] == null || !MapScroller.cells[boss[1]].flags[3]); i++) {
                hold(RIGHT, 2);
                talk();
            }
            // Left at 1 hp so that one blow kills it; rising experience marks the kill.
            hp.setInt(MapScroller.cells[boss[1]], 1);
            for (int i = 0; i < 500 && DialogueData.experience == 0; i++) {
                attack(boss[1], 1);
                talk();
            }
            assertTrue("boss of " + boss[0], DialogueData.experience > 0);
            talk();
            frames(10);
            // Control is back when walking left moves the player.
            int at = x();
            hold(LEFT, 15);
            assertTrue("control after the boss of " + boss[0], x() < at);
        }
    }
}
