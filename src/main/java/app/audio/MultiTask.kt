/*
 * A zero-argument function object whose kind picks one of three jobs: copying text to the
 * clipboard and answering the request, passing a string reply into the web view's script, or
 * finding a regex match from a start index. Kinds 0 and 1 answer through the activity and return
 * Unit; any other kind returns the match or null.
 */
package app.audio

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.webkit.WebView
import app.audio2.getStringOrEmpty
import app.audio2.jsonObjectOf
import com.ixrivio.khbros.audiobook.MainActivity
import java.util.regex.Pattern
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class MultiTask(val requestId: Int, val kind: Int, val target: Any, val argument: Any?) : Lambda<Any?>(0), () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> { val activity = target as MainActivity
            var copied = false
            try { val clipboard = activity.getSystemService("clipboard") as ClipboardManager; clipboard.setPrimaryClip(ClipData.newPlainText("Sample Reader App", getStringOrEmpty(argument as JSONObject, "text"))); copied = true } catch (e: Exception) { }
            // From API 33 the system shows its own confirmation of the copy
            val shown = copied && Build.VERSION.SDK_INT >= 33; val reply = jsonObjectOf(Pair("ok", copied), Pair("shown", shown)); activity.respond(requestId, reply)
            return Unit }
            1 -> { val activity = target as MainActivity; if (!activity.destroyed) { val value = argument; val text = if (value is String) value else value!!.toString(); val view: WebView = activity.webView
                // JSONObject.quote turns the text into an escaped string literal, so quotes in a
                // reply stay one argument; nothing is sent once the activity is destroyed.
                view.evaluateJavascript("KTB.reply(" + requestId + ", " + JSONObject.quote(text) + ")", null) }
            return Unit }
            else -> { val input = argument as String; val regex = target as Regex
                // requestId serves here as the start index for the search.
                return regex.find(input, requestId) }
        }

    }
}
