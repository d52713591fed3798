/*
 * Exercises the media layer through scripted commands and direct calls. run() wraps each command
 * in opcode 46 inside a throwaway script 700 and runs it on the test thread. The first test loads,
 * plays, closes and queries a compressed WAV held in the resource store, capturing the session's
 * outgoing answers. The second test puts a call-recording Player proxy into a slot and checks the
 * exact call sequence each operation produces. The third turns off the static MIDP 2 flag and
 * checks that nothing reaches a player; the flag is restored afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.zip.DeflaterOutputStream;
import javax.microedition.media.Player;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.BeforeClass;
import org.junit.Test;
import briradex.aohoc.bridge.platform.j2me.AOHOMidlet;

/** Needs a sound line: the build points ALSA_CONFIG_PATH at stubs/asound.conf (null device). */
public class MediaTest {
    private static EngineState engine;
    private static MediaPlayer media;
    private static byte[] loadTrack; // media command 1: track 9 into channel 0 as audio/x-wav
    /**
     * JUnit 4 builds a new instance for each test, so every test starts with an empty call log.
     */
    private final StringBuffer calls = new StringBuffer();

    @BeforeClass
    public static void start() throws Exception {
        engine = Emu.start("");
        media = AppContext.mediaPlayer;
        // Track 9: the 12-byte resource header, then a zlib-compressed WAV (1 s of 8 kHz PCM).
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // The 12 zero bytes are the resource header, and the deflated WAV follows them in the same
        // record.
        record.write(new byte[12]);
        final DeflaterOutputStream zip = new DeflaterOutputStream(record);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]),
                new AudioFormat(8000f, 8, 1, false, false), 8000), AudioFileFormat.Type.WAVE, zip);
        zip.close();
        // Stores the record as kind 3, id 9, so that command 1's track 9 finds it without any
        // server traffic.
        engine.resources.put(3, 9, 1, record.toByteArray(), false);
        final DataOutputStream command = new DataOutputStream(record = new ByteArrayOutputStream());
        command.write(new byte[] {1, 0, 0, 9, 1});
        command.writeUTF("audio/x-wav");
        loadTrack = record.toByteArray();
    }

    /**
     * Each call overwrites script 700; the trailing zero byte ends the script after the last
     * command.
     */
    private static void run(byte[]... commands) throws Exception { // op 46 per command, on this thread
        final ByteArrayOutputStream script = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(script);
        out.writeShort(700);
        for (byte[] command : commands) {
            out.write(46);
            out.write(command);
        }
        out.write(0);
        engine.scriptPlayer.loadScript(script.toByteArray());
        engine.scriptPlayer.runScript(700, false);
    }

    /**
     * Each call is logged as its method name plus its first argument, if it has one. Methods
     * returning long get 0L so calls such as getMediaTime can unbox; every other method gets null.
     */
    private Player recorder() { // a player that records the calls made on it
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    calls.append(method.getName()).append(args == null ? "" : args[0]).append(' ');
                    return method.getReturnType() == long.class ? Long.valueOf(0L) : null;
                });
    }

    @Test
    public void aScriptLoadsPrefetchesPlaysPausesAndClosesACompressedWavTrack() throws Exception {
        run(new byte[] {0, 2}, loadTrack, loadTrack, new byte[] {8, 0}, new byte[] {5, 0, -1}); // the held record serves twice
        final Player player = (Player) media.players[0];
        assertEquals(9, media.playerIds[0]);
        assertEquals("audio/x-wav", player.getContentType());
        // Waits up to 2 s (100 × 20 ms) for the media time to advance, which shows that playback
        // has really started.
        for (int i = 0; i < 100 && player.getMediaTime() == 0L; ++i) {
            Thread.sleep(20L);
        }
        assertTrue(player.getMediaTime() > 0L);
        // From here on the log holds only listener events, so command 7 on channel 0 must yield
        // exactly one event, endOfMedia.
        player.addPlayerListener((p, event, data) -> calls.append(event));
        run(new byte[] {7, 0});
        for (int i = 0; i < 100 && calls.length() == 0; ++i) {
            Thread.sleep(20L);
        }
        assertEquals("endOfMedia", calls.toString());
        run(new byte[] {9});
        assertNull(media.players[0]);
        // commands 10 and 11 without a prefix answer the content types and protocols (requests 52, 53) under ""
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Swaps the session's output stream by reflection so the answers to commands 10 and 11 are
        // captured instead of sent.
        Emu.sessionField("out").set(engine.session, new DataOutputStream(sent));
        run(new byte[] {10, 0}, new byte[] {11, 0});
        final DataInputStream answers = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        for (int id = 52; id <= 53; ++id) {
            // Each captured message is an int length, a kind byte (21), then a payload made of the
            // request id and the answer string.
            final byte[] payload = new byte[answers.readInt()];
            assertEquals(21, answers.readByte());
            answers.readFully(payload);
            final DataInputStream answer = new DataInputStream(new ByteArrayInputStream(payload));
            assertEquals(id, answer.readShort());
            assertEquals("", answer.readUTF());
        }
    }

    @Test
    public void stopRewindsPauseKeepsThePlaceAndCloseEmptiesTheSlot() {
        media.init(2);
        media.players[1] = recorder();
        media.playerIds[1] = 5;
        media.play(1, 3);
        media.pause(1);
        media.load(1, 5, new byte[0], "audio/x-wav");
        // The expected log reads as follows: play sets the loop count and starts; pause only
        // stops; loading the id the slot already holds, stopAll and closePlayer each stop and
        // rewind to 0; prefetchPlayer prefetches.
        media.stopAll();
        assertTrue(media.prefetchPlayer(1));
        media.closePlayer(1);
        assertEquals("setLoopCount3 start stop stop setMediaTime0 stop setMediaTime0 prefetch "
                + "stop setMediaTime0 close ", calls.toString());
        assertNull(media.players[1]);
        // Once the slot is emptied, prefetching reports false.
        assertFalse(media.prefetchPlayer(1));
    }

    @Test
    public void withoutMidp2EveryCallDoesNothing() throws Exception {
        AOHOMidlet.midp2Supported = false;
        try {
            run(new byte[] {0, 2}, loadTrack);
            assertNull(media.players[0]);
            media.players[1] = recorder();
            run(new byte[] {5, 1, 1}, new byte[] {7, 1}, new byte[] {3, 1}, new byte[] {4}, new byte[] {9});
            assertFalse(media.prefetchPlayer(1));
            assertEquals("", calls.toString());
            assertNull(media.getSupportedContentTypes(null));
            assertNull(media.getSupportedProtocols(null));
        } finally {
            // The flag is static and shared by every test, so it is restored even if an assertion
            // fails.
            AOHOMidlet.midp2Supported = true;
        }
    }
}
