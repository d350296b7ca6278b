import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One looping music track from a JAR resource, played through MMAPI. Every failure (missing
 * resource, no audio device) is swallowed: the game then runs silent.
 */
public class Music {
    private String resource;
    private Player player;

    public Music(String resource) {
        this.resource = resource;
    }

    /** Starts or resumes the track, only while sound is on (GameScreen.flagSettings[0] == 1). */
    public void play() {
        if (GameScreen.flagSettings[0] != 1) {
            return;
        }
        try {
            if (player == null) {
                InputStream in = getClass().getResourceAsStream(resource);
                player = Manager.createPlayer(in, "audio/midi");
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Throwable t) {
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable t) {
        }
    }

    /** Rewinds the track to its start. */
    public void reset() {
        try {
            if (player != null) {
                player.setMediaTime(0);
            }
        } catch (Throwable t) {
        }
    }

    /** Acquires the track and starts it (when switching to it). */
    public void load() {
        play();
    }

    /** Stops the track and frees the player (when switching away from it). */
    public void release() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable t) {
        }
        player = null;
    }
}
