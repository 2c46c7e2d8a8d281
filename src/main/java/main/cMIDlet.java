package main;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    /**
     * The GameCanvas instance.
     */
    static GameCanvas game;

    /**
     * Singleton MIDlet instance.
     */
    static cMIDlet instance;

    public cMIDlet() {
        // Set before the canvas is built, so code run while GameCanvas is constructed already sees
        // the instance.
        instance = this;
        game = new GameCanvas();
    }

    /**
     * Called when the MIDlet is started or resumed from pause.
     */
    public void startApp() {
        // Both first start and resume arrive here; the paused flag picks full start or resume.
        if (!GameCanvas.paused) {
            game.showAndStart();
        } else {
            game.showNotify();
        }
    }

    /**
     * Called when the MIDlet is paused.
     */
    public void pauseApp() {
        // Skips the hide notice when the game is already paused.
        if (!GameCanvas.paused) {
            game.hideNotify();
        }
    }

    /**
     * Called by the system to request a MIDlet to enter the destroyed state.
     *
     * @param unconditional If true, the MIDlet must cleanup and release all resources
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.hide();
        notifyDestroyed();
    }
}
