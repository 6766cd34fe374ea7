/*
 * Wraps any value passed to invoke as {"v": value} and hands it to the activity's respond as the
 * answer to the request id fixed at construction, then returns Unit.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.MainActivity;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;

public final class JsonReplyLambda extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final MainActivity activity;
    public final int id;

    public JsonReplyLambda(final MainActivity activity, final int id) {
        super(1);
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final Object invoke(final Object o) {
        final JSONObject object = JsonExtensionsKt.jsonObjectOf(new kotlin.Pair("v", o));
        this.activity.respond(this.id, object);
        return kotlin.Unit.INSTANCE;
    }
}
