package briradex.aohoc.bridge.platform.j2me;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.GameMode;
import unnamed.MediaPlayer;

public class J2meMediaPlayer extends MediaPlayer {
    public final void init(final int n) {
        // closeAll runs on the old array, so the first init needs players already set.
        this.closeAll();
        this.players = new Object[n];
        // Player ids start at -1 so no id matches before a load.
        this.playerIds = GameMode.newArray(null, n, -1);
    }

    public final void load(final int n, final int n2, final byte[] array, final String s) {
        if (!AOHOMidlet.midp2Supported) {
            return;
        }
        // Reloading the same id into a loaded slot only stops and rewinds it rather than
        // recreating the player.
        if (this.isLoaded(n) && this.playerIds[n] == n2) {
            this.stopPlayer(n);
            return;
        }
        this.closePlayer(n);
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        try {
            try {
                // If creation fails the slot stays null, prefetch then throws and the outer catch
                // drops it silently.
                this.players[n] = Manager.createPlayer(byteArrayInputStream, s);
                this.playerIds[n] = n2;
            } catch (Throwable t) {}
            ((Player) this.players[n]).prefetch();
        } catch (Throwable t2) {}
        try {
            byteArrayInputStream.close();
            // Each media call here frees memory eagerly, trading speed for heap room on small
            // devices.
            System.gc();
        } catch (Throwable t3) {}
    }

    public final void closeAll() {
        for (int i = 0; i < this.players.length; ++i) {
            this.closePlayer(i);
        }
    }

    /**
     * Stops first, then closes and clears the slot; closing an empty slot does nothing.
     */
    public final void closePlayer(final int n) {
        if (!AOHOMidlet.midp2Supported) {
            return;
        }
        this.stopPlayer(n);
        if (this.isLoaded(n)) {
            try {
                ((Player) this.players[n]).close();
            } catch (Throwable t) {}
            this.players[n] = null;
            System.gc();
        }
    }

    /**
     * loopCount goes to Player.setLoopCount, where -1 loops forever and 0 is rejected.
     */
    public final void play(final int n, final int loopCount) {
        if (!AOHOMidlet.midp2Supported) {
            return;
        }
        if (this.isLoaded(n)) {
            try {
                System.gc();
                ((Player) this.players[n]).setLoopCount(loopCount);
                ((Player) this.players[n]).start();
            } catch (Throwable t) {}
        }
    }

    public final void stopAll() {
        for (int i = 0; i < this.players.length; ++i) {
            this.stopPlayer(i);
        }
    }

    // Stops the player and rewinds it to the start.
    public final void stopPlayer(final int n) {
        if (!AOHOMidlet.midp2Supported) {
            return;
        }
        if (this.isLoaded(n)) {
            try {
                ((Player) this.players[n]).stop();
                ((Player) this.players[n]).setMediaTime(0L);
                System.gc();
            } catch (Throwable t) {}
        }
    }

    /**
     * Unlike stopPlayer, the media time is kept so playback resumes where it stopped.
     */
    public final void pause(final int n) {
        if (!AOHOMidlet.midp2Supported) {
            return;
        }
        if (this.isLoaded(n)) {
            try {
                ((Player) this.players[n]).stop();
                System.gc();
            } catch (Throwable t) {}
        }
    }

    private boolean isLoaded(final int n) {
        return AOHOMidlet.midp2Supported && this.players[n] != null;
    }

    /**
     * Null both without MIDP 2 support and on any error.
     */
    public final String[] getSupportedContentTypes(final String s) {
        if (!AOHOMidlet.midp2Supported) {
            return null;
        }
        try {
            return Manager.getSupportedContentTypes(s);
        } catch (Throwable t) {
            return null;
        }
    }

    public final String[] getSupportedProtocols(final String s) {
        if (!AOHOMidlet.midp2Supported) {
            return null;
        }
        try {
            return Manager.getSupportedProtocols(s);
        } catch (Throwable t) {
            return null;
        }
    }

    public final boolean prefetchPlayer(final int n) {
        if (!AOHOMidlet.midp2Supported) {
            return false;
        }
        if (!this.isLoaded(n)) {
            return false;
        }
        try {
            ((Player) this.players[n]).prefetch();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
