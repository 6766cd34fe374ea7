package app.audio;

import android.os.Handler;
import android.os.Looper;

import j1.Intrinsics;

public abstract class MainThread {

    public static final Handler mainHandler;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * On the main thread the action runs right away, before this returns. From any other thread it
     * is posted and runs later.
     */
    public static final void runOnMain(i1.a_2 action) {
        if (!Intrinsics.a(Looper.myLooper(), Looper.getMainLooper())) {
            mainHandler.post(new BackgroundTask(3, action));
        } else {
            action.a();
        }
    }
}
