/*
 * Nine shared instances cover kinds 0 to 8, and any other kind reads the .ok file in a directory.
 * Instances hold only their kind, so the constants can be shared and passed wherever a
 * one-argument function is expected.
 */
package app.audio;

import kotlin.text.Regex;
import kotlin.ranges.RangesKt;
import android.text.Html;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.Failures;

/** Small text and file mappers, chosen by [kind]. */
public final class TextMapper extends j1.g_2 implements i1.l_2 {
    public static final TextMapper contentFilePredicate = new TextMapper(1, 0);
    public static final TextMapper hexByteFormatter = new TextMapper(1, 1);
    public static final TextMapper trailingPunctuationTrimmer = new TextMapper(1, 2);
    public static final TextMapper markdownHeadingStripper = new TextMapper(1, 3);
    public static final TextMapper isFileFilter = new TextMapper(1, 4);
    public static final TextMapper segmentTextSelector = new TextMapper(1, 5);
    public static final TextMapper htmlUnescaper = new TextMapper(1, 6);
    public static final TextMapper textNormalizer = new TextMapper(1, 7);
    public static final TextMapper textTrimmer = new TextMapper(1, 8);
    public final int kind;

    public TextMapper(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object b(Object obj) {
        switch (this.kind) {
            case 0: {
                File it = (File) obj;
                // Returns false for anything that is not a regular file, and for a name that
                // j1.f_2.a reports against "mimetype"; otherwise returns true.
                if (!it.isFile() || j1.f_2.a(it.getName(), "mimetype")) {
                    return false;
                }
                return true;
            }
            case 1: {
                // The Number is narrowed to a byte first, and %02x prints a negative byte as its
                // unsigned value, so 255 and -1 both give "ff" and 10 gives "0a".
                Object[] copyOf = Arrays.copyOf(new Object[]{Byte.valueOf(((Number) obj).byteValue())}, 1);
                return String.format("%02x", Arrays.copyOf(copyOf, copyOf.length));
            }
            case 2: {
                r1.e match = (r1.e) obj;
                String text = match.b();
                // Walks back from the end past any of these eight characters; keepTo ends at the
                // last other character. E.g. "Hello!?" gives "Hello", and text that is empty or
                // all punctuation gives an empty string.
                char[] punctuation = {'.', ',', ';', ':', '!', '?', '\"', '\''};
                int pos = text.length() - 1;
                int keepTo = -1;
                if (pos >= 0) {
                    while (true) {
                        int prev = pos - 1;
                        char c = text.charAt(pos);
                        int found = 0;
                        while (true) {
                            if (found >= punctuation.length) {
                                found = -1;
                                break;
                            } else if (punctuation[found] == c) {
                                break;
                            } else {
                                found++;
                            }
                        }
                        if (found >= 0) {
                            if (prev < 0) {
                                break;
                            }
                            pos = prev;
                        } else {
                            keepTo = pos;
                            break;
                        }
                    }
                }
                return text.subSequence(0, keepTo + 1).toString();
            }
            case 3: {
                String str = (String) obj;
                // A line starting with one to six # marks and whitespace is rewritten as a single
                // "# " plus the text after the marker, e.g. "### Title" becomes "# Title"; such
                // lines skip the clean-up below.
                Pattern compile = Pattern.compile("^#{1,6}\\s+");
                r1.e heading = new Regex(compile.matcher(str).pattern()).find(str, 0);
                if (heading != null) {
                    Matcher matcher = heading.a;
                    String rest = str.substring(RangesKt.until(matcher.start(), matcher.end()).f + 1);
                    return "# ".concat(rest);
                }
                // Otherwise it removes each group of up to three *, _ or ` characters and replaces
                // each [text](target) link with its text, so "**Bold** [site](x)" becomes "Bold
                // site".
                Pattern compile2 = Pattern.compile("[*_`]{1,3}");
                String plain = compile2.matcher(str).replaceAll("");
                Pattern compile3 = Pattern.compile("\\[([^\\]]*)\\]\\([^)]*\\)");
                return compile3.matcher(plain).replaceAll("$1");
            }
            case 4: {
                File file = (File) obj;
                return file.isFile();
            }
            case 5: {
                Z0.d_2 it3 = (Z0.d_2) obj;
                return (CharSequence) it3.b;
            }
            case 6: {
                String text = (String) obj;
                // Only text in which r1.i_2.k finds '&' goes through Html.fromHtml, which decodes
                // entities and also drops markup, e.g. "Tom &amp; Jerry" becomes "Tom & Jerry";
                // other text is returned as is.
                if (r1.i_2.k(text, '&')) {
                    return Html.fromHtml(text, 0).toString();
                }
                return text;
            }
            case 7: {
                String text = (String) obj;
                return r1.i_2.z(text).toString();
            }
            case 8: {
                String text = (String) obj;
                return r1.i_2.z(text).toString();
            }
            default: {
                String dir = (String) obj;
                Object content;
                try {
                    // Reads the .ok file inside the given directory; any throwable is turned into
                    // a value by Failures.createFailure, and a Z0.b_2 result is returned as an
                    // empty string instead of file content.
                    content = f1.l_2.i(new File(dir, ".ok"));
                } catch (Throwable th) {
                    content = Failures.createFailure(th);
                }
                return (CharSequence) (!(content instanceof Z0.b_2) ? content : "");
            }
        }
    }
}
