/*
 * Keeps a fixed number of MMAPI players in slots, each slot having a parallel id, and plays sound
 * data from byte arrays. init sizes both arrays, load creates and prefetches a player for a slot,
 * and play, pause, stop and close act on one slot or on all of them. Every operation does nothing,
 * or returns null or false, when the device lacks MIDP 2. Player errors are caught and dropped, so
 * a failed call leaves the slot as it was.
 */
package briradex.aohoc.bridge.platform.j2me;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.GameMode;
import unnamed.MediaPlayer;

public class J2meMediaPlayer extends MediaPlayer {
    public final void init(final int count) {
        // Players from the previous set of slots are closed before the arrays are replaced.
        // closeAll reads players.length, so players must already be set when init runs.
        this.closeAll();
        this.players = new Object[count];
        this.playerIds = GameMode.fillInts(null, count, -1);
    }

    public final void load(final int slot, final int id, final byte[] data, final String contentType) {
        if (!AOHOMidlet.midp2Supported) {
            return;
        }
        // Reloading the id a slot already holds only stops and rewinds it. For example, load(2, 7,
        // ...) called twice creates one player, and the second call just rewinds slot 2.
        if (this.isLoaded(slot) && this.playerIds[slot] == id) {
            this.stopPlayer(slot);
            return;
        }
        // A different id first closes the old player, so each slot never holds more than one.
        this.closePlayer(slot);
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        try {
            try {
                this.players[slot] = Manager.createPlayer(byteArrayInputStream, contentType);
                // The id is recorded only after createPlayer succeeds.
                this.playerIds[slot] = id;
            } catch (Throwable t) {}
            ((Player) this.players[slot]).prefetch();
        } catch (Throwable t2) {}
        try {
            // The stream is closed after prefetch, once the player has read the data.
            byteArrayInputStream.close();
            System.gc();
        } catch (Throwable t3) {}
    }

    public final void closeAll() {
        for (int i = 0; i < this.players.length; ++i) {
            this.closePlayer(i);
        }
    }

    public final void closePlayer(final int slot) {
        if (!AOHOMidlet.midp2Supported) {
            return;
        }
        // The player is stopped and rewound before it is closed.
        this.stopPlayer(slot);
        if (this.isLoaded(slot)) {
            try {
                ((Player) this.players[slot]).close();
            } catch (Throwable t) {}
            // Clearing the slot makes isLoaded false, so later play or stop calls on it do
            // nothing.
            this.players[slot] = null;
            System.gc();
        }
    }

    /**
     * loopCount goes to Player.setLoopCount, where -1 loops without end. MMAPI rejects 0 with an
     * exception, which the catch below drops.
     */
    public final void play(final int slot, final int loopCount) {
        if (!AOHOMidlet.midp2Supported) {
            return;
        }
        if (this.isLoaded(slot)) {
            try {
                System.gc();
                ((Player) this.players[slot]).setLoopCount(loopCount);
                ((Player) this.players[slot]).start();
            } catch (Throwable t) {}
        }
    }

    public final void stopAll() {
        for (int i = 0; i < this.players.length; ++i) {
            this.stopPlayer(i);
        }
    }

    // Stops the player and rewinds it to the start.
    public final void stopPlayer(final int slot) {
        if (!AOHOMidlet.midp2Supported) {
            return;
        }
        if (this.isLoaded(slot)) {
            try {
                ((Player) this.players[slot]).stop();
                ((Player) this.players[slot]).setMediaTime(0L);
                System.gc();
            } catch (Throwable t) {}
        }
    }

    /**
     * Unlike stopPlayer, this leaves the media time as it is, so play continues from the same
     * point.
     */
    public final void pause(final int slot) {
        if (!AOHOMidlet.midp2Supported) {
            return;
        }
        if (this.isLoaded(slot)) {
            try {
                ((Player) this.players[slot]).stop();
                System.gc();
            } catch (Throwable t) {}
        }
    }

    /**
     * A slot counts as loaded only on MIDP 2 and with a player present.
     */
    private boolean isLoaded(final int slot) {
        return AOHOMidlet.midp2Supported && this.players[slot] != null;
    }

    /**
     * A null result means either no MIDP 2 or a failed query; the caller cannot tell these apart.
     */
    public final String[] getSupportedContentTypes(final String protocol) {
        if (!AOHOMidlet.midp2Supported) {
            return null;
        }
        try {
            return Manager.getSupportedContentTypes(protocol);
        } catch (Throwable t) {
            return null;
        }
    }

    public final String[] getSupportedProtocols(final String contentType) {
        if (!AOHOMidlet.midp2Supported) {
            return null;
        }
        try {
            return Manager.getSupportedProtocols(contentType);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The result is true only when the slot holds a player and prefetch succeeded.
     */
    public final boolean prefetchPlayer(final int slot) {
        if (!AOHOMidlet.midp2Supported) {
            return false;
        }
        if (!this.isLoaded(slot)) {
            return false;
        }
        try {
            ((Player) this.players[slot]).prefetch();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
