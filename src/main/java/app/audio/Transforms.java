package app.audio;

import android.text.Html;

import com.ixrivio.khbros.audiobook.DownloadService;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.audio2.MatcherUtils;
import app.audio2.Ranges;
import app.audio2.ResultUtils;
import a1.ArraysKt;
import f1.FilesKt;
import r1.MatcherMatchResult;
import r1.StringsKt__StringsKt;
import Z0.Failure;
import Z0.Unit;
import Z0.d_2;

/**
 * Ten single-argument functions in one class. kind picks the branch in invoke, and each static
 * instance fixes one kind.
 */
public final class Transforms extends j1.Lambda implements i1.Function1 {
    public static final Transforms fileNotMimetype = new Transforms(1, 0);
    public static final Transforms hexByte = new Transforms(1, 1);
    public static final Transforms trimPunctuation = new Transforms(1, 2);
    public static final Transforms stripMarkdown = new Transforms(1, 3);
    public static final Transforms isRegularFile = new Transforms(1, 4);
    public static final Transforms logIfNotDone = new Transforms(1, 5);
    public static final Transforms unwrapContent = new Transforms(1, 6);
    public static final Transforms decodeEntities = new Transforms(1, 7);
    public static final Transforms trimmedText = new Transforms(1, 8);
    public static final Transforms compactText = new Transforms(1, 9);
    public final int kind;

    public Transforms(int n, int n2) {
        super(n);
        this.kind = n2;
    }

    @Override
    public final Object invoke(Object object) {
        // Shared empty result for two branches: trimPunctuation when nothing is left, and the
        // default branch when the read fails.
        Object fallback = "";
        boolean result = true;
        switch (this.kind) {
            case 0: {
                File file = (File) object;
                j1.Intrinsics.e("it", file);
                // True only for a regular file whose name is not exactly "mimetype". Directories
                // are excluded too.
                return !file.isFile() || j1.Intrinsics.a(file.getName(), "mimetype") ? false : result;
            }
            case 1: {
                // Always two lowercase hex digits. Negative bytes print in unsigned form, so -1
                // gives "ff" and 10 gives "0a".
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) object).byteValue())}, 1));
            }
            case 2: {
                // Drops trailing punctuation from the matched text.
                MatcherMatchResult match = (MatcherMatchResult) object;
                j1.Intrinsics.e("it", match);
                String value = match.getValue();
                char[] punctuation = {'.', ',', ';', ':', '!', '?', '"', '\''};
                // Walks back from the last character. An empty or all-punctuation match yields "",
                // and "end?!" yields "end".
                int i = value.length() - 1;
                if (i >= 0) {
                    while (true) {
                        int next = i - 1;
                        if (!ArraysKt.contains(punctuation, value.charAt(i))) {
                            fallback = value.subSequence(0, i + 1);
                            break;
                        }
                        if (next < 0) {
                            break;
                        }
                        i = next;
                    }
                }
                return fallback.toString();
            }
            case 3: {
                // Headings become "# <text>"; otherwise emphasis marks are dropped and links reduced to their text.
                String line = (String) object;
                j1.Intrinsics.e("line", line);
                Pattern heading = Pattern.compile("^#{1,6}\\s+");
                j1.Intrinsics.d("compile(...)", heading);
                Matcher matcher = heading.matcher(line);
                j1.Intrinsics.d("matcher(...)", matcher);
                MatcherMatchResult match = MatcherUtils.find(matcher, 0, line);
                if (match != null) {
                    Matcher found = match.matcher;
                    // Any heading depth is flattened to one level, so "### Notes" becomes "#
                    // Notes".
                    String rest = line.substring(Ranges.until(found.start(), found.end()).f + 1);
                    j1.Intrinsics.d("substring(...)", rest);
                    return "# ".concat(rest);
                }
                // Runs of one to three *, _ or ` are removed anywhere, even inside words, so
                // "snake_case" becomes "snakecase". This runs before links are reduced, so
                // "[**a**](u)" ends as "a".
                Pattern emphasis = Pattern.compile("[*_`]{1,3}");
                j1.Intrinsics.d("compile(...)", emphasis);
                String plain = emphasis.matcher(line).replaceAll("");
                j1.Intrinsics.d("replaceAll(...)", plain);
                Pattern link = Pattern.compile("\\[([^\\]]*)\\]\\([^)]*\\)");
                j1.Intrinsics.d("compile(...)", link);
                String text = link.matcher(plain).replaceAll("$1");
                j1.Intrinsics.d("replaceAll(...)", text);
                return text;
            }
            case 4: {
                File file = (File) object;
                j1.Intrinsics.e("it", file);
                return file.isFile();
            }
            case 5: {
                if (!(Boolean) object) {
                    DownloadService.tracker.log("work");
                }
                return Unit.INSTANCE;
            }
            case 6: {
                d_2 item = (d_2) object;
                j1.Intrinsics.e("it", item);
                return (CharSequence) item.b;
            }
            case 7: {
                String text = (String) object;
                j1.Intrinsics.e("it", text);
                // Only text that passes the '&' test goes through Html.fromHtml, which strips tags
                // as well as decoding entities. Other text is returned unchanged.
                return StringsKt__StringsKt.k(text, '&') ? Html.fromHtml(text, 0).toString() : text;
            }
            case 8: {
                String text = (String) object;
                j1.Intrinsics.e("it", text);
                return StringsKt__StringsKt.trim(text).toString();
            }
            case 9: {
                String text = (String) object;
                j1.Intrinsics.e("it", text);
                return StringsKt__StringsKt.trim(text).toString();
            }
            default: {
                // Contents of the ".ok" file in the given directory, or "" if it can't be read.
                String path = (String) object;
                j1.Intrinsics.e("it", path);
                Object content;
                try {
                    // Any Throwable while reading, not just an IOException, ends as "". Kinds
                    // outside 0 to 9 also land in this branch.
                    content = FilesKt.i(new File(path, ".ok"));
                } catch (Throwable e) {
                    content = ResultUtils.createFailure(e);
                }
                return (CharSequence) (!(content instanceof Failure) ? content : fallback);
            }
        }
    }
}
