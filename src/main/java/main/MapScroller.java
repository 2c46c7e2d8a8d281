/*
 * Keeps a level's actors, stored as 19-byte records, live only while they are near the camera, and
 * moves the camera after a chosen actor. load splits the record bytes and builds a visibility box
 * for each record. refreshCells takes actors from a fixed 100-entry pool for records that come
 * into view, and writes a status byte back and frees the entry when they leave. refreshVisible
 * draws the live actors. followCell steers the shared scrollX and scrollY within limits set by
 * scrollTo and resetScroll, and acts on stage-change flags in GameCanvas.
 */
package main;

import app.engine.TileMap;

public final class MapScroller {

    /**
     * Pool state: cacheSlot holds the record index a pool actor was given and cacheUsed whether
     * that slot is taken.
     */
    private static Actor[] cachePool;
    private static short[] cacheSlot;
    private static boolean[] cacheUsed;

    /**
     * One entry per record, where null means the record has no live actor. Entries 0 to 4 are
     * created by load and are never released by this class.
     */
    static Actor[] cells;
    private static Actor player = new Actor();

    public static int scrollX = 0;
    public static int scrollY = 0;

    static int cellCount;
    static Sprite[] sheets;

    /**
     * cellData is the working copy that actors decode from and that receives status bytes.
     * originalData is the records as loaded, and savedData is the snapshot that restoreCells
     * copies back.
     */
    private static byte[] cellData;
    private static byte[] originalData;
    private static byte[] savedData;

    private static int[] cellOffsets;
    /**
     * Per record: the left, top, right and bottom of a box reaching 150 pixels around the stored
     * position, tested by isOnScreen.
     */
    private static int[][] cellBounds;

    /**
     * Remaining shake frames; while one is positive, followCell moves the camera 12 pixels per
     * frame on that axis.
     */
    private static int shakeY;
    private static int shakeX;

    static boolean scrollPending = false;
    /**
     * Scroll position seen by the previous followCell call, used to set GameCanvas.cameraMoved.
     */
    private static int lastScrollX;
    private static int lastScrollY;

    static int minScrollX;
    static int maxScrollX;
    private static int minScrollY;
    private static int maxScrollY;

    /**
     * Builds the 100 pool actors and marks every slot free. reset, allocCell and the release paths
     * all index these static arrays, so an instance must be created before any of them runs.
     */
    public MapScroller() {
        cachePool = new Actor[100];
        cacheSlot = new short[100];
        cacheUsed = new boolean[100];
        for (int i = 0; i < 100; i++) {
            cachePool[i] = new Actor();
            cacheSlot[i] = -1;
            cacheUsed[i] = false;
        }
    }

    /**
     * Takes the first free pool slot for the cell; if all 100 are in use, the cell stays unallocated
     * and null is returned.
     */
    private static Actor allocCell(int cell) {
        Actor allocated = null;
        for (int i = 0; i < 100; i++) {
            if (!cacheUsed[i]) {
                cacheSlot[i] = (short) cell;
                cacheUsed[i] = true;
                cachePool[i].reset();
                allocated = cachePool[i];
                break;
            }
        }

        if (allocated == null) {
            return null;
        }

        cells[cell] = allocated;
        // The record is loaded from the working data, so it carries the status byte a release left.
        allocated.decode(cellData, cellOffsets[cell], cell);
        return allocated;
    }

    /**
     * Scans from the highest index down and returns the first other actor that has flags[3] set,
     * kind below 5 and overlaps target. Returns null if there is none.
     */
    static Actor findNearbyCell(Actor target) {
        for (int i = cellCount - 1; i >= 0; i--) {
            Actor other = cells[i];
            if (other != null && other.flags[3] && other != target && other.kind < 5 && target.overlapsActor(other)) {
                return other;
            }
        }

        return null;
    }

