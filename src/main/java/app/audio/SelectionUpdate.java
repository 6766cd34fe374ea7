package app.audio;

public final class SelectionUpdate extends j1.g_2 implements i1.a_2 {
    public final boolean add;
    public final String value;

    public SelectionUpdate(String value, boolean add) {
        super(0);
        this.add = add;
        this.value = value;
    }

    @Override
    public final Object a() {
        boolean add = this.add;
        String value = this.value;
        // add/remove return true only when the set changed. The listener then gets true while any
        // value remains.
        boolean changed = add ? DownloadState.active.add(value) : DownloadState.active.remove(value);
        if(changed) {
            i1.l_2 listener = DownloadState.listener;
            if(listener != null) {
                listener.b(DownloadState.active.isEmpty() ^ true);
            }
        }
        return Z0.e.c;
    }
}
