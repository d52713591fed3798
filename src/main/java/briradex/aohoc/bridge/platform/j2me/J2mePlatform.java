package briradex.aohoc.bridge.platform.j2me;

import java.io.IOException;
import java.io.InputStream;

import unnamed.Messenger;

public class J2mePlatform extends Messenger {
    public J2mePlatform() {
        // Level fixed to 1 for this platform.
        this.level = 1;
    }

    public final void platformRequest(final String s) throws IOException {
        AOHOMidlet.instance.platformRequest(s);
    }

    public final String getAppProperty(final String s) {
        return AOHOMidlet.instance.getAppProperty(s);
    }

    public final boolean isAvailable() {
        return true;
    }

    public final InputStream openResource(final String s) {
        // The leading slash makes the name absolute from the archive root.
        return Runtime.getRuntime().getClass().getResourceAsStream("/" + s);
    }

    public final String getName() {
        return "J2ME";
    }
}
