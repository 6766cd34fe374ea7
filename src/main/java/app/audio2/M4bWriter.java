package app.audio2;

import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.audio.FloatSampleBuffer;
import app.audio.Mp4Writer;
import app.audio.SampleSource;
import media.AudioMetadata;
import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public abstract class M4bWriter {
    public static void writeM4bFile(SampleSource sampleSource, File outFile, int bitrateKbps, List chapters, AudioMetadata tags) throws IOException, IllegalAccessException, InvocationTargetException {
        Intrinsics.checkNotNullParameter(outFile, "");
        int sampleRate = (int) 44100.0f;
        int channelCount = 1;
        int bitrate = Math.max(64, bitrateKbps) * 1000;
        int maxInputSize = 65536;
        File tempFile = new File(outFile.getParentFile(), "." + FilesKt.getNameWithoutExtension(outFile) + ".tmp");
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
        format.setInteger("aac-profile", 2);
        format.setInteger("bitrate", bitrate);
        format.setInteger("max-input-size", maxInputSize);
        MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        Intrinsics.checkNotNullExpressionValue(codec, "createEncoderByType(...)");
        codec.configure(format, null, null, 1);
        codec.start();
        MediaMuxer muxer = new MediaMuxer(tempFile.getPath(), 0);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputDone = 0;
        int inputDone = 0;
        int trackIndex = -1;
        int writtenSamples = 0;
        while (outputDone == 0) {
            if (inputDone == 0) {
                int inIndex = codec.dequeueInputBuffer(10000L);
                if (inIndex >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(inIndex);
                    Intrinsics.checkNotNull(buffer);
                    ByteBuffer pcm = buffer.order(ByteOrder.LITTLE_ENDIAN);
                    int count = Math.min(pcm.capacity() / 2, sampleSource.size() - writtenSamples);
                    // Convert float samples to 16-bit PCM
                    int offset = 0;
                    while (offset < count) {
                        pcm.putShort((short) MathKt.roundToInt(RangesKt.coerceIn(sampleSource.get(writtenSamples + offset), -1.0f, 1.0f) * ((float) 32767)));
                        offset++;
                    }
                    long pts = (((long) writtenSamples) * 1000000) / ((long) sampleRate);
                    writtenSamples += count;
                    codec.queueInputBuffer(inIndex, 0, count * 2, pts, writtenSamples >= sampleSource.size() ? 4 : 0);
                    if (writtenSamples >= sampleSource.size()) {
                        inputDone = 1;
                    }
                }
            }
            int outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L);
            if (outIndex == -2) {
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (outIndex >= 0) {
                if ((bufferInfo.flags & 2) == 0 && bufferInfo.size > 0 && trackIndex >= 0) {
                    ByteBuffer outBuf = codec.getOutputBuffer(outIndex);
                    Intrinsics.checkNotNull(outBuf);
                    muxer.writeSampleData(trackIndex, outBuf, bufferInfo);
                }
                codec.releaseOutputBuffer(outIndex, false);
                if ((bufferInfo.flags & 4) != 0) {
                    outputDone = 1;
                }
            }
        }
        codec.stop();
        codec.release();
        muxer.stop();
        muxer.release();
        try {
            byte[] emptyBoxData = Mp4Writer.IDENTITY_MATRIX;
            String name = outFile.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            Mp4Writer.writeAudiobook(tempFile, outFile, chapters, tags, StringsKt.endsWith(name, ".m4b", true));
        } finally {
            tempFile.delete();
        }
    }

    public static void writeM4bFromSamples(float[] samples, File outFile, int bitrateKbps, List chapters, AudioMetadata tags) throws IOException, IllegalAccessException, InvocationTargetException {
        Intrinsics.checkNotNullParameter(samples, "");
        writeM4bFile(new FloatSampleBuffer(samples), outFile, bitrateKbps, chapters, tags);
    }

    public static byte[] buildId3Tag(AudioMetadata tags, int track) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        writeTextFrame(buf, "TALB", (String) tags.title);
        writeTextFrame(buf, "TPE1", (String) tags.author);
        writeTextFrame(buf, "TCON", "Audiobook");
        if (track > 0) {
            writeTextFrame(buf, "TRCK", String.valueOf(track));
        }
        if (((String) tags.note).length() > 0) {
            byte[] commentHeader = ArraysKt.plus(ArraysKt.plus(new byte[]{1}, "eng".getBytes(Charsets.UTF_8)), new byte[]{-2, -1, 0, 0});
            writeFrame(buf, "COMM", ArraysKt.plus(commentHeader, ((String) tags.note).getBytes(Charsets.UTF_16)));
        }
        int frameBytes = buf.size();
        byte[] header = ArraysKt.plus("ID3".getBytes(Charsets.UTF_8), new byte[]{3, 0, 0, (byte) ((frameBytes >> 21) & 127), (byte) ((frameBytes >> 14) & 127), (byte) ((frameBytes >> 7) & 127), (byte) (frameBytes & 127)});
        byte[] frames = buf.toByteArray();
        Intrinsics.checkNotNullExpressionValue(frames, "toByteArray(...)");
        return ArraysKt.plus(header, frames);
    }

    public static final void writeFrame(ByteArrayOutputStream buf, String id, byte[] payload) throws IOException {
        byte[] bytes = id.getBytes(Charsets.ISO_8859_1);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        buf.write(bytes);
        buf.write(new byte[]{(byte) (payload.length >> 24), (byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length, 0, 0});
        buf.write(payload);
    }

    public static final void writeTextFrame(ByteArrayOutputStream buf, String id, String text) throws IOException {
        if (text.length() > 0) {
            writeFrame(buf, id, ArraysKt.plus(new byte[]{1}, text.getBytes(Charsets.UTF_16)));
        }
    }
}
