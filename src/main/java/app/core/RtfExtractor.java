/*
 * Turns RTF bytes into plain text, one output line per paragraph or line break, in a single
 * left-to-right scan. Braces push and pop font size, bold and ignore state. Control words change
 * that state or end a line. Literal characters and \'hh escapes collect as raw bytes in pending,
 * and flushBytes decodes them with the current code page before anything is appended to sb
 * directly, which keeps the text in order. finishLine stores each line with its size and bold flag
 * and resets the per-line state. Finally the median size of the non-empty lines goes to the
 * HeadingFormatter that joins the lines with newlines.
 */
package app.core;

import app.audio.HeadingFormatter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import app.core.B3;

public abstract class RtfExtractor {
    public static String extractText(byte[] rtf) {
        String src = new String(rtf, r1.a_2.d);
        final ArrayList lines = new ArrayList();
        final StringBuilder sb = new StringBuilder();
        final j1.j_2 fontSize = new j1.j_2();
        // An \fs value counts half-points under the RTF standard, so the default of 24 is 12 pt; a
        // bare \fs without a number also falls back to 24.
        fontSize.b = 24.0d;
        final j1.i_2 bold = new j1.i_2();
        // Per-line size and bold captured for the current line; 0 and false mean nothing was
        // captured, and finishLine resets both to those values.
        final j1.j_2 lineFontSize = new j1.j_2();
        final j1.i_2 lineBold = new j1.i_2();
        ArrayList groupStack = new ArrayList();
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        // The code page used to decode pending bytes; it stays windows-1252 until \ansicpg names
        // another one.
        final j1.l_2 charset = new j1.l_2(0);
        charset.f = Charset.forName("windows-1252");
        // true while inside a group whose text is not part of the body
        boolean ignoring = false;
        int pos = 0;
        int pendingSkip = 0;
        int unicodeSkip = 1;
        while (pos < src.length()) {
            char ch = src.charAt(pos);
            if (ch == '{') {
                flushBytes(pending, sb, charset);
                // Snapshot of the state on entering a group, so that the matching } can undo any
                // \fs, \b or ignorable destination inside it.
                groupStack.add(new Z0.d_2(Double.valueOf(fontSize.b), Boolean.valueOf(bold.b), Boolean.valueOf(ignoring)));
                pos++;
            } else if (ch == '}') {
                flushBytes(pending, sb, charset);
                // With an empty stack an extra } pops nothing and leaves the state as it was.
                Z0.d_2 saved = (Z0.d_2) (groupStack.isEmpty() ? null : groupStack.remove(a1.h_2.a(groupStack)));
                if (saved != null) {
                    fontSize.b = ((Number) saved.b).doubleValue();
                    bold.b = ((Boolean) saved.f).booleanValue();
                    ignoring = ((Boolean) saved.g).booleanValue();
                }
                pos++;
            } else if (ch != '\\' || pos + 1 >= src.length()) {
                // Raw CR and LF in RTF source are not text; only \par and \line end a line.
                if (!(ch == '\r' || ch == '\n' || ignoring)) {
                    if (pendingSkip > 0) {
                        pendingSkip--;
                    } else {
                        // Only the low 8 bits are kept, so each character is treated as one byte
                        // of the current code page.
                        pending.write(ch & 255);
                    }
                }
                pos++;
            } else {
                int wordStart = pos + 1;
                char next = src.charAt(wordStart);
                // A \' with fewer than two characters after it fails this test and falls through
                // to the two-character control-symbol branch.
                if (next == '\'' && pos + 3 < src.length()) {
                    if (ignoring || pendingSkip != 0) {
                        if (pendingSkip > 0) {
                            pendingSkip--;
                        }
                    } else {
                        String hex = src.substring(pos + 2, pos + 4);
                        B3.a(16);
                        try {
                            // For example \'e9 writes byte 0xE9, which later decodes to é under
                            // windows-1252.
                            pending.write(Integer.parseInt(hex, 16));
                        } catch (NumberFormatException unused) {
                            // two characters that are not hex give no byte
                        }
                    }
                    pos += 4;
                } else if (Character.isLetter(next)) {
                    int wordEnd = wordStart;
                    while (wordEnd < src.length() && Character.isLetter(src.charAt(wordEnd))) {
                        wordEnd++;
                    }
                    String word = src.substring(wordStart, wordEnd);
                    if (wordEnd < src.length() && (src.charAt(wordEnd) == '-' || Character.isDigit(src.charAt(wordEnd)))) {
                        pos = wordEnd + 1;
                        while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                            pos++;
                        }
                    } else {
                        pos = wordEnd;
                    }
                    String param = src.substring(wordEnd, pos);
                    // Below, a null value is treated as a control word given without a parameter.
                    Integer value = r1.p_2.b(param);
                    // A single space after a control word is its delimiter and is not text.
                    if (pos < src.length() && src.charAt(pos) == ' ') {
                        pos++;
                    }
                    // destination groups below hold no body text and are skipped
                    switch (word.hashCode()) {
                        case -1268861541:
                            if (!word.equals("footer")) {
                                break;
                            }
                            // Ignoring stays on until the } of the enclosing group restores the
                            // saved flag.
                            ignoring = true;
                            break;
                        case -1221270899:
                            if (!word.equals("header")) {
                                break;
                            }
                            ignoring = true;
                            break;
                        case -1205256720:
                            if (!word.equals("listtable")) {
                                break;
                            }
                            ignoring = true;
                            break;
                        case -1092853852:
                            if (!word.equals("listoverridetable")) {
                                break;
                            }
                            ignoring = true;
                            break;
                        case -1023368385:
                            if (!word.equals("object")) {
                                break;
                            }
                            ignoring = true;
                            break;
                        case -847817865:
                            if (!word.equals("ansicpg")) {
                                break;
                            } else {
                                try {
                                    StringBuilder codePage = new StringBuilder();
                                    codePage.append("windows-");
                                    codePage.append(value);
                                    // For example \ansicpg1251 selects windows-1251; an unknown
                                    // name, or a missing number giving "windows-null", throws, and
                                    // the previous charset is kept.
                                    charset.f = Charset.forName(codePage.toString());
                                    break;
                                } catch (Exception unused) {
                                    break;
                                }
                            }
                        case -680911601:
                            if (!word.equals("fonttbl")) {
                                break;
                            }
                            ignoring = true;
                            break;
                        case -628805253:
                            if (!word.equals("colortbl")) {
                                break;
                            }
                            ignoring = true;
                            break;
                        case 98:
                            if (!word.equals("b")) {
                                break;
                            }
                            // \b and \b1 turn bold on and \b0 turns it off.
                            bold.b = value == null || value.intValue() != 0;
                            // Flushing first makes sb hold all text so far before r1.q_2.e decides
                            // whether the line-level bold is updated.
                            flushBytes(pending, sb, charset);
                            if (!ignoring && r1.q_2.e(sb)) {
                                lineBold.b = bold.b;
                            }
                            break;
                        case 117:
                            if (!word.equals("u") || ignoring || value == null) {
                                break;
                            }
                            flushBytes(pending, sb, charset);
                            int code = value.intValue();
                            if (code < 0) {
                                code += 65536;
                            }
                            sb.append((char) code);
                            // The next unicodeSkip characters or hex escapes are the substitute
                            // text for readers without Unicode, and they are dropped.
                            pendingSkip = unicodeSkip;
                            break;
                        case 3277:
                            if (!word.equals("fs")) {
                                break;
                            }
                            // Same half-point rule as the default: \fs with no number resets the
                            // size to 24.
                            fontSize.b = value != null ? value.intValue() : 24;
                            flushBytes(pending, sb, charset);
                            if (!ignoring && r1.q_2.e(sb)) {
                                lineFontSize.b = fontSize.b;
                            }
                            break;
                        case 3726:
                            if (!word.equals("uc")) {
                                break;
                            }
                            unicodeSkip = value != null ? value.intValue() : 1;
                            break;
                        case 110753:
                            if (!word.equals("par")) {
                                break;
                            }
                            if (!ignoring) {
                                // Inside an ignored destination a \par must not emit a line, or
                                // header and footer text boundaries would produce blank lines.
                                finishLine(lines, sb, lineFontSize, fontSize, lineBold, bold, pending, charset);
                            }
                            break;
                        case 114581:
                            if (!word.equals("tab") || ignoring) {
                                break;
                            }
                            flushBytes(pending, sb, charset);
                            // A tab becomes one space.
                            sb.append(' ');
                            break;
                        case 3237038:
                            if (!word.equals("info")) {
                                break;
                            }
                            ignoring = true;
                            break;
                        case 3321844:
                            if (!word.equals("line")) {
                                break;
                            }
                            if (!ignoring) {
                                finishLine(lines, sb, lineFontSize, fontSize, lineBold, bold, pending, charset);
                            }
                            break;
                        case 3440682:
                            if (!word.equals("pict")) {
                                break;
                            }
                            ignoring = true;
                            break;
                        case 158213710:
                            if (!word.equals("stylesheet")) {
                                break;
                            }
                            ignoring = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    // \\, \{ and \} are literal characters; other control symbols such as \~
                    // produce no text.
                    if (!ignoring && (next == '\\' || next == '{' || next == '}')) {
                        flushBytes(pending, sb, charset);
                        sb.append(next);
                    }
                    // \* marks the destination that follows as one a reader may skip, so the rest
                    // of its group is ignored.
                    if (next == '*') {
                        ignoring = true;
                    }
                    pos += 2;
                }
            }
        }
        // Text after the last \par still becomes a line.
        finishLine(lines, sb, lineFontSize, fontSize, lineBold, bold, pending, charset);
        ArrayList nonEmpty = new ArrayList();
        for (Object line : lines) {
            // Empty lines are left out of the size statistics but stay in lines, so they still
            // appear as blank output lines.
            if (((CharSequence) ((Z0.d_2) line).b).length() > 0) {
                nonEmpty.add(line);
            }
        }
        ArrayList sizes = new ArrayList(a1.i_2.e(nonEmpty));
        for (Z0.d_2 line : (ArrayList<Z0.d_2>) nonEmpty) {
            sizes.add(Double.valueOf(((Number) line.f).doubleValue()));
        }
        List sortedSizes = a1.g_2.p(sizes);
        // the median font size lets larger lines be told apart as headings
        return a1.g_2.m(lines, "\n", null, null, new HeadingFormatter(sortedSizes.isEmpty() ? 0.0d : ((Number) sortedSizes.get(sortedSizes.size() / 2)).doubleValue(), 1), 30);
    }

