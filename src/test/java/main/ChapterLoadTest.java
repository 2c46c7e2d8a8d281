package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.engine.TileMap;

import org.junit.AfterClass;
import org.junit.Test;

/** Every chapter's map and script load through the stage loader, TileMap and MapScroller. */
public class ChapterLoadTest extends GameTest {

    /**
     * Both tests load these ids in turn. Only the walking test skips 610 and 701.
     */
    static final int[] CHAPTERS = { 0, 101, 102, 103, 104, 105, 106, 107, 201, 202, 203, 204, 205, 206, 207, 208,
            301, 302, 303, 304, 401, 402, 403, 404, 501, 502, 503, 504, 505, 601, 602, 603, 604, 605, 606, 607,
            608, 609, 610, 701, 702 };

    /** The state of a new game, as an empty save slot starts it (and no offer left open). */
    static void newGame() throws Exception {
        call("resetAllState");
        // Also closes any offer still open from an earlier test class.
        field(Purchase.class, "active").setBoolean(null, false);
    }

    /** Leaves a new game behind (no arrival record pending) for the test classes that follow. */
    @AfterClass
    public static void leaveANewGame() throws Exception {
        newGame();
    }

    @Test
    public void everyChapterLoadsPutsThePlayerOnTheGroundAndKeepsItsResidentActors() throws Exception {
        for (int k = 0; k < CHAPTERS.length; k++) {
            int id = CHAPTERS[k];
            newGame();
            // Chapter 0 is entered at arrival record 18, every other chapter at 7.
            load(id, id == 0 ? 18 : 7);
            frames(20);
            assertEquals("chapter " + id, 7, GameCanvas.screenState);
            Actor p = player();
            // Positions are 8.8 fixed point: >> 8 gives pixels, / 16 gives the tile. The + 1 reads
            // the tile one pixel below the feet. For example, posY 0x6F00 is pixel 111; adding 1
            // gives 112, which is tile row 7.
            int type = TileMap.getTileType((p.posX >> 8) / 16, ((p.posY >> 8) + 1) / 16);
            assertTrue("ground under the player in " + id, type == 3 || type == 4);
            // Resident records are the siblings the actors reach by index: they must stay in
            // cells[] wherever the camera goes.
            boolean[] resident = new boolean[MapScroller.cellCount];
            // Records 0 to 4 are never checked, here or after the scroll.
            for (int i = 5; i < resident.length; i++) {
                resident[i] = MapScroller.cells[i] != null && MapScroller.cells[i].alwaysActive == 1;
            }
            // Puts the player 40 pixels short of the right edge so the camera moves away from the
            // start. A 100-tile map gives 1560 pixels.
            p.posX = (TileMap.mapWidth * 16 - 40) << 8;
            frames(40);
            for (int i = 5; i < resident.length; i++) {
                if (resident[i]) {
                    assertNotNull("record " + i + " of chapter " + id, MapScroller.cells[i]);
                }
            }
        }
    }

    @Test
    public void thePlayerWalksInEveryStage() throws Exception {
        for (int k = 0; k < CHAPTERS.length; k++) {
            int id = CHAPTERS[k];
            if (id == 610 || id == 701) {
                continue; // cutscenes: the player is led, not steered
            }
            newGame();
            load(id, id == 0 ? 18 : 7);
            for (int i = 0; i < 60; i++) {
                if (GameCanvas.messageShown || GameCanvas.actionLock) {
                    press(SOFT_LEFT);
                } else {
                    frame();
                }
            }
            int x = player().posX;
            canvas.keyPressed(id == 0 ? LEFT : RIGHT);
            frames(15);
            canvas.keyReleased(id == 0 ? LEFT : RIGHT);
            assertTrue("walks in " + id, player().posX != x);
        }
    }
}
