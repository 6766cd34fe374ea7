package app.audio

import androidx.lifecycle.I_2
import androidx.lifecycle.M_2
import androidx.lifecycle.h_2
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
        else -> {
            // Obtains the saved-state handles view model of the owner
            val owner = owner as M_2
            val list = ArrayList<I.d_2<*>>()
            list.add(I.d_2(I_2::class.java))
            val classes = list.toTypedArray()
            val callback = N0.c_2(*classes)
            val store = owner.c()
            // Owners that are not h_2 fall back to the I.a_2.b extras.
            val extras = if (owner is h_2) owner.a() else I.a_2.b
            S.b_2(store, callback, extras).f(I_2::class.java, "androidx.lifecycle.internal.SavedStateHandlesVM")
        }
    }
}
