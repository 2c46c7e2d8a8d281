package main;

import javax.microedition.midlet.MIDlet;

/** A MIDlet that does nothing: the tests start it so MicroEmulator sets up a device for them. */
public class TestMIDlet extends MIDlet {
    /**
     * Nothing to start; the tests drive the canvas themselves.
     */
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
