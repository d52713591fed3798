package unnamed;

/**
 * Drives the engine: a loop thread runs tick() until stopped, and a RenderTask watchdog counts
 * stalls. Scripts run on threads of their own and wait for the loop's frames through nextFrame
 * and idle. The platform subclass supplies the drawing target, sizes and key names.
 */
public abstract class RenderThread implements Runnable {
    /**
     * Held across the surface commit and the draw of one frame.
     */
    public final Object paintLock = new Object();
    /**
     * False until the MIDlet first resumes; until then frames are rendered without flushing.
     */
    public boolean active;
    public EngineState state;
    public Canvas2 target;
    public int currentMode = -1;
    public boolean started;
    public long lastCheckTime = -1L;
    public int stallCount;
    public int scrollX;
    public int scrollY;
    private boolean stopped;
    private boolean dirty = true;
    private long startTime;
    private Thread watchdog;

    public abstract void tick();
    public abstract Canvas2 createBuffer();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract void exitApp();
    public abstract String getInputText();
    public abstract void initKeyMap(Event keyMap);
    public abstract String getKeyName(int keyCode);
    public abstract int getGameAction(int keyCode);

    /**
     * Starts the loop thread and its watchdog; the engine clock starts at 0 here.
     */
    public final void start() {
        // The clock is set before the loop thread starts, so the first frame's time is near 0.
        this.startTime = System.currentTimeMillis();
        this.started = true;
        new Thread(this).start();
        (this.watchdog = new Thread(new RenderTask(this))).start();
    }

    /**
     * A failing tick only loses its frame.
     */
    public final void run() {
        while (!this.stopped) {
            try {
                // Throwable also catches Errors such as OutOfMemoryError, so the loop keeps going.
                this.tick();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Advances the engine clock, starts the signalled scripts, ticks the map view in game (phase 3)
     * and draws the current view, then wakes the scripts waiting for a frame. Returns true when the
     * frame changed; outside the game the session's page is drawn every frame.
     */
    public final boolean renderFrame() {
        final EngineState engine = this.state;
        // Engine time is an int count of milliseconds, which wraps after about 24.8 days.
        engine.time = (int) (System.currentTimeMillis() - this.startTime);
        ++engine.frameNumber;
        engine.runScripts();
        final boolean inGame = engine.phase == 3;
        if (inGame) {
            engine.mapView.tick();
        }
        // While a script holds the map view's lock (drawing into its tile buffer, say), the frame
        // neither switches the screen's surface nor paints: the repaint stays due.
        final boolean changed = this.dirty && !engine.mapView.isLocked() || !inGame;
        if (changed) {
            // Clearing before the paint means a requestRepaint made during it still gets the next
            // frame.
            this.dirty = false;
            synchronized (this.paintLock) {
                engine.screen.commit();
                if (inGame) {
                    engine.mapView.render();
                } else {
                    engine.session.paint();
                }
            }
        }
        synchronized (this) {
            // Locks this to match the synchronized nextFrame.
            this.notifyAll();
        }
        return changed;
    }

    public final void requestRepaint() {
        this.dirty = true;
    }

    /**
     * Repaints everything, the map view's cached overlay text included.
     */
    public final void refresh() {
        this.state.mapView.forceRedraw = true;
        this.dirty = true;
    }

    /**
     * Restarts the watchdog's stall count.
     */
    public final void reset() {
        this.lastCheckTime = -1L;
        this.stallCount = 0;
    }

    /**
     * Waits until the loop has drawn a frame; a shown form or a pause holds it back.
     */
    public final synchronized void nextFrame() {
        final int frame = this.state.frameNumber;
        // The 20 ms wait bounds a missed notify, because frameNumber rises outside this lock. The
        // running check lets waiters leave once the engine stops.
        while (this.state.running && this.state.frameNumber == frame) {
            try {
                // An interrupt does not end the wait. Only a new frame or a stop does.
                this.wait(20L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * For a script waiting on engine flags: waits for the loop's next frame, which may set them.
     */
    public final void idle() {
        this.nextFrame();
    }

    /**
     * Waits 20 ms without drawing, for a value the server sends.
     */
    public final void sleepTick() {
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
        }
    }

    public final void stopLoop() {
        // The loop sees this only after its current tick ends.
        this.stopped = true;
    }

    /**
     * Drops the drawing target and closes the session's link, which ends its reader.
     */
    public final void releaseResources() {
        this.target = null;
        try {
            // Catching Exception also covers a session that never connected and has no link.
            this.state.session.link.close();
        } catch (Exception e) {
        }
    }

    public final boolean isStarted() {
        return this.started;
    }

    public final void shutdown() {
        this.started = false;
        // This stops only the watchdog. The loop thread runs until stopLoop.
        this.watchdog.interrupt();
    }

    public final boolean hasLifecycle() {
        return this.state != null;
    }

    /**
     * The engine takes the MIDlet's resume, pause and destroy.
     */
    public final EngineState getLifecycle() {
        return this.state;
    }
}
