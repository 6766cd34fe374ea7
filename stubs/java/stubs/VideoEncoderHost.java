package stubs;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stands in for the platform's video encoder input (android.media.MediaCodec "video/avc" with
 * COLOR_FormatYUV420Flexible, filled through getInputImage). Robolectric's MediaCodec shadow has
 * 512-byte buffers and no input Image; this one gives "video/avc" buffers that hold a 1080p
 * 4:2:0 frame and answers getInputImage with the three I420 planes over the input buffer. Like
 * Robolectric's other codecs it passes the bytes through unencoded. Registered for every
 * Robolectric run in src/test/resources/robolectric.properties.
 */
@Implements(MediaCodec.class)
public class VideoEncoderHost extends ShadowMediaCodec {
    private static final int FRAME_BYTES = 1920 * 1080 * 3 / 2;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder && "video/avc".equals(name)) {
            addEncoder("video/avc", new CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer buffer = input ? getBuffer(true, index) : null;
        if (buffer == null) {
            return null;
        }
        MediaFormat format = getInputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        return new I420Image(buffer, width, height);
    }

    /** A YUV 4:2:0 planar image over one buffer: Y, then U and V at half size. */
    static final class I420Image extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;
        private long timestamp;

        I420Image(ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            int luma = width * height;
            planes = new Plane[] {
                plane(buffer, 0, luma, width),
                plane(buffer, luma, luma / 4, width / 2),
                plane(buffer, luma + luma / 4, luma / 4, width / 2),
            };
        }

        private static Plane plane(ByteBuffer buffer, int offset, int length, int rowStride) {
            ByteBuffer view = buffer.duplicate();
            view.limit(offset + length).position(offset);
            ByteBuffer bytes = view.slice();
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return bytes;
                }
            };
        }

        @Override
        public int getFormat() {
            return 35; // ImageFormat.YUV_420_888
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
