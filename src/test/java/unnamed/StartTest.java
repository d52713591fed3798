package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsTheEngineAndItsLoopRuns() throws Exception {
        final EngineState engine = Emu.start("");
        final int frame = engine.frameNumber;
        Thread.sleep(500L);
        assertTrue(engine.frameNumber > frame);
        assertTrue(AppContext.instance.getRenderThread().isStarted());
    }
}
