/*
 * Runs one step of the frame loop on the MIDP canvas, paces it with sleeps, and exposes canvas
 * size, graphics, key and text-input helpers to the shared render thread. tick chooses between
 * drawing immediately, drawing with a flush, or idling, based on the active flag, canvas
 * readiness, state.phase and the paused flag. Most helpers read GameView.instance and give neutral
 * values while it is null. exitApp releases the game's resources and ends the MIDlet.
 */
package briradex.aohoc.bridge.platform.j2me;

import unnamed.AppContext;
import unnamed.Event;
import unnamed.Canvas2;
import unnamed.GameView;
import unnamed.GraphicsWrapper;
import unnamed.RenderThread;

public class J2meGameLoop extends RenderThread {
    public final void tick() {
        try {
            // An inactive loop still renders, but it neither flushes to the screen nor sleeps.
            if (!this.active) {
                this.renderFrame();
            } else if (AppContext.instance.isCanvasReady()) {
                // Outside phase 3, each frame is drawn, flushed and followed by a fixed 25 ms
                // sleep.
                if (this.state.phase != 3) {
                    this.renderFrame();
                    GameView.instance.flushGraphics();
                    Thread.sleep(25L);
                } else {
                    boolean drawn = false;
                    if (!this.state.paused) {
                        // When another displayable is on screen, such as the input Form from
                        // J2meInputProcessor.showForm, the state is reset and the loop waits 100
                        // ms without drawing.
                        if (AOHOMidlet.display.getCurrent() != GameView.instance) {
                            this.state.resetState();
                            Thread.sleep(100L);
                            return;
                        }
                        drawn = this.renderFrame();
                    }
                    // Only a frame that renderFrame reports as drawn is flushed, and it is
                    // followed by a 1 ms sleep. A paused or undrawn frame sleeps 20 ms, which
                    // lowers the idle rate.
                    if (drawn) {
                        GameView.instance.flushGraphics();
                        Thread.sleep(1L);
                    } else {
                        Thread.sleep(20L);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The graphics of the canvas are wrapped once and cached in target, so later calls return the
     * same wrapper. The result is null until the canvas exists.
     */
    public final Canvas2 createBuffer() {
        if (GameView.instance == null) {
            return null;
        }
        if (this.target == null) {
            this.target = new GraphicsWrapper(GameView.instance.getGraphics());
        }
        return this.target;
    }

    /**
     * The size is 0 while no canvas exists.
     */
    public final int getWidth() {
        if (GameView.instance == null) {
            return 0;
        }
        return GameView.instance.getWidth();
    }

    public final int getHeight() {
        if (GameView.instance == null) {
            return 0;
        }
        return GameView.instance.getHeight();
    }

    /**
     * Releases state, media, socket and store, then ends the MIDlet; any exception is swallowed,
     * so the release may stop partway, but the MIDlet still ends.
     */
    public final void exitApp() {
        try {
            this.state.dispose();
            AppContext.mediaPlayer.closeAll();
            // The session link may be absent, and close is only called when it is set.
            if (this.state.session.link != null) {
                this.state.session.link.close();
            }
            AppContext.messenger.flush();
        } catch (Exception ex) {
        } finally {
            AOHOMidlet.instance.notifyDestroyed();
        }
    }

    /**
     * This returns an empty string once the input field has been dropped. J2meInputProcessor.reset
     * reads it before it nulls the field.
     */
    public final String getInputText() {
        if (GameView.inputField == null) {
            return "";
        }
        return GameView.inputField.getString();
    }

    public final void initKeyMap(final Event keyMap) {
        GameView.instance.initKeyMap(keyMap);
    }

    /**
     * Any failure from the canvas, including a missing instance, gives an empty name.
     */
    public final String getKeyName(final int keyCode) {
        try {
            return GameView.instance.getKeyName(keyCode);
        } catch (Throwable t) {
            return "";
        }
    }

    public final int getGameAction(final int keyCode) {
        return GameView.instance.getGameAction(keyCode);
    }

    // Rethrows any throwable unchecked, so tick() needs no throws clause.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
