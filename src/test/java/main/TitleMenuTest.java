package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest extends GameTest {

    @Test
    public void upFromTheFirstEntryWrapsToExitWhichEndsTheGame() {
        GameCanvas.screenState = 5;
        frame();
        press(UP);
        press(FIRE);
        assertEquals(0, GameCanvas.screenState);
    }
}
