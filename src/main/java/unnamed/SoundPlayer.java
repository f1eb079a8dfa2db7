package unnamed;

import java.io.InputStream;

/**
 * One cached sound of BaseScene: a media player for a music or effect stream.
 */
public class SoundPlayer {
    public int soundId;
    /** True while the sound is playing, so BaseScene does not start it again. */
    public boolean loaded;

    /**
     * Creates the player for stream (type "audio/midi" or "audio/x-wav"), looping times times, -1
     * for ever; a null stream gives a silent sound.
     */
    public void load(InputStream stream, String type, int times) {
        // FILL: create and realize a javax.microedition.media Player with the loop count
    }

    public void prepare() {
        // FILL: prefetch the player and start it
    }

    public void play() {
        // FILL: start the player again
    }

    public void stop() {
        // FILL: stop the player
    }
}
