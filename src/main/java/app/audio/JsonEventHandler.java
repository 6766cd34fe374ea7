/*
 * Passes each JSON object handed to b straight to the MainActivity held by the base class, through
 * sendEvent. The kind field does not change this path.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.MainActivity;

import org.json.JSONObject;

public final class JsonEventHandler extends j1.d_2 implements i1.l_2 {
    public final int kind;

    public JsonEventHandler(final int arity, final Object receiver, final Class owner, final String name,
            final String signature, final int kind) {
        super(arity, receiver, owner, name, signature);
        this.kind = kind;
    }

    @Override
    public final Object b(final Object o) {
        final JSONObject object = (JSONObject) o;
        final MainActivity activity = (MainActivity) this.f;
        activity.sendEvent(object);
        return Z0.e.c;
    }
}
