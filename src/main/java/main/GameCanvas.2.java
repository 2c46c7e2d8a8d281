package main;

import app.engine.Drawable;
import app.engine.TileMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

// Level image fields, loading the images each chapter needs, releasing them,
// and loading a single image by path.
public final class GameCanvas extends Canvas
        implements Drawable, Runnable {

    public static int frameCount2;
    public static Image backImage;
    private Image
            bufferImage,
            frameImage,
            borderImage,
            headImage,
            buttonImage;
    private static Image
            coinImage,
            cursorImage,
            arrowImage,
            endingImage;
    public static Image[] buttonImages =
            new Image[14];
    public static Image panelImage, borderImage2, bgImage;
    public static Image[] digitImages =
            new Image[10];
    private static Image splashImage;
    public static Image cursorImage2, bgImage2;
    public static Image[] bossImages =
            new Image[7];
    public static int chapterId;

    /**
     * Loads the images the given level needs into the static and instance image fields. The tile
     * image is chosen from chapterId, while the per-level set is chosen from id, so both must
     * describe the same level. Any failure is printed and swallowed, so a missing resource leaves
     * the remaining fields of that pass null.
     */
    private void loadLevelImages(final int id) {
        try {
            if (backImage == null)
                backImage = Image.createImage("/zhujiao1.png");
            // Chapter ids are read as chapter*100 plus a level number, so 4xx levels map to the
            // level4 tile set; every other hundred maps to level(n+1), e.g. 203 gives
            // "/level3_tile.png" and 0 gives "/level1_tile.png".
            if (GameCanvas.chapterId / 100 == 4) {
                TileMap.loadTileImage("/level4_tile.png");
            } else {
                TileMap.loadTileImage(new StringBuffer().append("/level").append(GameCanvas.chapterId / 100 + 1)
                        .append("_tile.png").toString());
            }
            // Each case loads only what that level adds; every load is guarded by a null check, so
            // images left from an earlier level are reused and calling this twice for the same id
            // loads nothing new.
            switch (id) {
                case 0:
                    if (GameCanvas.cursorImage2 == null)
                        GameCanvas.cursorImage2 = Image.createImage("/save.png");
                    // Fills buttonImages[0..8] from "/npc1.png" to "/npc9.png"; the file number is
                    // always the index plus one.
                    for (int i = 0; i < 9; i++) {
                        if (GameCanvas.buttonImages[i] == null) {
                            GameCanvas.buttonImages[i] = Image.createImage
                                    (new StringBuffer().append("/npc").append(i + 1)
                                            .append(".png").toString());
                        }
                    }
                    break;
                case 101:
                    if (GameCanvas.digitImages[4] == null)
                        GameCanvas.digitImages[4] = Image.createImage("/enemy5.png");
                    if (GameCanvas.digitImages[8] == null)
                        GameCanvas.digitImages[8] = Image.createImage("/enemy9.png");
                    break;
                case 102:
                    if (GameCanvas.digitImages[4] == null)
                        GameCanvas.digitImages[4] = Image.createImage("/enemy5.png");
                    if (GameCanvas.digitImages[1] == null)
                        GameCanvas.digitImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.cursorImage2 == null)
                        GameCanvas.cursorImage2 = Image.createImage("/save.png");
                    break;
                case 103:
                    if (GameCanvas.digitImages[0] == null)
                        GameCanvas.digitImages[0] = Image.createImage("/enemy1.png");
                    break;
                case 105:
                case 106:
                    if (GameCanvas.digitImages[0] == null)
                        GameCanvas.digitImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.digitImages[8] == null)
                        GameCanvas.digitImages[8] = Image.createImage("/enemy9.png");
                    if (GameCanvas.cursorImage2 == null)
                        GameCanvas.cursorImage2 = Image.createImage("/save.png");
                    if (GameCanvas.bgImage2 == null)
                        GameCanvas.bgImage2 = Image.createImage("/dici.png");
                    break;
                case 107:
                    if (GameCanvas.bossImages[3] == null)
                        GameCanvas.bossImages[3] = Image.createImage("/boss4.png");
                    if (GameCanvas.buttonImages[1] == null)
                        GameCanvas.buttonImages[1] = Image.createImage("/npc2.png");
                    break;
                case 201:
                    if (GameCanvas.digitImages[5] == null)
                        GameCanvas.digitImages[5] = Image.createImage("/enemy6.png");
                    if (GameCanvas.digitImages[9] == null)
                        GameCanvas.digitImages[9] = Image.createImage("/enemy10.png");
                    break;
                case 202:
                    if (GameCanvas.digitImages[1] == null)
                        GameCanvas.digitImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.digitImages[5] == null)
                        GameCanvas.digitImages[5] = Image.createImage("/enemy6.png");
                    if (GameCanvas.cursorImage2 == null)
                        GameCanvas.cursorImage2 = Image.createImage("/save.png");
                    break;
                case 203:
                    if (GameCanvas.digitImages[1] == null)
                        GameCanvas.digitImages[1] = Image.createImage("/enemy2.png");
                    break;
                case 205:
                    if (GameCanvas.digitImages[0] == null)
                        GameCanvas.digitImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.digitImages[5] == null)
                        GameCanvas.digitImages[5] = Image.createImage("/enemy6.png");
                    if (GameCanvas.bgImage2 == null)
                        GameCanvas.bgImage2 = Image.createImage("/dici.png");
                    break;
                case 206:
                    if (GameCanvas.digitImages[1] == null)
                        GameCanvas.digitImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.digitImages[5] == null)
                        GameCanvas.digitImages[5] = Image.createImage("/enemy6.png");
                    if (GameCanvas.cursorImage2 == null)
                        GameCanvas.cursorImage2 = Image.createImage("/save.png");
                    if (GameCanvas.bgImage2 == null)
                        GameCanvas.bgImage2 = Image.createImage("/dici.png");
                    break;
                case 207:
                    if (GameCanvas.bossImages[1] == null)
                        GameCanvas.bossImages[1] = Image.createImage("/boss2.png");
                    break;
                case 301:
                case 302:
                    if (GameCanvas.digitImages[1] == null)
                        GameCanvas.digitImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.digitImages[9] == null)
                        GameCanvas.digitImages[9] = Image.createImage("/enemy10.png");
                    if (GameCanvas.cursorImage2 == null)
                        GameCanvas.cursorImage2 = Image.createImage("/save.png");
                    if (GameCanvas.bgImage2 == null)
                        GameCanvas.bgImage2 = Image.createImage("/dici.png");
                    break;
                case 303:
                    if (GameCanvas.bossImages[0] == null)
                        GameCanvas.bossImages[0] = Image.createImage("/boss1.png");
                    break;
                case 401:
                    if (GameCanvas.digitImages[0] == null)
                        GameCanvas.digitImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.digitImages[4] == null)
                        GameCanvas.digitImages[4] = Image.createImage("/enemy5.png");
                    if (GameCanvas.bgImage2 == null)
                        GameCanvas.bgImage2 = Image.createImage("/dici.png");
                    break;
                case 402:
                    if (GameCanvas.digitImages[4] == null)
                        GameCanvas.digitImages[4] = Image.createImage("/enemy5.png");
                    if (GameCanvas.digitImages[1] == null)
                        GameCanvas.digitImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.cursorImage2 == null)
                        GameCanvas.cursorImage2 = Image.createImage("/save.png");
                    if (GameCanvas.bgImage2 == null)
                        GameCanvas.bgImage2 = Image.createImage("/dici.png");
                    break;
                case 403:
                    if (GameCanvas.bossImages[2] == null)
                        GameCanvas.bossImages[2] = Image.createImage("/boss3.png");
                    break;
                case 501:
                    if (GameCanvas.cursorImage2 == null)
                        GameCanvas.cursorImage2 = Image.createImage("/save.png");
                    if (GameCanvas.buttonImages[12] == null)
                        GameCanvas.buttonImages[12] = Image.createImage("/npc13.png");
                    if (GameCanvas.buttonImages[13] == null)
                        GameCanvas.buttonImages[13] = Image.createImage("/npc14.png");
                    if (GameCanvas.borderImage2 == null)
                        GameCanvas.borderImage2 = Image.createImage("/door.png");
                    break;
                case 502:
                case 503:
                    if (GameCanvas.digitImages[0] == null)
                        GameCanvas.digitImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.bgImage2 == null)
                        GameCanvas.bgImage2 = Image.createImage("/dici.png");
                    break;
                case 601:
                    // Indexes 9..11 map to "/npc10.png" through "/npc12.png" by the same
                    // index-plus-one rule.
                    for (int i = 9; i < 12; i++) {
                        if (GameCanvas.buttonImages[i] == null) {
                            GameCanvas.buttonImages[i] = Image.createImage
                                    (new StringBuffer().append("/npc").append(i + 1)
                                            .append(".png").toString());
                        }
                    }
                    if (GameCanvas.cursorImage2 == null)
                        GameCanvas.cursorImage2 = Image.createImage("/save.png");
                    break;
                case 602:
                    if (GameCanvas.digitImages[0] == null)
                        GameCanvas.digitImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.digitImages[1] == null)
                        GameCanvas.digitImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.bgImage2 == null)
                        GameCanvas.bgImage2 = Image.createImage("/dici.png");
                    break;
                case 603:
                    if (GameCanvas.digitImages[0] == null)
                        GameCanvas.digitImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.digitImages[1] == null)
                        GameCanvas.digitImages[1] = Image.createImage("/enemy2.png");
                    if (GameCanvas.bgImage2 == null)
                        GameCanvas.bgImage2 = Image.createImage("/dici.png");
                    break;
                case 604:
                case 605:
                    if (GameCanvas.digitImages[0] == null)
                        GameCanvas.digitImages[0] = Image.createImage("/enemy1.png");
                    if (GameCanvas.digitImages[9] == null)
                        GameCanvas.digitImages[9] = Image.createImage("/enemy10.png");
                    if (GameCanvas.bgImage2 == null)
                        GameCanvas.bgImage2 = Image.createImage("/dici.png");
                    break;
                case 608:
                    if (GameCanvas.bossImages[5] == null)
                        GameCanvas.bossImages[5] = Image.createImage("/boss6.png");
                    break;
                case 609:
                    if (GameCanvas.bossImages[6] == null)
                        GameCanvas.bossImages[6] = Image.createImage("/boss7.png");
                    // Index 0 of buttonImages holds "/story2.png" here rather than "/npc1.png", so
                    // whichever level loads slot 0 first decides its image until the next release.
                    if (GameCanvas.buttonImages[0] == null)
                        GameCanvas.buttonImages[0] = Image.createImage("/story2.png");
                    if (GameCanvas.buttonImages[1] == null)
                        GameCanvas.buttonImages[1] = Image.createImage("/npc2.png");
                    break;
                case 610:
                    for (int i = 0; i < 8; i++) {
                        // Index 3 is skipped, so "/npc4.png" is not loaded for this level; any
                        // slot already filled earlier stays as it was.
                        if (i != 3 && GameCanvas.buttonImages[i] == null) {
                            GameCanvas.buttonImages[i] = Image.createImage
                                    (new StringBuffer().append("/npc").append(i + 1)
                                            .append(".png").toString());
                        }
                    }
                    break;
            }
            if (GameCanvas.panelImage == null)
                GameCanvas.panelImage = Image.createImage("/magicdoor.png");
            // Levels 0, 608, 609 and 610 do not load "/ceo.png"; an image already present from an
            // earlier level is kept because the check only adds and never clears.
            if (GameCanvas.chapterId != 0 &&
                    GameCanvas.chapterId != 608 &&
                    GameCanvas.chapterId != 609 &&
                    GameCanvas.chapterId != 610 &&
                    GameCanvas.bgImage == null) {
                GameCanvas.bgImage = Image.createImage("/ceo.png");
            }
            if (this.frameImage == null)
                this.frameImage = Image.createImage("/res.png");
            if (this.borderImage == null)
                this.borderImage = Image.createImage("/key.png");
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    // b = true resets the map scroller fully; otherwise only its trigger images are dropped.
    private void releaseImages(final boolean b) {
        GameCanvas.backImage = null;
        GameCanvas.cursorImage2 = null;
        GameCanvas.bgImage2 = null;
        this.bufferImage = null;
        this.headImage = null;
        this.buttonImage = null;
        GameCanvas.bgImage = null;
        GameCanvas.arrowImage = null;
        // Loops use each array's own length, so the 14, 10 and 7 slot sizes can change without
        // editing this method.
        for (int i = 0; i < GameCanvas.buttonImages.length; i++) {
            GameCanvas.buttonImages[i] = null;
        }
        for (int i = 0; i < GameCanvas.digitImages.length; i++) {
            GameCanvas.digitImages[i] = null;
        }
        for (int i = 0; i < GameCanvas.bossImages.length; i++) {
            GameCanvas.bossImages[i] = null;
        }
        GameCanvas.coinImage = null;
        GameCanvas.splashImage = null;
        GameCanvas.cursorImage = null;
        this.frameImage = null;
        this.borderImage = null;
        GameCanvas.endingImage = null;
        GameCanvas.panelImage = null;
        // Triggers are cleared only when no full reset is done; each entry of MapScroller.triggers
        // must be non-null here or the loop throws.
        if (b) {
            MapScroller.reset();
        } else {
            for (int i = 0; i < MapScroller.triggers.length; i++) {
                MapScroller.triggers[i].image = null;
            }
        }
        // Tile images are released after the field references so that the System.gc() request
        // below can reclaim all of them in one pass.
        TileMap.releaseImages();
        // A collection is only requested; memory is not guaranteed to be freed before the next
        // load.
        System.gc();
    }

    /**
     * Loads one image by resource path into splashImage and reports success. On failure it returns
     * false and leaves the previous splashImage in place.
     */
    private static boolean loadImage(final String s) {
        try {
            GameCanvas.splashImage = Image.createImage(s);
            return true;
        } catch (final Exception ex) {
            return false;
        }
    }

    /**
     * Shows this canvas first and then starts the game thread, so run() begins with the canvas
     * already current on the display.
     */
    public final void start2() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Passing null asks the device to bring its own screen to the foreground.
     */
    public static void hide() {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

}
