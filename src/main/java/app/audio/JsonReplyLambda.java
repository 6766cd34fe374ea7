package app.audio;

import com.ixrivio.khbros.audiobook.MainActivity;

import org.json.JSONObject;

import app.core.JsonUtils;

public final class JsonReplyLambda extends j1.g_2 implements i1.l_2 {
    public final MainActivity activity;
    public final int id;

    public JsonReplyLambda(final MainActivity activity, final int id) {
        super(1);
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final Object b(final Object o) {
        // The value is sent back under the key "v" to the request with this id.
        final JSONObject object = JsonUtils.jsonOf(new Z0.a_2("v", o));
        this.activity.reply(this.id, object);
        return Z0.e.c;
    }
}
