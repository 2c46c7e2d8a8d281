package app.engine;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the background music "/" + name + ".mid". Without a sound device every call simply does
 * nothing, so the game goes on silently.
 */
public final class ScreenNavigator {

    private Player player;

    private String track;

    /** Prepares the player for the track without starting it. */
    public void open(String name, boolean loop, int n) {
        if (player != null) {
            player.close();
        }
        player = null;
        track = null;
        try {
            // Any failure to load or prepare lands in the empty catch and leaves player and track
            // null. Later calls then do nothing, and playMusic tries to open again.
            Player p = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            p.realize();
            p.prefetch();
            player = p;
            track = name;
        } catch (Exception e) {
        }
    }

    /** Stops any other track and starts this one, looping when loop is true (else playing n times). */
    public void playMusic(String name, boolean loop, int n) {
        // Only a different name reopens, so a stopped track restarts without reloading. open
        // ignores loop and n; they are applied just before start.
        if (!name.equals(track)) {
            open(name, loop, n);
        }
        try {
            if (player != null && player.getState() != Player.STARTED) {
                // setLoopCount may not be called on a started player, which the state check
                // prevents. -1 loops endlessly.
                player.setLoopCount(loop ? -1 : n);
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public void stopMusic() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }
}
