package app.audio2;

import kotlin.ranges.RangesKt;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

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
        Intrinsics.checkNotNullParameter(jSONObject, "<this>");
        return (!jSONObject.has(str) || jSONObject.isNull(str)) ? z : jSONObject.optBoolean(str, z);
    }

    public static final double getDoubleOr(JSONObject jSONObject, String str, double d) {
        double optDouble;
        Intrinsics.checkNotNullParameter(jSONObject, "<this>");
        // A value that reads as NaN also yields d.
        return (jSONObject.has(str) && !jSONObject.isNull(str) && !Double.isNaN((optDouble = jSONObject.optDouble(str, d)))) ? optDouble : d;
    }

    public static final JSONArray toJsonArray(Iterable iterable) {
        Intrinsics.checkNotNullParameter(iterable, "items");
        JSONArray jsonArray = new JSONArray();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            jsonArray.put(it.next());
        }
        return jsonArray;
    }

    public static final JSONObject jsonObjectOf(Pair... pairArr) {
        try {
            JSONObject jsonObject = new JSONObject();
            for (Pair pair : pairArr) {
                String str = (String) pair.getFirst();
                Object obj = pair.getSecond();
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
        Intrinsics.checkNotNullParameter(jSONObject, "<this>");
        JSONArray optJSONArray = jSONObject.optJSONArray(str);
        if (optJSONArray == null) {
            return CollectionsKt.emptyList();
        }
        IntRange range = RangesKt.until(0, optJSONArray.length());
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        Iterator it = range.iterator();
        while (it.hasNext()) {
            JSONObject optJSONObject = optJSONArray.optJSONObject(((IntProgressionIterator) it).nextInt());
            // Elements that are not objects are skipped, so list positions need not match array
            // indexes.
            if (optJSONObject != null) {
                arrayList.add(optJSONObject);
            }
        }
        return arrayList;
    }

    public static final List getStringList(JSONObject jSONObject, String str) {
        Intrinsics.checkNotNullParameter(jSONObject, "<this>");
        JSONArray optJSONArray = jSONObject.optJSONArray(str);
        if (optJSONArray == null) {
            return CollectionsKt.emptyList();
        }
        IntRange range = RangesKt.until(0, optJSONArray.length());
        ArrayList<String> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
        Iterator it = range.iterator();
        while (it.hasNext()) {
            // There is one entry per element, so the list length matches the array.
            arrayList.add(optJSONArray.optString(((IntProgressionIterator) it).nextInt(), ""));
        }
        return arrayList;
    }

    public static final String getStringOrEmpty(JSONObject jSONObject, String str) {
        Intrinsics.checkNotNullParameter(jSONObject, "<this>");
        // isNull is also true for a missing key, so both cases give "".
        return jSONObject.isNull(str) ? "" : jSONObject.optString(str, "");
    }

    public static final String sanitizeFileName(String str) {
        // Path separators, wildcards, quotes, angle brackets and tab or newline characters each
        // split the name.
        Pattern pattern = Pattern.compile("[/\\\\:?%*|\"<>\\n\\r\\t]");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        StringsKt.requireNonNegativeLimit(0);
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
            parts = CollectionsKt.listOf(str.toString());
        }
        String name = StringsKt.trim(CollectionsKt.joinToString(parts, " ", "", "", -1, "...", null)).toString();
        // The cap applies after joining, so the name is at most 80 characters, and an empty result
        // becomes "Audiobook".
        if (name.length() > 80) {
            name = name.substring(0, 80);
            Intrinsics.checkNotNullExpressionValue(name, "substring(...)");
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
