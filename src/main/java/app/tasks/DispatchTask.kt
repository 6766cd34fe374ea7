package app.tasks

import android.content.Intent
import android.content.IntentSender
import android.app.Activity
import java.io.Serializable

/**
 * Deferred work kinds.
 *
 * kind 0 — hands [extra] with the code [arg] to the listener held by [target].
 * kind 1 — dispatches a synchronous activity result for the request code [arg].
 * Other kinds report an IntentSender failure for the request code [arg] as a cancelled result.
 */
class DispatchTask(
    private val arg: Int,
    /** 0 = listener call, 1 = synchronous result dispatch, other = IntentSender failure. */
    private val kind: Int,
    /**
     * The listener holder for kind 0; the activity result registry otherwise.
     */
    private val target: Any,
    /** The payload, the synchronous result, or the send failure. */
    private val extra: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                (target as J.b_2).b.g(arg, extra as Serializable?)
            }
            1 -> {
                // Results for a request code with no entry in a are dropped without notice.
                val registry = target as androidx.activity.f_2
                val aa = (extra as D0.a_2).b
                val ins = registry.a[arg]
                if (ins != null) {
                    val d = registry.e[ins]
                    val c = d?.a
                    if (c == null) {
                        // no callback registered: keep the result until one is
                        registry.g.remove(ins)
                        registry.f[ins] = aa
                    } else {
                        // The callback runs only if the key is still in d and comes out of it now,
                        // so the same key cannot be delivered twice.
                        if (registry.d.remove(ins)) {
                            c.a(aa)
                        }
                    }
                }
            }
            else -> {
                val registry = target as androidx.activity.f_2
                val exc = extra as IntentSender.SendIntentException
                val dataIntent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exc)
                // A failed send is reported as a cancelled result, and the exception travels in
                // the data intent under the contract's extra key.
                registry.a(arg, Activity.RESULT_CANCELED, dataIntent)
            }
        }

    }
}
