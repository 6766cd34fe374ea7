/*
 * Adds or removes value in DownloadState.active and notifies the listener only when the set
 * actually changed, passing whether any entry remains.
 */
package app.audio;

public final class SelectionUpdate extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final boolean add;
    public final String value;

    public SelectionUpdate(String value, boolean add) {
        super(0);
        this.add = add;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        // Example: removing the last entry sends false, while adding a value already present
        // changes nothing and sends nothing.
        boolean changed = add ? DownloadState.active.add(value) : DownloadState.active.remove(value);
        if(changed) {
            kotlin.jvm.functions.Function1 listener = DownloadState.listener;
            if(listener != null) {
                listener.invoke(!DownloadState.active.isEmpty());
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
