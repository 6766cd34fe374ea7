package app.audio;

public final class CallbackRunnable implements Runnable {
    public final int mode;
    public final DownloadEngine owner;

    public CallbackRunnable(DownloadEngine owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Both branches call runQueue() on the same engine, so mode does not change what run()
        // does.
        switch(this.mode) {
            case 0: {
                DownloadEngine engine = this.owner;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(engine, "this$0");
                engine.runQueue();
                return;
            }
            default: {
                DownloadEngine engine = this.owner;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(engine, "this$0");
                engine.runQueue();
            }
        }
    }
}
