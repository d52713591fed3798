package unnamed;

import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Starts the client MIDlet headless in MicroEmulator, in the test's own class loader, so a test
 * reaches the running engine's parts directly. Each test class runs in its own JVM (see pom.xml).
 */
final class Emu {
    static EngineState start(String settings) throws Exception {
        final File jad = File.createTempFile("aoho", ".jad");
        jad.deleteOnExit();
        final FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: AOHO, , briradex.aohoc.bridge.platform.j2me.AOHOMidlet\nMIDlet-Name: AOHO\n"
                + "MIDlet-Vendor: test\nMIDlet-Version: 1.0\n" + settings);
        out.close();
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(),
                "briradex.aohoc.bridge.platform.j2me.AOHOMidlet"});
        for (int i = 0; i < 100 && EngineState.instance == null; ++i) {
            Thread.sleep(50L);
        }
        return EngineState.instance;
    }
}
