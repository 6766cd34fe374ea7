/*
 * Answers a pending request: the value it receives is wrapped as {"v": value} and sent back
 * through MainActivity.respond under the request id fixed at construction.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.MainActivity;

import app.audio2.JsonExtensionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;
import kotlin.Unit;

public final class ResultCallback extends Lambda implements Function1 {
    public final MainActivity $activity;
    public final int $id;

    public ResultCallback(MainActivity mainActivity, int id) {
        super(1);
        this.$activity = mainActivity;
        this.$id = id;
    }

    @Override
    public final Object invoke(Object value) {
        String version = MainActivity.appVersion;
        // Each invocation sends a response, so calling it twice for one id sends two.
        this.$activity.respond(this.$id, JsonExtensionsKt.jsonObjectOf(new Pair("v", value)));
        return Unit.INSTANCE;
    }

    // The licence bridge (BridgeHandler) hands its answers in through this name.
    public final void onResult(Object value) {
        invoke(value);
    }
}
