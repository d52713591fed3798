package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
    /**
     * The host starts the MIDlet, which starts the engine loop; pause and resume reach the engine,
     * and destroy stops the loop, closes the link and clears the context.
     */
    @Test
    public void theMidletStartsTheLoopAndTheHostPausesAndDestroysIt() throws Exception {
        final EngineState engine = Emu.start("");
        final int frame = engine.frameNumber;
        // Half a second gives the loop time to advance the frame counter.
        Thread.sleep(500L);
        assertTrue(engine.frameNumber > frame);
        final RenderThread loop = AppContext.instance.getRenderThread();
        assertTrue(loop.isStarted() && loop.active);
        final MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertTrue(engine.paused);
        host.startApp();
        assertFalse(engine.paused);
        host.destroyApp(true);
        assertNull(AppContext.instance);
        assertFalse(loop.isStarted());
        // The 200 ms let a frame already under way finish. The counter must then stay still for
        // 300 ms.
        Thread.sleep(200L);
        final int last = engine.frameNumber;
        Thread.sleep(300L);
        assertEquals(last, engine.frameNumber);
    }
}
