/*
 * Hands out platform services by id, creating each on its first request and caching it in an
 * array, so later calls with the same id return that same object.
 */
package unnamed;

import briradex.aohoc.bridge.platform.j2me.*;

/**
 * Creates each platform service once and hands it out by id: 0 the messenger, 1 the application
 * context, then the constants below. Platform 1 (J2ME) is the only one.
 */
public final class ServiceContainer {
    public static final int IMAGE_FACTORY = 2;
    public static final int MEDIA_PLAYER = 3;
    public static final int CONNECTOR = 4;
    public static final int GAME_LOOP = 5;
    public static final int RECORD_STORE = 6;
    public static final int INPUT = 7;
    /**
     * One slot per id 0 to 7; any other id fails with an array index exception before a service is
     * made.
     */
    private final Object[] services = new Object[8];

    public ServiceContainer(int platformId) {
    }

    public final Object get(int id) {
        if (this.services[id] == null) {
            switch (id) {
            case 0:
                this.services[id] = new J2mePlatform();
                break;
            case 1:
                this.services[id] = new J2meAppManager();
                break;
            case IMAGE_FACTORY:
                this.services[id] = new J2meImageFactory();
                break;
            case MEDIA_PLAYER:
                this.services[id] = new J2meMediaPlayer();
                break;
            case CONNECTOR:
                this.services[id] = new J2meConnector();
                break;
            case GAME_LOOP:
                this.services[id] = new J2meGameLoop();
                break;
            case RECORD_STORE:
                this.services[id] = new J2meRecordStore();
                break;
            // Id 7 (INPUT) is the only in-range id left here, so it gets the input processor.
            default:
                this.services[id] = new J2meInputProcessor();
            }
        }
        return this.services[id];
    }
}
