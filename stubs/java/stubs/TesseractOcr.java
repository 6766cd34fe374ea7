/*
 * Shadows the TextRecognition client so that process writes the bitmap to a temporary PPM, runs
 * tesseract on it, groups the word rows of its TSV output under their line rows, and returns an
 * already completed Task.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import java.io.BufferedReader;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for ML Kit's on-device text recognizer, whose native pipeline runs only on a phone:
 * a Robolectric shadow of {@link TextRecognition} (registered in robolectric.properties) whose
 * client hands the bitmap to Debian's tesseract-ocr (`tesseract FILE stdout tsv`) and builds
 * ML Kit's {@link Text} from tesseract's lines and their boxes, a block per line.
 */
@Implements(TextRecognition.class)
public final class TesseractOcr {
    @Implementation
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new Recognizer();
    }

    private static final class Recognizer implements TextRecognizer {
        @Override
        public Task<Text> process(InputImage image) {
            // The InputImage rotation is not applied here, whereas ML Kit reads the image turned
            // by it.
            try {
                return Tasks.forResult(recognize(image.getBitmapInternal()));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }

        @Override
        public Task<Text> process(MlImage image) {
            // This and the other Image, MlImage and ByteBuffer inputs throw here, whereas ML Kit
            // accepts them.
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Text> process(Bitmap bitmap, int rotation) {
            return process(InputImage.fromBitmap(bitmap, rotation));
        }

        @Override
        public Task<Text> process(Image image, int rotation) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Text> process(Image image, int rotation, Matrix matrix) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Text> process(ByteBuffer buffer, int width, int height, int rotation, int format) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getDetectorType() {
            return TYPE_TEXT_RECOGNITION;
        }

        @Override
        public Feature[] getOptionalFeatures() {
            return new Feature[0];
        }

        @Override
        public void close() {
        }
    }

    private static Text recognize(Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        File image = File.createTempFile("ocr", ".ppm");
        try {
            // A binary PPM, drawn on white where the bitmap is transparent.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(image))) {
                out.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                for (int pixel : pixels) {
                    int alpha = pixel >>> 24;
                    for (int shift = 16; shift >= 0; shift -= 8) {
                        int channel = (pixel >> shift) & 0xFF;
                        out.write((channel * alpha + 255 * (255 - alpha)) / 255);
                    }
                }
            }
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // TSV columns: level page block par line word left top width height conf text.
            // Level 4 rows are lines with their box, level 5 rows their words.
            Map<String, Rect> boxes = new LinkedHashMap<>();
            Map<String, StringBuilder> texts = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = reader.readLine()) != null) {
                    String[] cells = row.split("\t", -1);
                    if (cells.length < 12 || !cells[0].matches("[45]")) continue;
                    String key = cells[1] + "/" + cells[2] + "/" + cells[3] + "/" + cells[4];
                    if (cells[0].equals("4")) {
                        int left = Integer.parseInt(cells[6]);
                        int top = Integer.parseInt(cells[7]);
                        boxes.put(key, new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9])));
                        texts.put(key, new StringBuilder());
                    } else if (!cells[11].trim().isEmpty() && texts.containsKey(key)) {
                        StringBuilder text = texts.get(key);
                        if (text.length() > 0) text.append(' ');
                        text.append(cells[11].trim());
                    }
                }
            }
            if (process.waitFor() != 0) throw new IllegalStateException("tesseract failed");
            List<Text.TextBlock> blocks = new ArrayList<>();
            StringBuilder all = new StringBuilder();
            for (Map.Entry<String, Rect> entry : boxes.entrySet()) {
                String text = texts.get(entry.getKey()).toString();
                if (text.isEmpty()) continue;
                Rect box = entry.getValue();
                // The language "und", a confidence of 1, an angle of 0 and no elements are fixed
                // values. Each line also gets its own block, whereas ML Kit reports real values
                // and groups lines into blocks.
                Text.Line line = new Text.Line(text, box, Collections.emptyList(), "und", null, Collections.emptyList(), 1f, 0f);
                blocks.add(new Text.TextBlock(text, box, Collections.emptyList(), "und", null, Collections.singletonList(line)));
                all.append(all.length() > 0 ? "\n" : "").append(text);
            }
            return new Text(all.toString(), blocks);
        } finally {
            image.delete();
        }
    }
}
