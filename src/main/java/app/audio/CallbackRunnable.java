/*
 * Runnable that calls runQueue() on its DownloadEngine when run; both values of mode take the same
 * path, and a null engine fails at the parameter check before the call.
 */
package app.audio;

public final class CallbackRunnable implements Runnable {
    public final int mode;
    public final DownloadEngine engine;

    public CallbackRunnable(DownloadEngine engine, int mode) {
        this.mode = mode;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0: {
                DownloadEngine engine = this.engine;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(engine, "this$0");
                engine.runQueue();
                return;
            }
            default: {
                DownloadEngine engine = this.engine;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(engine, "this$0");
                engine.runQueue();
            }
        }
    }
}
