/*
 * Bundles several unrelated deferred actions into one Runnable, picking the action by the integer
 * kind given at construction and casting the stored target to the type that action needs. Kinds 0,
 * 1, 3 and 4 do short UI or lifecycle work: run a stored action, run and clear a pending runnable,
 * send pause and stop lifecycle events, or collapse a toolbar's expanded action view. Kind 2 loads
 * emoji font data, builds a typeface and a metadata repository from it, and reports success or
 * failure to a callback read under the loader's lock. Any other kind only calls getClass on its
 * target.
 */
package app.audio;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Trace;

import androidx.appcompat.widget.Toolbar;

import h.M0_2;

import java.nio.MappedByteBuffer;

import app.core.A3;
import app.core.Y2;
import app.core.Z2;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run; values 0 to 4 have their own case and anything else falls to the
     * default.
     */
    public final int kind;
    /**
     * Object the chosen branch casts and acts on; its runtime type must match the kind, or run
     * throws ClassCastException.
     */
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                i1.a_2 action = (i1.a_2) this.target;
                j1.f_2.e("$tmp0", action);
                action.a();
                return;
            case 1:
                androidx.activity.e holder = (androidx.activity.e) this.target;
                j1.f_2.e("this$0", holder);
                Runnable runnable = holder.f;
                if (runnable != null) {
                    runnable.run();
                    // The field is cleared only after the runnable returns, so a runnable that
                    // throws leaves it set.
                    holder.f = null;
                    return;
                }
                return;
            case 2:
                androidx.emoji2.text.o_2 loader = (androidx.emoji2.text.o_2) this.target;
                // Checks under the loader's lock and returns early, without loading anything, when
                // no callback is registered.
                synchronized (loader.d) {
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    u.h_2 fontInfo = loader.d();
                    int status = fontInfo.e;
                    if (status == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    // Any status other than 0 aborts the load; the throw is caught below and sent
                    // to the failure callback.
                    if (status != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + status + ")");
                    }
                    B2.n_2 repo;
                    try {
                        int traceState = t.h_2.a;
                        // Trace sections nest, the outer one around typeface building and the
                        // inner one around repository creation; each catch ends its own section
                        // before rethrowing, so begin and end calls stay paired on every path.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        g0.g_2 providerHelper = loader.c;
                        Context context = loader.a;
                        providerHelper.getClass();
                        Typeface typeface = q.f_2.a.b(context, new u.h_2[]{fontInfo}, 0);
                        MappedByteBuffer buffer = A3.e(loader.a, fontInfo.a);
                        // Both the typeface and the mapped font file are needed, and either one
                        // being null is turned into a failure.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            repo = new B2.n_2(typeface, Z2.a(buffer));
                        } catch (Throwable createError) {
                            int createTraceState = t.h_2.a;
                            Trace.endSection();
                            throw createError;
                        }
                        Trace.endSection();
                    } catch (Throwable buildError) {
                        int buildTraceState = t.h_2.a;
                        Trace.endSection();
                        throw buildError;
                    }
                    Trace.endSection();
                    // The callback is read again under the lock because it may have been cleared
                    // while loading ran outside it.
                    synchronized (loader.d) {
                        Y2 callback = loader.h;
                        if (callback != null) {
                            callback.b(repo);
                        }
                    }
                    // Runs after the callback on both the success and the failure path.
                    loader.b();
                } catch (Throwable error) {
                    synchronized (loader.d) {
                        Y2 failureCallback = loader.h;
                        if (failureCallback != null) {
                            failureCallback.a(error);
                        }
                    }
                    loader.b();
                }
                return;
            case 3:
                androidx.lifecycle.A_2 owner = (androidx.lifecycle.A_2) this.target;
                j1.f_2.e("this$0", owner);
                int resumedCount = owner.f;
                androidx.lifecycle.t_2 registry = owner.j;
                // A count of zero sends ON_PAUSE and records the pause in g; ON_STOP follows only
                // when owner.b is also zero and that pause has been recorded.
                if (resumedCount == 0) {
                    owner.g = true;
                    registry.d(androidx.lifecycle.l_2.ON_PAUSE);
                }
                if (owner.b == 0 && owner.g) {
                    registry.d(androidx.lifecycle.l_2.ON_STOP);
                    owner.h = true;
                    return;
                }
                return;
            case 4:
                Toolbar toolbar = (Toolbar) this.target;
                M0_2 presenter = toolbar.N;
                // The presenter may be absent, so the lookup is null-safe; with no expanded item
                // nothing happens.
                g.k_2 menuItem = presenter == null ? null : presenter.f;
                if (menuItem != null) {
                    menuItem.collapseActionView();
                    return;
                }
                return;
            default:
                ((h.u_2) this.target).getClass();
                return;
        }
    }
}
