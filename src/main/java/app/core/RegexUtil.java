// Thin facade over kotlin-stdlib (kotlin.text.Regex): the next match from an index, as Regex.find gives it.
package app.core;

import java.util.regex.Matcher;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

public final class RegexUtil {
    private RegexUtil() {}

    /** The first match of the matcher's pattern in input at or after from, or null. */
    public static MatchResult findNext(Matcher matcher, int from, CharSequence input) {
        return new Regex(matcher.pattern()).find(input, from);
    }
}
