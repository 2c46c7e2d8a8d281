/*
 * Plays NPC quests inside the village chapter. Each test begins from resetAllState and chapter 0
 * with its opening messages paged away. Tests either walk the player beside an NPC and tap keys,
 * or call DialogueData directly to set quest states, record kills and items, and start dialogues.
 * As the assertions show, a taken quest reads status 2 while its goal is unmet, 3 once met, and 4
 * after hand-in. A giver's action reads 3 while a hand-in is ready and 0 afterwards.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** NPC quests: taking, goals, hand-in with rewards and follow-ups, story dialogues. */
public class QuestTest extends GameTest {

    /** Presses a key at once, lifting any key lock first. */
    static void tap(int key) {
        // Clearing input first lets the press act on its first frame even right after another key.
        GameCanvas.clearInputState(0);
        press(key);
    }

    /** Pages through every open dialogue and message with the confirm key. */
    static void confirmAll() {
        // Capped at 100 taps. The two frames after the loop let the screen settle once no dialogue
        // is left.
        for (int i = 0; i < 100 && (GameCanvas.messageShown || GameCanvas.actionLock); i++) {
            tap(SOFT_LEFT);
        }
        frames(2);
    }

    /**
     * Unlike GameTest.load, it leaves arrivalIndex as it was.
     */
    static void enter(int chapter) {
        GameCanvas.chapterId = chapter;
        GameCanvas.screenState = 2;
        for (int i = 0; i < 200 && GameCanvas.screenState != 7; i++) {
            frame();
        }
    }

    /**
     * Puts the player right beside the actor of that kind (placed at x by the script) and lets
     * the camera catch up, so the actor is on screen.
     */
    static Actor besides(int kind, int x) {
        // Treats cells[0] as the player. Positions are pixels shifted left 8, so x = 360 puts the
        // player at 372 << 8. The first actor of that kind found in cells[] is returned, or null
        // if there is none.
        MapScroller.cells[0].posX = (x + 12) << 8;
        frames(80);
        for (int i = 0; i < MapScroller.cellCount; i++) {
            if (MapScroller.cells[i] != null && MapScroller.cells[i].kind == kind) {
                return MapScroller.cells[i];
            }
        }
        return null;
    }

    /** A new game, as an empty save slot starts it, in the village with its tip closed. */
    @Before
    public void newGame() throws Exception {
        call("resetAllState");
        enter(0);
        confirmAll();
    }

    @Test
    public void questIsTakenAtItsGiverAndHandedInForRewardsAndTheFollowUp() throws Exception {
        Actor chief = besides(9, 360);
        assertEquals(1, chief.action);
        tap(FIRE);
        // The first FIRE opens the talk screen with the chief's label list. The second picks its
        // talk entry.
        assertEquals(24, GameCanvas.screenState);
        assertArrayEquals(new String[] { "族长", "拜见族长" }, DialogueData.labelNames);
        tap(FIRE);
        frame();
        assertTrue(GameCanvas.messageShown);
        confirmAll();
        // A talk goal is met the moment the talk ends, so the quest goes straight to 3.
        assertEquals(3, DialogueData.getStatus(0));
        assertEquals(0, chief.action);

        Actor smith = besides(13, 120);
        assertEquals(3, smith.action);
        tap(FIRE);
        tap(FIRE);
        assertEquals(24, GameCanvas.screenState);
        tap(FIRE);
        confirmAll();
        assertEquals(4, DialogueData.getStatus(0));
        // Hand-in rewards from a fresh game: 100 gold, 20 experience and skill 0.
        assertEquals(100, gold());
        assertEquals(20, DialogueData.experience);
        assertTrue(DialogueData.learnedSkills[0]);
        assertEquals(0, smith.action);
        // The follow-up talk quest starts at once and is ready for the herbalist.
        assertEquals(1, DialogueData.currentMainQuest);
        assertEquals(3, DialogueData.getStatus(1));
        assertEquals(11, DialogueData.getQuestNpc(1));
    }

