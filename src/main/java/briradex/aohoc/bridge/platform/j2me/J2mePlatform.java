/*
 * Maps the Messenger platform calls onto the running MIDlet and the class-path resources in the
 * jar.
 */
package briradex.aohoc.bridge.platform.j2me;

import java.io.IOException;
import java.io.InputStream;

import unnamed.Messenger;

public class J2mePlatform extends Messenger {
    public J2mePlatform() {
        // Render mode fixed to 1 for this platform.
        this.renderMode = 1;
    }

    public final void platformRequest(final String url) throws IOException {
        AOHOMidlet.instance.platformRequest(url);
    }

    public final String getAppProperty(final String name) {
        return AOHOMidlet.instance.getAppProperty(name);
    }

    public final boolean isAvailable() {
        // The platform always reports itself as available.
        return true;
    }

    public final InputStream openResource(final String name) {
        // A leading "/" is added so the name resolves from the jar root. For example, "data.bin"
        // looks up "/data.bin".
        return Runtime.getRuntime().getClass().getResourceAsStream("/" + name);
    }

    public final String getName() {
        return "J2ME";
    }
}
