import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One tune from a MIDI resource. A phone that cannot play it stays silent.
 */
public final class Sound {
    private Player player;

    Sound(String name) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
            player.realize();
        } catch (Exception ex) {
            System.out.println(name + " " + ex);
        }
    }

    /**
     * Starts the tune from its beginning.
     */
    void play() {
        try {
            player.stop();
            player.setMediaTime(0L);
            player.start();
        } catch (Exception ex) {}
    }

    /**
     * GameCanvas.stopSounds drops the sound after this, so the player is closed too.
     */
    void stop() {
        try {
            player.stop();
            player.close();
        } catch (Exception ex) {}
    }
}
