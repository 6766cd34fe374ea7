/*
 * Turns an export request in JSON into finished audio files. parseOptions builds the effect
 * settings and chapter list, renderChapter turns one chapter into padded samples plus item start
 * times, and writeSamples or writeEncoded writes them out as mp3, wav, flac or m4b. The static
 * flags exporting, previewing and cancelRequested let one background job run at a time. An export
 * asked for during a preview cancels the preview and waits in pendingTask. Progress and state
 * events reach the main thread through postEvent.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.Lame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import app.spool.SpoolWriter;
import app.audio2.AudioFiles;
import app.audio2.AudioProcessing;
import app.audio2.JsonExtensionsKt;
import app.audio2.M4bWriter;
import media.AudioMetadata;
import app.buffers.GrowableFloats;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class AudioExporter {
  public static Function1 listener;
  /**
   * Volatile so worker threads see a cancel set from another thread; startExport and renderPreview
   * clear it when a new job begins.
   */
  public static volatile boolean cancelRequested;
  /**
   * Set by startExport and renderPreview before their worker thread starts, so a second request
   * that arrives meanwhile is answered with busy.
   */
  public static volatile boolean exporting;
  /**
   * Set only by renderPreview; tells startExport that the running job is a preview it may
   * interrupt.
   */
  public static boolean previewing;
  // Export requested while a preview was still running; started once the preview stops.
  public static Function0 pendingTask;
  /**
   * Cancel handler of the export held in pendingTask; called when that export is replaced or
   * cancelled, so its caller always gets an answer.
   */
  public static Function0 cancelAction;
  // Holds only the most recently loaded ambience track.
  public static final HashMap ambienceCache = new HashMap<>();

  /**
   * Returns null when no music path was given or loading throws; renderChapter then skips music
   * mixing.
   */
  public static float[] loadMusicSamples(EffectParams effectParams) {
    String path = effectParams.musicPath;
    if (path != null) {
      try {
        return AudioFiles.loadSamples(new File(path), AudioProcessing.RATE, 600.0d);
      } catch (Exception unused) {
        return null;
      }
    }
    return null;
  }

  /**
   * Has three outcomes: start now on a new thread, queue behind a running preview, or refuse with
   * a busy event.
   */
  public static void startExport(JSONObject options, File file, Function1 saveCheck, Function0 cancelHandler) {
    if (exporting) {
      // Cancels the preview and replaces any export already queued, calling the replaced one's
      // handler first. The newest request wins.
      if (previewing) {
        cancelRequested = true;
        Function0 previous = cancelAction;
        if (previous != null) {
          previous.invoke();
        }
        pendingTask = new SaveTask(options, file, saveCheck, cancelHandler);
        cancelAction = cancelHandler;
        return;
      }
      // A real export is running, so the caller is told busy and its cancel handler runs at once.
      postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "busy")));
      cancelHandler.invoke();
      return;
    }
    // Flags are set before the thread starts, so a call that overlaps this one sees exporting as
    // true.
    exporting = true;
    cancelRequested = false;
    MainThread.runOnMain(new SelectionUpdate("export", true));
    new Thread(new ExportTask2(options, file, cancelHandler, saveCheck, 1)).start();
  }

  public static void renderPreview(JSONObject options, File file, String token) {
    if (exporting) {
      // The token is echoed back so the caller can match the busy reply to its request.
      postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "preview"), new Pair("state", "busy"), new Pair("token", token)));
      return;
    }
    exporting = true;
    previewing = true;
    cancelRequested = false;
    new Thread(new BackgroundWorker(options, file, token)).start();
  }

  /**
   * Only stops a running job by setting the flag. The cancelled event is posted here only when a
   * queued export is dropped.
   */
  public static void cancel() {
    cancelRequested = true;
    if (pendingTask != null) {
      pendingTask = null;
      Function0 cancelHandler = cancelAction;
      if (cancelHandler != null) {
        cancelHandler.invoke();
      }
      cancelAction = null;
      postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "cancelled")));
    }
  }

  public static void clearCancel() {
    cancelRequested = false;
  }

  public static void postEvent(JSONObject event) {
    MainThread.runOnMain(new ProjectTask(event, 5));
  }

  /**
   * Every field first gets a default, then matching JSON keys override it. Music and ambience are
   * read only when their "path" is non-empty. Otherwise musicPath and ambiencePath stay null, and
   * mixing is off: {"music":{"path":""}} gives no music.
   */
  public static Pair parseOptions(JSONObject options) {
    EffectParams effectParams = new EffectParams();
    effectParams.speed = 1.0f;
    effectParams.tone = new Tone(0.0f, 0.0f, 0.0f);
    effectParams.loudness = -19.0d;
    effectParams.ceiling = -3.0d;
    effectParams.musicVolumeDb = -24.0d;
    effectParams.musicDuckDb = -9.0d;
    effectParams.musicFadeIn = 3.0d;
    effectParams.musicFadeOut = 4.0d;
    effectParams.headMs = 700.0d;
    effectParams.tailMs = 2000.0d;
    effectParams.ambienceVolumeDb = -26.0d;
    effectParams.ambienceFadeIn = 3.0d;
    effectParams.ambienceFadeOut = 4.0d;
    effectParams.speed = (float) JsonExtensionsKt.getDoubleOr(options, "speed", 1.0d);
    JSONObject toneJson = options.optJSONObject("tone");
    if (toneJson != null) {
      effectParams.tone = new Tone((float) JsonExtensionsKt.getDoubleOr(toneJson, "warmth", 0.0d), (float) JsonExtensionsKt.getDoubleOr(toneJson, "clarity", 0.0d), (float) JsonExtensionsKt.getDoubleOr(toneJson, "room", 0.0d));
    }
    effectParams.loudness = JsonExtensionsKt.getDoubleOr(options, "loudness", -19.0d);
    effectParams.ceiling = JsonExtensionsKt.getDoubleOr(options, "ceiling", -3.0d);
    JSONObject musicJson = options.optJSONObject("music");
    if (musicJson != null) {
      JSONObject music = JsonExtensionsKt.getStringOrEmpty(musicJson, "path").length() > 0 ? musicJson : null;
      if (music != null) {
        effectParams.musicPath = JsonExtensionsKt.getStringOrEmpty(music, "path");
        effectParams.musicVolumeDb = JsonExtensionsKt.getDoubleOr(music, "volumeDB", -24.0d);
        effectParams.musicDuckDb = JsonExtensionsKt.getDoubleOr(music, "duckDB", -9.0d);
        effectParams.musicFadeIn = JsonExtensionsKt.getDoubleOr(music, "fadeIn", 3.0d);
        effectParams.musicFadeOut = JsonExtensionsKt.getDoubleOr(music, "fadeOut", 4.0d);
      }
    }
    JSONObject ambienceJson = options.optJSONObject("ambience");
    if (ambienceJson != null) {
      JSONObject ambience = JsonExtensionsKt.getStringOrEmpty(ambienceJson, "path").length() > 0 ? ambienceJson : null;
      if (ambience != null) {
        effectParams.ambiencePath = JsonExtensionsKt.getStringOrEmpty(ambience, "path");
        effectParams.ambienceVolumeDb = JsonExtensionsKt.getDoubleOr(ambience, "volumeDB", -26.0d);
        effectParams.ambienceFadeIn = JsonExtensionsKt.getDoubleOr(ambience, "fadeIn", 3.0d);
        effectParams.ambienceFadeOut = JsonExtensionsKt.getDoubleOr(ambience, "fadeOut", 4.0d);
      }
    }
    // getDoubleOr falls back to the same default, so a missing key leaves headMs and tailMs at 700
    // and 2000.
    if (options.has("headMs")) {
      effectParams.headMs = JsonExtensionsKt.getDoubleOr(options, "headMs", 700.0d);
    }
    if (options.has("tailMs")) {
      effectParams.tailMs = JsonExtensionsKt.getDoubleOr(options, "tailMs", 2000.0d);
    }
    Iterable<JSONObject> chapterObjects = JsonExtensionsKt.getObjectList(options, "chapters");
    ArrayList chapters = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(chapterObjects, 10));
    for (JSONObject chapterJson : chapterObjects) {
      String title = JsonExtensionsKt.getStringOrEmpty(chapterJson, "title");
      Iterable<JSONObject> itemObjects = JsonExtensionsKt.getObjectList(chapterJson, "items");
      ArrayList items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(itemObjects, 10));
      for (JSONObject itemJson : itemObjects) {
        // Item defaults are: 400 ms gap, rate 1, pitch 0, gain 0 dB, no overlap, tidy and keepGaps
        // false, neutral warmth and clarity.
        items.add(new AudioSettings(JsonExtensionsKt.getStringOrEmpty(itemJson, "path"), JsonExtensionsKt.getDoubleOr(itemJson, "gapMs", 400.0d), (float) JsonExtensionsKt.getDoubleOr(itemJson, "rate", 1.0d), (float) JsonExtensionsKt.getDoubleOr(itemJson, "pitch", 0.0d), JsonExtensionsKt.getDoubleOr(itemJson, "gainDB", 0.0d), JsonExtensionsKt.getDoubleOr(itemJson, "overlapMs", 0.0d), JsonExtensionsKt.getBooleanOr(itemJson, "tidy", false), (float) JsonExtensionsKt.getDoubleOr(itemJson, "warmth", 0.0d), (float) JsonExtensionsKt.getDoubleOr(itemJson, "clarity", 0.0d), JsonExtensionsKt.getBooleanOr(itemJson, "keepGaps", false)));
      }
      chapters.add(new Chapter(title, items));
    }
    return new Pair(effectParams, chapters);
  }

  /**
   * Builds one chapter. Each item is loaded, optionally tidied, gained and shifted, then placed on
   * a timeline. After that the chapter gets speed and tone, music, ambience, loudness normalising,
   * peak limiting and head/tail silence. Returns the padded samples and each item's start in
   * seconds. If stop returns true before an item, it returns an empty pair.
   */
  public static Pair renderChapter(Chapter chapter, EffectParams effectParams, float[] music, Function0 stop) {
    ArrayList<Double> offsets = new ArrayList<>();
    ArrayList<Triple> segments = new ArrayList<>();
    int position = 0;
    int previousGap = 0;
    for (AudioSettings audioSettings : chapter.items) {
      if ((Boolean) stop.invoke()) {
        return new Pair(new float[0], CollectionsKt.emptyList());
      }
      float[] samples;
      try {
        samples = AudioFiles.loadSamples(new File(audioSettings.path), AudioProcessing.RATE, 0.0d);
      } catch (Exception unused) {
        // An unreadable item still records an offset, so the times list keeps one entry per item.
        // It adds no samples and does not move position.
        offsets.add(Double.valueOf(position));
        continue;
      }
      // Trim silence at both ends and shorten long pauses.
      if (audioSettings.tidy) {
        boolean shortenGaps = !audioSettings.keepGaps;
        // Analysis works on frames of 441 samples. Any partial frame at the end is left out of
        // levels.
        int crossfade = (int) 441.0;
        int frameSize = Math.max(1, crossfade);
        int frameCount = samples.length / frameSize;
        // Clips of 8 frames or fewer, and near-silent clips (peak at most 1e-4), are left as they
        // are.
        if (frameCount > 8) {
          float[] levels = new float[frameCount];
          float peak = 0.0f;
          for (int frame = 0; frame < frameCount; frame++) {
            int frameEnd = (frame + 1) * frameSize;
            float sum = 0.0f;
            for (int k = frame * frameSize; k < frameEnd; k++) {
              float sample = samples[k];
              sum = sample * sample + sum;
            }
            float rms = (float) Math.sqrt(sum / frameSize);
            levels[frame] = rms;
            if (rms > peak) {
              peak = rms;
            }
          }
          if (peak > 1.0E-4f) {
            // The first and last frames at or above this fraction of the peak mark the spoken
            // span. Frames inside it that fall below the threshold count as pauses.
            float threshold = 0.0178f * peak;
            int first = -1;
            for (int k = 0; k < frameCount; k++) {
              if (levels[k] >= threshold) {
                first = k;
                break;
              }
            }
            int last = -1;
            for (int k = frameCount - 1; k >= 0; k--) {
              if (levels[k] >= threshold) {
                last = k;
                break;
              }
            }
            if (first >= 0) {
              ArrayList<Float> audible = new ArrayList<>();
              for (int k = 0; k < frameCount; k++) {
                float level = levels[k];
                if (level >= 0.001f * peak) {
                  audible.add(Float.valueOf(level));
                }
              }
              List sorted = CollectionsKt.sorted(audible);
              // quietLevel comes from the 90th percentile of the frames above 0.001 of the peak,
              // scaled down. With 11 such levels, index (int)(10 × 0.9) = 9 of the sorted list is
              // used.
              float quietLevel = ((Number) sorted.get((int) ((sorted.size() - 1) * 0.9d))).floatValue() * 0.00126f;
              int tailStart = last + 1;
              // The tail keeps at least 4 frames after last (capped at the clip end). It then
              // grows while frames stay above quietLevel, up to frame last + 15.
              int end = Math.min(frameCount, last + 5);
              while (end < frameCount && end < last + 16 && levels[end] > quietLevel) {
                end++;
              }
              // Look for a short trailing sound (e.g. a breath or click) after the last loud frame.
              int searchEnd = Math.min(frameCount, last + 31);
              int burst = -1;
              float lowest = Float.MAX_VALUE;
              // burst ends as the latest frame in the 30 after last that is above 10× quietLevel
              // and above 4× the lowest level seen so far in that window.
              for (int k = tailStart; k < searchEnd; k++) {
                lowest = Math.min(lowest, levels[k]);
                float level = levels[k];
                if (level > 10.0f * quietLevel && level > 4.0f * lowest) {
                  burst = k;
                }
              }
              if (burst >= 0) {
                int k;
                // The end is extended through the burst while frames stay above quietLevel, for at
                // most 10 frames, then 2 more frames are kept.
                for (k = burst; k < frameCount && k < burst + 10 && levels[k] > quietLevel; k++) {
                }
                k += 2;
                end = Math.max(end, Math.min(frameCount, k));
              }
              int start;
              // Starts 4 frames before first and moves back at most to first − 6, while the
              // earlier frame is above quietLevel.
              for (start = Math.max(0, first - 4); start > 0 && start > first - 6 && levels[start - 1] > quietLevel; start--) {
              }
              GrowableFloats growableFloats = new GrowableFloats();
              growableFloats.data = new float[65536];
              int frame = start;
              while (frame < end) {
                // A pause is a run of below-threshold frames strictly inside first..last. gapEnd
                // stops at the next loud frame or at last.
                if (levels[frame] < threshold && frame > first && frame < last) {
                  int gapEnd;
                  for (gapEnd = frame; gapEnd < last && levels[gapEnd] < threshold; gapEnd++) {
                  }
                  // Pauses longer than 40 frames are cut to 30 frames' length. Example: frames
                  // 100–160 keep frames 100–113, then 882 crossfaded samples from 114·441 and
                  // 144·441, then frames 146–159.
                  if (shortenGaps && gapEnd - frame > 40) {
                    int fadeOutStart = (frame + 15) * frameSize - crossfade;
                    int fadeInStart = (gapEnd - 15) * frameSize - crossfade;
                    int crossfadeLength = crossfade * 2;
                    growableFloats.append(samples, frame * frameSize, fadeOutStart);
                    // Equal-power crossfade across the removed part of the pause.
                    for (int k = 0; k < crossfadeLength; k++) {
                      // The sin and cos weights have squares that sum to 1, so loudness stays even
                      // through the splice.
                      double angle = (k + 0.5d) / crossfadeLength * 3.141592653589793d / 2;
                      double outgoing = samples[fadeOutStart + k];
                      double incoming = samples[fadeInStart + k];
                      float mixed = (float) (Math.sin(angle) * incoming + Math.cos(angle) * outgoing);
                      float[] data = growableFloats.data;
                      // Doubles the buffer when it is full, the same growth used for the
                      // per-sample append.
                      if (growableFloats.size == data.length) {
                        growableFloats.data = Arrays.copyOf(data, data.length * 2);
                      }
                      growableFloats.data[growableFloats.size++] = mixed;
                    }
                    growableFloats.append(samples, fadeInStart + crossfadeLength, gapEnd * frameSize);
                  } else {
                    growableFloats.append(samples, frame * frameSize, gapEnd * frameSize);
                  }
                  frame = gapEnd;
                } else {
                  int from = frame * frameSize;
                  frame++;
                  growableFloats.append(samples, from, frame * frameSize);
                }
              }
              // The partial frame left over at the end is kept only when the trimmed span reaches
              // the final full frame.
              if (end == frameCount) {
                int remainder = frameCount * frameSize;
                if (remainder < samples.length) {
                  growableFloats.append(samples, remainder, samples.length);
                }
              }
              samples = Arrays.copyOf(growableFloats.data, growableFloats.size);
              // The fade-out covers 1102 samples and ends exactly at 0 (cos π = −1). The fade-in
              // covers 441 samples and starts at 0. Each fade is capped at half the clip so the
              // two cannot overlap.
              int fadeOutLength = Math.min(samples.length / 2, (int) 1102.5);
              int fadeInLength = Math.min(samples.length / 2, crossfade);
              for (int k = 0; k < fadeOutLength; k++) {
                int index = samples.length - fadeOutLength + k;
                samples[index] *= (float) (Math.cos((k + 1) * 3.141592653589793d / fadeOutLength) * 0.5d + 0.5d);
              }
              for (int k = 0; k < fadeInLength; k++) {
                samples[k] *= (float) (0.5d - Math.cos(k * 3.141592653589793d / fadeInLength) * 0.5d);
              }
            }
          }
        }
      }
      // Gains of 0.05 dB or less are skipped. Otherwise factor = 10^(dB/20), so −6 dB scales
      // samples by about 0.501.
      if (Math.abs(audioSettings.gainDb) > 0.05d) {
        float gainFactor = (float) Math.pow(10.0d, audioSettings.gainDb / 20);
        for (int k = 0; k < samples.length; k++) {
          samples[k] = samples[k] * gainFactor;
        }
      }
      Tone tone = new Tone(audioSettings.warmth, audioSettings.clarity, 0.0f);
      // The costly shift/EQ pass runs only when rate, pitch or tone differs from neutral.
      if (Math.abs(audioSettings.rate - 1) > 0.001d || Math.abs(audioSettings.pitch) > 0.5d || !tone.isNeutral()) {
        samples = AudioProcessing.shiftAndEqualize(samples, audioSettings.rate, audioSettings.pitch, tone);
      }
      // Converts the gap from ms to samples. Negative gaps become 0.
      int gap = (int) ((Math.max(0.0d, audioSettings.gapMs) / 1000) * AudioProcessing.RATE);
      // The first item, or an item without overlap, is copied in at position. position then moves
      // past its samples and its gap.
      if (audioSettings.overlapMs <= 0.0d || position <= 0) {
        offsets.add(Double.valueOf(position));
        segments.add(new Triple(Integer.valueOf(position), samples, Boolean.FALSE));
        position = samples.length + gap + position;
      } else {
        // An overlap starts before the end of the previous item's audio (position minus the
        // previous gap) by overlapMs, clamped at 0. Example: position 10000, previous gap 2000,
        // overlap 1000 samples gives a start at 7000.
        int overlapStart = Math.max(0, (position - previousGap) - ((int) ((audioSettings.overlapMs / 1000.0d) * AudioProcessing.RATE)));
        // position never moves backwards. It becomes whichever is later, this segment's end or the
        // old position, plus the gap.
        int overlapEnd = samples.length + overlapStart > position ? overlapStart + samples.length : position;
        segments.add(new Triple(Integer.valueOf(overlapStart), samples, Boolean.TRUE));
        offsets.add(Double.valueOf(overlapStart));
        position = overlapEnd + gap;
      }
      previousGap = gap;
    }
    // Zero means no item loaded, or every segment was empty with no gap.
    if (position == 0) {
      return new Pair(new float[0], CollectionsKt.emptyList());
    }
    float[] voice = new float[position];
    for (Triple segment : segments) {
      int offset = ((Number) segment.getFirst()).intValue();
      float[] segmentSamples = (float[]) segment.getSecond();
      // Overlapping segments are added onto what is already there. Others overwrite their span.
      // Segments are applied in item order.
      if ((Boolean) segment.getThird()) {
        for (int k = 0; k < segmentSamples.length; k++) {
          voice[offset + k] = voice[offset + k] + segmentSamples[k];
        }
      } else {
        System.arraycopy(segmentSamples, 0, voice, offset, segmentSamples.length);
      }
    }
    segments.clear();
    ArrayList times = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(offsets, 10));
    for (Number number : offsets) {
      // Times are offsets in seconds, divided by speed because speed is applied to the whole mix
      // afterwards, plus the head silence. Example: 10 s at speed 2 with 700 ms head gives 5.7 s.
      times.add(Double.valueOf((number.doubleValue() / AudioProcessing.RATE) / Math.max(0.25d, effectParams.speed) + (effectParams.headMs / 1000)));
    }
    float[] resampled = AudioFiles.resample(voice, AudioProcessing.RATE, AudioProcessing.RATE);
    float[] processed = AudioProcessing.shiftAndEqualize(resampled, effectParams.speed, 0.0f, effectParams.tone);
    if (music != null && music.length != 0) {
      processed = AudioProcessing.mixWithFades(processed, music, effectParams.musicVolumeDb, effectParams.musicDuckDb, effectParams.musicFadeIn, effectParams.musicFadeOut);
    }
    String ambiencePath = effectParams.ambiencePath;
    if (ambiencePath != null) {
      float[] ambience;
      // Lookup and load share one lock so concurrent renders don't load twice. A failed load is
      // not cached and is retried for the next chapter.
      synchronized (ambienceCache) {
        ambience = (float[]) ambienceCache.get(ambiencePath);
        if (ambience == null) {
          try {
            ambience = AudioFiles.loadSamples(new File(ambiencePath), AudioProcessing.RATE, 600.0d);
          } catch (Exception unused) {
            ambience = null;
          }
          if (ambience != null) {
            ambienceCache.clear();
            ambienceCache.put(ambiencePath, ambience);
          }
        }
      }
      if (ambience != null && ambience.length != 0) {
        // Ambience uses a fixed −4 dB duck, unlike music, which takes its duck from the options.
        processed = AudioProcessing.mixWithFades(processed, ambience, effectParams.ambienceVolumeDb, -4.0d, effectParams.ambienceFadeIn, effectParams.ambienceFadeOut);
      }
    }
    // Normalising only runs above −69, so a near-silent chapter is not boosted by a huge gain.
    // Example: measured −25 with target −19 gives +6 dB.
    double measured = AudioProcessing.measureLoudness(processed);
    if (measured > -69.0d) {
      AudioProcessing.applyGain(processed, effectParams.loudness - measured);
    }
    // Limiting comes after the loudness gain, so that gain cannot push peaks past the ceiling.
    AudioProcessing.limitPeaks(processed, effectParams.ceiling);
    int headSamples = (int) ((effectParams.headMs / 1000) * AudioProcessing.RATE);
    int tailSamples = (int) ((effectParams.tailMs / 1000) * AudioProcessing.RATE);
    // The head and tail stay zero-filled. The times already include the head offset.
    float[] padded = new float[processed.length + headSamples + tailSamples];
    System.arraycopy(processed, 0, padded, headSamples, processed.length);
    return new Pair(padded, times);
  }

  /**
   * Switches on the hash first, and equals confirms the match. Any format other than exactly
   * "mp3", "wav" or "flac" falls through to m4b. chapterMarks is used only for m4b, and
   * trackNumber only in the mp3 ID3 tag.
   */
  public static void writeSamples(float[] samples, String format, File file, int bitrate, List chapterMarks, AudioMetadata audioMetadata, int trackNumber) throws IOException, IllegalAccessException, InvocationTargetException {
    switch (format.hashCode()) {
      case 108272:
        if (format.equals("mp3")) {
          // Lame is passed a fixed 44100 rate, while other formats use AudioProcessing.RATE.
          byte[] mp3Bytes = Lame.INSTANCE.encode(samples, 44100, bitrate);
          if (mp3Bytes == null) {
            throw new IllegalStateException("mp3");
          }
          FileOutputStream fileOutputStream = new FileOutputStream(file);
          try {
            // The ID3 tag is written before the mp3 frames.
            fileOutputStream.write(M4bWriter.buildId3Tag(audioMetadata, trackNumber));
            fileOutputStream.write(mp3Bytes);
          } catch (Throwable e) {
            try {
              throw e;
            } finally {
              CloseableKt.closeFinally(fileOutputStream, e);
            }
          }
          CloseableKt.closeFinally(fileOutputStream, null);
          return;
        }
        M4bWriter.writeM4bFromSamples(samples, file, bitrate, chapterMarks, audioMetadata);
        return;
      case 117484:
        if (format.equals("wav")) {
          AudioFiles.writeArrayWav(samples, AudioProcessing.RATE, file, 24);
          return;
        }
        M4bWriter.writeM4bFromSamples(samples, file, bitrate, chapterMarks, audioMetadata);
        return;
      case 3145576:
        if (format.equals("flac")) {
          FlacEncoder.encodeFlac(new SampleBuffer(samples), file);
          return;
        }
        M4bWriter.writeM4bFromSamples(samples, file, bitrate, chapterMarks, audioMetadata);
        return;
      default:
        M4bWriter.writeM4bFromSamples(samples, file, bitrate, chapterMarks, audioMetadata);
        return;
    }
  }

  /**
   * Same format dispatch as writeSamples, but it reads spooled samples instead of an array in
   * memory.
   */
  public static void writeEncoded(SpoolWriter spoolWriter, String format, File file, int bitrate, ArrayList chapterMarks, AudioMetadata audioMetadata) throws IOException, IllegalAccessException, InvocationTargetException {
    switch (format.hashCode()) {
      case 108272:
        if (format.equals("mp3")) {
          FileOutputStream fileOutputStream = new FileOutputStream(file);
          try {
            // The mp3 file first gets an ID3 tag with track number 0. Lame then encodes straight
            // from the spool file, using its path and sample count, to the output path.
            fileOutputStream.write(M4bWriter.buildId3Tag(audioMetadata, 0));
          } catch (Throwable e) {
            try {
              throw e;
            } finally {
              CloseableKt.closeFinally(fileOutputStream, e);
            }
          }
          CloseableKt.closeFinally(fileOutputStream, null);
          boolean encoded = Lame.INSTANCE.encodeFile(spoolWriter.file.getPath(), spoolWriter.count, 44100, bitrate, file.getPath());
          if (!encoded) {
            throw new IllegalStateException("mp3");
          }
          return;
        }
        // The other formats take their samples from finishWriting on the spool.
        M4bWriter.writeM4bFile(spoolWriter.finishWriting(), file, bitrate, chapterMarks, audioMetadata);
        return;
      case 117484:
        if (format.equals("wav")) {
          AudioFiles.writeWav(spoolWriter.finishWriting(), AudioProcessing.RATE, file, 24);
          return;
        }
        M4bWriter.writeM4bFile(spoolWriter.finishWriting(), file, bitrate, chapterMarks, audioMetadata);
        return;
      case 3145576:
        if (format.equals("flac")) {
          FlacEncoder.encodeFlac(spoolWriter.finishWriting(), file);
          return;
        }
        M4bWriter.writeM4bFile(spoolWriter.finishWriting(), file, bitrate, chapterMarks, audioMetadata);
        return;
      default:
        M4bWriter.writeM4bFile(spoolWriter.finishWriting(), file, bitrate, chapterMarks, audioMetadata);
        return;
    }
  }
}
