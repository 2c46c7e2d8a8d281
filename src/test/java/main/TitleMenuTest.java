/*
 * Reaches the title menu through resetGameSession and then checks, by key presses, where its
 * entries lead: the music prompt, the wrapping cursor, the extras pages, settings, help and about.
 * Private fields are read and written by reflection. musicPlaying looks inside the canvas's music
 * object for its Player, and shot paints one frame into an offscreen image so two screens can be
 * compared pixel for pixel.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import app.engine.ScreenNavigator;
import app.engine.TextPager;

public class TitleMenuTest extends GameTest {

    /** The title menu with entry 1..6 showing, reached as the game reaches it (resetGameSession). */
    static void title(int entry) throws Exception {
        call("resetGameSession");
        field(GameCanvas.class, "cursorIndex").setInt(null, entry);
    }

    static boolean sound() throws Exception {
        return field(GameCanvas.class, "soundEnabled").getBoolean(null);
    }

    static boolean musicPlaying() throws Exception {
        Object music = field(GameCanvas.class, "musicPlayer").get(canvas);
        // The music counts as playing only when the Player is in the STARTED state.
        return ((Player) field(ScreenNavigator.class, "player").get(music)).getState() == Player.STARTED;
    }

    /** The screen as one more frame draws it. */
    static int[] shot() {
        // The image is 176 by 204; getRGB copies every pixel row by row with a scan length of 176.
        Image image = Image.createImage(176, 204);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[176 * 204];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 204);
        return rgb;
    }

    @Test
    public void eitherSoftKeyAnswersTheMusicPromptAndLoadingEndsOnTheTitle() throws Exception {
        title(1);
        // State 8 asks about music. SOFT_RIGHT turns the sound off and SOFT_LEFT turns it on and
        // starts the music; after 20 frames either answer ends on the title, state 5.
        GameCanvas.screenState = 8;
        frame();
        press(SOFT_RIGHT);
        frames(20);
        assertEquals(5, GameCanvas.screenState);
        assertFalse(sound());
        GameCanvas.screenState = 8;
        frame();
        press(SOFT_LEFT);
        frames(20);
        assertEquals(5, GameCanvas.screenState);
        assertEquals(true, sound());
        assertEquals(true, musicPlaying());
    }

    @Test
    public void upAndDownWrapTheSixEntriesAndExitEndsTheGame() throws Exception {
        title(6);
        // Down from entry 6 wraps to entry 1, whose FIRE gives state 18. Up from entry 1 wraps to
        // entry 6, whose FIRE gives state 0.
        press(DOWN);
        press(FIRE);
        assertEquals(18, GameCanvas.screenState);
        title(1);
        press(UP);
        press(FIRE);
        assertEquals(0, GameCanvas.screenState);
    }

    @Test
    public void specialContentListsTitlesAndScrollsTipsAndBackReturnsToTheTitle() throws Exception {
        field(GameCanvas.class, "extrasCursor").setInt(canvas, 0);
        DialogueData.clearList();
        title(2);
        press(FIRE);
        assertEquals(25, GameCanvas.screenState);
        press(FIRE);
        assertEquals(DialogueData.titleUnlocked.length, DialogueData.labelNames.length);
        press(SOFT_RIGHT);
        press(DOWN);
        // The tips come already wrapped into more lines than any font fits on the screen, so
        // that they scroll whatever fonts this machine has.
        String[] lines = new String[200];
        Arrays.fill(lines, "-");
        // 200 lines of "-" are more than the screen holds, so one press down scrolls by one line
        // and a press up scrolls back to 0.
        field(TextPager.class, "scrollText").set(null, DialogueData.guideTips);
        field(TextPager.class, "scrollLines").set(null, lines);
        press(FIRE);
        assertEquals(2, field(GameCanvas.class, "extrasPage").getInt(canvas));
        Field scrolled = field(TextPager.class, "scrollLine");
        press(DOWN);
        assertEquals(1, scrolled.getInt(null));
        press(UP);
        assertEquals(0, scrolled.getInt(null));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(5, GameCanvas.screenState);
    }

    @Test
    public void settingsToggleTheSoundAndTheMusicWithItAndBackReturns() throws Exception {
        title(3);
        press(FIRE);
        assertEquals(11, GameCanvas.screenState);
        boolean on = sound();
        // SOFT_LEFT and then FIRE each toggle the sound, and the music follows the sound each
        // time.
        press(SOFT_LEFT);
        assertEquals(!on, sound());
        assertEquals(!on, musicPlaying());
        press(FIRE);
        assertEquals(on, sound());
        assertEquals(on, musicPlaying());
        press(SOFT_RIGHT);
        assertEquals(5, GameCanvas.screenState);
    }

    @Test
    public void helpAndAboutShowTheirOwnTextsAndBackReturns() throws Exception {
        title(4);
        press(FIRE);
        int[] help = shot();
        press(SOFT_RIGHT);
        assertEquals(5, GameCanvas.screenState);
        title(5);
        press(FIRE);
        assertEquals(11, GameCanvas.screenState);
        // Help and about must draw different pixels, so each shows its own text.
        assertFalse(Arrays.equals(help, shot()));
        press(SOFT_RIGHT);
        assertEquals(5, GameCanvas.screenState);
    }
}
