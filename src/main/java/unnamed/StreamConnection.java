/*
 * Connection offering both input and output streams, with nothing more.
 */
package unnamed;

public interface StreamConnection extends InputConnection, OutputConnection {
}
