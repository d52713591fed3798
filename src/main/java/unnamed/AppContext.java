package unnamed;

import briradex.aohoc.bridge.platform.j2me.AOHOMidlet;

/**
 * Platform context: the services the MIDlet reads from the container, the render threads and the
 * engine start-up.
 */
public abstract class AppContext {
    public static ServiceContainer container;
    public static AppContext instance;
    public static Messenger messenger;
    public static ImageFactory imageFactory;
    public static MediaPlayer mediaPlayer;
    public static Connector2 connector;

    /**
     * Holds a single loop; getRenderThread returns null until start has stored it.
     */
    public RenderThread[] renderThreads = new RenderThread[1];

    public abstract boolean isCanvasReady();

    public abstract void showCanvas();

    public final RenderThread getRenderThread() {
        return this.renderThreads[0];
    }

    /**
     * Builds the engine with its parts, fills the key map, starts the render loop and opens the
     * session. The screen draws onto the game view, which must exist by now.
     */
    public final void start() {
        final EngineState engine = new EngineState();
        EngineState.instance = engine;
        // The loop and the engine point at each other before the screen is built, since the
        // screen's surface comes from the loop.
        final RenderThread loop = (RenderThread) container.get(ServiceContainer.GAME_LOOP);
        this.renderThreads[0] = loop;
        engine.renderThread = loop;
        loop.state = engine;
        final Screen screen = engine.screen = new Screen();
        screen.nextSurface = loop.createBuffer();
        screen.pendingWidth = loop.getWidth();
        screen.pendingHeight = loop.getHeight();
        // Commit runs only after the surface, width and height are all set.
        screen.commit();
        engine.session = new Session(engine);
        engine.cache = new ResourceCache(engine);
        engine.scriptPlayer = new ScriptPlayer(engine);
        engine.mapView = new ClickListener(engine);
        engine.archive = (RecordStoreBase) container.get(ServiceContainer.RECORD_STORE);
        engine.resources = new ResourceTable(engine);
        engine.config = new Settings();
        Settings.extended = AOHOMidlet.midp2Supported;
        final Event keys = new Event();
        loop.initKeyMap(keys);
        engine.keyInput = new KeyInput(engine, keys);
        // Every part the loop or the session reads is built above; the loop starts before the
        // session opens.
        engine.started = true;
        loop.start();
        engine.session.open();
    }
}
