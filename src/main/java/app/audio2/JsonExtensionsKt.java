/*
 * Reads typed values from org.json objects and returns a fallback when an entry is missing, JSON
 * null or of the wrong type. It also builds JSON objects and arrays from Kotlin pairs and
 * iterables, and turns free text into a file name. List readers never return null: a key without
 * an array gives an empty list.
 */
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
    /**
     * Missing, null and non-boolean values all give false.
     */
    public static boolean getBoolean(JSONObject json, String key) {
        return getBooleanOr(json, key, false);
    }

    /**
     * A missing key or JSON null gives fallback; any other value goes through optBoolean, with
     * fallback for a value that is not a boolean.
     */
    public static final boolean getBooleanOr(JSONObject json, String key, boolean fallback) {
        Intrinsics.checkNotNullParameter(json, "<this>");
        return (!json.has(key) || json.isNull(key)) ? fallback : json.optBoolean(key, fallback);
    }

    /**
     * A missing key or JSON null returns fallback before optDouble is read.
     */
    public static final double getDoubleOr(JSONObject json, String key, double fallback) {
        double value;
        Intrinsics.checkNotNullParameter(json, "<this>");
        // A value that reads as NaN also yields fallback.
        return (json.has(key) && !json.isNull(key) && !Double.isNaN((value = json.optDouble(key, fallback)))) ? value : fallback;
    }

    /**
     * Elements are put in iteration order, and an empty iterable gives an empty array.
     */
    public static final JSONArray toJsonArray(Iterable iterable) {
        Intrinsics.checkNotNullParameter(iterable, "items");
        JSONArray jsonArray = new JSONArray();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            jsonArray.put(it.next());
        }
        return jsonArray;
    }

    /**
     * A null second value is stored as JSONObject.NULL so the key is still present, and a repeated
     * key keeps the later pair's value.
     */
    public static final JSONObject jsonObjectOf(Pair... pairs) {
        try {
            JSONObject jsonObject = new JSONObject();
            for (Pair pair : pairs) {
                String key = (String) pair.getFirst();
                Object value = pair.getSecond();
                jsonObject.put(key, value != null ? value : JSONObject.NULL);
            }
            return jsonObject;
        } catch (JSONException e) {
            // sneakyThrow always throws, so this throw only satisfies the compiler's need for a
            // return or throw; the caller sees the original JSONException without a checked
            // declaration.
            throw sneakyThrow(e);
        }
    }

    /**
     * Array elements that are not JSON objects are skipped, so the result can be shorter than the
     * array.
     */
    public static final List getObjectList(JSONObject json, String key) {
        Intrinsics.checkNotNullParameter(json, "<this>");
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return CollectionsKt.emptyList();
        }
        IntRange range = RangesKt.until(0, array.length());
        ArrayList<JSONObject> items = new ArrayList<>();
        Iterator it = range.iterator();
        while (it.hasNext()) {
            JSONObject item = array.optJSONObject(((IntProgressionIterator) it).nextInt());
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Produces one string per array index, read with optString and an empty-string fallback, so
     * the list length matches the array length.
     */
    public static final List getStringList(JSONObject json, String key) {
        Intrinsics.checkNotNullParameter(json, "<this>");
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return CollectionsKt.emptyList();
        }
        IntRange range = RangesKt.until(0, array.length());
        ArrayList<String> items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
        Iterator it = range.iterator();
        while (it.hasNext()) {
            items.add(array.optString(((IntProgressionIterator) it).nextInt(), ""));
        }
        return items;
    }

    public static final String getStringOrEmpty(JSONObject json, String key) {
        Intrinsics.checkNotNullParameter(json, "<this>");
        // isNull is true for a missing key as well as for JSON null, so both give an empty string.
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    /**
     * Each slash, backslash, colon, question mark, percent, asterisk, pipe, quote, angle bracket,
     * newline, carriage return or tab splits the text, and the pieces are joined with single
     * spaces. For example "Part 1: Intro?" splits into "Part 1", " Intro" and "", joins to "Part 1
     * Intro ", and trims to "Part 1  Intro".
     */
    public static final String sanitizeFileName(String text) {
        Pattern pattern = Pattern.compile("[/\\\\:?%*|\"<>\\n\\r\\t]");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        StringsKt.requireNonNegativeLimit(0);
        Matcher matcher = pattern.matcher(text);
        List<String> parts;
        if (matcher.find()) {
            ArrayList pieces = new ArrayList(10);
            int start = 0;
            do {
                pieces.add(text.subSequence(start, matcher.start()).toString());
                start = matcher.end();
            } while (matcher.find());
            pieces.add(text.subSequence(start, text.length()).toString());
            parts = pieces;
        } else {
            parts = CollectionsKt.listOf(text.toString());
        }
        String name = StringsKt.trim(CollectionsKt.joinToString(parts, " ", "", "", -1, "...", null)).toString();
        // The 80-character cut is applied after trimming.
        if (name.length() > 80) {
            name = name.substring(0, 80);
            Intrinsics.checkNotNullExpressionValue(name, "substring(...)");
        }
        // Text made only of blanks or removed characters ends up empty and gets this default.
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
