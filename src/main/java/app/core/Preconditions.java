package app.core;

public abstract class Preconditions {
    /**
     * Throws NullPointerException carrying message when obj is null.
     */
    public static void checkNotNull(String message, Object obj) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }
}
