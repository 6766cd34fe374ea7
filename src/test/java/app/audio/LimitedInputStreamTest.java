package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The media routes serve a byte range of a file through LimitedInputStream.
public class LimitedInputStreamTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesOnlyTheRangeThenEnds() throws Exception {
        File file = tmp.newFile("a.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 100; i++) out.write(i);
        }
        FileInputStream in = new FileInputStream(file);
        in.skip(10);
        LimitedInputStream range = new LimitedInputStream(in, 5);
        byte[] buf = new byte[64];
        assertEquals(5, range.available());
        assertEquals(5, range.read(buf, 0, buf.length));
        assertArrayEquals(new byte[] {10, 11, 12, 13, 14}, java.util.Arrays.copyOf(buf, 5));
        assertEquals(-1, range.read());
        assertEquals(-1, range.read(buf, 0, buf.length));
    }
}
