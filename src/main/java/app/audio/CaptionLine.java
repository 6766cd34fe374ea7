package app.audio;

import java.util.List;

/**
 * One caption line of a video: shown from start to end (seconds), with its text and its timed
 * words, each a Triple(word, start, end). exportVideo trims end so lines do not overlap.
 */
public class CaptionLine {
    public final double start;
    public double end;
    public final String text;
    public final List words;

    public CaptionLine(double start, double end, String text, List words) {
        this.start = start;
        this.end = end;
        this.text = text;
        this.words = words;
    }
}
