package app.audio2;

import app.audio.HeadingMarker;

/**
 * Converts RTF bytes to plain text with one line per paragraph, tracking each paragraph's font
 * size and bold flag for HeadingMarker.
 */
public abstract class RtfToText {
    public static String toPlainText(byte[] rtf) {
        String src = new String(rtf, r1.Charsets.d);

        final java.util.ArrayList<Z0.d_2> paragraphs = new java.util.ArrayList<>();
        final StringBuilder cur = new StringBuilder();
        final j1.j_2 para_size = new j1.j_2();
        // RTF \fs counts half-points, so 24 is 12 pt; \fs with no number falls back to the same
        // value.
        para_size.b = 24.0;
        final j1.i_2 para_bold = new j1.i_2();
        final j1.j_2 default_size = new j1.j_2();
        final j1.i_2 default_bold = new j1.i_2();
        boolean skipContent = false;
        java.util.ArrayList<Z0.d_2> groupStateStack = new java.util.ArrayList<>();
        int uCount = 1;
        int idx = 0;
        int skipBytes = 0;
        final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();
        final j1.l_2 currentCharset = new j1.l_2(0);
        // Text bytes are decoded as windows-1252 until \ansicpg names another code page.
        currentCharset.f = java.nio.charset.Charset.forName("windows-1252");

        while (idx < src.length()) {
            char ch = src.charAt(idx);
            if (ch == '{') {
                // Queued bytes are decoded now, so a \ansicpg inside the new group cannot change
                // how earlier text is read.
                flushBytes(pending, cur, currentCharset);
                // Size, bold and the skip flag are group-scoped, so a skipped destination ends at
                // its closing brace.
                groupStateStack.add(new Z0.d_2(para_size.b, para_bold.b, skipContent));
                idx++;
                continue;
            }
            if (ch == '}') {
                flushBytes(pending, cur, currentCharset);
                // A '}' with nothing saved leaves the state unchanged.
                Z0.d_2 saved = groupStateStack.isEmpty() ? null : groupStateStack.remove(a1.h_2.a(groupStateStack));
                if (saved != null) {
                    para_size.b = ((Number)saved.b).doubleValue();
                    para_bold.b = (Boolean)saved.f;
                    skipContent = (Boolean)saved.g;
                }
                idx++;
                continue;
            }
            // A backslash as the very last character falls through and is queued as a literal
            // byte.
            if (ch == '\\' && idx + 1 < src.length()) {
                char nx = src.charAt(idx + 1);
                // \'hh needs both hex digits present, and "\'e9" queues byte 0xE9. Inside skipped
                // groups the escape is dropped, and while fallback characters are pending it
                // counts as one of them.
                if (nx == '\'' && idx + 3 < src.length()) {
                    if (!skipContent && skipBytes == 0) {
                        String hex = src.substring(idx + 2, idx + 4);
                        j1.Intrinsics.d("substring(...)", hex);
                        CharUtils.checkRadix(16);
                        int val = Integer.parseInt(hex, 16);
                        pending.write(val);
                    } else if (skipBytes > 0) {
                        skipBytes--;
                    }
                    idx += 4;
                    continue;
                }
                // Only escaped backslash and braces become text. \* marks the group as ignorable,
                // and other control symbols are dropped.
                if (!Character.isLetter(nx)) {
                    if (!skipContent) {
                        if (nx == '\\' || nx == '{' || nx == '}') {
                            flushBytes(pending, cur, currentCharset);
                            cur.append(nx);
                        }
                    }
                    if (nx == '*') {
                        skipContent = true;
                    }
                    idx += 2;
                    continue;
                }
                int wordStart = idx + 1;
                int wordEnd = wordStart;
                while (wordEnd < src.length() && Character.isLetter(src.charAt(wordEnd))) {
                    wordEnd++;
                }
                String keyword = src.substring(wordStart, wordEnd);
                j1.Intrinsics.d("substring(...)", keyword);
                idx = wordEnd;
                if (idx < src.length() && (src.charAt(idx) == '-' || Character.isDigit(src.charAt(idx)))) {
                    idx++;
                    while (idx < src.length() && Character.isDigit(src.charAt(idx))) {
                        idx++;
                    }
                }
                int numStart = wordEnd;
                int numEnd = idx;
                String param = src.substring(numStart, numEnd);
                j1.Intrinsics.d("substring(...)", param);
                Integer param_int = r1.p_2.b(param);
                // One space after a control word is its delimiter, not text.
                if (idx < src.length() && src.charAt(idx) == ' ') {
                    idx++;
                }
                switch (keyword) {
                    // destinations whose content is not part of the text
                    case "stylesheet":
                    case "colortbl":
                    case "fonttbl":
                    case "header":
                    case "footer":
                    case "listtable":
                    case "listoverridetable":
                    case "object":
                    case "info":
                    case "pict": {
                        skipContent = true;
                    } break;
                    case "b": {
                        // \b and \b1 turn bold on, and \b0 turns it off.
                        para_bold.b = param_int == null || param_int != 0;
                        if (!skipContent && r1.q_2.e(cur)) {
                            default_bold.b = para_bold.b;
                        }
                    } break;
                    case "fs": {
                        para_size.b = param_int != null ? (double)param_int : (double)24;
                        if (!skipContent && r1.q_2.e(cur)) {
                            default_size.b = para_size.b;
                        }
                    } break;
                    case "uc": {
                        uCount = param_int != null ? param_int : 1;
                    } break;
                    // Line breaks end a paragraph just like \par.
                    case "par":
                    case "line": {
                        if (!skipContent) {
                            flushParagraph(paragraphs, cur, default_size, para_size, default_bold, para_bold, pending, currentCharset);
                        }
                    } break;
                    case "tab": {
                        if (!skipContent) {
                            flushBytes(pending, cur, currentCharset);
                            cur.append(' ');
                        }
                    } break;
                    case "u": {
                        if (!skipContent && param_int != null) {
                            flushBytes(pending, cur, currentCharset);
                            // negative values encode code units above 0x7FFF
                            int code = param_int < 0 ? param_int + 65536 : param_int;
                            cur.append((char)code);
                            // The next uCount plain characters or \'hh escapes are the fallback
                            // for this character and are dropped.
                            skipBytes = uCount;
                        }
                    } break;
                    case "ansicpg": {
                        try {
                            // "\ansicpg1251" selects windows-1251. An unknown code page or a
                            // missing number keeps the current charset.
                            currentCharset.f = java.nio.charset.Charset.forName("windows-" + param_int);
                        } catch (Exception ignored) {
                        }
                    } break;
                }
                continue;
            }
            // Raw line breaks are not text in RTF and do not count toward pending fallback
            // characters.
            if (ch == '\r' || ch == '\n') {
                idx++;
                continue;
            }
            if (!skipContent) {
                if (skipBytes > 0) {
                    skipBytes--;
                } else {
                    pending.write(ch & 0xFF);
                }
            }
            idx++;
        }
        // Text after the last \par still forms a paragraph.
        flushParagraph(paragraphs, cur, default_size, para_size, default_bold, para_bold, pending, currentCharset);
        // Empty paragraphs are left out of the median but are still joined into the output.
        java.util.ArrayList<Z0.d_2> nonEmpty = new java.util.ArrayList<>();
        for (Object element : paragraphs) {
            Z0.d_2 it = (Z0.d_2)element;
            if (((CharSequence)it.b).length() > 0) {
                nonEmpty.add(it);
            }
        }
        java.util.ArrayList<Double> sizeList = new java.util.ArrayList<>(a1.i_2.f(nonEmpty));
        for (Object item : nonEmpty) {
            Z0.d_2 para = (Z0.d_2)item;
            sizeList.add(((Number)para.f).doubleValue());
        }
        java.util.List<Double> sorted = a1.g_2.q(sizeList);
        // Takes the element at index size/2, so four sizes give the third. No non-empty paragraph
        // gives 0.0.
        double medianSize = sorted.isEmpty() ? 0.0 : ((Number)sorted.get(sorted.size() / 2)).doubleValue();
        return a1.g_2.n(paragraphs, "\n", null, null, new HeadingMarker(medianSize, 1), 30);
    }

