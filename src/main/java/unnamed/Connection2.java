package unnamed;

/**
 * Base of every connection type here. close is its only operation.
 */
public interface Connection2 {
    void close();
}