    public static void reset() {
        if (sheets != null) {
            for (int i = 0; i < sheets.length; i++) {
                sheets[i].image = null;
            }
        }

        if (cells != null) {
            for (int i = 0; i < cellCount; i++) {
                // The first five cells and always-active ones stay resident; all others
                // are dropped.
                if (cells[i] != null && i >= 5 && cells[i].alwaysActive == 0) {
                    cells[i] = null;
                }
            }
        }

        // All pool slots become free at once, so later allocCell calls start again from slot 0.
        for (int i = 0; i < 100; i++) {
            cacheSlot[i] = -1;
            cacheUsed[i] = false;
        }
    }

    /**
     * Restarts the level from the loaded records. Working and saved data are both overwritten with
     * originalData before any actor decodes, so decode sees the bytes as loaded. Visible records
     * then get actors, and the camera snaps to its target before the active actor moves.
     */
    public final void updateCells() {
        for (int i = 0; i < sheets.length; i++) {
            sheets[i].applyImage();
        }

        System.arraycopy(originalData, 0, cellData, 0, originalData.length);
        System.arraycopy(originalData, 0, savedData, 0, originalData.length);

        player.reset();

        for (int i = 0; i < 5; i++) {
            cells[i].reset();
        }

        for (int i = 0; i < cellCount; i++) {
            Actor cell = cells[i];
            if (cell != null) {
                cell.decode(cellData, cellOffsets[i], i);
            }
        }

        for (int i = 0; i < cellCount; i++) {
            if (isOnScreen(scrollX, scrollY, i) && cells[i] == null) {
                allocCell(i);
            }
        }

        followCell(true, cells[GameCanvas.cameraTarget]);
        cells[GameCanvas.activeIndex].move(true);
    }

    /**
     * Copies dataLength bytes of src as consecutive 19-byte records; a trailing remainder is
     * ignored, so 100 bytes give 5 records. Returns 0 in every case.
     */
    public static int load(byte[] src, int dataLength) {
        originalData = new byte[dataLength];
        savedData = new byte[dataLength];
        cellData = new byte[dataLength];
        System.arraycopy(src, 0, cellData, 0, dataLength);
        System.arraycopy(cellData, 0, originalData, 0, dataLength);

        cellCount = dataLength / 19;
        cellOffsets = new int[cellCount];
        cellBounds = new int[cellCount][];
        cells = new Actor[cellCount];

        int offset = 0;
        for (int i = 0; i < cellCount; i++) {
            cellOffsets[i] = offset;
            // Records 0 to 4, and records with bit 0x10 set in their third byte, get an actor at
            // once; the rest wait until they come into view.
            if (i < 5) {
                cells[i] = new Actor();
            } else if ((cellData[i * 19 + 2] & 0x10) != 0) {
                cells[i] = new Actor();
                cells[i].alwaysActive = 1;
            }

            cellBounds[i] = new int[4];
            // The unsigned 16-bit values at bytes 7 and 9 give the position, so a record at (400,
            // 100) gets x 250..550 and y -50..250.
            cellBounds[i][0] = GameCanvas.readUnsignedShort(cellData, offset + 7) - 150;
            cellBounds[i][1] = GameCanvas.readUnsignedShort(cellData, offset + 9) - 150;
            cellBounds[i][2] = GameCanvas.readUnsignedShort(cellData, offset + 7) + 150;
            cellBounds[i][3] = GameCanvas.readUnsignedShort(cellData, offset + 9) + 150;
            offset += 19;
        }

        return 0;
    }

