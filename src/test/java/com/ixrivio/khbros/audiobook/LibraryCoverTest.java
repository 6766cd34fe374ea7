package com.ixrivio.khbros.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import androidx.exifinterface.media.ExifInterface;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J04: a picked photo becomes the book's square cover.jpg, turned as its EXIF orientation says.
 * (Real pixels need @GraphicsMode(NATIVE), which needs the test JVM to open java.io.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryCoverTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void coverIsTurnedAndCroppedSquare() throws Exception {
        // 300x200, left half red, right half blue, stored turned: EXIF says rotate 90 clockwise.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 150, 200);
        canvas.drawColor(Color.RED);
        File picked = tmp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(picked.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        AppHarness app = new AppHarness();
        LibraryTest.call(app, "bookSave", LibraryTest.args("id", "b", "json", "{}"));
        String path = LibraryTest.call(app, "bookCover", LibraryTest.args("id", "b"), picked).getString("path");
        assertTrue(path, path.endsWith("/files/books/b/cover.jpg"));
        Bitmap cover = BitmapFactory.decodeFile(path);
        assertEquals(300, cover.getWidth());
        assertEquals(300, cover.getHeight());
        // Turned 90 clockwise the red left half is on top (unturned it would stay left, turned
        // the wrong way it would be at the bottom); the 200x300 result is cut 75 px top and bottom.
        assertColour("top", Color.RED, cover.getPixel(150, 40));
        assertColour("bottom", Color.BLUE, cover.getPixel(150, 260));
        assertEquals(path, LibraryTest.call(app, "bookList", null).getJSONArray("books").getJSONObject(0).getString("cover"));

        assertTrue(LibraryTest.call(app, "bookCover", LibraryTest.args("id", "b")).getBoolean("cancelled"));
    }

    /** JPEG leaves colours a little off, so each channel is compared within 40. */
    private static void assertColour(String where, int want, int got) {
        String message = where + String.format(": want #%06x, got #%06x", want & 0xffffff, got & 0xffffff);
        assertTrue(message, Math.abs(Color.red(want) - Color.red(got)) < 40
                && Math.abs(Color.green(want) - Color.green(got)) < 40 && Math.abs(Color.blue(want) - Color.blue(got)) < 40);
    }
}
