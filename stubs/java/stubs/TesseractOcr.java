package stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import app.audio2.OcrReader;
import java.io.BufferedReader;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for ML Kit's on-device text recognition (the calls TextExtractor.recognizeText makes
 * on a device), which cannot run off one: hands the bitmap to Debian's tesseract-ocr
 * (`tesseract FILE stdout tsv`) and returns its lines with their boxes. Registered as the
 * app's {@link OcrReader.Recognizer} in src/test/resources/META-INF/services.
 */
public final class TesseractOcr implements OcrReader.Recognizer {
    @Override
    public List<OcrReader.Line> recognize(Bitmap bitmap) throws Exception {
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
            List<OcrReader.Line> lines = new ArrayList<>();
            for (Map.Entry<String, Rect> entry : boxes.entrySet()) {
                String text = texts.get(entry.getKey()).toString();
                if (!text.isEmpty()) lines.add(new OcrReader.Line(text, entry.getValue()));
            }
            return lines;
        } finally {
            image.delete();
        }
    }
}
