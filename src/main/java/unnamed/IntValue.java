package unnamed;

/**
 * Wraps one int; its hash code is the int itself.
 */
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
        // Any object whose hashCode equals this value counts as equal, including another IntValue
        // with the same int.
        if(this.value == obj.hashCode()) {
            return true;
        }
        return false;
    }

    public final String toString()
    {
        return Integer.toString(value);
    }
}
