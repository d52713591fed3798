package unnamed;

/**
 * Key input is taken only while blockLevel is 0.
 */
public final class InputState {
    /**
     * Any value other than 0 blocks key input.
     */
    public static int blockLevel;
}
