package app.process

import android.content.Intent
import android.content.IntentSender
import b.b_2
import com.ixrivio.khbros.audiobook.MainActivity
import java.io.Serializable

/**
 * The kind selects the branch and fixes how target and payload are cast. Index is the request
 * code, and any kind above 2 takes the last branch.
 */
class RunnableDispatch(val index: Int, val kind: Int, val target: Any, val payload: Any?) : Runnable {
    override fun run() {
        val code = index
        val value = payload
        val receiver = target
        when (kind) {
            // The payload must be Serializable here, otherwise the cast throws before g is called.
            0 -> (receiver as J.b_2).b.g(code, value as Serializable)
            1 -> {
                val activity = receiver as MainActivity
                val work = value as () -> Any
                // A failing job still answers, with its error type
                val reply: Any = try { work() }
                catch (e: Throwable) {
                    val simpleName = e.javaClass.simpleName
                    app.audio2.jsonObjectOf(Pair("ok", false), Pair("error", simpleName))
                }
                activity.respond(code, reply)
            }
            2 -> {
                val registry = receiver as androidx.activity.f_2
                val result = (value as D0.a_2).b
                // An unknown request code has no key, so the result is dropped.
                val key = registry.a[code]
                if (key != null) {
                    val entry = registry.e[key]
                    val callback = entry?.a
                    // Without a registered callback the result is kept until one arrives
                    if (callback == null) { registry.g.remove(key); registry.f[key] = result }
                    else if (registry.d.remove(key)) (callback as b_2<Any?>).a(result)
                }
            }
            else -> {
                val registry = receiver as androidx.activity.f_2
                val e = value as IntentSender.SendIntentException
                // A failed send is reported as result code 0 with the exception in the extra,
                // under the intent-sender request action.
                registry.a(code, 0, Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", e))
            }
        }
    }
}
