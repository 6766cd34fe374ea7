// Thin facade over kotlin-stdlib (kotlin.text.Regex).
package app.audio2;

import java.util.regex.Matcher;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

public final class RegexSupport {
    private RegexSupport() {}

    /** The first match at or after {@code from}, or null; as Regex.find(input, from) on the matcher's pattern. */
    public static MatchResult findMatch(Matcher matcher, int from, CharSequence input) { return new Regex(matcher.pattern()).find(input, from); }
}
