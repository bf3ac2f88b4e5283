/*
 * Plays looping MIDI resources through one MMAPI Player at a time. The shared static musicVolume
 * acts as switch and level: while it is 0 or less, play and load do nothing beyond recording the
 * resource, so resume can load it later. play, replay and resume create a Player when needed and
 * start it through startWithVolume, which sets the volume first; close stops and releases it.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer
{
    private Player player;
    public static int musicVolume = 0;
    private static int defaultVolume = 20;
    String currentResource;
    String currentMimeType;

    public final void play(String resource) {

        if (musicVolume <= 0) {
            return;
        }
        // A new Player is built only when the resource changes or none exists, so repeated play
        // calls with the same track do not reload it.
        if (this.currentResource == null || !this.currentResource.equals(resource) || this.player == null) {
            this.load(resource, "audio/midi");
        }

        // A track already playing (Player.STARTED) is not restarted.
        if (this.player != null && this.player.getState() != Player.STARTED) {
            this.startWithVolume();
        }
    }

    public final void replay(String resource) {
        // Stopping first lets the state check below start the existing Player again even if it was
        // playing.
        this.stop();
        if (this.currentResource == null || !this.currentResource.equals(resource) || this.player == null) {
            this.load(resource, "audio/midi");
        }

        if (this.player != null && this.player.getState() != Player.STARTED) {
            this.startWithVolume();
        }
    }

    public final void release() {
        this.close();
    }

    public final void resume() {
        // Reloads on every call, closing any existing Player first.
        if (this.currentResource != null) {
            this.load(this.currentResource, "audio/midi");
        }

        if (this.player != null && this.player.getState() != Player.STARTED) {
            this.startWithVolume();
        }
    }

    public final void startWithVolume() {
        try {
            if (this.player != null && musicVolume > 0) {
                ((VolumeControl)((Controllable)this.player).getControl("VolumeControl")).setLevel(musicVolume);
                this.player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void load(String resource, String mimeType) {
        try {
            this.currentResource = resource;
            this.currentMimeType = mimeType;
            if (musicVolume <= 0) {
                return;
            }

            this.close();
            this.player = Manager.createPlayer(WarFire.instance.getClass().getResourceAsStream(resource), mimeType);
            // A loop count of -1 repeats the track without end; realize and prefetch acquire
            // resources now so start has less to do.
            this.player.setLoopCount(-1);
            this.player.realize();
            this.player.prefetch();
        } catch (Exception e) {
            System.out.println("erro: initMusic+" + e.getMessage());
        }

    }

    public final void stop() {
        try {
            if (this.player != null) {
                this.player.stop();
            }
        } catch (Exception e) {
        }

    }

    public final void close() {
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.close();
                this.player = null;
            } catch (Exception e) {
            }
        }

    }

    /**
     * Requires a loaded Player.
     */
    public final int getState() {
        return this.player.getState();
    }
}
