// Thin facade over the app's JSON helpers in app.audio2.JsonExtensionsKt, under the names the
// video exporter uses.
package util;

import java.util.List;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;
import kotlin.Pair;

public final class JsonUtils {
    private JsonUtils() {}

    public static String getString(JSONObject object, String key) {
        return JsonExtensionsKt.getStringOrEmpty(object, key);
    }

    public static boolean getBoolean(JSONObject object, String key, boolean fallback) {
        return JsonExtensionsKt.getBooleanOr(object, key, fallback);
    }

    public static double getDouble(JSONObject object, String key, double fallback) {
        return JsonExtensionsKt.getDoubleOr(object, key, fallback);
    }

    public static String getStringOrEmpty(JSONObject object, String key) {
        return JsonExtensionsKt.getStringOrEmpty(object, key);
    }

    public static boolean getBoolean(JSONObject object, String key) {
        return JsonExtensionsKt.getBoolean(object, key);
    }

    public static List getObjectList(JSONObject object, String key) {
        return JsonExtensionsKt.getObjectList(object, key);
    }

    public static JSONObject jsonObjectOf(Pair[] pairs) {
        return JsonExtensionsKt.jsonObjectOf(pairs);
    }
}
