/*
 * Converts RTF bytes to plain text in a single pass over the characters. A stack holds group state
 * (font size, bold, skip flag), pushed at '{' and restored at '}'. Literal characters and \'hh
 * escapes are queued as bytes and decoded in the current code page by flushBytes before any other
 * text is appended. \par, \line, an escaped line break and the end of input each close a paragraph
 * through flushParagraph, which records the trimmed text, its size and its bold flag. The median
 * size of the non-empty paragraphs is then given to HeadingMarker, which joinToString applies to
 * each paragraph as the paragraphs are joined with newlines.
 */
package app.audio2;

import app.audio.HeadingMarker;

public abstract class RtfToText {
    /** Special characters written as control words, e.g. "it\rquote s" for "it’s". */
    private static final java.util.Map<String, Character> SPECIAL_CHARACTERS = java.util.Map.of(
            "lquote", '\u2018', "rquote", '\u2019', "ldblquote", '\u201c', "rdblquote", '\u201d',
            "endash", '\u2013', "emdash", '\u2014', "bullet", '\u2022');

    public static String toPlainText(byte[] rtf) {
        // Each plain character is later queued with only its low 8 bits, so characters above 0xFF
        // in this decoded string do not come out unchanged.
        String src = new String(rtf, kotlin.text.Charsets.UTF_8);

        // Each entry is (trimmed text, font size, Pair(bold, false)).
        final java.util.ArrayList<kotlin.Triple> paragraphs = new java.util.ArrayList<>();
        final StringBuilder cur = new StringBuilder();
        final kotlin.jvm.internal.Ref.DoubleRef fontSize = new kotlin.jvm.internal.Ref.DoubleRef();
        // 24 is also the value that \fs without a number restores.
        fontSize.element = 24.0;
        final kotlin.jvm.internal.Ref.BooleanRef bold = new kotlin.jvm.internal.Ref.BooleanRef();
        // startSize and startBold capture styles set while the paragraph has no non-blank text
        // yet; 0.0 and false mean nothing was captured.
        final kotlin.jvm.internal.Ref.DoubleRef startSize = new kotlin.jvm.internal.Ref.DoubleRef();
        final kotlin.jvm.internal.Ref.BooleanRef startBold = new kotlin.jvm.internal.Ref.BooleanRef();
        boolean skipContent = false;
        java.util.ArrayList<kotlin.Triple> groupStateStack = new java.util.ArrayList<>();
        int uCount = 1;
        int idx = 0;
        int skipBytes = 0;
        final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();
        final kotlin.jvm.internal.Ref.ObjectRef currentCharset = new kotlin.jvm.internal.Ref.ObjectRef();
        // Plain bytes decode as windows-1252 until \ansicpg names another code page.
        currentCharset.element = java.nio.charset.Charset.forName("windows-1252");

        while (idx < src.length()) {
            char ch = src.charAt(idx);
            if (ch == '{') {
                // Queued bytes are decoded first so they stay ahead of any text appended inside
                // the new group.
                flushBytes(pending, cur, currentCharset);
                // Only size, bold and skip state are saved, so the charset, uCount and skipBytes
                // carry across group boundaries.
                groupStateStack.add(new kotlin.Triple(fontSize.element, bold.element, skipContent));
                idx++;
                continue;
            }
            if (ch == '}') {
                flushBytes(pending, cur, currentCharset);
                // An unmatched '}' with an empty stack leaves the state unchanged.
                kotlin.Triple saved = groupStateStack.isEmpty() ? null : groupStateStack.remove(kotlin.collections.CollectionsKt.getLastIndex(groupStateStack));
                if (saved != null) {
                    fontSize.element = ((Number)saved.getFirst()).doubleValue();
                    bold.element = (Boolean)saved.getSecond();
                    skipContent = (Boolean)saved.getThird();
                }
                idx++;
                continue;
            }
            // A backslash as the very last character fails this test and is queued as a literal
            // byte.
            if (ch == '\\' && idx + 1 < src.length()) {
                char next = src.charAt(idx + 1);
                // \'hh needs both hex digits present, and "\'e9" queues byte 0xE9; two characters
                // that are not hex queue nothing. Inside skipped groups the escape is dropped, and
                // while fallback characters are pending it counts as one of them.
                if (next == '\'' && idx + 3 < src.length()) {
                    if (!skipContent && skipBytes == 0) {
                        String hex = src.substring(idx + 2, idx + 4);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hex, "substring(...)");
                        Integer value = kotlin.text.StringsKt.toIntOrNull(hex, 16);
                        if (value != null) {
                            pending.write(value);
                        }
                    } else if (skipBytes > 0) {
                        skipBytes--;
                    }
                    idx += 4;
                    continue;
                }
                // Escaped backslash and braces become text, and a backslash before a line break
                // ends a paragraph like \par. \* marks the group as ignorable, and other control
                // symbols are dropped.
                if (!Character.isLetter(next)) {
                    if (!skipContent) {
                        if (next == '\\' || next == '{' || next == '}') {
                            flushBytes(pending, cur, currentCharset);
                            cur.append(next);
                        }
                        if (next == '\n' || next == '\r') {
                            flushParagraph(paragraphs, cur, startSize, fontSize, startBold, bold, pending, currentCharset);
                        }
                    }
                    // \* sets the skip flag even inside text, and the group's closing brace
                    // restores the value saved at its '{'.
                    if (next == '*') {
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
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(keyword, "substring(...)");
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
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(param, "substring(...)");
                Integer paramValue = kotlin.text.StringsKt.toIntOrNull(param);
                // One space after a control word is its delimiter and is consumed rather than kept
                // as text.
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
                        // Skipping lasts until the enclosing group closes, because the flag is
                        // restored from the stack at '}'.
                        skipContent = true;
                    } break;
                    case "b": {
                        // \b and \b1 turn bold on and \b0 turns it off; the flush makes sure the
                        // blank check below also sees text that was still queued.
                        bold.element = paramValue == null || paramValue != 0;
                        flushBytes(pending, cur, currentCharset);
                        // A style counts as the paragraph's starting style only while no non-blank
                        // text has been added.
                        if (!skipContent && kotlin.text.StringsKt.isBlank(cur)) {
                            startBold.element = bold.element;
                        }
                    } break;
                    case "fs": {
                        fontSize.element = paramValue != null ? paramValue : 24;
                        flushBytes(pending, cur, currentCharset);
                        if (!skipContent && kotlin.text.StringsKt.isBlank(cur)) {
                            startSize.element = fontSize.element;
                        }
                    } break;
                    case "uc": {
                        uCount = paramValue != null ? paramValue : 1;
                    } break;
                    case "par":
                    // \line is handled like \par, so a manual line break also starts a new
                    // paragraph.
                    case "line": {
                        if (!skipContent) {
                            flushParagraph(paragraphs, cur, startSize, fontSize, startBold, bold, pending, currentCharset);
                        }
                    } break;
                    case "tab": {
                        if (!skipContent) {
                            flushBytes(pending, cur, currentCharset);
                            cur.append(' ');
                        }
                    } break;
                    case "u": {
                        if (!skipContent && paramValue != null) {
                            flushBytes(pending, cur, currentCharset);
                            // negative values encode code units above 0x7FFF
                            int code = paramValue < 0 ? paramValue + 65536 : paramValue;
                            cur.append((char)code);
                            skipBytes = uCount;
                        }
                    } break;
                    case "ansicpg": {
                        try {
                            // A missing number gives "windows-null", and an unknown code page also
                            // makes forName throw; either way the previous charset stays in use.
                            currentCharset.element = java.nio.charset.Charset.forName("windows-" + paramValue);
                        } catch (Exception ignored) {
                        }
                    } break;
                    default: {
                        // Other control words produce no text unless they name a special
                        // character.
                        Character special = SPECIAL_CHARACTERS.get(keyword);
                        if (special != null && !skipContent) {
                            flushBytes(pending, cur, currentCharset);
                            cur.append(special);
                        }
                    } break;
                }
                continue;
            }
            // Raw line breaks in the RTF source are layout only and never become text.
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
        // The final flush captures trailing text that has no closing \par; it may add an empty
        // paragraph.
        flushParagraph(paragraphs, cur, startSize, fontSize, startBold, bold, pending, currentCharset);
        // Empty paragraphs are left out only for the median; joinToString still receives every
        // paragraph.
        java.util.ArrayList<kotlin.Triple> nonEmpty = new java.util.ArrayList<>();
        for (kotlin.Triple it : paragraphs) {
            if (((CharSequence)it.getFirst()).length() > 0) {
                nonEmpty.add(it);
            }
        }
        java.util.ArrayList<Double> sizeList = new java.util.ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(nonEmpty, 10));
        for (kotlin.Triple para : nonEmpty) {
            sizeList.add(((Number)para.getSecond()).doubleValue());
        }
        java.util.List<Double> sorted = kotlin.collections.CollectionsKt.sorted(sizeList);
        // The median takes the upper middle element: sizes [20, 24, 24, 36] give index 4 / 2 = 2,
        // which is 24. With no non-empty paragraphs it is 0.0.
        double medianSize = sorted.isEmpty() ? 0.0 : ((Number)sorted.get(sorted.size() / 2)).doubleValue();
        return kotlin.collections.CollectionsKt.joinToString(paragraphs, "\n", "", "", -1, "...", new HeadingMarker(medianSize, 1));
    }

    /**
     * Adds the current text as a paragraph with its size and bold flag. fontSize and bold
     * are not reset, so they carry into the next paragraph.
     */
    public static final void flushParagraph(java.util.ArrayList<kotlin.Triple> paragraphs, StringBuilder cur, kotlin.jvm.internal.Ref.DoubleRef startSize, kotlin.jvm.internal.Ref.DoubleRef fontSize, kotlin.jvm.internal.Ref.BooleanRef startBold, kotlin.jvm.internal.Ref.BooleanRef bold, java.io.ByteArrayOutputStream pending, kotlin.jvm.internal.Ref.ObjectRef currentCharset) {
        // Queued bytes are decoded first so trailing escaped text belongs to this paragraph.
        flushBytes(pending, cur, currentCharset);
        String text = cur.toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        // A paragraph holding only whitespace becomes "" and is later left out of the median.
        text = kotlin.text.StringsKt.trim(text).toString();
        // A startSize of 0 means none was recorded since the last paragraph, so the size in
        // effect now is used.
        Double paraFontSize = startSize.element > 0.0 ? startSize.element : fontSize.element;
        // A paragraph is bold if bold held at its start or holds now; with "\b Title\b0\par",
        // startBold is true while bold is false, so the paragraph is bold.
        boolean paraBold = bold.element || startBold.element;
        paragraphs.add(new kotlin.Triple(text, paraFontSize, new kotlin.Pair(paraBold, false)));
        cur.setLength(0);
        // Clearing the start markers lets the next paragraph capture its own opening style.
        startSize.element = 0.0;
        startBold.element = false;
    }

    /**
     * Queued bytes are decoded as one batch, so consecutive \'hh escapes that form one character
     * in a multi-byte code page decode together; an empty queue returns at once.
     */
    public static final void flushBytes(java.io.ByteArrayOutputStream pending, StringBuilder cur, kotlin.jvm.internal.Ref.ObjectRef currentCharset) {
        if (pending.size() <= 0) return;
        byte[] bytes = pending.toByteArray();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "toByteArray(...)");
        String piece = new String(bytes, (java.nio.charset.Charset)currentCharset.element);
        cur.append(piece);
        pending.reset();
    }
}
