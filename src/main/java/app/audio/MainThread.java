/*
 * Runs an action on the Android main thread: directly when already there, otherwise posted through
 * a Handler on the main Looper, so it runs later and the caller does not wait.
 */
package app.audio;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

public abstract class MainThread {

    public static final Handler mainHandler;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static final void runOnMain(kotlin.jvm.functions.Function0 action) {
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            mainHandler.post(new BackgroundTask(3, action));
        } else {
            action.invoke();
        }
    }
}
