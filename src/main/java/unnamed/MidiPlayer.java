/*
 * Wraps one MMAPI Player built from a resource stream. Once player is null, after a failed load or
 * after release, play, stop and release do nothing and isPlaying returns false. pause records
 * whether music was running, so resume restarts only what pause stopped.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** one piece of music; a phone that cannot play it stays silent */
public final class MidiPlayer {
    private Player player;
    private boolean wasPlaying;

    public MidiPlayer(String path, String type, int loopCount) {
        try {
            InputStream is = getClass().getResourceAsStream(path);
            // A failure at any of these steps leaves player null rather than half set up.
            player = Manager.createPlayer(is, type);
            player.realize();
            player.setLoopCount(loopCount);
        } catch (Exception ex) {
            GameUtil.log("music not loaded: " + path + " " + ex);
            player = null;
        }
    }

    public final void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception ex) {
            GameUtil.log("music not played: " + ex);
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
            GameUtil.log("music not stopped: " + ex);
        }
    }

    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public final void pause() {
        // The state is read before stop, because after stop the player is no longer STARTED.
        wasPlaying = isPlaying();
        stop();
    }

    public final void resume() {
        if (wasPlaying) {
            play();
        }
    }

    public final void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
