package unnamed;

/**
 * One signalled script run on a thread of its own (EngineState.runScripts): code 4 runs the next
 * queued stream, code 3 the promoted deferred one.
 */
final class ScriptRun implements Runnable {
    private final ScriptPlayer player;
    private final int code;

    ScriptRun(ScriptPlayer player, int code) {
        super();
        this.player = player;
        this.code = code;
    }

    public final void run() {
        // Any code other than 4 runs the pending script.
        if (this.code == 4) {
            this.player.runQueued();
        } else {
            this.player.runPending();
        }
    }
}
