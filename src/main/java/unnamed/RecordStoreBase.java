/*
 * Base for a store of byte arrays keyed by name. It holds a key prefix, a lock object and an
 * EngineState listener.
 */
package unnamed;

public abstract class RecordStoreBase {
    public String prefix = "ssid";
    public final Object lock = new Object();
    public EngineState listener = null;

    public abstract boolean exists(String key);
    public abstract byte[][] readRecords(String filter);
    public abstract int write(String key, byte[] value);
    public abstract void delete(String key);
    public abstract String listStores();
    public abstract void deleteStores(String prefix);

    /**
     * Prepends prefix, so with the default "ssid" the key "7" becomes "ssid7".
     */
    public String qualify(String key) {
        return new StringBuffer().append(this.prefix).append(key).toString();
    }
}
