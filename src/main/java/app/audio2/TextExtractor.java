/*
 * Runs ML Kit Latin text recognition on a bitmap and rebuilds the text as lines. It flattens every
 * block's lines, drops those without a bounding box, sorts them with FileSortComparator(3), and
 * then joins them with newlines. A blank line is inserted where the vertical gap between
 * consecutive lines exceeds 1.1 times the median line height, which separates paragraphs.
 */
package app.audio2;

import kotlin.collections.CollectionsKt;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import app.audio.FileSortComparator;
import kotlin.jvm.internal.Intrinsics;

public abstract class TextExtractor {

    public static String recognizeText(Bitmap bitmap) throws InterruptedException, ExecutionException {
        TextRecognizer textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        // Rotation 0 treats the bitmap as already upright.
        InputImage inputImage = InputImage.fromBitmap(bitmap, 0);
        // Blocks until the recognition completes or fails; must not be called on the main thread
        Text result = Tasks.await(textRecognizer.process(inputImage));
        Iterable blocks = result.getTextBlocks();
        Intrinsics.checkNotNullExpressionValue(blocks, "getTextBlocks(...)");
        // Block structure is discarded here; paragraph breaks are rebuilt later from line geometry
        // alone.
        ArrayList lines = new ArrayList();
        for (Text.TextBlock textBlock : (Iterable<Text.TextBlock>) blocks) {
            List blockLines = textBlock.getLines();
            Intrinsics.checkNotNullExpressionValue(blockLines, "getLines(...)");
            CollectionsKt.addAll(lines, blockLines);
        }
        ArrayList boxedLines = new ArrayList();
        for (Object line : lines) {
            // Lines without a bounding box are dropped because both sorting by position and gap
            // measurement need one.
            if (((Text.Line) line).getBoundingBox() != null) {
                boxedLines.add(line);
            }
        }
        List sortedLines = CollectionsKt.sortedWith(boxedLines, new FileSortComparator(3));
        // When no line has a box, the result is an empty string.
        if (sortedLines.isEmpty()) {
            return "";
        }
        ArrayList heights = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedLines, 10));
        Iterator heightIt = sortedLines.iterator();
        while (heightIt.hasNext()) {
            Rect boundingBox = ((Text.Line) heightIt.next()).getBoundingBox();
            Intrinsics.checkNotNull(boundingBox);
            heights.add(Integer.valueOf(boundingBox.height()));
        }
        // Index size / 2 of the sorted heights picks the upper middle for even counts: heights 10,
        // 12, 14, 20 give 14, so the paragraph threshold is 15.4 pixels.
        int medianHeight = ((Number) CollectionsKt.sorted(heights).get(sortedLines.size() / 2)).intValue();
        StringBuilder builder = new StringBuilder();
        Iterator lineIt = sortedLines.iterator();
        Number lastBottom = null;
        while (lineIt.hasNext()) {
            Text.Line textLine = (Text.Line) lineIt.next();
            // The first line gets no separator; each later line compares its top with the bottom
            // of the line before it in sorted order.
            if (lastBottom != null) {
                int previousBottom = lastBottom.intValue();
                Rect topBox = textLine.getBoundingBox();
                Intrinsics.checkNotNull(topBox);
                // A gap larger than 1.1 median line heights starts a new paragraph
                builder.append(topBox.top - previousBottom > medianHeight * 1.1 ? "\n\n" : "\n");
            }
            String text = textLine.getText();
            // A line with null text still takes its place and separator, contributing nothing.
            if (text == null) {
                text = "";
            }
            builder.append(text);
            Rect bottomBox = textLine.getBoundingBox();
            Intrinsics.checkNotNull(bottomBox);
            lastBottom = Integer.valueOf(bottomBox.bottom);
        }
        String joined = builder.toString();
        Intrinsics.checkNotNullExpressionValue(joined, "toString(...)");
        return joined;
    }
}
