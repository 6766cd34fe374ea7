/*
 * Holds the state of one PCM capture and turns the capture into a WAV file when it ends. getStatus
 * reports whether a recorder is set and, if so, the level and the elapsed seconds. The fields are
 * volatile, so values written on one thread are seen when status is read on another. stopRecording
 * clears the recording flag, stops and releases the recorder, then reads the raw output file,
 * converts it to floats and writes a 16-bit WAV beside it, deleting the raw file.
 */
package app.audio;

import kotlin.io.FilesKt;
import android.media.AudioRecord;

import java.io.File;

import org.json.JSONObject;

import kotlin.Pair;
import app.audio2.AudioFiles;
import app.audio2.JsonExtensionsKt;

public final class AudioRecorder {
    public AudioRecord recorder;
    public volatile boolean recording;
    public volatile long sampleCount;
    public volatile double level;
    public File outputFile;

    public final JSONObject getStatus() {
        if (this.recorder == null) {
            return JsonExtensionsKt.jsonObjectOf(new Pair<>("recording", false));
        }
        // Seconds are sampleCount divided by 48000, so 96000 counted samples report 2.0.
        return JsonExtensionsKt.jsonObjectOf(
                new Pair<>("recording", true),
                new Pair<>("db", this.level),
                new Pair<>("seconds", this.sampleCount / 48000.0d));
    }

    public final File stopRecording() {
        try {
            this.recording = false;
            // AudioRecord.stop throws IllegalStateException on a recorder that is not initialized;
            // that error is swallowed so release still runs.
            try {
                if (this.recorder != null) {
                    this.recorder.stop();
                }
            } catch (Exception e) {
            }
            if (this.recorder != null) {
                this.recorder.release();
            }
            this.recorder = null;
            File temp = this.outputFile;
            if (temp == null) {
                return null;
            }
            // outputFile is cleared before the conversion, so a second call returns null instead
            // of converting again.
            this.outputFile = null;
            Thread.sleep(150L);
            byte[] bytes = FilesKt.readBytes(temp);
            temp.delete();
            // 16-bit little-endian PCM to floats in [-1, 1).
            float[] samples = new float[bytes.length / 2];
            // An odd trailing byte is dropped, because the sample count is bytes.length / 2
            // rounded down.
            int i = 0;
            while (true) {
                float fullScale = 32768.0f;
                if (i < samples.length) {
                    int byteIndex = i * 2;
                    // The low byte is masked to 0..255, while the high byte keeps its sign through
                    // the shift; bytes 0x00, 0x80 give -32768, which becomes -1.0f.
                    int unsigned = (bytes[byteIndex] & 255) | (bytes[byteIndex + 1] << 8);
                    samples[i] = (short) unsigned / fullScale;
                    i++;
                } else {
                    // The WAV keeps the raw file's folder and base name, so take.raw becomes
                    // take.wav.
                    File wav = new File(temp.getParentFile(), FilesKt.getNameWithoutExtension(temp).concat(".wav"));
                    AudioFiles.writeArrayWav(samples, 48000.0d, wav, 16);
                    return wav;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, including an interrupted sleep or a read error, propagates as the
            // original throwable.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
