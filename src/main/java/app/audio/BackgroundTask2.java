/*
 * Runs one background job picked by kind and always ends it by passing a JSON result to
 * activity.respond with callbackId. The five jobs fetch an HTML document from a url, build and
 * cache a named sound as a WAV file, copy a file into a book's "original" folder, render one
 * thumbnail per wallpaper design, and render a single captioned still frame. The two constructors
 * differ only in the order of their parameters. Each job reads its inputs from args, and any
 * throwable a job lets escape is rethrown from run unchanged.
 */
package app.audio;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.audio2.AudioFiles;
import app.audio2.AudioProcessing;
import app.audio2.HtmlExtractor;
import app.audio2.JsonExtensionsKt;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class BackgroundTask2 implements Runnable {
    /**
     * Selects the job: 0 fetch, 1 sound, 2 copy, 3 thumbnails, any other value the still frame.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * Echoed back to respond so the caller can match the answer to its request.
     */
    public final int callbackId;
    public final JSONObject args;

    public BackgroundTask2(MainActivity activity, int callbackId, JSONObject args, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.callbackId = callbackId;
        this.args = args;
    }

    public BackgroundTask2(JSONObject args, MainActivity activity, int callbackId, int kind) {
        this.kind = kind;
        this.args = args;
        this.activity = activity;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    MainActivity mainActivity = this.activity;
                    JSONObject args = this.args;
                    JSONObject result;
                    try {
                        // Fetch and parse failures are caught, so the caller gets ok false instead
                        // of no answer; on success the fetched object gains ok true and the
                        // requested url as link.
                        result = HtmlExtractor.INSTANCE.fetchDocument(JsonExtensionsKt.getStringOrEmpty(args, "url")).put("ok", true).put("link", JsonExtensionsKt.getStringOrEmpty(args, "url"));
                    } catch (Exception e) {
                        result = JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.FALSE));
                    }
                    mainActivity.respond(this.callbackId, result);
                    return;
                }
                case 1: {
                    JSONObject args = this.args;
                    MainActivity mainActivity = this.activity;
                    int callbackId = this.callbackId;
                    SoundLibrary library = SoundLibrary.instance;
                    String soundId = JsonExtensionsKt.getStringOrEmpty(args, "id");
                    List musicIds = SoundLibrary.musicIds;
                    List ambienceIds = SoundLibrary.ambienceIds;
                    File file = null;
                    // Only ids found in the music, ambience or effect lists are served; any other
                    // id answers ok false with an empty path.
                    if (CollectionsKt.plus(CollectionsKt.plus(musicIds, ambienceIds), SoundLibrary.effectIds).contains(soundId)) {
                        // The lock covers the existence check, the synthesis and the write, so two
                        // tasks for the same id cannot both find the file missing and write it at
                        // the same time.
                        synchronized (SoundLibrary.lock) {
                            File workDir = AppDirs.workDir();
                            File soundsDir = new File(workDir, "sounds");
                            soundsDir.mkdirs();
                            File target = new File(soundsDir, "" + soundId + ".wav");
                            // A WAV file already on disk is reused as a cache and is never
                            // rebuilt.
                            if (target.exists()) {
                                file = target;
                            } else {
                                float[] samples = library.synthesize(soundId);
                                // An empty synthesis writes nothing and leaves file null, which
                                // reports ok false.
                                if (samples.length != 0) {
                                    // An id in several lists takes the first match, checked in the
                                    // order music, ambience, effect.
                                    String category = musicIds.contains(soundId) ? "music" : ambienceIds.contains(soundId) ? "ambience" : "effect";
                                    if (category.equals("effect")) {
                                        // Scale effects so their peak sits at 0.7.
                                        float peak = 0.0F;
                                        for (float sample : samples) {
                                            peak = Math.max(peak, Math.abs(sample));
                                        }
                                        // A silent buffer has peak 0, and it is skipped to avoid
                                        // dividing by zero; for example, a peak of 0.35 gives
                                        // scale 2.0.
                                        if (peak > 0.0F) {
                                            float scale = 0.7F / peak;
                                            int length = samples.length;
                                            for (int j = 0; j < length; j++) {
                                                samples[j] *= scale;
                                            }
                                        }
                                    } else {
                                        // Music aims at a level of -20 and ambience at -22, so the
                                        // gain is target minus measured level: music measured at
                                        // -30 gets +10. Levels at or below -69 get no gain, but
                                        // peaks are still limited to -2.
                                        double level = AudioProcessing.measureLoudness(samples);
                                        if (level > -69.0) {
                                            AudioProcessing.applyGain(samples, (category.equals("music") ? -20.0 : -22.0) - level);
                                        }
                                        AudioProcessing.limitPeaks(samples, -2.0);
                                    }
                                    try {
                                        // Written at 44100 Hz with 16 bits; a failed write leaves
                                        // file null and reports ok false.
                                        AudioFiles.writeArrayWav(samples, 44100.0, target, 16);
                                        file = target;
                                    } catch (Exception e) {
                                        file = null;
                                    }
                                }
                            }
                        }
                    }
                    String path = null;
                    if (file != null) {
                        path = file.getPath();
                    }
                    // The path is an empty string whenever ok is false.
                    mainActivity.respond(callbackId, JsonExtensionsKt.jsonObjectOf(new Pair("path", path == null ? "" : path), new Pair("ok", Boolean.valueOf(file != null))));
                    return;
                }
                case 2: {
                    JSONObject args = this.args;
                    MainActivity mainActivity = this.activity;
                    File source = new File(JsonExtensionsKt.getStringOrEmpty(args, "path"));
                    Context context = BookStore.context();
                    File originalDir = new File(BookStore.bookDir(JsonExtensionsKt.getStringOrEmpty(args, "id")), "original");
                    originalDir.mkdirs();
                    // The copy keeps only the last '/'-separated segment of the source path as its
                    // name.
                    String name = (String) CollectionsKt.last(StringsKt.split(JsonExtensionsKt.getStringOrEmpty(args, "path"), new char[]{'/'}, false, 0));
                    File copy = new File(originalDir, name);
                    try {
                        // An existing copy is never overwritten, and a missing source copies
                        // nothing.
                        if (!copy.exists() && source.exists()) {
                            long length = source.length();
                            // Only non-empty files below 300 MB are copied.
                            if (1L <= length && length < 300000000L) {
                                kotlin.io.FilesKt.copyTo(source, copy, false, 8192);
                            }
                        }
                    } catch (Exception e) {
                        // Removes a partial copy so a failed copy is not left behind as if it had
                        // succeeded.
                        copy.delete();
                    }
                    // onOriginalSaved runs only when the copy's size matches the source, while ok
                    // below reports existence alone, so an older copy of another size answers ok
                    // true without the callback.
                    if (copy.exists() && copy.length() == source.length()) {
                        mainActivity.onOriginalSaved(source);
                    }
                    mainActivity.respond(this.callbackId, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.valueOf(copy.exists()))));
                    return;
                }
                case 3: {
                    MainActivity mainActivity = this.activity;
                    JSONObject args = this.args;
                    String theme = JsonExtensionsKt.getStringOrEmpty(args, "theme");
                    String cover = JsonExtensionsKt.getStringOrEmpty(args, "cover");
                    File thumbsDir = new File(AppDirs.workDir(), "thumbs");
                    thumbsDir.mkdirs();
                    Bitmap bitmap = null;
                    // With no cover path no bitmap is loaded, and the cover design renders with a
                    // null bitmap.
                    if (cover.length() > 0) {
                        bitmap = VideoExporter.loadBitmap(cover);
                    }
                    // Hash of the cover path and its modification time, part of the cover thumbnail's name.
                    byte[] bytes = (cover + (cover.length() > 0 ? new File(cover).lastModified() / 1000 : 0L)).getBytes(kotlin.text.Charsets.UTF_8);
                    // Multiplies by 33 and adds each unsigned byte, starting at 5381: a single
                    // byte 97 gives 5381 * 33 + 97 = 177670.
                    long hash = 5381L;
                    for (byte value : bytes) {
                        hash = hash * 33 + (value & 0xffL);
                    }
                    // The long may have wrapped, so it is read as unsigned; the key always lies
                    // between 0 and 1000000006.
                    long coverKey = Long.remainderUnsigned(hash, 1000000007L);
                    JSONObject thumbs = new JSONObject();
                    for (String design : (List<String>) WallpaperRenderer.wallpaperIds) {
                        // Names are theme-design.jpg; only the cover design adds the key, so a new
                        // cover or a newer edit of it gets a fresh file instead of an old
                        // thumbnail.
                        File thumbFile = new File(thumbsDir, "" + theme + "-" + design + (kotlin.jvm.internal.Intrinsics.areEqual(design, "cover") ? "-" + coverKey : "") + ".jpg");
                        CaptionStyle style = new CaptionStyle();
                        style.design = design;
                        style.palette = theme;
                        style.showTitle = false;
                        style.showCaptions = false;
                        style.showProgress = false;
                        style.coverBitmap = bitmap;
                        // Existing thumbnails are reused; a failed 256x144 render leaves that
                        // design out of thumbs, though it still appears in designs.
                        if (!thumbFile.exists() && !VideoExporter.renderToFile(256, 144, thumbFile, new DispatchFunction(3, style))) {
                            continue;
                        }
                        thumbs.put(design, thumbFile.getAbsolutePath());
                    }
                    JSONObject result = JsonExtensionsKt.jsonObjectOf(new Pair("thumbs", thumbs), new Pair("designs", JsonExtensionsKt.toJsonArray(WallpaperRenderer.wallpaperIds)), new Pair("themes", JsonExtensionsKt.toJsonArray(WallpaperRenderer.paletteIds)));
                    mainActivity.respond(this.callbackId, result);
                    return;
                }
                default: {
                    MainActivity mainActivity = this.activity;
                    JSONObject args = this.args;
                    // Remove earlier stills before rendering a new one.
                    File[] files = AppDirs.workDir().listFiles();
                    if (files != null) {
                        ArrayList<File> stale = new ArrayList<>();
                        for (File existing : files) {
                            String name = existing.getName();
                            if (StringsKt.startsWith(name, "video-still-", false)) {
                                stale.add(existing);
                            }
                        }
                        for (File existing : stale) {
                            existing.delete();
                        }
                    }
                    File workDir = AppDirs.workDir();
                    // The suffix is the milliseconds mod 100000, for example 1234567 becomes
                    // video-still-34567.jpg.
                    File stillFile = new File(workDir, "video-still-" + System.currentTimeMillis() % 100000 + ".jpg");
                    String size = JsonExtensionsKt.getStringOrEmpty(args, "size");
                    if (size.length() == 0) {
                        size = "16:9";
                    }
                    Pair dimensions = VideoExporter.parseSize(size, false);
                    int width = ((Number) dimensions.getFirst()).intValue();
                    int height = ((Number) dimensions.getSecond()).intValue();
                    CaptionStyle style = VideoExporter.styleFrom(args, size);
                    // A fixed 60 s duration, whatever args holds.
                    style.duration = 60.0;
                    double time = JsonExtensionsKt.getDoubleOr(args, "time", 6.0);
                    String sample = JsonExtensionsKt.getStringOrEmpty(args, "sample");
                    // Splitting on single spaces yields empty parts for repeated spaces, and those
                    // are dropped.
                    Iterable parts = StringsKt.split(sample, new char[]{' '}, false, 0);
                    ArrayList words = new ArrayList<>();
                    for (Object part : parts) {
                        if (((String) part).length() > 0) {
                            words.add(part);
                        }
                    }
                    // Up to 14 words, each shown 0.3 s after the previous one.
                    Iterable firstWords = CollectionsKt.take(words, 14);
                    ArrayList timedWords = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(firstWords, 10));
                    int index = 0;
                    for (Object word : firstWords) {
                        int next = index + 1;
                        // This guard fires only on int overflow, which at most 14 words cannot
                        // reach.
                        if (index < 0) {
                            CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        // Each word lasts 0.3 s and the first starts 1 s before time: with time 6,
                        // word 0 spans 5.0 to 5.3 and word 2 spans 5.6 to 5.9.
                        double offset = index * 0.3;
                        Double start = time - 1 + offset;
                        Double end = time - 0.7 + offset;
                        timedWords.add(new kotlin.Triple((String) word, start, end));
                        index = next;
                    }
                    List captions;
                    // An empty sample renders the frame without captions.
                    if (sample.length() == 0) {
                        captions = CollectionsKt.emptyList();
                    } else {
                        // A limit of -1 means the joined text is never cut off.
                        String text = CollectionsKt.joinToString(timedWords, " ", "", "", -1, "...", CaptionWords.wordText);
                        // One caption line from 0 to 99 s, so it covers any frame time in that
                        // span.
                        captions = CollectionsKt.listOf(new CaptionLine(0.0, 99.0, text, timedWords));
                    }
                    Boolean rendered = VideoExporter.renderToFile(width, height, stillFile, new CaptionDrawer(width, height, time, style, captions));
                    // The path is returned even when rendering failed, with ok false.
                    JSONObject result = JsonExtensionsKt.jsonObjectOf(new Pair("ok", rendered), new Pair("path", stillFile.getPath()));
                    mainActivity.respond(this.callbackId, result);
                    return;
                }
            }
        } catch (Throwable thrown) {
            // A job that throws before respond leaves the caller without any answer.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged from run().
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is not checked at run time, so the original throwable passes
        // through; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
