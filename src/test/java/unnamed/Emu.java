package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.app.Headless;

/**
 * Starts the client MIDlet headless in MicroEmulator, in the test's own class loader, so a test
 * reaches the running engine's parts directly. Each test class runs in its own JVM (see pom.xml).
 */
final class Emu {
    /**
     * Starts from aoho.jad, its lines overridden by the settings' lines of the same name, with the
     * MIDP-2.0 profile the emulator's window sets. The lobby request goes to the JVM's HTTP proxy
     * on loopback (port 1, closed, unless a test set its own), never to the address the jad names.
     */
    static EngineState start(String settings) throws Exception {
        // Set before the MIDlet starts so it reads the MIDP-2.0 profile.
        System.setProperty("microedition.profiles", "MIDP-2.0");
        // Only set when absent, so a proxy a test sets itself stands.
        if (System.getProperty("http.proxyHost") == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "1");
        }
        final File jad = File.createTempFile("aoho", ".jad");
        jad.deleteOnExit();
        final FileWriter out = new FileWriter(jad);
        // settings must be empty or end in a newline, or the first jad line joins its last line.
        out.write(settings);
        for (String line : Files.readAllLines(Paths.get("aoho.jad"))) {
            // The key includes its colon. A jad line without a colon yields an empty key, which is
            // always found, so that line is dropped.
            if (settings.indexOf(line.substring(0, line.indexOf(':') + 1)) == -1) {
                out.write(line + "\n");
            }
        }
        out.close();
        // The system class loader makes the MIDlet's classes the test's own, so statics like
        // EngineState.instance are shared.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(),
                "briradex.aohoc.bridge.platform.j2me.AOHOMidlet"});
        // Waits up to 5 s; if the engine has not started by then, null is returned.
        for (int i = 0; i < 100 && EngineState.instance == null; ++i) {
            Thread.sleep(50L);
        }
        return EngineState.instance;
    }

    /** A private field of Session (its status or its output stream), opened for the test. */
    static Field sessionField(String name) throws Exception {
        final Field field = Session.class.getDeclaredField(name);
        // Needed because the field is private.
        field.setAccessible(true);
        return field;
    }
}
