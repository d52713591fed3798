package unnamed;

/**
 * A timer set by opcode 101: runs its script delay ms (engine time) after it was set and, when
 * repeating, again every interval ms, count runs in all (0 or less: until replaced).
 * EngineState.setTimer keeps one per script; EngineState.runScripts fires it.
 */
public final class ScriptTimer {

   int scriptId;
   int dueTime;
   int interval;
   boolean repeat;
   int count;

   public ScriptTimer(EngineState engine, int delay, int interval, boolean repeat, short count) {
      // The delay counts from engine time at construction: time 5000 with delay 300 is due at
      // 5300.
      this.dueTime = engine.time + delay;
      this.interval = interval;
      this.repeat = repeat;
      this.count = count;
   }
}
