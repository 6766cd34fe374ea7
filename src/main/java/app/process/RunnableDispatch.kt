package app.process

import com.ixrivio.khbros.audiobook.MainActivity

/**
 * Kind 1 runs the payload on the calling thread and answers the request code index on target,
 * a MainActivity, with its result or, if it throws, with its error type.
 */
class RunnableDispatch(val index: Int, val kind: Int, val target: Any, val payload: Any?) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val activity = target as MainActivity
                val work = payload as () -> Any
                // A failing job still answers, with its error type
                val reply: Any = try { work() }
                catch (e: Throwable) {
                    val simpleName = e.javaClass.simpleName
                    app.audio2.jsonObjectOf(Pair("ok", false), Pair("error", simpleName))
                }
                activity.respond(index, reply)
            }
        }
    }
}
