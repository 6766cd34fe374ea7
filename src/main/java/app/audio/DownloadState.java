package app.audio;

import java.util.HashSet;

public abstract class DownloadState {
    /**
     * Shared by all callers and never replaced, only mutated.
     */
    public static final HashSet active;
    /**
     * Null until assigned. Callers check it before calling invoke().
     */
    public static kotlin.jvm.functions.Function1 listener;

    static {
        active = new HashSet();
    }
}
