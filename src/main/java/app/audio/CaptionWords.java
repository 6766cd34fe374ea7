package app.audio;

import kotlin.Triple;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Gives the word of a timed word Triple(word, start, end), for joining a caption's words into its
 * text.
 */
public final class CaptionWords extends Lambda implements Function1 {
    public static final CaptionWords wordText = new CaptionWords();

    public CaptionWords() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        return (String) ((Triple) obj).getFirst();
    }
}
