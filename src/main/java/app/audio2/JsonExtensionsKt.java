package app.audio2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonExtensionsKt {
    public static boolean getBoolean(JSONObject jSONObject, String str) {
        return getBooleanOr(jSONObject, str, false);
    }

    /**
     * A missing key or JSON null gives z; any other value goes through optBoolean with z as its
     * fallback.
     */
    public static final boolean getBooleanOr(JSONObject jSONObject, String str, boolean z) {
        j1.Intrinsics.e("<this>", jSONObject);
        return (!jSONObject.has(str) || jSONObject.isNull(str)) ? z : jSONObject.optBoolean(str, z);
    }

    public static final double getDoubleOr(JSONObject jSONObject, String str, double d) {
        double optDouble;
        j1.Intrinsics.e("<this>", jSONObject);
        // A value that reads as NaN also yields d.
        return (jSONObject.has(str) && !jSONObject.isNull(str) && !Double.isNaN((optDouble = jSONObject.optDouble(str, d)))) ? optDouble : d;
    }

    public static final JSONArray toJsonArray(Iterable iterable) {
        j1.Intrinsics.e("items", iterable);
        JSONArray jsonArray = new JSONArray();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            jsonArray.put(it.next());
        }
        return jsonArray;
    }

    public static final JSONObject jsonObjectOf(Z0.Pair... pairArr) {
        try {
            JSONObject jsonObject = new JSONObject();
            for (Z0.Pair pair : pairArr) {
                String str = (String) pair.b;
                Object obj = pair.f;
                // JSONObject.put with a null value removes the key, so nulls are stored as
                // JSONObject.NULL to keep it.
                jsonObject.put(str, obj != null ? obj : JSONObject.NULL);
            }
            return jsonObject;
        } catch (JSONException e) {
            // A JSONException, such as for a non-finite number, leaves this method unchecked.
            throw sneakyThrow(e);
        }
    }

    public static final List getObjectList(JSONObject jSONObject, String str) {
        j1.Intrinsics.e("<this>", jSONObject);
        JSONArray optJSONArray = jSONObject.optJSONArray(str);
        if (optJSONArray == null) {
            return a1.p_2.b;
        }
        o1.d_2 range = RangeUtils.until(0, optJSONArray.length());
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        Iterator it = range.iterator();
        while (((o1.e) it).g) {
            JSONObject optJSONObject = optJSONArray.optJSONObject(((o1.e) it).a());
            // Elements that are not objects are skipped, so list positions need not match array
            // indexes.
            if (optJSONObject != null) {
                arrayList.add(optJSONObject);
            }
        }
        return arrayList;
    }

    public static final List getStringList(JSONObject jSONObject, String str) {
        j1.Intrinsics.e("<this>", jSONObject);
        JSONArray optJSONArray = jSONObject.optJSONArray(str);
        if (optJSONArray == null) {
            return a1.p_2.b;
        }
        o1.d_2 range = RangeUtils.until(0, optJSONArray.length());
        ArrayList<String> arrayList = new ArrayList<>(a1.i_2.f(range));
        Iterator it = range.iterator();
        while (((o1.e) it).g) {
            // There is one entry per element, so the list length matches the array.
            arrayList.add(optJSONArray.optString(((o1.e) it).a(), ""));
        }
        return arrayList;
    }

    public static final String getStringOrEmpty(JSONObject jSONObject, String str) {
        j1.Intrinsics.e("<this>", jSONObject);
        // isNull is also true for a missing key, so both cases give "".
        return jSONObject.isNull(str) ? "" : jSONObject.optString(str, "");
    }

    public static final String sanitizeFileName(String str) {
        // Path separators, wildcards, quotes, angle brackets and tab or newline characters each
        // split the name.
        Pattern pattern = Pattern.compile("[/\\\\:?%*|\"<>\\n\\r\\t]");
        j1.Intrinsics.d("compile(...)", pattern);
        r1.i_2.t(0);
        Matcher matcher = pattern.matcher(str);
        List<String> parts;
        if (matcher.find()) {
            ArrayList arrayList = new ArrayList(10);
            int i = 0;
            do {
                arrayList.add(str.subSequence(i, matcher.start()).toString());
                i = matcher.end();
            } while (matcher.find());
            arrayList.add(str.subSequence(i, str.length()).toString());
            parts = arrayList;
        } else {
            parts = a1.h_2.b(str.toString());
        }
        String name = r1.i_2.z(a1.g_2.n(parts, " ", null, null, null, 62)).toString();
        // The cap applies after joining, so the name is at most 80 characters, and an empty result
        // becomes "Audiobook".
        if (name.length() > 80) {
            name = name.substring(0, 80);
            j1.Intrinsics.d("substring(...)", name);
        }
        if (name.length() == 0) {
            name = "Audiobook";
        }
        return name;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
