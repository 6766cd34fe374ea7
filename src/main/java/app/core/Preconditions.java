package app.core;

public abstract class Preconditions {
    /**
     * Throws NullPointerException carrying message when value is null.
     */
    public static void checkNotNull(String message, Object value) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