    @Test
    public void killsCountOnlyOnceTakenAndItemGoalsFollowTheBag() {
        DialogueData.setQuestState(2, 1);
        DialogueData.acceptQuest(2);
        // This kill comes before the accept dialogue has run. Together with the kind-24 kill it
        // leaves the quest at 2; only the second later kind-7 kill reaches 3.
        DialogueData.onEnemyDefeated(7);
        GameCanvas.startDialogue(2, 1);
        confirmAll();
        assertEquals(2, DialogueData.getStatus(2));
        DialogueData.onEnemyDefeated(24);
        DialogueData.onEnemyDefeated(7);
        assertEquals(2, DialogueData.getStatus(2));
        DialogueData.onEnemyDefeated(7);
        assertEquals(3, DialogueData.getStatus(2));

        // Items already held when taken: the accept dialogue ends with the goal met.
        DialogueData.addItem(88, 2);
        DialogueData.setQuestState(3, 1);
        DialogueData.acceptQuest(3);
        GameCanvas.startDialogue(3, 1);
        confirmAll();
        assertEquals(3, DialogueData.getStatus(3));
        // Discarding drops the quest back to 2, so item goals follow the bag rather than latching
        // once met.
        DialogueData.discardItem(88);
        assertEquals(2, DialogueData.getStatus(3));
    }

    @Test
    public void sideQuestHandInTakesTheItemsOffersTheNextAndGrantsTheTitle() {
        DialogueData.titleUnlocked[8] = false;
        DialogueData.addItem(88, 4);
        DialogueData.setQuestState(46, 3);
        GameCanvas.startDialogue(46, 2);
        confirmAll();
        assertEquals(4, DialogueData.getStatus(46));
        // Four held minus the three taken at hand-in leaves 1.
        assertEquals(1, DialogueData.getItemStat(88, 6, false));
        assertEquals(3, DialogueData.getItemStat(34, 6, false));
        assertEquals(1, DialogueData.getStatus(47));
        assertTrue(DialogueData.titleUnlocked[8]);
    }

    @Test
    public void swampTalkAndThePendantTradeAreHandedInInTheVillage() {
        DialogueData.currentMainQuest = 4;
        DialogueData.setQuestState(4, 1);
        DialogueData.acceptQuest(4);
        // The state is set straight to 3, so the NPC's hand-in action comes from quest state
        // alone, with no play needed.
        DialogueData.setQuestState(4, 3);
        assertEquals(3, besides(16, 880).action);

        DialogueData.addItem(32, 1);
        DialogueData.addItem(76, 3);
        DialogueData.setQuestState(44, 1);
        DialogueData.acceptQuest(44);
        DialogueData.setQuestState(44, 3);
        assertEquals(3, besides(11, 200).action);
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
        confirmAll();
        assertEquals(4, DialogueData.getStatus(44));
        // Repeats up to 20 times until the trade has given item 33. The final check also requires
        // that item 32 was taken.
        for (int i = 0; i < 20 && !DialogueData.hasItem(33); i++) {
            tap(SOFT_LEFT);
            confirmAll();
        }
        assertTrue(DialogueData.hasItem(33) && !DialogueData.hasItem(32));
    }

    @Test
    public void villageExitWithoutThePendantHasTheGirlBringIt() {
        // Places the player near the exit edge. RIGHT is then held until a message appears or 40
        // frames pass.
        MapScroller.cells[0].posX = 900 << 8;
        frames(40);
        canvas.keyPressed(RIGHT);
        for (int i = 0; i < 40 && !GameCanvas.messageShown; i++) {
            frame();
        }
        canvas.keyReleased(RIGHT);
        for (int i = 0; i < 300 && !DialogueData.hasItem(32); i++) {
            frame();
            confirmAll();
        }
        assertTrue(DialogueData.hasItem(32));
    }

    @Test
    public void cutsceneFairyOffersTheTwoVillageQuests() {
        enter(702);
        // Runs the cutscene until quest 55 leaves status 0, paging any dialogue on the way.
        for (int i = 0; i < 200 && DialogueData.getStatus(55) == 0; i++) {
            frame();
            confirmAll();
        }
        assertEquals(1, DialogueData.getStatus(54));
        assertEquals(1, DialogueData.getStatus(55));
    }
}
