/*
 * Bootstraps the game when the MIDlet is constructed and maps the MIDP lifecycle onto it. The
 * constructor builds the service container and publishes its services as static fields on
 * AppContext. It also records whether the device reports a MIDP 2 profile, shows the GameView
 * canvas and starts the context. startApp and pauseApp forward resume and pause to the render
 * thread's lifecycle, with log lines around each call. destroyApp tears down every render thread
 * slot and drops the context instance.
 */
package briradex.aohoc.bridge.platform.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppContext;
import unnamed.GameView;
import unnamed.ImageFactory;
import unnamed.MediaPlayer;
import unnamed.Messenger;
import unnamed.Connector2;
import unnamed.RenderThread;
import unnamed.ServiceContainer;

public class AOHOMidlet extends MIDlet {
    public static AOHOMidlet instance;
    public static Display display;
    public static boolean midp2Supported;

    public AOHOMidlet() {
        instance = this;
        AppContext.container = new ServiceContainer(1);
        AppContext.instance = (AppContext) AppContext.container.get(1);
        AppContext.messenger = (Messenger) AppContext.container.get(0);
        AppContext.imageFactory = (ImageFactory) AppContext.container.get(ServiceContainer.IMAGE_FACTORY);
        AppContext.mediaPlayer = (MediaPlayer) AppContext.container.get(ServiceContainer.MEDIA_PLAYER);
        AppContext.connector = (Connector2) AppContext.container.get(ServiceContainer.CONNECTOR);
        // The profile test is a plain substring check, so any "2" in the property counts.
        // "MIDP-2.0" gives true, while "MIDP-1.0" or a missing property gives false;
        // J2meMediaPlayer skips all audio when this is false.
        final String property = System.getProperty("microedition.profiles");
        AOHOMidlet.midp2Supported = (property != null && property.indexOf("2") != -1);
        AOHOMidlet.display = Display.getDisplay(this);
        // The canvas becomes current before the context starts, so GameView.instance exists by the
        // time the render loop asks isCanvasReady.
        AOHOMidlet.display.setCurrent(new GameView());
        // This runs last, after every static service field above has been assigned.
        AppContext.instance.start();
    }

    protected void startApp() {
        final AppContext context = AppContext.instance;
        System.out.println("   ######### AOHAppManager.onResumeApp() : BEGIN");
        context.getRenderThread().getLifecycle().resume();
        System.out.println("   ######### AOHAppManager.onResumeApp() : END");
    }

    protected void pauseApp() {
        final AppContext context = AppContext.instance;
        System.out.println("   ######### AOHAppManager.onPauseApp() : BEGIN");
        context.getRenderThread().getLifecycle().pause();
        System.out.println("   ######### AOHAppManager.onPauseApp() : END");
    }

    protected void destroyApp(final boolean unconditional) {
        final AppContext context = AppContext.instance;
        System.out.println("   ######### AOHAppManager.onDestroyApp() : BEGIN");
        // Every slot is visited and empty ones are skipped. Each live thread is stopped, releases
        // its resources, is shut down only if it was started, and has its lifecycle deactivated,
        // in that order.
        for (int i = 0; i < context.renderThreads.length; ++i) {
            final RenderThread thread;
            if ((thread = context.renderThreads[i]) != null) {
                System.out.println("       ======> AOHAppManager.onDestroyApp() : destroy loop with index=" + i);
                thread.stopLoop();
                thread.releaseResources();
                if (thread.isStarted()) {
                    thread.shutdown();
                }
                if (thread.hasLifecycle()) {
                    thread.getLifecycle().setActive(false);
                }
                // The slot is cleared so the thread object is no longer referenced from the
                // context.
                context.renderThreads[i] = null;
            }
        }
        System.out.println("       ======> AOHAppManager.onDestroyApp() : set '_instance' to null");
        // After this, code that reads AppContext.instance sees null;
        // J2meRecordStore.buildStoreName then falls back to the "ssid0_" prefix.
        AppContext.instance = null;
        System.gc();
        System.out.println("   ######### AOHAppManager.onDestroyApp() : END");
    }
}
