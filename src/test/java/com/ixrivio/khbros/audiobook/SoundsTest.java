/*
 * Checks the app's sound ops end to end through the harness bridge. Each test starts its own
 * AppHarness, posts soundList or soundPath, and waits for the JSON reply. A soundPath reply names
 * a WAV file. readWav checks that file's format and loads it as floats from -1 up to just under 1.
 * peakDb, loudnessDb and crossingsPerSecond then measure its level and pitch, so the tests can
 * check each kind's levelling rule and that each sound has the expected character.
 */
package com.ixrivio.khbros.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Background music, ambience and effects (soundList, soundPath) through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class SoundsTest {
    /**
     * A shared empty list, passed to each awaitReply call; nothing adds to it.
     */
    private static final List<File> NONE = new ArrayList<>();

    /**
     * Fails with "no reply to <id>" if the harness gives nothing within the 60000 bound, then
     * parses the stored reply as JSON.
     */
    private static JSONObject await(AppHarness app, int id) throws Exception {
        assertNotNull("no reply to " + id, app.awaitReply(id, 60000, NONE));
        return new JSONObject(app.reply(id));
    }

    private static JSONObject sound(AppHarness app, String id) throws Exception {
        return await(app, app.post("soundPath", new JSONObject().put("id", id)));
    }

    /** The samples of a 44.1 kHz mono 16-bit WAV, checking its format. */
    private static float[] readWav(File file) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x46464952, bytes.getInt(0));
        int at = 12;
        // Each chunk is an 8-byte header (id, then body length) followed by its body, so adding 8
        // plus the length reaches the next chunk; the walk stops at the chunk whose samples are
        // read below, and a file without it runs past the buffer's end and throws.
        while (bytes.getInt(at) != 0x61746164) {
            if (bytes.getInt(at) == 0x20746d66) {
                // Counted from the chunk's id, the format chunk holds its encoding (1 for plain
                // PCM) 10 bytes in, the sample rate at 12 and the bits per sample at 22.
                assertEquals(1, bytes.getShort(at + 10));
                assertEquals(44100, bytes.getInt(at + 12));
                assertEquals(16, bytes.getShort(at + 22));
            }
            at += 8 + bytes.getInt(at + 4);
        }
        // There are two bytes per 16-bit sample, so a 441000-byte body gives 220500 samples, which
        // is 5 s at 44.1 kHz.
        int count = bytes.getInt(at + 4) / 2;
        float[] samples = new float[count];
        for (int i = 0; i < count; i++) {
            samples[i] = bytes.getShort(at + 8 + 2 * i) / 32768f;
        }
        return samples;
    }

    /**
     * The largest absolute sample in dB of full scale: a peak of 0.5 gives about -6.02, and a
     * silent file gives negative infinity.
     */
    private static double peakDb(float[] samples) {
        float peak = 0;
        for (float s : samples) peak = Math.max(peak, Math.abs(s));
        return 20 * Math.log10(peak);
    }

    /** Mean power of the 400 ms blocks above -70 dB, in dB. */
    private static double loudnessDb(float[] samples) {
        double sum = 0;
        int blocks = 0;
        // 17640 samples are 0.4 s at 44100 Hz; the last block may be shorter and is averaged over
        // its own length.
        for (int start = 0; start < samples.length; start += 17640) {
            double power = 0;
            int end = Math.min(samples.length, start + 17640);
            for (int i = start; i < end; i++) power += samples[i] * samples[i];
            power /= end - start;
            // A mean power of 1e-7 is -70 dB, so silent blocks are left out; if every block is
            // left out, 0/0 makes the result NaN.
            if (power > 1e-7) {
                sum += power;
                blocks++;
            }
        }
        // Power is averaged before the log is taken: blocks at 0.01 and 0.0001 average 0.00505,
        // about -23 dB, not -30.
        return 10 * Math.log10(sum / blocks);
    }

    /**
     * Counts sign changes between neighbours, with zero counting as positive; a tone of f Hz
     * crosses about 2f times a second.
     */
    private static double crossingsPerSecond(float[] samples) {
        int crossings = 0;
        for (int i = 1; i < samples.length; i++) if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
        return crossings * 44100.0 / samples.length;
    }

    @Test
    public void soundListNamesEveryKind() throws Exception {
        AppHarness app = new AppHarness();
        JSONObject list = await(app, app.post("soundList", null));
        for (String kind : Arrays.asList("music", "ambience", "effects")) {
            JSONArray ids = list.getJSONArray(kind);
            assertTrue(kind, ids.length() > 0);
        }
        assertEquals("calm", list.getJSONArray("music").getString(0));
        assertEquals("rain", list.getJSONArray("ambience").getString(0));
        assertEquals("chime", list.getJSONArray("effects").getString(0));
    }

    @Test
    public void soundPathWritesTheSoundOnceAndRefusesUnknownIds() throws Exception {
        AppHarness app = new AppHarness();
        JSONObject first = sound(app, "rain");
        assertTrue(first.getBoolean("ok"));
        File wav = new File(first.getString("path"));
        assertEquals("sounds", wav.getParentFile().getName());
        assertEquals("rain.wav", wav.getName());
        assertTrue(readWav(wav).length > 10 * 44100);
        // A second call answers the same file without writing it again.
        assertTrue(wav.setLastModified(1000000L));
        JSONObject again = sound(app, "rain");
        assertEquals(wav.getPath(), again.getString("path"));
        assertEquals(1000000L, wav.lastModified());

        JSONObject unknown = sound(app, "no-such-sound");
        assertFalse(unknown.getBoolean("ok"));
        assertEquals("", unknown.getString("path"));
    }

    @Test
    public void eachKindIsLevelledByItsRule() throws Exception {
        AppHarness app = new AppHarness();
        float[] music = readWav(new File(sound(app, "hopeful").getString("path")));
        float[] ambience = readWav(new File(sound(app, "wind").getString("path")));
        float[] effect = readWav(new File(sound(app, "bell").getString("path")));
        assertEquals(-20.0, loudnessDb(music), 0.5);
        assertEquals(-22.0, loudnessDb(ambience), 0.5);
        assertTrue(peakDb(music) <= -1.9 && peakDb(ambience) <= -1.9);
        // Effects keep their own loudness; only their peak is set, to 0.7.
        assertEquals(20 * Math.log10(0.7), peakDb(effect), 0.05);
    }

    @Test
    public void soundsSoundAsTheirNames() throws Exception {
        AppHarness app = new AppHarness();
        float[] thunder = readWav(new File(sound(app, "thunder").getString("path")));
        float[] rain = readWav(new File(sound(app, "rain").getString("path")));
        float[] chime = readWav(new File(sound(app, "chime").getString("path")));
        float[] heartbeat = readWav(new File(sound(app, "heartbeat").getString("path")));
        // Thunder rumbles low, rain hisses high, a chime rings high and clear.
        assertTrue("thunder " + crossingsPerSecond(thunder), crossingsPerSecond(thunder) < 400);
        assertTrue("rain " + crossingsPerSecond(rain), crossingsPerSecond(rain) > 2000);
        assertTrue("chime " + crossingsPerSecond(chime), crossingsPerSecond(chime) > 1500);
        // A heartbeat is two beats a second apart: loud at 0 s and 1 s, quiet between them.
        assertTrue(peakDb(Arrays.copyOfRange(heartbeat, 0, 4410)) > -6);
        assertTrue(peakDb(Arrays.copyOfRange(heartbeat, 44100, 48510)) > -6);
        assertTrue(peakDb(Arrays.copyOfRange(heartbeat, 30870, 41895)) < -30);
    }
}
