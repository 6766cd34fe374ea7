/*
 * Holds one AudioRecord session and turns its capture into a WAV file. status reports whether a
 * recorder exists, with its level and with elapsed seconds taken from the sample count at 48000
 * samples per second. stopAndSave stops and releases the recorder, clears it, reads the raw
 * capture file, deletes it and writes its samples beside it as 16-bit 48 kHz WAV. level,
 * sampleCount and recording are volatile, so writes from another thread are visible here.
 */
package app.audio;

import kotlin.io.FilesKt;
import android.media.AudioRecord;

import java.io.File;

import org.json.JSONObject;

import app.core.AudioDecoder;
import app.core.JsonUtils;
import basics.Pair;

public final class VoiceRecorder {
	public AudioRecord recorder;
	public File outputFile;
	public volatile double level;
	public volatile long sampleCount;
	public volatile boolean recording;

	public final JSONObject status() {
		if (recorder == null) {
			return JsonUtils.jsonOf(new Pair[]{new Pair("recording", false)});
		}
		// e.g. a sampleCount of 96000 reports 2.0 seconds.
		return JsonUtils.jsonOf(new Pair[]{new Pair("recording", true), new Pair("db", level), new Pair("seconds", sampleCount / 48000.0)});
	}

	public final File stopAndSave() {
		try {
			recording = false;
			// A failing stop is swallowed, so release and the clean-up below still run.
			try {
				AudioRecord audioRecord = recorder;
				if (audioRecord != null) {
					audioRecord.stop();
				}
			} catch (Exception ignored) {
			}
			AudioRecord audioRecord2 = recorder;
			if (audioRecord2 != null) {
				audioRecord2.release();
			}
			recorder = null;
			File file = outputFile;
			if (file == null) {
				return null;
			}
			outputFile = null;
			Thread.sleep(150L);
			byte[] bytes = FilesKt.readBytes(file);
			file.delete();
			// Two bytes make one sample, so an odd trailing byte is dropped.
			float[] samples = new float[bytes.length / 2];
			// Little-endian 16-bit PCM to float samples
			for (int i = 0; i < samples.length; i++) {
				int low = bytes[i * 2] & 0xff;
				// e.g. bytes 0x00,0x80 give the short -32768 and the sample -1.0, while 0xFF,0x7F
				// give 32767, or about 0.99997.
				samples[i] = (short) (bytes[i * 2 + 1] << 8 | low) / 32768.0F;
			}
			// The output keeps the capture's base name in the same folder, e.g. rec.pcm becomes
			// rec.wav.
			File file2 = new File(file.getParentFile(), FilesKt.getNameWithoutExtension(file).concat(".wav"));
			AudioDecoder.writeWav(samples, 48000.0, file2, 16);
			return file2;
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