    /**
     * Draws every live actor with flags[3] set, from the highest index down, and holds the listed
     * kind and action pairs back for a second pass. Nothing is drawn while the map is hidden.
     */
    public static void refreshVisible() {
        if (TileMap.hidden) {
            return;
        }

        // Actors in certain states are drawn after all others so they appear on top
        int[] deferredIndexes = new int[cellCount];
        int deferredCount = 0;

        for (int i = cellCount - 1; i >= 0; i--) {
            Actor cell = cells[i];
            if (cell != null && cell.flags[3]) {
                if (cell.kind == 8 && cell.action == 0
                        || cell.kind == 4 && cell.action == 1
                        || cell.kind == 4 && cell.action == 3
                        || cell.kind == 59 && (cell.action == 7 || cell.action == 12)
                        || cell.kind == 61 && cell.action == 6
                        || cell.kind == 62 && (cell.action == 7 || cell.action == 9)
                        || cell.kind == 63 && (cell.action == 7 || cell.action == 9)
                        || cell.kind == 64 && (cell.action == 7 || cell.action == 9)
                        || cell.kind == 65 && cell.action >= 11 && cell.action <= 17
                        || cell.kind == 66 && (cell.action == 8 || cell.action == 10)) {
                    // The buffer holds one entry per cell, so every deferred actor fits.
                    deferredIndexes[deferredCount++] = i;
                } else {
                    cell.draw(scrollX, scrollY);
                }
            }
        }

        // The second pass keeps the same high-to-low order and checks each entry again before
        // drawing it.
        for (int i = 0; i < deferredCount; i++) {
            if (cells[deferredIndexes[i]] != null && cells[deferredIndexes[i]].flags[3]) {
                cells[deferredIndexes[i]].draw(scrollX, scrollY);
            }
        }

        // Leaves the clip at the full screen for whatever is drawn next.
        GameCanvas.graphics.setClip(0, 0, 176, 204);
    }

    /**
     * True when the 176 by 204 screen at (x, y) overlaps the record's box. With the box above,
     * scrollX 100 passes because 100 <= 550 and 276 >= 250.
     */
    private static boolean isOnScreen(int x, int y, int i) {
        return x <= cellBounds[i][2] && y <= cellBounds[i][3]
                && x + 176 >= cellBounds[i][0] && y + 204 >= cellBounds[i][1];
    }

    /**
     * Walks the records from the highest index down. Records in view get an actor if they lack
     * one. Live actors from index 5 up that are out of view, lack flags[2] and are not the player
     * actor are released. The rest update when update is true, and the camera then eases toward
     * its target.
     */
    public final void refreshCells(boolean update) {
        for (int i = cellCount - 1; i >= 0; i--) {
            Actor cell = cells[i];
            if (isOnScreen(scrollX, scrollY, i)) {
                if (cell == null) {
                    cell = allocCell(i);
                }
            } else if (cell != null
                    && i >= 5
                    && !cell.flags[2]
                    && !cell.equals(player)) {
                int offset = cellOffsets[i];

                // Store the actor's four flags as one status byte before releasing it
                byte status = 0;
                if (cell.flags[0]) {
                    status = 1;
                }

                if (cell.flags[1]) {
                    status += 2;
                }

                if (cell.flags[2]) {
                    status += 4;
                }

                if (cell.flags[3]) {
                    status += 8;
                }

                cellData[offset + 2] = status;
                cells[i] = null;

                // Frees the pool slot that was given this record, stopping at the first match.
                for (int slot = 0; slot < 100; slot++) {
                    if (cacheSlot[slot] == i) {
                        cacheUsed[slot] = false;
                        cachePool[slot].reset();
                        break;
                    }
                }

                // A released actor is not updated this frame.
                continue;
            }

            if (cell != null && update) {
                cell.update();
            }
        }

        followCell(false, cells[GameCanvas.cameraTarget]);
    }

