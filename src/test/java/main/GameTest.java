package main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Base of the tests: MicroEmulator runs headless in the test's own JVM (so Image, Font and
 * RecordStore work), and the game's canvas is driven frame by frame through its own paint() and
 * key handlers, as the game thread drives it.
 */
public abstract class GameTest {
    /** Key codes the device sends (src/main/resources/device/device.xml). */
    static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, FIRE = -20, SOFT_LEFT = -22, SOFT_RIGHT = -21;

    static GameCanvas canvas;
    static Graphics screen;

    @BeforeClass
    public static void startDevice() {
        // The device starts once per JVM. The canvas stays set, so later test classes reuse the
        // same game.
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "main.TestMIDlet"});
            screen = Image.createImage(176, 204).getGraphics();
            new cMIDlet();
            canvas = cMIDlet.game;
            // As run() does before its first frame: the title background, then the loading bar
            // (state 6: sprite bank, saved titles, new session) up to the title menu.
            try {
                Method load = GameCanvas.class.getDeclaredMethod("loadSplashImage", String.class);
                load.setAccessible(true);
                load.invoke(null, "/splash1.png");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Loading state. It is capped at 100 frames so a stuck loader ends the setup instead
            // of hanging it.
            GameCanvas.screenState = 6;
            for (int i = 0; i < 100 && GameCanvas.screenState == 6; i++) {
                frame();
            }
        }
    }

    /** Runs one frame of the current screen: as in run(), the key lock counts down first. */
    static void frame() {
        try {
            // The timer is counted down before paint, as in run(), and never goes below 0.
            Field lock = field(GameCanvas.class, "keyLockTimer");
            if (lock.getInt(null) > 0) {
                lock.setInt(null, lock.getInt(null) - 1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        canvas.paint(screen);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A private field of class c, made accessible. */
    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs a private method of the canvas that takes no arguments, as the game itself calls it. */
    static void call(String method) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(canvas);
    }

    static Actor player() {
        // The player is whichever actor sits at activeIndex in cells.
        return MapScroller.cells[GameCanvas.activeIndex];
    }

    static int gold() throws Exception {
        return field(GameCanvas.class, "gold").getInt(null);
    }

    /** How many of item id the bag holds. */
    static int count(int id) {
        return DialogueData.getItemStat(id, 6, false);
    }

    /** Loads a chapter as a door or the level select does: arrival record, then the loader (state 2). */
    static void load(int chapter, int arrival) {
        GameCanvas.chapterId = chapter;
        DialogueData.arrivalIndex = arrival;
        GameCanvas.screenState = 2;
        // Capped at 200 frames. Callers check screenState to see whether state 7 was reached.
        for (int i = 0; i < 200 && GameCanvas.screenState != 7; i++) {
            frame();
        }
    }

    /** Presses and releases a key, one frame each. */
    static void press(int keyCode) {
        // Each key is held for exactly one painted frame, then released for one.
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frame();
    }
}
