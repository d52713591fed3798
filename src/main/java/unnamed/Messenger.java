package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Platform services: descriptor properties, resources and the platform request. renderMode 0 skips
 * the script draw offsets and caches overlay text.
 */
public abstract class Messenger {
    public int renderMode;

    public final int getMode() {
        return this.renderMode;
    }

    public abstract void platformRequest(String url) throws IOException;
    public abstract String getAppProperty(String name);
    public abstract boolean isAvailable();
    public abstract InputStream openResource(String name);
    public abstract String getName();

    /**
     * Flushes the console output the platform logs to.
     */
    public final void flush() {
        // Only System.out is flushed.
        System.out.flush();
    }
}