    /**
     * Decodes all pending bytes at once, so a multi-byte sequence split across several \' escapes
     * decodes as one character; with nothing pending, sb is untouched.
     */
    public static final void flushBytes(ByteArrayOutputStream pending, StringBuilder sb, j1.l_2 charset) {
        if (pending.size() > 0) {
            byte[] bytes = pending.toByteArray();
            sb.append(new String(bytes, (Charset) charset.f));
            pending.reset();
        }
    }

    /**
     * Records the trimmed text with the line-level size if one was captured (above 0), else the
     * current size; bold is set when either the line-level or the current flag is set, and the
     * pair's second flag is always false. For example, a captured size of 0 with a current \fs of
     * 28 records 28.
     */
    public static final void finishLine(ArrayList lines, StringBuilder sb, j1.j_2 lineFontSize, j1.j_2 fontSize, j1.i_2 lineBold, j1.i_2 bold, ByteArrayOutputStream pending, j1.l_2 charset) {
        flushBytes(pending, sb, charset);
        String text = sb.toString();
        String trimmed = r1.i_2.z(text).toString();
        double size = lineFontSize.b;
        Double lineSize = Double.valueOf(size);
        if (!(size > 0.0d)) {
            lineSize = null;
        }
        lines.add(new Z0.d_2(trimmed, Double.valueOf(lineSize != null ? lineSize.doubleValue() : fontSize.b), new Z0.a_2(Boolean.valueOf(lineBold.b || bold.b), Boolean.FALSE)));
        sb.setLength(0);
        lineFontSize.b = 0.0d;
        lineBold.b = false;
    }
}
