package app.process

import android.content.Intent
import android.content.IntentSender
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
        }
    }
}
