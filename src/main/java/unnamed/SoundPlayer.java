package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One cached sound of BaseScene: a media player for a music or effect stream.
 */
public class SoundPlayer implements PlayerListener {
    public int soundId;
    /** True while the sound is playing, so BaseScene does not start it again. */
    public boolean playing;
    /** The whole stream, so a player that closed itself can be made again. */
    private byte[] data;
    private String type;
    private int times;
    private Player player;

    /**
     * Creates the player for stream (type "audio/midi" or "audio/x-wav"), looping times times, -1
     * for ever; a null stream gives a silent sound.
     */
    public void load(InputStream stream, String type, int times) {
        this.type = type;
        this.times = times;
        if (stream == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            stream.close();
            this.data = bytes.toByteArray();
            this.create();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void create() throws Exception {
        this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), this.type);
        this.player.addPlayerListener(this);
        this.player.realize();
        // 1 (play once) is the default loop count.
        if (this.times != 1) {
            this.player.setLoopCount(this.times);
        }
    }

    public void start() {
        this.playing = true;
        if (this.player == null) {
            return;
        }
        try {
            this.player.prefetch();
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        this.playing = true;
        if (this.data == null) {
            return;
        }
        try {
            // A player that was closed (by the device at the end of its media) cannot start again.
            if (this.player == null || this.player.getState() == Player.CLOSED) {
                this.create();
                this.player.prefetch();
            }
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        this.playing = false;
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A sound that played to its end may be played again.
     */
    public void playerUpdate(Player source, String event, Object eventData) {
        if (source == this.player && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event))) {
            this.playing = false;
        }
    }
}