    /**
     * Adds the current text as a paragraph with its size and bold flag. para_size and para_bold
     * are not reset, so they carry into the next paragraph.
     */
    public static final void flushParagraph(java.util.ArrayList<Z0.d_2> paragraphs, StringBuilder cur, j1.j_2 default_size, j1.j_2 para_size, j1.i_2 default_bold, j1.i_2 para_bold, java.io.ByteArrayOutputStream pending, j1.l_2 currentCharset) {
        flushBytes(pending, cur, currentCharset);
        String text = cur.toString();
        j1.Intrinsics.d("toString(...)", text);
        text = r1.i_2.z(text).toString();
        // A default_size of 0 means none was recorded since the last paragraph, so the size in
        // effect now is used.
        Double paraFontSize = default_size.b > 0.0 ? (double)default_size.b : para_size.b;
        boolean bold = para_bold.b || default_bold.b;
        paragraphs.add(new Z0.d_2(text, paraFontSize, new Z0.Pair(bold, false)));
        cur.setLength(0);
        default_size.b = 0.0;
        default_bold.b = false;
    }

    /**
     * Decodes the queued bytes with the current charset and appends them, and does nothing when
     * the queue is empty. Every direct append to cur must come after this call to keep the text in
     * order.
     */
    public static final void flushBytes(java.io.ByteArrayOutputStream pending, StringBuilder cur, j1.l_2 currentCharset) {
        if (pending.size() <= 0) return;
        byte[] bytes = pending.toByteArray();
        j1.Intrinsics.d("toByteArray(...)", bytes);
        String piece = new String(bytes, (java.nio.charset.Charset)currentCharset.f);
        cur.append(piece);
        pending.reset();
    }
}
