/*
 * Answers whether the GameView canvas exists yet and makes it the current display;
 * J2meGameLoop.tick checks isCanvasReady before drawing.
 */
package briradex.aohoc.bridge.platform.j2me;

import javax.microedition.lcdui.Display;

import unnamed.AppContext;
import unnamed.GameView;

public class J2meAppManager extends AppContext {
    public final boolean isCanvasReady() {
        return GameView.instance != null;
    }

    public final void showCanvas() {
        Display.getDisplay(AOHOMidlet.instance).setCurrent(GameView.instance);
    }
}
