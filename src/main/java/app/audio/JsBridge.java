/*
 * Receives JSON messages from the page through a JavaScript interface and hands each one to
 * MainThread.runOnMain as a CommandInvoker. A message that does not parse is dropped without a
 * reply. A missing id becomes 0, and args, read as a string holding JSON, falls back to an empty
 * object when it is empty or invalid.
 */
package app.audio;

import android.webkit.JavascriptInterface;

import com.ixrivio.khbros.audiobook.MainActivity;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public final void post(String json) {
        JSONObject message;
        try { message = new JSONObject(json); } catch (Exception e) { return; }

        int requestId = message.optInt("id");
        String operation = JsonExtensionsKt.getStringOrEmpty(message, "op");

        JSONObject args;
        try {
            String argsText = JsonExtensionsKt.getStringOrEmpty(message, "args");
            if (argsText.length() == 0) { argsText = "{}"; }
            args = new JSONObject(argsText);
        } catch (Exception e) {
            args = new JSONObject();
        }

        MainThread.runOnMain(new CommandInvoker(this.activity, operation, requestId, args));
    }
}
