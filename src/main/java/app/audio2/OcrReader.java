package app.audio2;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import app.audio.FileSortComparator;

/**
 * Text recognition for scanned pages and photos. The recognizer finds the lines of text and their
 * boxes; the lines are read top to bottom, and a gap of more than 1.1 median line heights to the
 * line above starts a new paragraph. The recognizer is the text recognition library found on the
 * class path as a {@link Recognizer} service.
 */
public final class OcrReader {

    private OcrReader() {
    }

    /** One recognized line of text and its box in the bitmap. */
    public static final class Line {
        public final String text;
        public final Rect box;

        public Line(String text, Rect box) {
            this.text = text;
            this.box = box;
        }
    }

    /** Finds the lines of text in a bitmap. */
    public interface Recognizer {
        List<Line> recognize(Bitmap bitmap) throws Exception;
    }

    public static String recognizeText(Bitmap bitmap) throws Exception {
        List<Line> lines = new ArrayList<>();
        for (Line line : recognizeLines(bitmap)) {
            if (line.box != null) {
                lines.add(line);
            }
        }
        lines.sort(new FileSortComparator(3));
        if (lines.isEmpty()) {
            return "";
        }
        List<Integer> heights = new ArrayList<>(lines.size());
        for (Line line : lines) {
            heights.add(line.box.height());
        }
        Collections.sort(heights);
        int medianHeight = heights.get(lines.size() / 2);
        StringBuilder builder = new StringBuilder();
        Integer previousBottom = null;
        for (Line line : lines) {
            if (previousBottom != null) {
                builder.append(line.box.top - previousBottom > medianHeight * 1.1 ? "\n\n" : "\n");
            }
            builder.append(line.text == null ? "" : line.text);
            previousBottom = line.box.bottom;
        }
        return builder.toString();
    }

    /** The lines of text the recognizer finds in the bitmap, in any order. */
    public static List<Line> recognizeLines(Bitmap bitmap) throws Exception {
        for (Recognizer recognizer : ServiceLoader.load(Recognizer.class, OcrReader.class.getClassLoader())) {
            return recognizer.recognize(bitmap);
        }
        throw new IllegalStateException("ocr");
    }
}
