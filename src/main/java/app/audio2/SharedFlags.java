package app.audio2;

public abstract class SharedFlags {
    /**
     * Set while the app is being torn down, cleared when the activity is created. Volatile, so a
     * write on one thread is visible to reads on others.
     */
    public static volatile boolean shuttingDown = false;
}
