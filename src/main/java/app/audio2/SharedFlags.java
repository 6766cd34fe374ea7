package app.audio2;

public abstract class SharedFlags {
    /**
     * Volatile, so a write on one thread is visible to reads on others.
     */
    public static volatile boolean active = false;
}