    /**
     * Turns the camera-to-target distance into this frame's scroll step. When the distance is
     * within the target's speed, the camera jumps all the way. Otherwise, if both point the same
     * way, the speed is first taken off. The remainder becomes a power-of-two step from 1 to 32,
     * and a speed pointing the same way is added back. Distance 40 at speed 5 gives 35, then 8,
     * then 13; at speed 0 it gives 8.
     */
    private static int clampStep(int delta, int velocity) {
        if (Math.abs(delta) > Math.abs(velocity)) {
            if (velocity != 0 && delta / velocity > 0) {
                delta -= velocity;
            }

            if (delta > 0) {
                if (delta < 8) {
                    delta = 1;
                } else if (delta < 16) {
                    delta = 2;
                } else if (delta < 32) {
                    delta = 4;
                } else if (delta < 64) {
                    delta = 8;
                } else if (delta < 128) {
                    delta = 16;
                } else {
                    delta = 32;
                }

                if (velocity > 0) {
                    return delta + velocity;
                }
            } else {
                if (delta > -8) {
                    delta = -1;
                } else if (delta > -16) {
                    delta = -2;
                } else if (delta > -32) {
                    delta = -4;
                } else if (delta > -64) {
                    delta = -8;
                } else if (delta > -128) {
                    delta = -16;
                } else {
                    delta = -32;
                }

                if (velocity < 0) {
                    return delta + velocity;
                }
            }
        }

        return delta;
    }

    /**
     * Puts the saved record bytes back, releases every live actor from index 5 up that is not
     * marked alwaysActive, and clears flags[3] on the player actor.
     */
    static void restoreCells(boolean flag) {
        System.arraycopy(savedData, 0, cellData, 0, cellData.length);

        for (int i = 0; i < cellCount; i++) {
            if (cells[i] != null
                    && !cells[i].equals(cells)
                    && i >= 5
                    && cells[i].alwaysActive == 0) {
                cells[i] = null;
                for (int slot = 0; slot < 100; slot++) {
                    if (cacheSlot[slot] == i) {
                        cacheUsed[slot] = false;
                        cachePool[slot].reset();
                        break;
                    }
                }
            }
        }

        if (player != null) {
            player.flags[3] = false;
        }
    }

    /**
     * Keeps only the parity of any remaining count and adds twice the strength. Strength 3 from
     * zero gives 6 frames of -12, +12, and so on, which cancel out.
     */
    static void shake(int strength) {
        shakeX %= 2;
        shakeY %= 2;
        shakeX += strength << 1;
        shakeY += strength << 1;
    }

    /**
     * Sets the horizontal scroll range from world x left to right, and (-1, -1) locks it at the
     * current scrollX. For example, (-10, 500) gives 0 to 324, unless the map's pixel width minus
     * 176 is smaller.
     */
    public static void scrollTo(int left, int right) {
        if (left == -1 && right == -1) {
            minScrollX = scrollX;
            maxScrollX = scrollX;
        } else {
            minScrollX = left;
            if (left < 0) {
                minScrollX = 0;
            }

            maxScrollX = right - 176;
            if (maxScrollX > TileMap.mapWidth * TileMap.tileWidth - 176) {
                maxScrollX = TileMap.mapWidth * TileMap.tileWidth - 176;
            }
        }

        scrollPending = true;
    }

    /**
     * Lets the camera cover the whole map on both axes and clears scrollPending.
     */
    public static void resetScroll() {
        minScrollX = 0;
        maxScrollX = TileMap.mapWidth * TileMap.tileWidth - 176;
        minScrollY = 0;
        maxScrollY = TileMap.mapHeight * TileMap.tileWidth - 204;
        scrollPending = false;
    }

