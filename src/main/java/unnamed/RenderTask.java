package unnamed;

final class RenderTask implements Runnable {
    private final RenderThread loop;

    RenderTask(RenderThread loop) {
        super();
        this.loop = loop;
    }

    /**
     * Checks about once a second while started. A gap of 2500 ms or more since the previous check
     * counts one in stallCount. Interruption ends the loop.
     */
    public final void run() {
        try {
            while (loop.started) {
                // -1 marks the first pass, giving that pass a delta of zero.
                if (loop.lastCheckTime == -1L) {
                    loop.lastCheckTime = System.currentTimeMillis();
                }
                long now = System.currentTimeMillis();
                long delta = now - loop.lastCheckTime;
                loop.lastCheckTime = now;
                // A negative delta from the clock stepping back is not counted and the sleep is
                // skipped.
                if (delta >= 0L) {
                    if (delta >= 2500L) {
                        loop.stallCount++;
                    }
                    Thread.sleep(1000L);
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
