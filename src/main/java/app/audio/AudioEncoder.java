/*
 * Renders audiobook chapters into one waveform and encodes audio to files, while letting only one
 * background job run at a time. parseExportRequest turns the JSON options into an EffectParams and
 * a list of Chapters. renderAudiobook decodes each item at 44100 Hz and can trim its silence. It
 * then applies the item's gain, rate and tone, lays items on a timeline with gaps or overlaps,
 * adds music and ambience beds, normalises loudness and pads both ends. saveSamplesAs and
 * saveEncodedAudio write audio by format name. startExport, startPreview and cancel share the
 * static busy, previewing, cancelled and pendingExport flags, and they report back through
 * sendEvent.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.Lame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.buffer.FloatArrayBuilder;
import app.core.AacEncoder;
import app.core.AudioDecoder;
import app.core.AudioFilters;
import app.core.JsonUtils;
import app.core.StreamUtil;
import app.meta.BookMetadata;
import app.pcm.AudioWriter;

public abstract class AudioEncoder {
    /** Receives the events passed to {@link #sendEvent}. */
    public static i1.l_2 eventSink;

    /** One piece of work at a time: while one runs, a preview is refused, and an export either
     *  cancels a running preview and is kept in [pendingExport] or is refused. Rendering checks
     *  [cancelled] before each item. */
    public static volatile boolean cancelled;
    public static volatile boolean busy;
    public static boolean previewing;
    public static i1.a_2 pendingExport;

    /** A render's ambience layer, one file at a time. */
    public static final HashMap ambienceCache = new HashMap();

    /**
     * Decodes the music bed at 44100 Hz when a path is set. It returns null when no path is given
     * and also when decoding throws, and renderAudiobook treats both the same as having no music.
     */
    public static float[] loadMusicSamples(EffectParams params) {
        float[] musicBed = null;
        String path = params.musicPath;
        if (path != null) {
            try {
                musicBed = AudioDecoder.decode(new File(path), 44100.0, 600.0);
            } catch (Exception unused) {
            }
        }
        return musicBed;
    }

    /**
     * Only raises the flag: a running render stops at its next per-item check, and busy is left as
     * it is. A queued export is dropped and reported as cancelled; with none queued, no event is
     * sent.
     */
    public static void cancel() {
        cancelled = true;
        if (pendingExport != null) {
            pendingExport = null;
            sendEvent(JsonUtils.jsonOf(new Z0.a_2("event", "export"), new Z0.a_2("state", "cancelled")));
        }
    }

    /** Mixes a chapter's items into one waveform with the music and ambience beds. Returns the
     *  final waveform and the item start marks, in the output's seconds. */
    public static Z0.a_2 renderAudiobook(Chapter ch, EffectParams params, float[] musicBed) {
        // total is the timeline length in samples so far, gaps included. marks holds one start
        // sample per item. lastGap is the gap added after the previous item, which is needed to
        // place an overlap against that item's end.
        int total = 0;
        ArrayList bits = new ArrayList();
        ArrayList marks = new ArrayList();
        int lastGap = 0;
        for (Object item : ch.items) {
            AudioItem it = (AudioItem) item;
            // Checked once per item, so a cancel takes effect only between decodes; partial work
            // is discarded and an empty waveform is returned.
            if (cancelled) {
                return new Z0.a_2(new float[0], a1.p_2.b);
            }
            float[] data;
            try {
                data = AudioDecoder.decode(new File(it.path), 44100.0, 0.0);
            } catch (Exception unused) {
                // A file that fails to decode still gets a mark at the current position, which
                // keeps marks one-to-one with items, but it adds no audio and no gap.
                marks.add(total);
                continue;
            }
            if (it.tidy) {
                // Tidying splits the clip into 441-sample frames (10 ms at 44100 Hz) and needs
                // more than 8 whole frames; samples past the last whole frame are not measured.
                int hop = Math.max(1, (int) 441.0);
                int frames = data.length / hop;
                if (frames > 8) {
                    float[] energy = new float[frames];
                    float top = 0.0f;
                    for (int f = 0; f < frames; f++) {
                        float summ = 0.0f;
                        for (int q = f * hop; q < (f + 1) * hop; q++) {
                            float v = data[q];
                            summ += v * v;
                        }
                        float rms = (float) Math.sqrt(summ / hop);
                        energy[f] = rms;
                        if (rms > top) {
                            top = rms;
                        }
                    }
                    // A clip whose loudest frame has an RMS of at most 1e-4 is treated as silent
                    // and left untouched.
                    if (!(top <= 1.0E-4f)) {
                        // Frames under 1.78% of the peak RMS (about -35 dB) count as silence;
                        // first and last are the outermost frames at or above that floor.
                        float floor = top * 0.0178f;
                        int first = -1;
                        int i = 0;
                        while (true) {
                            if (i >= frames) {
                                break;
                            } else if (energy[i] >= floor) {
                                first = i;
                                break;
                            } else {
                                i++;
                            }
                        }
                        int last;
                        for (last = frames - 1; last >= 0 && energy[last] < floor; last--) {
                        }
                        if (first >= 0) {
                            FloatArrayBuilder tight = new FloatArrayBuilder();
                            tight.samples = new float[65536];
                            // Keeps 4 frames before the first loud frame and 4 after the last one;
                            // frames outside that window are dropped.
                            int end = Math.min(frames, last + 5);
                            int frame = Math.max(0, first - 4);
                            while (frame < end) {
                                // Silence is shortened only strictly between first and last, so
                                // lead-in and tail-out frames are copied whole. The inner scan
                                // stops at last at the latest, because last is loud.
                                if (energy[frame] < floor && frame > first && frame < last) {
                                    int e = frame;
                                    while (e < last && energy[e] < floor) {
                                        e++;
                                    }
                                    // Long pauses keep only 15 frames on each side.
                                    if (e - frame > 40) {
                                        // For example, a 100-frame (1 s) pause shrinks to 30
                                        // frames (300 ms), while a pause of 40 frames or fewer is
                                        // copied unchanged.
                                        tight.append(data, frame * hop, (frame + 15) * hop);
                                        tight.append(data, (e - 15) * hop, e * hop);
                                        frame = e;
                                    } else {
                                        tight.append(data, frame * hop, e * hop);
                                        frame = e;
                                    }
                                } else {
                                    tight.append(data, frame * hop, (frame + 1) * hop);
                                    frame++;
                                }
                            }
                            // Samples past the last whole frame are appended only when the kept
                            // window reaches the final frame.
                            if (end == frames && end * hop < data.length) {
                                tight.append(data, end * hop, data.length);
                            }
                            data = Arrays.copyOf((float[]) tight.samples, tight.size);
                            // Ramps 220 samples (5 ms) linearly from 0 at both cut edges, or half
                            // the clip if it is shorter, so the trimmed clip starts and ends at
                            // zero.
                            int fade = Math.min(data.length / 2, (int) 220.5d);
                            for (int n = 0; n < fade; n++) {
                                float gg = (float) n / Math.max(1, fade);
                                data[n] = data[n] * gg;
                                data[(data.length - 1) - n] = data[(data.length - 1) - n] * gg;
                            }
                        }
                    }
                }
            }
            // Gains within ±0.05 dB are skipped; otherwise dB becomes a linear factor, e.g. -6 dB
            // gives about 0.501.
            if (Math.abs(it.gainDb) > 0.05d) {
                float g = (float) Math.pow(10.0d, it.gainDb / 20);
                for (int n = 0; n < data.length; n++) {
                    data[n] = data[n] * g;
                }
            }
            // Per-item tone has no room value. The filter runs only when rate differs from 1 by
            // more than 0.001, pitch exceeds 0.5, or the tone is not neutral.
            Tone tn = new Tone(it.warmth, it.clarity, 0.0f);
            if (Math.abs(it.rate - 1) > 0.001d || Math.abs(it.pitch) > 0.5d || !tn.isNeutral()) {
                data = AudioFilters.applyRateAndTone(data, it.rate, it.pitch, tn);
            }
            // Gap in samples, with negative values clamped to 0; the default of 400 ms is 17640
            // samples.
            int gap = (int) (Math.max(0.0d, it.gapMs) / 1000 * 44100.0d);
            // The first item, or any item without overlap, is copied at the end of the timeline,
            // and the timeline grows by its length plus its gap.
            if (!(it.overlapMs > 0.0d && total > 0)) {
                marks.add(total);
                bits.add(new Z0.d_2(total, data, false));
                total += data.length + gap;
            } else {
                // An overlap is measured back from the end of the previous item, not from the end
                // of its gap. E.g. total 105840 with lastGap 17640 and a 500 ms overlap (22050)
                // starts at 66150; a 44100-sample item then ends at 110250, which becomes the new
                // total before its own gap is added.
                int start = Math.max(0, (total - lastGap) - ((int) (it.overlapMs / 1000 * 44100.0d)));
                int upTo = start + data.length;
                if (upTo > total) {
                    total = upTo;
                }
                bits.add(new Z0.d_2(start, data, true));
                marks.add(start);
                total += gap;
            }
            lastGap = gap;
        }
        if (total == 0) {
            return new Z0.a_2(new float[0], a1.p_2.b);
        }
        // Bits are laid down in list order. A copied item never starts before earlier items end,
        // so each overlap item is added on top of audio already placed and no later copy
        // overwrites it; the last item's gap stays as trailing silence.
        float[] mix = new float[total];
        Iterator bitIt = bits.iterator();
        while (bitIt.hasNext()) {
            Z0.d_2 p = (Z0.d_2) bitIt.next();
            int at = ((Number) p.b).intValue();
            float[] bit = (float[]) p.f;
            if (((Boolean) p.g).booleanValue()) {
                for (int n = 0; n < bit.length; n++) {
                    mix[at + n] = mix[at + n] + bit[n];
                }
            } else {
                System.arraycopy(bit, 0, mix, at, bit.length);
            }
        }
        bits.clear();
        // Marks become seconds in the output: divided by the sample rate, sped up by params.speed
        // (floored at 0.25 here) and shifted by the head padding. E.g. sample 441000 at speed 1.25
        // with headMs 700 gives 8.7 s.
        ArrayList result = new ArrayList(a1.i_2.e(marks));
        Iterator markIt = marks.iterator();
        while (markIt.hasNext()) {
            double sample = ((Number) markIt.next()).doubleValue();
            result.add(Double.valueOf(sample / 44100.0d / Math.max(0.25d, params.speed) + params.headMs / 1000));
        }
        float[] speech = AudioDecoder.resample(mix, 44100.0d, 44100.0d);
        // Global speed and tone run once over the whole mix, after the per-item changes.
        float[] voiceOnly = AudioFilters.applyRateAndTone(speech, params.speed, 0.0f, params.tone);
        float[] finalWave = (musicBed == null || musicBed.length == 0) ? voiceOnly : AudioFilters.mixBed(voiceOnly, musicBed, params.musicVolumeDb, params.musicDuckDb, params.musicFadeIn, params.musicFadeOut);
        float[] ambienceBed = null;
        String ambiencePath = params.ambiencePath;
        if (ambiencePath != null) {
            // The lock guards the cache shared across renders. It holds at most one file, because
            // it is cleared before each put, and a failed decode is not cached, so the next render
            // tries again.
            HashMap cache = ambienceCache;
            synchronized (cache) {
                float[] loaded = (float[]) cache.get(ambiencePath);
                if (loaded == null) {
                    try {
                        loaded = AudioDecoder.decode(new File(ambiencePath), 44100.0, 600.0);
                    } catch (Exception unused2) {
                        loaded = null;
                    }
                    if (loaded != null) {
                        cache.clear();
                        cache.put(ambiencePath, loaded);
                    } else {
                        loaded = null;
                    }
                }
                ambienceBed = loaded;
            }
            if (ambienceBed != null) {
                // An empty decoded bed counts as no ambience.
                ambienceBed = ((ambienceBed.length == 0 ? 1 : 0) ^ 1) != 0 ? ambienceBed : null;
            }
            if (ambienceBed != null) {
                // -4.0 fills the slot where music passes duckDB.
                finalWave = AudioFilters.mixBed(finalWave, ambienceBed, params.ambienceVolumeDb, -4.0d, params.ambienceFadeIn, params.ambienceFadeOut);
            }
        }
        // Normalises only when the measured level is above -69, with a gain that moves it to the
        // target; e.g. -23 measured with a target of -19 adds 4. Limiting comes afterwards, so the
        // ceiling holds on the final level.
        double level = AudioFilters.measureLoudness(finalWave);
        if (level > -69.0d) {
            AudioFilters.applyGain(finalWave, params.loudness - level);
        }
        AudioFilters.limit(finalWave, params.ceiling);
        // Head and tail silence are added after limiting; the 700 ms and 2000 ms defaults give
        // 30870 and 88200 samples.
        int lead = (int) (params.headMs / 1000 * 44100.0d);
        int tail = (int) (params.tailMs / 1000 * 44100.0d);
        float[] padded = new float[finalWave.length + lead + tail];
        System.arraycopy(finalWave, 0, padded, lead, finalWave.length);
        return new Z0.a_2(padded, result);
    }

    /**
     * With the slot free, it claims busy, clears any old cancel and runs the export on a new
     * thread. During a preview, the preview is cancelled and the export is stored in pendingExport
     * while busy stays set. During another export, a busy event is sent and onDone is not called
     * here.
     */
    public static void startExport(JSONObject options, File out, i1.l_2 onDone) {
        if (!busy) {
            busy = true;
            cancelled = false;
            ActiveTasks.setActive("export", true);
            new Thread(new ExportTask(options, out, onDone, 1)).start();
        } else if (previewing) {
            cancelled = true;
            pendingExport = new VoiceOutputTask(options, out, onDone, 0);
        } else {
            sendEvent(JsonUtils.jsonOf(new Z0.a_2("event", "export"), new Z0.a_2("state", "busy")));
        }
    }

    /**
     * params, defaults and parsed name the same object, so the defaults set first are overwritten
     * by whatever the options supply.
     */
    public static Z0.a_2 parseExportRequest(JSONObject options) {
        EffectParams params = new EffectParams();
        EffectParams defaults = params;
        defaults.speed = 1.0f;
        defaults.tone = new Tone(0.0f, 0.0f, 0.0f);
        defaults.loudness = -19.0d;
        defaults.ceiling = -3.0d;
        defaults.musicVolumeDb = -24.0d;
        defaults.musicDuckDb = -9.0d;
        defaults.musicFadeIn = 3.0d;
        defaults.musicFadeOut = 4.0d;
        defaults.headMs = 700.0d;
        defaults.tailMs = 2000.0d;
        defaults.ambienceVolumeDb = -26.0d;
        defaults.ambienceFadeIn = 3.0d;
        defaults.ambienceFadeOut = 4.0d;
        EffectParams parsed = params;
        parsed.speed = (float) JsonUtils.getDouble(options, "speed", 1.0d);
        JSONObject toneJson = options.optJSONObject("tone");
        // Without a tone object the all-zero tone stays; a supplied object sets warmth, clarity
        // and room, with each missing key read as 0.
        if (toneJson != null) {
            params.tone = new Tone((float) JsonUtils.getDouble(toneJson, "warmth", 0.0d), (float) JsonUtils.getDouble(toneJson, "clarity", 0.0d), (float) JsonUtils.getDouble(toneJson, "room", 0.0d));
        }
        params.loudness = JsonUtils.getDouble(options, "loudness", -19.0d);
        params.ceiling = JsonUtils.getDouble(options, "ceiling", -3.0d);
        JSONObject musicJson = options.optJSONObject("music");
        if (musicJson != null) {
            // An empty path discards the whole music object, keeping every music default and
            // leaving musicPath null.
            if (JsonUtils.getString(musicJson, "path").length() <= 0) {
                musicJson = null;
            }
            if (musicJson != null) {
                params.musicPath = JsonUtils.getString(musicJson, "path");
                params.musicVolumeDb = JsonUtils.getDouble(musicJson, "volumeDB", -24.0d);
                params.musicDuckDb = JsonUtils.getDouble(musicJson, "duckDB", -9.0d);
                params.musicFadeIn = JsonUtils.getDouble(musicJson, "fadeIn", 3.0d);
                params.musicFadeOut = JsonUtils.getDouble(musicJson, "fadeOut", 4.0d);
            }
        }
        JSONObject ambienceJson = options.optJSONObject("ambience");
        if (ambienceJson != null) {
            // Ambience follows the same empty-path rule as music and reads no duckDB key.
            if (JsonUtils.getString(ambienceJson, "path").length() <= 0) {
                ambienceJson = null;
            }
            if (ambienceJson != null) {
                params.ambiencePath = JsonUtils.getString(ambienceJson, "path");
                params.ambienceVolumeDb = JsonUtils.getDouble(ambienceJson, "volumeDB", -26.0d);
                params.ambienceFadeIn = JsonUtils.getDouble(ambienceJson, "fadeIn", 3.0d);
                params.ambienceFadeOut = JsonUtils.getDouble(ambienceJson, "fadeOut", 4.0d);
            }
        }
        // headMs and tailMs are read only when their key exists; otherwise the 700 ms and 2000 ms
        // defaults remain.
        if (options.has("headMs")) {
            params.headMs = JsonUtils.getDouble(options, "headMs", 700.0d);
        }
        if (options.has("tailMs")) {
            params.tailMs = JsonUtils.getDouble(options, "tailMs", 2000.0d);
        }
        Iterable chapters = JsonUtils.getObjects(options, "chapters");
        ArrayList chList = new ArrayList(a1.i_2.e(chapters));
        for (JSONObject cj : (Iterable<JSONObject>) chapters) {
            String title = JsonUtils.getString(cj, "title");
            Iterable items = JsonUtils.getObjects(cj, "items");
            ArrayList itemList = new ArrayList(a1.i_2.e(items));
            for (JSONObject ij : (Iterable<JSONObject>) items) {
                // Item defaults: a 400 ms gap, rate 1, no pitch, gain or overlap, tidy off, and
                // neutral warmth and clarity.
                itemList.add(new AudioItem(JsonUtils.getString(ij, "path"), JsonUtils.getDouble(ij, "gapMs", 400.0d), (float) JsonUtils.getDouble(ij, "rate", 1.0d), (float) JsonUtils.getDouble(ij, "pitch", 0.0d), JsonUtils.getDouble(ij, "gainDB", 0.0d), JsonUtils.getDouble(ij, "overlapMs", 0.0d), JsonUtils.getBoolean(ij, "tidy", false), (float) JsonUtils.getDouble(ij, "warmth", 0.0d), (float) JsonUtils.getDouble(ij, "clarity", 0.0d)));
            }
            chList.add(new Chapter(title, itemList));
        }
        // Returns the params first and the chapters second, in request order.
        return new Z0.a_2(parsed, chList);
    }

    /**
     * Unlike startExport, a preview is refused whenever busy, and the busy event echoes the token;
     * previewing marks the job so that a later export can cancel it.
     */
    public static void startPreview(JSONObject options, File out, final String token) {
        if (!busy) {
            busy = true;
            previewing = true;
            cancelled = false;
            new Thread(new BackgroundJob(options, out, token)).start();
        } else {
            sendEvent(JsonUtils.jsonOf(new Z0.a_2("event", "preview"), new Z0.a_2("state", "busy"), new Z0.a_2("token", token)));
        }
    }

    /** Hands the event to [eventSink] through MainThread. */
    public static void sendEvent(JSONObject options) {
        // EventTask kind 1 delivers the payload to eventSink when it runs; a null sink drops the
        // event.
        MainThread.runOnMain(new EventTask(options, 1));
    }

    /** Writes FLAC, WAV or MP3 by format name; any other format goes to the AAC encoder
     *  together with the chapter starts. */
    public static void saveEncodedAudio(AudioWriter w, String format, File file, int bitrate, ArrayList chapterStarts, BookMetadata meta) {
        try {
            // A string switch in hashCode form: the hash picks a branch and equals confirms it, so
            // a name that merely collides falls through to the AAC branch.
            int hashCode = format.hashCode();
            if (hashCode != 108272) {
                if (hashCode != 117484) {
                    if (hashCode == 3145576 && format.equals("flac")) {
                        FlacEncoder.writeFlac(w.sampleSource(), file);
                        return;
                    }
                } else if (format.equals("wav")) {
                    AudioDecoder.writeWavFrom(w.sampleSource(), 44100.0d, file, 24);
                    return;
                }
            } else if (format.equals("mp3")) {
                // The tag, built with 0 padding, is written and the file closed first. Lame then
                // encodes from the writer's backing file path and sample count to the same output
                // path, and a false result throws.
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(AacEncoder.buildTag(meta, 0));
                } catch (Throwable t) {
                    StreamUtil.closeFinally(out, t);
                    throw t;
                }
                StreamUtil.closeFinally(out, null);
                Lame lame = Lame.INSTANCE;
                String path = ((File) w.file).getPath();
                if (!lame.encodeFile(path, w.sampleCount, (int) 44100.0, bitrate, file.getPath())) {
                    throw new IllegalStateException("mp3");
                }
                return;
            }
            AacEncoder.encodeStream(w.sampleSource(), file, bitrate, chapterStarts, meta);
        } catch (Throwable t) {
            // Any failure, checked ones included, is rethrown unchanged.
            throw sneakyThrow(t);
        }
    }

    public static void saveSamplesAs(float[] samples, String format, File file, int bitrate, List chapterStarts, BookMetadata meta, int padSamples) {
        try {
            int hashCode = format.hashCode();
            if (hashCode != 108272) {
                if (hashCode != 117484) {
                    if (hashCode == 3145576 && format.equals("flac")) {
                        FlacEncoder.writeFlac(new FloatSampleBuffer(samples), file);
                        return;
                    }
                } else if (format.equals("wav")) {
                    AudioDecoder.writeWav(samples, 44100.0d, file, 24);
                    return;
                }
            } else if (format.equals("mp3")) {
                // Encodes the whole buffer in memory before opening the file, so a null result
                // fails before the output is touched; the tag carries padSamples and precedes the
                // audio bytes.
                byte[] encoded = Lame.INSTANCE.encode(samples, (int) 44100.0, bitrate);
                if (encoded == null) {
                    throw new IllegalStateException("mp3");
                }
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(AacEncoder.buildTag(meta, padSamples));
                    out.write(encoded);
                } catch (Throwable t) {
                    StreamUtil.closeFinally(out, t);
                    throw t;
                }
                StreamUtil.closeFinally(out, null);
                return;
            }
            AacEncoder.encode(samples, file, bitrate, chapterStarts, meta);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is unchecked after
        // erasure, so the original throwable is thrown as-is and the method never returns; the
        // return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
