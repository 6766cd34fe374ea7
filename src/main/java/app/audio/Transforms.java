/*
 * Ten shared function objects come from one Function1 class, each fixed to a kind that invoke
 * switches on. They cover file filters, byte-to-hex formatting, cleanup of punctuation, markdown,
 * HTML entities and whitespace, picking a Triple's first element, and a callback that dequeues
 * "work". The argument is cast to the type its kind expects, so passing another type throws
 * ClassCastException.
 */
package app.audio;

import kotlin.text.Regex;
import android.text.Html;

import com.ixrivio.khbros.audiobook.DownloadService;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;
import kotlin.Result.Failure;
import kotlin.Unit;
import kotlin.Triple;

public final class Transforms extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final Transforms fileNotMimetype = new Transforms(1, 0);
    public static final Transforms hexByte = new Transforms(1, 1);
    public static final Transforms trimPunctuation = new Transforms(1, 2);
    public static final Transforms stripMarkdown = new Transforms(1, 3);
    public static final Transforms isRegularFile = new Transforms(1, 4);
    public static final Transforms releaseWorkWhenIdle = new Transforms(1, 5);
    public static final Transforms unwrapContent = new Transforms(1, 6);
    public static final Transforms decodeEntities = new Transforms(1, 7);
    public static final Transforms trimmedText = new Transforms(1, 8);
    public static final Transforms compactText = new Transforms(1, 9);
    /**
     * Chooses the branch of invoke: kinds 0 to 9 match the shared instances above, and any other
     * value reads a .ok file.
     */
    public final int kind;

    public Transforms(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object object) {
        // fallback is the result of kind 2 when no non-punctuation character is found, and of the
        // default kind when reading fails.
        Object fallback = "";
        boolean result = true;
        switch (this.kind) {
            case 0: {
                File file = (File) object;
                Intrinsics.checkNotNullParameter(file, "it");
                // True only for a regular file not named exactly "mimetype".
                return !file.isFile() || Intrinsics.areEqual(file.getName(), "mimetype") ? false : result;
            }
            case 1: {
                // Formats the value's low byte as two lowercase hex digits, e.g. 255 or -1 gives
                // "ff" and 10 gives "0a".
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) object).byteValue())}, 1));
            }
            case 2: {
                // Drops trailing punctuation from the matched text.
                MatchResult match = (MatchResult) object;
                Intrinsics.checkNotNullParameter(match, "it");
                String value = match.getValue();
                char[] punctuation = {'.', ',', ';', ':', '!', '?', '"', '\''};
                // Scans back from the last character past any of the listed marks: "Hello!?" gives
                // "Hello", while an empty or all-punctuation match gives "".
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
                Intrinsics.checkNotNullParameter(line, "line");
                // A line starting with one to six '#' followed by whitespace is a heading, so "###
                // Title" becomes "# Title" and the other rules are not applied. "#Title" has no
                // whitespace and is not a heading.
                Pattern heading = Pattern.compile("^#{1,6}\\s+");
                Intrinsics.checkNotNullExpressionValue(heading, "compile(...)");
                Matcher matcher = heading.matcher(line);
                Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                MatchResult match = new Regex(matcher.pattern()).find(line, 0);
                if (match != null) {
                    kotlin.ranges.IntRange found = match.getRange();
                    String rest = line.substring(found.getLast() + 1);
                    Intrinsics.checkNotNullExpressionValue(rest, "substring(...)");
                    return "# ".concat(rest);
                }
                // Runs of one to three of *, _ and ` are removed everywhere before links are
                // reduced, so "**bold** [site](x)" becomes "bold site".
                Pattern emphasis = Pattern.compile("[*_`]{1,3}");
                Intrinsics.checkNotNullExpressionValue(emphasis, "compile(...)");
                String plain = emphasis.matcher(line).replaceAll("");
                Intrinsics.checkNotNullExpressionValue(plain, "replaceAll(...)");
                Pattern link = Pattern.compile("\\[([^\\]]*)\\]\\([^)]*\\)");
                Intrinsics.checkNotNullExpressionValue(link, "compile(...)");
                String text = link.matcher(plain).replaceAll("$1");
                Intrinsics.checkNotNullExpressionValue(text, "replaceAll(...)");
                return text;
            }
            case 4: {
                File file = (File) object;
                Intrinsics.checkNotNullParameter(file, "it");
                return file.isFile();
            }
            case 5: {
                // Only false triggers the dequeue; true does nothing, and Unit is returned either
                // way.
                if (!(Boolean) object) {
                    DownloadService.jobs.dequeue("work");
                }
                return Unit.INSTANCE;
            }
            case 6: {
                Triple item = (Triple) object;
                Intrinsics.checkNotNullParameter(item, "it");
                return (CharSequence) item.getFirst();
            }
            case 7: {
                String text = (String) object;
                Intrinsics.checkNotNullParameter(text, "it");
                // Text without '&' is returned unchanged. Otherwise Html.fromHtml decodes entities
                // and also drops HTML tags, so "a &amp; <b>b</b>" gives "a & b".
                return StringsKt.contains(text, '&', false) ? Html.fromHtml(text, 0).toString() : text;
            }
            case 8: {
                String text = (String) object;
                Intrinsics.checkNotNullParameter(text, "it");
                // Trims leading and trailing whitespace; kind 9 below does the same.
                return StringsKt.trim(text).toString();
            }
            case 9: {
                String text = (String) object;
                Intrinsics.checkNotNullParameter(text, "it");
                return StringsKt.trim(text).toString();
            }
            default: {
                // Contents of the ".ok" file in the given directory, or "" if it can't be read.
                String path = (String) object;
                Intrinsics.checkNotNullParameter(path, "it");
                Object content;
                try {
                    content = FilesKt.readText(new File(path, ".ok"), kotlin.text.Charsets.UTF_8);
                } catch (Throwable e) {
                    // Any Throwable, not just IOException, is caught into a failure result, which
                    // is replaced by "" below.
                    content = ResultKt.createFailure(e);
                }
                return (CharSequence) (!(content instanceof Failure) ? content : fallback);
            }
        }
    }
}
