/*
 * Wraps one int as an object whose hash code, equality and string form all follow that int, so
 * equal values act as the same key in hashed collections.
 */
package unnamed;

public final class IntValue  {

    private int value;

    public IntValue(int value) {
        this.value = value;
    }

    public final int hashCode()
    {
        return value;
    }

    public final boolean equals(Object obj)
    {
        // Only another IntValue with the same int counts as equal.
        if(obj instanceof IntValue && this.value == ((IntValue) obj).value) {
            return true;
        }
        return false;
    }

    public final String toString()
    {
        return Integer.toString(value);
    }
}
