// Thin facade over kotlin-stdlib's string concatenation (handed on to the JDK's String concatenation).
package strings;

public final class Concat {
    private Concat() {}

    public static String concat(String first, String second) { return first + second; }

    public static String appendTo(String text, String suffix) { return text + suffix; }

    public static String wrap(String prefix, String text, String suffix) { return prefix + text + suffix; }
}
