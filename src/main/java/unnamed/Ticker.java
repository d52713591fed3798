package unnamed;

import java.util.Timer;

/**
 * Constructing one only creates a Timer; no task is scheduled on it.
 */
public final class Ticker
{
    public Ticker()
    {
        // The timer is created but never kept
        new Timer();
    }
}
