package unnamed;

final class RenderTask implements Runnable {
    private final RenderThread watchdog;

    RenderTask(RenderThread watchdog) {
        super();
        this.watchdog = watchdog;
    }

    /**
     * Checks about once a second while started. A gap of 2500 ms or more since the previous check
     * counts one in frameCount. Interruption ends the loop.
     */
    public final void run() {
        try {
            while (watchdog.started) {
                // -1 marks the first pass, giving that pass a delta of zero.
                if (watchdog.lastTime == -1L) {
                    watchdog.lastTime = System.currentTimeMillis();
                }
                long now = System.currentTimeMillis();
                long delta = now - watchdog.lastTime;
                watchdog.lastTime = now;
                // A negative delta from the clock stepping back is not counted and the sleep is
                // skipped.
                if (delta >= 0L) {
                    if (delta >= 2500L) {
                        watchdog.frameCount++;
                    }
                    Thread.sleep(1000L);
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
