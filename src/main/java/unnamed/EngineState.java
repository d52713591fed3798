package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The engine hub: holds the parts (screen, session, map view, caches, script player, loop), the
 * engine clock and the shared flag words.
 */
public final class EngineState {
    /**
     * Set by AppContext.start.
     */
    public static EngineState instance;

    public Screen screen;
    public Session session;
    public ClickListener mapView;
    public ResourceCache cache;
    public RecordStoreBase archive;
    public ScriptPlayer scriptPlayer;
    public RenderThread renderThread;
    public ResourceTable resources;
    public Settings config;
    public KeyInput keyInput;

    public int time;
    public int frameNumber;
    public int flags;
    /** Key bits (KeyInput) the map takes; taps on the map need one of 0x7C000. */
    public int inputFlags;
    /** True while the engine runs; every script and script wait ends when it goes false. */
    public boolean running = true;
    public int waitValue;
    public Object extra;
    public Menu activeMenu;
    /**
     * Map view touch areas, read with the settings (loadState): soft key buttons 1 and 2 and the
     * soft key region, as x, y, w, h at 0, 4 and 8; empty until set.
     */
    public short[] touchBounds = new short[12];
    /**
     * Map view actions: [2] script for a tap on the current cell, [3] script
     * for the region (on a dialog: 0x4000 | its id) and [4] the dialog's script.
     */
    public short[] softKeys;
    /**
     * 0 starting, 1 status line (no server list, disconnected), 2 server list, 3 in game, 6 leaves
     * the application; keys count from 2 on.
     */
    public int phase;
    public boolean started;
    public boolean paused;
    public long lastInputTime;
    public long idleSince;

