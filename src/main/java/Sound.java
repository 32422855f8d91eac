/*
 * Plays one MIDI resource at a time through a single shared player. play always closes the
 * previous player first, then builds, loops and starts a new one. The stored volume is applied to
 * each new player and again on every setVolume call.
 */
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Background music: one MIDI track at a time from /snd/<track>.mid. */
public class Sound {
    /** 0..100. */
    static int volume = 100;
    static boolean looping;
    private static Player player;

    /** Stops the current track and plays this one loops times; -1 loops forever. */
    static void play(int track, int loops) {
        stop();
        InputStream in = Sound.class.getResourceAsStream("/snd/" + track + ".mid");
        if (in == null) {
            return;
        }
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            applyVolume();
            player.start();
        } catch (Exception e) {
            // A failure at any step closes and clears the half-built player, so later setVolume
            // calls find no player.
            stop();
        }
    }

    static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    static void setVolume(int level) {
        // Clamps into 0..100, so 150 becomes 100 and -5 becomes 0; the level is kept even with no
        // player and applied by the next play.
        volume = Math.max(0, Math.min(100, level));
        applyVolume();
    }

    private static void applyVolume() {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
