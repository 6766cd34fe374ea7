package app.spool;

import app.audio.SpoolReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

// Spools floats to a file: file, channel and buffer are the spool file, its write channel and the
// staging buffer; readChannel is the read channel once finishWriting has run.
public final class SpoolWriter {
    public final File file;
    public final FileChannel channel;
    public final ByteBuffer buffer;
    public FileChannel readChannel;
    public int count;

    /**
     * Spool role: floats go to a uniquely named file through a 256 KiB direct buffer in native
     * byte order.
     */
    public SpoolWriter(File dir) throws FileNotFoundException {
        File f = new File(dir, "spool-" + UUID.randomUUID() + ".f32");
        this.file = f;
        this.channel = new FileOutputStream(f).getChannel();
        this.buffer = ByteBuffer.allocateDirect(256 * 1024).order(ByteOrder.nativeOrder());
    }

    /**
     * Write channel closes before the file is reopened for reading; the read channel is kept in
     * readChannel so release can close it.
     */
    public SpoolReader finishWriting() throws IOException {
        this.channel.close();
        RandomAccessFile raf = new RandomAccessFile(this.file, "r");
        this.readChannel = raf.getChannel();
        return new SpoolReader(this.count, this.readChannel);
    }

    public void writeFloats(float[] data) throws IOException {
        int written = 0;

        // count is in floats and must fit an int, e.g. count 2,147,000,000 plus 1,000,000 more
        // throws before anything is written.
        if ((long) count + data.length > Integer.MAX_VALUE) {
            throw new IllegalStateException("too long");
        }

        while (written < data.length) {
            // At most 65536 floats per chunk (262144 bytes / 4).
            int floats = Math.min(data.length - written, buffer.capacity() / 4);

            buffer.clear();
            buffer.asFloatBuffer().put(data, written, floats);
            // The float view does not move the byte buffer's position, so the limit is set in
            // bytes.
            buffer.limit(floats * 4);

            // A channel write may be partial; loop until the chunk is drained.
            while(buffer.hasRemaining()) {
                channel.write(buffer);
            }

            written += floats;
        }

        count += data.length;
    }

    /**
     * Close errors are ignored so the file is always deleted.
     */
    public void release() {
        try {
            channel.close();
        } catch (Exception ignored) {
        }

        try {
            if (readChannel != null) {
                readChannel.close();
            }
        } catch (Exception ignored) {
        }

        file.delete();
    }
}