    public final Session getSession() {
        return this.session;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final void setFlags(final int bits) {
        // setFlags ORs bits in and clearFlags ANDs with a mask. Example: flags 0b1011 and
        // clearFlags(~0b0010) leave 0b1001.
        this.flags |= bits;
    }

    /**
     * Callers pass the complement of the bits to drop.
     */
    public final void clearFlags(final int mask) {
        this.flags &= mask;
    }

    /** Script runs signalled and not yet started (codes 4 and 3), for runScripts. */
    private int queuedRuns;
    private int pendingRuns;
    private final Vector timers = new Vector();

    /**
     * The loaded font with this id, waiting while it loads; null when no slot holds it.
     */
    public final ItemLoader getFont(final int fontId) {
        final int slot = this.cache.indexOfFont(fontId);
        return slot == -1 ? null : this.cache.getFont(slot);
    }

    /**
     * Code 4: a stream was queued (ScriptPlayer.runQueued); code 3: a deferred stream was promoted
     * (runPending). runScripts starts each once per signal.
     */
    public final synchronized void signal(final int code) {
        // Other codes are ignored.
        if (code == 4) {
            ++this.queuedRuns;
        } else if (code == 3) {
            ++this.pendingRuns;
        }
    }

    /**
     * The render loop calls this once per frame: it promotes a deferred stream when the map is
     * idle, starts each stream signalled before this frame on a thread of its own (a waiting
     * script holds back neither the loop nor the other scripts) and fires due timers.
     */
    public final void runScripts() {
        this.scriptPlayer.promoteDeferred();
        int queued;
        int pending;
        // The counters are taken and zeroed under the lock, so a signal that comes in while
        // threads start counts for the next frame.
        synchronized (this) {
            queued = this.queuedRuns;
            pending = this.pendingRuns;
            this.queuedRuns = 0;
            this.pendingRuns = 0;
        }
        while (queued-- > 0) {
            // One thread per signal.
            new Thread(new ScriptRun(this.scriptPlayer, 4)).start();
        }
        while (pending-- > 0) {
            new Thread(new ScriptRun(this.scriptPlayer, 3)).start();
        }
        // Runs backwards so that removeElementAt does not skip the next timer.
        for (int i = this.timers.size() - 1; i >= 0; --i) {
            final ScriptTimer timer = (ScriptTimer) this.timers.elementAt(i);
            // Compares the difference, so the test still holds when time wraps past
            // Integer.MAX_VALUE.
            if (this.time - timer.dueTime >= 0) {
                // Moves on from the old due time, not from now. A timer more than one interval
                // late fires again on the next frame.
                timer.dueTime += timer.interval;
                // A one-shot timer goes after its first firing, and a repeating one when count
                // reaches 0. A count that starts at 0 or below never reaches 0, so that timer
                // keeps firing.
                if (!timer.repeat || --timer.count == 0) {
                    this.timers.removeElementAt(i);
                }
                this.startScript(timer.scriptId);
            }
        }
    }

    /**
     * A script jumping to -1 finishes the engine: running goes false.
     */
    public final void setFinished(final boolean finished) {
        this.running = !finished;
    }

    /**
     * Sets the phase; phase 6 leaves the application.
     */
    public final void setPhase(final int phase) {
        this.phase = phase;
        if (phase == 6) {
            this.renderThread.exitApp();
        }
    }

    /**
     * Runs the script on a thread of its own from the next frame on.
     */
    public final void startScript(final int scriptId) {
        try {
            // An IOException is dropped: a script that cannot be read does not run.
            this.scriptPlayer.runScript(scriptId, true);
        } catch (IOException ignored) {
        }
    }

    /**
     * Opcode 122: a block (GameMode.readByteArray) holding a script (short id, then opcodes) that
     * runs once the map is idle.
     */
    public final void pushStream(final DataInputStream in) throws IOException {
        // The block is copied out whole, so the script reads only its own bytes and not the rest
        // of the message.
        this.scriptPlayer.deferStream(new DataInputStream(new ByteArrayInputStream(GameMode.readByteArray(in))));
    }

    /**
     * Opcode 123: the server's engine settings, in the format Settings.load reads, then the input
     * flags (int), soft key actions and touch bounds (short arrays).
     */
    public final void loadState(final DataInputStream in) throws IOException {
        this.config.load(in);
        this.inputFlags = in.readInt();
        this.softKeys = GameMode.readShortArray(in);
        // Replaced by whatever length the server sends; GameMode.inRect reads four values from an
        // offset.
        this.touchBounds = GameMode.readShortArray(in);
    }

    /**
     * Opcode 101: sets the script's timer, replacing the one set before.
     */
    public final void setTimer(final ScriptTimer timer, final int scriptId) {
        timer.scriptId = scriptId;
        // Removes every timer with this script id; the new timer is then added last.
        for (int i = this.timers.size() - 1; i >= 0; --i) {
            if (((ScriptTimer) this.timers.elementAt(i)).scriptId == scriptId) {
                this.timers.removeElementAt(i);
            }
        }
        this.timers.addElement(timer);
    }

    /**
     * Key bits pressed since the last poll.
     */
    public final int pollKeys() {
        // Reading clears the bits, so each press reaches one poll.
        final int keys = this.keyInput.pressed;
        this.keyInput.pressed = 0;
        return keys;
    }

    /**
     * Releases every key, the key code waiting for the message box included.
     */
    public final void resetState() {
        // Drops only the KeyInput.KEYS bits from flags; the other flags stay.
        this.clearFlags(~KeyInput.KEYS);
        this.keyInput.pressed = 0;
        this.keyInput.lastKeyCode = 0;
    }

    /**
     * The map view is back from a dialog (scriptId is the closing script): everything is repainted,
     * the cached overlay text included.
     */
    public final void restoreState(final int scriptId) {
        this.renderThread.refresh();
    }

    /**
     * Ends the scripts and the render loop.
     */
    public final void dispose() {
        // running goes false first, so scripts end before the loop stops.
        this.setFinished(true);
        this.renderThread.stopLoop();
        this.renderThread.shutdown();
    }

    /**
     * MIDlet lifecycle, through RenderThread.getLifecycle.
     */
    public final void resume() {
        this.paused = false;
        this.setActive(true);
    }

    public final void pause() {
        // Only marks the state paused; renderThread.active is left as it was.
        this.paused = true;
    }

    public final void setActive(final boolean active) {
        this.renderThread.active = active;
    }

    /**
     * Profiling hook; a start of Long.MAX_VALUE means no mark was set. Nothing is recorded.
     */
    public static void recordTime(final int id, final long start) {
    }
}
