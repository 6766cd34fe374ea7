package app.audio

import java.io.File
import kotlin.jvm.internal.Lambda

/**
 * Kind 0 deletes the file and ignores whether it succeeded. Kind 1 ends the engine process. Both
 * return Unit.
 */
class SetupTask(val kind: Int, val owner: Any) : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> { (owner as File).delete(); Unit }
        // A failed write stops the process it was written to, not one started after it.
        1 -> { val (engine, process) = owner as Pair<*, *>; if ((engine as VoiceEngine).process === process) engine.destroyProcess(); Unit }
        else -> Unit
    }
}
