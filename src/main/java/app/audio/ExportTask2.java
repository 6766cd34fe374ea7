/*
 * Runs a single export job on whatever thread executes it, dispatching on mode to the EPUB, audio
 * or video exporter and turning the outcome into JSON events whose state is progress, cancelled,
 * error or done. The audio branch parses options into effect settings and chapters and renders
 * each chapter to float samples. It then either writes one numbered file per chapter into the
 * output directory, or spools all samples through a SpoolWriter and encodes one file with chapter
 * marks. After the work, each branch resets a static flag on its exporter and posts a
 * SelectionUpdate through MainThread, ahead of any onFailure callback or result event.
 */
package app.audio;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.audio2.AudioProcessing;
import app.audio2.EpubExporter;
import app.audio2.JsonExtensionsKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import media.AudioMetadata;
import app.spool.SpoolWriter;

/**
 * Runs one export chosen by mode: 0 builds an EPUB, 1 renders audio, and any other value exports
 * video. Each branch clears its busy or cancel flag and posts a task-state event before reporting.
 * On anything but success it invokes onFailure, then posts exactly one result event.
 */
public final class ExportTask2 implements Runnable {
    /**
     * Export options; the audio branch reads format, perChapter, kbps and meta from it.
     */
    public final JSONObject args;
    /**
     * Target file for EPUB, video and single-file audio, and the parent directory of the numbered
     * files in per-chapter audio mode.
     */
    public final File output;
    public final Function0 onFailure;
    /**
     * Receives the list of produced files after a run without error; a false result turns success
     * into an error event with error "save".
     */
    public final Function1 saveCheck;
    public final int mode;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                JSONObject options = this.args;
                File out = this.output;
                long startTime = System.currentTimeMillis();
                // Both start at failure values so each catch only changes what differs:
                // CancelledException clears error but keeps cancelled true, OutOfMemoryError
                // clears cancelled but keeps error "memory", and a normal return clears both.
                String error = "memory";
                boolean cancelled = true;
                try {
                    EpubExporter.export(options, out);
                    error = null;
                    cancelled = false;
                } catch (CancelledException e) {
                    error = null;
                } catch (Exception e) {
                    cancelled = false;
                    error = e.getMessage();
                    // An exception without a message still needs a non-null error, otherwise the
                    // run would fall through to the success branch.
                    if (error == null) {
                        error = "error";
                    }
                } catch (OutOfMemoryError e) {
                    cancelled = false;
                }
                EpubExporter.busy = false;
                MainThread.runOnMain(new SelectionUpdate("epub", false));
                Function0 onFailure = this.onFailure;
                // Cancelled is checked before error, so a CancelledException yields a cancelled
                // event rather than an error.
                if (cancelled) {
                    if (onFailure != null) {
                        onFailure.invoke();
                    }
                    EpubExporter.postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "cancelled")));
                } else if (error != null) {
                    if (onFailure != null) {
                        onFailure.invoke();
                    }
                    EpubExporter.postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "error"), new Pair("error", error)));
                } else {
                    Function1 saveCheck = this.saveCheck;
                    // saveCheck runs only when export returned normally, and it receives a
                    // one-element list holding out.
                    if (saveCheck != null && !((Boolean) saveCheck.invoke(CollectionsKt.listOf(out))).booleanValue()) {
                        if (onFailure != null) {
                            onFailure.invoke();
                        }
                        EpubExporter.postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "error"), new Pair("error", "save")));
                    } else {
                        // EPUB output has no duration, so seconds is reported as 0 here.
                        EpubExporter.postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "done"), new Pair("files", JsonExtensionsKt.toJsonArray(CollectionsKt.listOf(out.getAbsolutePath()))), new Pair("ms", Long.valueOf(System.currentTimeMillis() - startTime)), new Pair("seconds", Integer.valueOf(0))));
                    }
                }
                return;
            }
            case 1: {
                JSONObject options = this.args;
                File out = this.output;
                Function0 onFailure = this.onFailure;
                Function1 saveCheck = this.saveCheck;
                Pair<EffectParams, List<Chapter>> parsed = AudioExporter.parseOptions(options);
                EffectParams settings = parsed.component1();
                List<Chapter> chapters = parsed.component2();
                String format = JsonExtensionsKt.getStringOrEmpty(options, "format");
                // An empty or missing format falls back to m4b; the extension also selects the
                // encoding passed to writeSamples and writeEncoded.
                String extension = format.length() == 0 ? "m4b" : format;
                boolean perChapter = JsonExtensionsKt.getBooleanOr(options, "perChapter", false);
                // The default bitrate depends on the extension: mp3 gets 192 and everything else
                // 96, so an empty format (m4b) gets 96. A supplied value is truncated by the int
                // cast, so 127.9 becomes 127.
                int kbps = (int) JsonExtensionsKt.getDoubleOr(options, "kbps", extension.equals("mp3") ? 192.0 : 96.0);
                AudioMetadata metadata = new AudioMetadata(1);
                JSONObject meta = options.optJSONObject("meta");
                if (meta != null) {
                    metadata.title = JsonExtensionsKt.getStringOrEmpty(meta, "title");
                    metadata.author = JsonExtensionsKt.getStringOrEmpty(meta, "author");
                    metadata.narrator = JsonExtensionsKt.getStringOrEmpty(meta, "narrator");
                    metadata.year = JsonExtensionsKt.getStringOrEmpty(meta, "year");
                    if (JsonExtensionsKt.getBooleanOr(meta, "clonedVoice", false)) {
                        metadata.note = "Narrated with an AI voice made from a recording (cloned voice), using Tallwood Narrator.";
                    }
                    String coverPath = JsonExtensionsKt.getStringOrEmpty(meta, "cover");
                    // An empty cover string counts as no cover and leaves metadata.cover
                    // unchanged; a path that fails to read sets cover to null and the export
                    // continues.
                    if (!(coverPath.length() > 0)) {
                        coverPath = null;
                    }
                    if (coverPath != null) {
                        byte[] cover = null;
                        try {
                            cover = FilesKt.readBytes(new File(coverPath));
                        } catch (Exception e) {
                            // an unreadable cover is left out
                        }
                        metadata.cover = cover;
                    }
                }
                long startTime = System.currentTimeMillis();
                ArrayList<File> files = new ArrayList<>();
                // Start offsets as (title, seconds) pairs for single-file mode; per-chapter mode
                // leaves this empty.
                ArrayList chapterMarks = new ArrayList();
                double perChapterSeconds = 0.0d;
                // Created lazily on the first non-empty chapter, so it stays null if nothing was
                // rendered; when set it is released on every exit path below.
                SpoolWriter spoolWriter = null;
                String error = null;
                // Running sample count across spooled chapters; its value before a chapter is
                // added becomes that chapter's start mark.
                int totalSamples = 0;

                try {
                    float[] musicSamples = AudioExporter.loadMusicSamples(settings);
                    Iterator<Chapter> it = chapters.iterator();
                    int index = 0;
                    while (it.hasNext()) {
                        // number is the 1-based position in the list, and index advances for empty
                        // chapters too, so file prefixes keep matching list positions: if chapter
                        // 2 is empty, the next file is still numbered 03.
                        int number = index + 1;
                        Chapter chapter = it.next();
                        // Cancellation is polled once per chapter, before rendering; after the
                        // break, the cancelled check below takes precedence over any partial
                        // result.
                        if (AudioExporter.cancelRequested) {
                            break;
                        }
                        // Chapter rendering covers the first 90 percent of progress: with 4
                        // chapters, the third (index 2) reports 2 / 4 * 0.9 = 0.45.
                        AudioExporter.postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "progress"), new Pair("progress", Double.valueOf((double) index / Math.max(1, chapters.size()) * 0.9d)), new Pair("chapter", Integer.valueOf(index))));
                        // renderChapter returns a pair; only its first element, the float samples,
                        // is used.
                        float[] samples = (float[]) AudioExporter.renderChapter(chapter, settings, musicSamples, AppTask.EXPORT_CANCELLED).getFirst();
                        // A chapter with no samples produces no file and no chapter mark.
                        if (samples.length != 0) {
                            if (perChapter) {
                                // Two-digit zero-padded number plus a space, e.g. number 3 with
                                // title Intro and extension mp3 gives 03 Intro.mp3 when the title
                                // sanitizes unchanged.
                                String prefix = String.format(Locale.ROOT, "%02d ", Arrays.copyOf(new Object[]{Integer.valueOf(number)}, 1));
                                String title = chapter.title;
                                // The name falls back from the chapter title to the book title and
                                // then to Chapter.
                                if (title.length() == 0) {
                                    title = metadata.title;
                                    if (title.length() == 0) {
                                        title = "Chapter";
                                    }
                                }
                                File chapterFile = new File(out, prefix + JsonExtensionsKt.sanitizeFileName(title) + "." + extension);
                                try {
                                    // Each per-chapter file carries a single chapter mark at 0
                                    // seconds and its number as track.
                                    AudioExporter.writeSamples(samples, extension, chapterFile, kbps, CollectionsKt.listOf(new Pair(chapter.title, Double.valueOf(0.0d))), metadata, number);
                                    files.add(chapterFile);
                                    perChapterSeconds += samples.length / AudioProcessing.RATE;
                                } catch (Exception e) {
                                    // A write failure stops the loop; files written before it stay
                                    // on disk, but the non-null error routes the run to the error
                                    // event.
                                    error = e.getMessage();
                                    if (error == null) {
                                        error = "error";
                                    }
                                    break;
                                }
                            } else {
                                // Untitled chapters are named by their 1-based number in
                                // single-file mode.
                                String title = chapter.title.length() == 0 ? String.valueOf(number) : chapter.title;
                                // chapter start in seconds at 44.1 kHz
                                chapterMarks.add(new Pair(title, Double.valueOf(totalSamples / AudioProcessing.RATE)));
                                if (spoolWriter == null) {
                                    spoolWriter = new SpoolWriter(BookStore.context().getCacheDir());
                                }
                                spoolWriter.writeFloats(samples);
                                // totalSamples grows only after the mark is recorded, so each mark
                                // holds the chapter's start rather than its end.
                                totalSamples += samples.length;
                            }
                        }
                        index = number;
                    }
                    if (!perChapter) {
                        // Encoding runs only if the loop ended uncancelled, without error and with
                        // at least one sample spooled, which also means spoolWriter is non-null.
                        if (!AudioExporter.cancelRequested && error == null && totalSamples > 0) {
                            // Progress jumps to 0.92 as encoding starts, with chapter set to the
                            // chapter count.
                            AudioExporter.postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "progress"), new Pair("progress", Double.valueOf(0.92d)), new Pair("chapter", Integer.valueOf(chapters.size()))));
                            try {
                                AudioExporter.writeEncoded(spoolWriter, extension, out, kbps, chapterMarks, metadata);
                                // out is added only after writeEncoded returns, so a failed encode
                                // leaves files empty and the error set.
                                files.add(out);
                            } catch (Exception e) {
                                error = e.getMessage();
                                if (error == null) {
                                    error = "error";
                                }
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // Running out of memory anywhere in rendering or encoding replaces any earlier
                    // error with "memory".
                    error = "memory";
                } catch (Exception e) {
                    // An error recorded earlier inside the loop is kept in preference to this
                    // exception's message.
                    if (error == null) {
                        error = e.getMessage();
                        if (error == null) {
                            error = "error";
                        }
                    }
                } catch (Throwable t) {
                    // Other throwables still release the spool before propagating, skipping the
                    // flag reset and events below.
                    if (spoolWriter != null) {
                        spoolWriter.release();
                    }
                    throw t;
                }
                // Normal and caught-error paths release the spool here, before any event is
                // posted.
                if (spoolWriter != null) {
                    spoolWriter.release();
                }
                AudioExporter.exporting = false;
                MainThread.runOnMain(new SelectionUpdate("export", false));
                // Cancellation wins over errors and over partial results.
                if (AudioExporter.cancelRequested) {
                    if (onFailure != null) {
                        onFailure.invoke();
                    }
                    AudioExporter.postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "cancelled")));
                } else if (error == null && !files.isEmpty()) {
                    if (saveCheck != null && !((Boolean) saveCheck.invoke(files)).booleanValue()) {
                        if (onFailure != null) {
                            onFailure.invoke();
                        }
                        AudioExporter.postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "error"), new Pair("error", "save")));
                    } else {
                        ArrayList<String> paths = new ArrayList<>(files.size());
                        for (File file : files) {
                            paths.add(file.getAbsolutePath());
                        }
                        // seconds is the spooled total in single-file mode and the sum of written
                        // chapter lengths in per-chapter mode.
                        AudioExporter.postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "done"), new Pair("files", JsonExtensionsKt.toJsonArray(paths)), new Pair("ms", Long.valueOf(System.currentTimeMillis() - startTime)), new Pair("seconds", Double.valueOf(!perChapter ? totalSamples / AudioProcessing.RATE : perChapterSeconds))));
                    }
                } else {
                    if (onFailure != null) {
                        onFailure.invoke();
                    }
                    AudioExporter.postEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "error"), new Pair("error", error == null ? "nothing to export" : error)));
                }
                return;
            }
            default: {
                JSONObject options = this.args;
                File out = this.output;
                Function0 onFailure = this.onFailure;
                Function1 saveCheck = this.saveCheck;
                VideoExporter videoExporter = VideoExporter.INSTANCE;
                long startTime = System.currentTimeMillis();
                String error;
                try {
                    // Video cancellation is not read from an exception here but from
                    // VideoExporter.cancelled afterwards.
                    videoExporter.exportVideo(options, out);
                    error = null;
                } catch (Exception e) {
                    error = e.getMessage();
                    if (error == null) {
                        error = "error";
                    }
                } catch (OutOfMemoryError e) {
                    error = "memory";
                }
                VideoExporter.busy = false;
                MainThread.runOnMain(new SelectionUpdate("video", false));
                // A cancelled or failed export deletes out, while a failed save check leaves it in
                // place.
                if (VideoExporter.cancelled) {
                    out.delete();
                    if (onFailure != null) {
                        onFailure.invoke();
                    }
                    VideoExporter.postProgress(JsonExtensionsKt.jsonObjectOf(new Pair("event", "video"), new Pair("state", "cancelled")));
                } else if (error != null) {
                    out.delete();
                    if (onFailure != null) {
                        onFailure.invoke();
                    }
                    VideoExporter.postProgress(JsonExtensionsKt.jsonObjectOf(new Pair("event", "video"), new Pair("state", "error"), new Pair("error", error)));
                } else if (saveCheck != null && !((Boolean) saveCheck.invoke(CollectionsKt.listOf(out))).booleanValue()) {
                    if (onFailure != null) {
                        onFailure.invoke();
                    }
                    VideoExporter.postProgress(JsonExtensionsKt.jsonObjectOf(new Pair("event", "video"), new Pair("state", "error"), new Pair("error", "save")));
                } else {
                    // Video results use the video event with a single path, not the files array
                    // the other branches post.
                    VideoExporter.postProgress(JsonExtensionsKt.jsonObjectOf(new Pair("event", "video"), new Pair("state", "done"), new Pair("path", out.getAbsolutePath()), new Pair("ms", Long.valueOf(System.currentTimeMillis() - startTime))));
                }
                return;
            }
        }
    }

    /**
     * mode selects the branch in run(). onFailure and saveCheck may be null and are then skipped.
     */
    public ExportTask2(JSONObject args, File output, Function0 onFailure, Function1 saveCheck, int mode) {
        this.mode = mode;
        this.args = args;
        this.output = output;
        this.onFailure = onFailure;
        this.saveCheck = saveCheck;
    }
}
