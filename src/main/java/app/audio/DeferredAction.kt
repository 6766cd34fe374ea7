package app.audio

import java.io.File
import java.util.ArrayList

/**
 * kind 0 — deletes [target] (a File). kind 1 — flags and destroys the process of [target]
 * (a TtsEngine). Other kinds — gets the saved-state handles view model from the view model
 * store of [target].
 */
class DeferredAction(
    private val kind: Int,
    private val target: Any
) : () -> Any {
    /**
     * Kinds 0 and 1 return Unit. Only the last kind returns a value.
     */
    override fun invoke(): Any {
        when (kind) {
            // A delete that fails is not raised, and its boolean result is discarded.
            0 -> (target as File).delete()
            1 -> {
                val engine = target as TtsEngine
                // The flag is set before destroy, so it is already true once the process ends.
                // With no process, only the flag changes.
                engine.stopping = true
                engine.process?.destroy()
            }
            else -> {
                val owner = target as androidx.lifecycle.M_2
                val list = ArrayList<I.d_2>()
                val clazz = androidx.lifecycle.I_2::class.java
                list.add(I.d_2(clazz))
                val initializers = list.toTypedArray()
                val factory = N0.c_2(*initializers)
                // Owners that are not h_2 get I.a_2.b as their extras.
                val extras = if (owner is androidx.lifecycle.h_2) owner.a() else I.a_2.b
                return S.b_2(owner.c(), factory, extras)
                    .f(clazz, "androidx.lifecycle.internal.SavedStateHandlesVM")
            }
        }
        return Unit
    }
}
