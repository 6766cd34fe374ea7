/*
 * Fans each event out to the listeners in insertion order. The constructor adds a
 * DefaultScanListener only when options.enabled is set; otherwise the list stays empty and events
 * go nowhere.
 */
package app.core;

import android.content.Context;

import java.util.ArrayList;

public final class CompositeScanListener implements ScanListener {
    public final ArrayList listeners = new ArrayList();

    public CompositeScanListener(Context context, ListenerConfig options) {
        if (options.enabled) {
            listeners.add(new DefaultScanListener(context, options));
        }
    }

    @Override
    public final void onEvent(D0.d_2 event) {
        for (ScanListener listener : (ArrayList<ScanListener>) listeners) {
            listener.onEvent(event);
        }
    }
}