    /**
     * Moves the camera so the target sits at screen point (88, 102), the middle of the screen.
     * With snap it jumps there at once; otherwise clampStep limits the move and any shake is
     * added. The result is clamped to the scroll limits, a confined active actor is kept 16 pixels
     * inside them, and pending stage changes are handled.
     */
    private static void followCell(boolean snap, Actor target) {
        // Positions and velocities are shifted right by 8 to get whole pixels.
        int offsetX = (target.posX >> 8) - 88;
        int offsetY = (target.posY >> 8) - 102;

        if (target.kind < 5) {
            // For the first five kinds, cameraLead and bodyHeight further offset the camera target.
            offsetX += target.cameraLead - scrollX;
            offsetY += target.bodyHeight - scrollY;
        } else {
            offsetX -= scrollX;
            offsetY -= scrollY;
        }

        if (snap) {
            scrollX = offsetX + scrollX;
            scrollY = offsetY + scrollY;
        } else {
            int stepX = clampStep(offsetX, target.velX >> 8);
            int stepY = clampStep(offsetY, target.velY >> 8);
            scrollX += stepX;
            scrollY += stepY;

            if (shakeY > 0) {
                scrollY += shakeY % 2 != 1 ? -12 : 12;
                shakeY--;
            }

            if (shakeX > 0) {
                scrollX += shakeX % 2 != 1 ? -12 : 12;
                shakeX--;
            }
        }

        if (scrollX < minScrollX) {
            scrollX = minScrollX;
        }

        // Keeps a confined active actor at least 16 pixels right of the left scroll limit.
        if (cells[GameCanvas.activeIndex].posX >> 8 < minScrollX + 16 && cells[GameCanvas.activeIndex].confined) {
            cells[GameCanvas.activeIndex].posX = minScrollX + 16 << 8;
        }

        if (scrollX > maxScrollX) {
            scrollX = maxScrollX;
            if (cells[GameCanvas.activeIndex].posX >> 8 >= maxScrollX + 176 - 16 && cells[GameCanvas.activeIndex].confined) {
                cells[GameCanvas.activeIndex].posX = maxScrollX + 176 - 16 << 8;
            }
        }

        // Vertical scroll is held between 0 and maxScrollY.
        if (scrollY < 0) {
            scrollY = 0;
        }

        if (scrollY > maxScrollY) {
            scrollY = maxScrollY;
        }

        // cameraMoved is set only when the scroll position changed since the last call.
        if (lastScrollX == scrollX && lastScrollY == scrollY) {
            GameCanvas.cameraMoved = false;
        } else {
            lastScrollX = scrollX;
            lastScrollY = scrollY;
            GameCanvas.cameraMoved = true;
        }

        // Each branch clears the request, resets screenFrames and hides the map. The branches that
        // return skip the returnToVillage check in that call.
        if (GameCanvas.stageChangeRequested) {
            if (GameCanvas.chapterId == 610) {
                GameCanvas.screenFrames = 0;
                GameCanvas.stageChangeRequested = false;
                TileMap.hidden = true;
                GameCanvas.endingReached = true;
                return;
            } else if (GameCanvas.chapterId == -1) {
                cMIDlet.game.openLevelSelect();
                GameCanvas.screenFrames = 0;
                TileMap.hidden = true;
                GameCanvas.stageChangeRequested = false;
                return;
            } else if (GameCanvas.chapterId == 609 && DialogueData.getStatus(39) > 2) {
                if (!DialogueData.hasItem(32)) {
                    GameCanvas.screenFrames = 0;
                    GameCanvas.stageChangeRequested = false;
                    TileMap.hidden = true;
                    GameCanvas.endingReached = true;
                    return;
                } else {
                    GameCanvas.chapterId = 610;
                    GameCanvas.screenFrames = 0;
                    TileMap.hidden = true;
                    GameCanvas.stageChangeRequested = false;
                    GameCanvas.screenState = 2;
                    return;
                }
            } else {
                GameCanvas.screenFrames = 0;
                GameCanvas.stageChangeRequested = false;
                TileMap.hidden = true;
                GameCanvas.screenState = 2;
            }
        }

        // Switches chapterId to 0 with arrival index 18 and screenState 2, hiding the map.
        if (GameCanvas.returnToVillage) {
            GameCanvas.chapterId = 0;
            GameCanvas.screenFrames = 0;
            TileMap.hidden = true;
            DialogueData.arrivalIndex = 18;
            GameCanvas.returnToVillage = false;
            GameCanvas.screenState = 2;
        }
    }

}
