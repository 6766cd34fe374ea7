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
        1 -> { (owner as VoiceEngine).destroyProcess(); Unit }
        else -> Unit
    }
}
