/*
 * Wraps one bridge request as a no-argument function that runs a named operation on the activity.
 * Once the activity is marked destroyed, invoking it does nothing. Otherwise any exception from
 * the dispatch becomes a reply to the same request id, carrying ok false and the exception's
 * simple class name, so a failing operation still answers its request.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.MainActivity;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.jvm.internal.Lambda;
import app.audio2.JsonExtensionsKt;

public final class CommandInvoker extends Lambda implements Function0 {
    public final MainActivity activity;
    public final String op;
    public final int requestId;
    public final JSONObject args;

    public CommandInvoker(MainActivity activity, String op, int requestId, JSONObject args) {
        super(0);
        this.activity = activity;
        this.op = op;
        this.requestId = requestId;
        this.args = args;
    }

    @Override
    public final Object invoke() {
        if (!this.activity.destroyed) {
            try {
                this.activity.dispatchOperation(this.op, this.requestId, this.args);
            } catch (Exception e) {
                this.activity.respond(this.requestId, JsonExtensionsKt.jsonObjectOf(new Pair<>("ok", false), new Pair<>("error", e.getClass().getSimpleName())));
            }
        }
        return Unit.INSTANCE;
    }
}
