/*
 * Builds an EPUB 3 audiobook with media overlays from a project JSON. Each chapter is rendered to
 * audio and written as an m4a file with an XHTML text page. When any of its lines can be timed,
 * the chapter also gets a SMIL file whose pars link fragment ids in the text to clip times in the
 * audio. All files are staged in a fresh cache directory, zipped into a temporary file beside the
 * target and renamed onto it; the staging directory is deleted in a finally block whether or not
 * the export succeeds. Progress events go to the main thread once per chapter, and the static
 * cancel flag in AudioExporter is checked before and after each render.
 */
package app.audio2;

import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;
import kotlin.io.ByteStreamsKt;
import kotlin.TuplesKt;
import android.graphics.Bitmap;

import app.audio.AudioExporter;
import app.audio.BookStore;
import app.audio.CancelledException;
import app.audio.Chapter;
import app.audio.DownloadQueue;
import app.audio.EffectParams;
import app.audio.MainThread;
import app.audio.ProjectTask;
import app.audio.Transforms;
import app.audio.AppTask;
import media.AudioMetadata;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class EpubExporter {
    public static Function1 listener;
    public static boolean busy;

    /**
     * Chapters and their JSON entries are matched by index, so the chapter at position i takes its
     * ids and lines from the i-th element of the project's "chapters" array. Cancellation surfaces
     * as CancelledException, and the staging directory is removed on that path too.
     */
    public static void export(JSONObject project, File file) throws CancelledException, IOException, IllegalAccessException, InvocationTargetException {
        Pair options = AudioExporter.parseOptions(project);
        EffectParams params = (EffectParams) options.getFirst();
        List<Chapter> chapters = (List<Chapter>) options.getSecond();
        List<JSONObject> chapterJsons = JsonExtensionsKt.getObjectList(project, "chapters");
        JSONObject meta = project.optJSONObject("meta");
        if (meta == null) {
            meta = new JSONObject();
        }
        String title = JsonExtensionsKt.getStringOrEmpty(meta, "title");
        if (title.length() == 0) {
            title = "Audiobook";
        }
        String author = JsonExtensionsKt.getStringOrEmpty(meta, "author");
        String narrator = JsonExtensionsKt.getStringOrEmpty(meta, "narrator");
        String lang = JsonExtensionsKt.getStringOrEmpty(project, "lang");
        if (lang.length() == 0) {
            lang = "en";
        }
        // Only an exact code match selects right-to-left, so "ar" gives rtl while "ar-EG" gives
        // ltr. The direction is reused in every XHTML page, the package element and the spine.
        List rtlLanguages = CollectionsKt.listOf(new String[]{"ar", "he", "fa", "ur"});
        String direction = rtlLanguages.contains(lang) ? "rtl" : "ltr";
        // A random UUID in the directory name keeps two exports from sharing staging files.
        File workDir = new File(BookStore.context().getCacheDir(), "epub-" + UUID.randomUUID());
        File oebpsDir = new File(workDir, "OEBPS");
        try {
            // The subdirectories are created up front because the writes below open files directly
            // inside them.
            Iterator it = CollectionsKt.listOf(new String[]{"META-INF", "OEBPS/text", "OEBPS/smil", "OEBPS/audio"}).iterator();
            while (it.hasNext()) {
                new File(workDir, (String) it.next()).mkdirs();
            }
            // Points reading systems at OEBPS/package.opf, which is written after the chapter
            // loop.
            FilesKt.writeText(new File(workDir, "META-INF/container.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/package.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>", Charsets.UTF_8);
            // The overlay class here must match the media:active-class meta in package.opf, since
            // that meta names the class applied to the element currently being read aloud.
            FilesKt.writeText(new File(oebpsDir, "style.css"), "body { font-family: serif; line-height: 1.6; margin: 0 5%; }\nh1 { font-size: 1.5em; margin: 1.2em 0 .8em; line-height: 1.3; }\np { margin: 0 0 .9em; text-indent: 0; }\n.-epub-media-overlay-active { background-color: #FCE3C8; color: #1A1A1A; border-radius: 3px; }\n", Charsets.UTF_8);
            String coverPath = JsonExtensionsKt.getStringOrEmpty(meta, "cover");
            if (coverPath.length() <= 0) {
                coverPath = null;
            }
            String coverItem = "";
            if (coverPath != null) {
                // If no bitmap is returned, coverItem stays empty, so neither the cover manifest
                // item nor the cover meta is emitted.
                Bitmap cover = DownloadQueue.loadRotatedBitmap(new File(coverPath), 4096);
                if (cover != null) {
                    FileOutputStream coverOut = new FileOutputStream(new File(oebpsDir, "cover.jpg"));
                    try {
                        // closeFinally closes the stream on both the normal and the throwing path,
                        // and the original exception is rethrown.
                        cover.compress(Bitmap.CompressFormat.JPEG, 88, coverOut);
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(coverOut, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(coverOut, null);
                    coverItem = "<item id=\"cover-image\" href=\"cover.jpg\" media-type=\"image/jpeg\" properties=\"cover-image\"/>";
                }
            }
            // These four lists are filled once per chapter and joined into package.opf and
            // nav.xhtml after the loop.
            ArrayList manifestItems = new ArrayList();
            ArrayList spineItems = new ArrayList();
            ArrayList durationMetas = new ArrayList();
            ArrayList tocEntries = new ArrayList();
            float[] music = null;
            String musicPath = params.musicPath;
            // A failed music load is swallowed, so export continues with music left null.
            if (musicPath != null) {
                try {
                    music = AudioFiles.loadSamples(new File(musicPath), AudioProcessing.RATE, 600.0d);
                } catch (Exception unused) {
                }
            }
            // Resets the shared cancel flag first, so an earlier cancel request does not abort
            // this export.
            AudioExporter.clearCancel();
            double totalSeconds = 0.0d;
            int chapterIndex = 0;
            for (Chapter chapter : chapters) {
                int number = chapterIndex + 1;
                if (AudioExporter.cancelRequested) {
                    throw new CancelledException();
                }
                // Progress is scaled to 0.95 of the range. For example, with 4 chapters, chapter
                // index 2 reports 2/4 × 0.95 = 0.475. The max guards the division, although the
                // loop never runs for an empty list.
                double fraction = (double) chapterIndex / Math.max(1, chapters.size());
                Pair[] progressEvent = new Pair[4];
                progressEvent[0] = TuplesKt.to("event", "export");
                progressEvent[1] = TuplesKt.to("state", "progress");
                progressEvent[2] = TuplesKt.to("progress", Double.valueOf(fraction * 0.95d));
                progressEvent[3] = TuplesKt.to("chapter", Integer.valueOf(chapterIndex));
                postEvent(JsonExtensionsKt.jsonObjectOf(progressEvent));
                JSONObject chapterJson = CollectionsKt.getOrNull(chapterJsons, chapterIndex);
                if (chapterJson == null) {
                    chapterJson = new JSONObject();
                }
                // Chapter number 7 becomes "007". This suffix names the text, SMIL and audio files
                // and every per-chapter id; numbers above 999 simply get more digits.
                String padded = String.format(Locale.ROOT, "%03d", number);
                // A missing "ids" array yields an empty list, so the chapter gets no pars. JSON
                // null entries stay null and are skipped when pars are built.
                JSONArray idArray = chapterJson.optJSONArray("ids");
                List emptyList = CollectionsKt.emptyList();
                List ids;
                if (idArray != null) {
                    IntRange range = RangesKt.until(0, idArray.length());
                    int capacity = CollectionsKt.collectionSizeOrDefault(range, 10);
                    ArrayList idList = new ArrayList(capacity);
                    ids = idList;
                    IntProgressionIterator indexes = (IntProgressionIterator) range.iterator();
                    while (indexes.hasNext()) {
                        int index = indexes.nextInt();
                        idList.add(idArray.isNull(index) ? null : idArray.optString(index));
                    }
                } else {
                    ids = emptyList;
                }
                String chapterTitle = chapter.title;
                // An untitled chapter falls back to its 1-based number in the heading, the page
                // title and the table of contents.
                if (chapterTitle.length() == 0) {
                    chapterTitle = String.valueOf(number);
                }
                ArrayList pars = new ArrayList();
                String audioName = "";
                // A chapter without items is not rendered, so audioName stays empty and neither an
                // audio manifest item nor pars are produced.
                if (!chapter.items.isEmpty()) {
                    // The second result holds one start offset per line. These are used below as
                    // seconds, matching the unit of chapterSeconds.
                    Pair rendered = AudioExporter.renderChapter(chapter, params, music, AppTask.EXPORT_CANCELLED);
                    float[] audio = (float[]) rendered.getFirst();
                    List starts = (List) rendered.getSecond();
                    if (AudioExporter.cancelRequested) {
                        throw new CancelledException();
                    }
                    // An empty render leaves audioName empty and produces no par, so the chapter is
                    // exported as text only.
                    if (!(audio.length == 0)) {
                        audioName = "ch" + padded + ".m4a";
                        M4bWriter.writeM4bFromSamples(audio, new File(oebpsDir, "audio/" + audioName), 96, emptyList, new AudioMetadata(1));
                        double chapterSeconds = audio.length / AudioProcessing.RATE;
                        int idCount = ids.size();
                        for (int lineIndex = 0; lineIndex < idCount; lineIndex++) {
                            String id = (String) ids.get(lineIndex);
                            // Null ids and ids past the end of the rendered start times get no
                            // par. Par numbers come from pars's size, so they stay
                            // contiguous even when ids are skipped.
                            if (id != null && lineIndex < starts.size()) {
                                int nextIndex = lineIndex + 1;
                                // A clip ends at the later of its start plus 0.2 s or the next
                                // line's start, so each clip lasts at least 0.2 s. For example,
                                // starts of 3.0 and 3.1 give a clipEnd of 3.2. The last line runs
                                // to the audio length less params.tailMs.
                                double clipEnd = Math.max(((Number) starts.get(lineIndex)).doubleValue() + 0.2d, nextIndex < starts.size() ? ((Number) starts.get(nextIndex)).doubleValue() : chapterSeconds - (params.tailMs / 1000));
                                // Par ids run p1, p2, … within each SMIL file.
                                StringBuilder par = new StringBuilder("<par id=\"p");
                                par.append(pars.size() + 1);
                                par.append("\"><text src=\"../text/ch");
                                par.append(padded);
                                par.append(".xhtml#");
                                // The same toFragmentId transform is applied to line ids when the
                                // XHTML spans are written. The text src therefore resolves only
                                // when the "ids" entry equals the matching line's "id".
                                par.append(toFragmentId(id));
                                par.append("\"/><audio src=\"../audio/");
                                par.append(audioName);
                                par.append("\" clipBegin=\"");
                                par.append(formatClockTime(((Number) starts.get(lineIndex)).doubleValue()));
                                par.append("\" clipEnd=\"");
                                par.append(formatClockTime(clipEnd));
                                par.append("\"/></par>");
                                pars.add(par.toString());
                            }
                        }
                        // The per-chapter duration refines the SMIL item id, and totalSeconds accumulates the
                        // book total written in the package metadata; both count only chapters
                        // that have a SMIL item, that is at least one par.
                        if (!pars.isEmpty()) {
                            totalSeconds += chapterSeconds;
                            durationMetas.add("<meta property=\"media:duration\" refines=\"#smil" + padded + "\">" + formatClockTime(chapterSeconds) + "</meta>");
                        }
                    }
                }
                // Lines marked "title" close any open paragraph and become h1 elements. Other
                // lines gather as spans, and a line with "paraEnd" closes the current paragraph
                // after itself.
                StringBuilder body = new StringBuilder();
                ArrayList spans = new ArrayList();
                Iterator<JSONObject> lines = JsonExtensionsKt.getObjectList(chapterJson, "lines").iterator();
                while (lines.hasNext()) {
                    JSONObject line = lines.next();
                    String fragmentId = toFragmentId(JsonExtensionsKt.getStringOrEmpty(line, "id"));
                    String text = escapeXml(JsonExtensionsKt.getStringOrEmpty(line, "text"));
                    if (JsonExtensionsKt.getBoolean(line, "title")) {
                        flushParagraph(spans, body);
                        body.append("<h1 id=\"" + fragmentId + "\">" + text + "</h1>\n");
                    } else {
                        spans.add("<span id=\"" + fragmentId + "\">" + text + "</span>");
                        if (JsonExtensionsKt.getBoolean(line, "paraEnd")) {
                            flushParagraph(spans, body);
                        }
                    }
                }
                // Flushes spans left after the last line, so text without a final paraEnd still
                // appears.
                flushParagraph(spans, body);
                String bodyXml = body.toString();
                Intrinsics.checkNotNullExpressionValue(bodyXml, "toString(...)");
                // Line text is escaped before it reaches body, so "<h1" can only match a real
                // heading tag. Pages without one get the chapter title as a heading.
                if (!StringsKt.contains(bodyXml, "<h1", false)) {
                    bodyXml = "<h1>" + escapeXml(chapterTitle) + "</h1>\n" + bodyXml;
                }
                FilesKt.writeText(new File(oebpsDir, "text/ch" + padded + ".xhtml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"" + lang + "\" lang=\"" + lang + "\" dir=\"" + direction + "\">\n<head><meta charset=\"utf-8\"/><title>" + escapeXml(chapterTitle) + "</title><link rel=\"stylesheet\" type=\"text/css\" href=\"../style.css\"/></head>\n<body><section epub:type=\"chapter\">\n" + bodyXml + "</section></body></html>", Charsets.UTF_8);
                // SMIL manifest items and the media-overlay link are written only when at least one
                // par exists; the audio item whenever the chapter's audio was written.
                if (!pars.isEmpty()) {
                    // The seq's textref ties the SMIL file to this chapter's XHTML page, and the
                    // pars are joined one per line.
                    FilesKt.writeText(new File(oebpsDir, "smil/ch" + padded + ".smil"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\">\n<body><seq id=\"seq" + padded + "\" epub:textref=\"../text/ch" + padded + ".xhtml\" epub:type=\"chapter\">\n" + CollectionsKt.joinToString(pars, "\n", "", "", -1, "...", null) + "\n</seq></body></smil>", Charsets.UTF_8);
                    // The media-overlay value names the SMIL item id added next. The duration
                    // meta's refines="#smil…" points at that same id.
                    manifestItems.add("<item id=\"ch" + padded + "\" href=\"text/ch" + padded + ".xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"smil" + padded + "\"/>");
                    manifestItems.add("<item id=\"smil" + padded + "\" href=\"smil/ch" + padded + ".smil\" media-type=\"application/smil+xml\"/>");
                } else {
                    manifestItems.add("<item id=\"ch" + padded + "\" href=\"text/ch" + padded + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
                }
                if (audioName.length() > 0) {
                    manifestItems.add("<item id=\"aud" + padded + "\" href=\"audio/" + audioName + "\" media-type=\"audio/mp4\"/>");
                }
                // Every chapter gets a spine entry and a table-of-contents entry, whether or not
                // it has audio.
                spineItems.add("<itemref idref=\"ch" + padded + "\"/>");
                tocEntries.add("<li><a href=\"text/ch" + padded + ".xhtml\">" + escapeXml(chapterTitle) + "</a></li>");
                // number is chapterIndex + 1, so this advances the index for the next chapter.
                chapterIndex = number;
            }
            FilesKt.writeText(new File(oebpsDir, "nav.xhtml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"" + lang + "\" lang=\"" + lang + "\" dir=\"" + direction + "\">\n<head><meta charset=\"utf-8\"/><title>" + escapeXml(title) + "</title></head>\n<body><nav epub:type=\"toc\" id=\"toc\"><h1>" + escapeXml(title) + "</h1><ol>\n" + CollectionsKt.joinToString(tocEntries, "\n", "", "", -1, "...", null) + "\n</ol></nav></body></html>", Charsets.UTF_8);
            // dcterms:modified takes a UTC timestamp with a literal Z suffix. Locale.US keeps the
            // digits ASCII.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = simpleDateFormat.format(new Date());
            File packageFile = new File(oebpsDir, "package.opf");
            // A new UUID is drawn on every export, so re-exporting the same project yields a
            // different book identifier.
            UUID bookUuid = UUID.randomUUID();
            String escapedTitle = escapeXml(title);
            String narratorMeta = "";
            String creatorElement = author.length() == 0 ? "" : "<dc:creator>" + escapeXml(author) + "</dc:creator>\n";
            if (narrator.length() != 0) {
                narratorMeta = "<meta property=\"media:narrator\">" + escapeXml(narrator) + "</meta>\n";
            }
            // The book-level media:duration is the sum of chapterSeconds over chapters with pars
            // only. When there is no cover, coverItem contributes an empty line to the manifest.
            FilesKt.writeText(packageFile, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\" xml:lang=\"" + lang + "\" dir=\"" + direction + "\">\n<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<dc:identifier id=\"bookid\">urn:uuid:" + bookUuid + "</dc:identifier>\n<dc:title>" + escapedTitle + "</dc:title>\n" + creatorElement + "<dc:language>" + lang + "</dc:language>\n<meta property=\"dcterms:modified\">" + modified + "</meta>\n" + narratorMeta + "<meta property=\"media:active-class\">-epub-media-overlay-active</meta>\n<meta property=\"media:duration\">" + formatClockTime(totalSeconds) + "</meta>\n" + CollectionsKt.joinToString(durationMetas, "\n", "", "", -1, "...", null) + "\n" + (coverItem.length() != 0 ? "<meta name=\"cover\" content=\"cover-image\"/>\n" : "") + "</metadata>\n<manifest>\n<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>\n" + coverItem + "\n" + CollectionsKt.joinToString(manifestItems, "\n", "", "", -1, "...", null) + "\n</manifest>\n<spine page-progression-direction=\"" + direction + "\">\n" + CollectionsKt.joinToString(spineItems, "\n", "", "", -1, "...", null) + "\n</spine>\n</package>", Charsets.UTF_8);
            // The archive is built under a ".tmp" name and moved onto the target only after the
            // zip stream is closed.
            String tmpPath = file.getPath() + ".tmp";
            File tmpFile = new File(tmpPath);
            FileOutputStream fileOut = new FileOutputStream(tmpFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOut, 8192);
            ZipOutputStream zip = new ZipOutputStream(bufferedOutputStream);
            try {
                // The mimetype entry goes first and is stored uncompressed.
                byte[] bytes = "application/epub+zip".getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                ZipEntry zipEntry = new ZipEntry("mimetype");
                // A STORED entry needs its size, compressed size and CRC set before putNextEntry,
                // or ZipOutputStream rejects it. All three come from the fixed bytes above.
                zipEntry.setMethod(ZipEntry.STORED);
                zipEntry.setSize(bytes.length);
                zipEntry.setCompressedSize(bytes.length);
                CRC32 crc32 = new CRC32();
                crc32.update(bytes);
                zipEntry.setCrc(crc32.getValue());
                zip.putNextEntry(zipEntry);
                zip.write(bytes);
                zip.closeEntry();
                // The walk starts at workDir, so entry paths begin with META-INF/ or OEBPS/. No
                // mimetype file exists on disk, so the walk never adds that entry a second time.
                Iterator files = SequencesKt.filter(FilesKt.walkTopDown(workDir), Transforms.isRegularFile).iterator();
                while (files.hasNext()) {
                    File entryFile = (File) files.next();
                    String path = FilesKt.relativeTo(entryFile, workDir).getPath();
                    Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
                    // Backslash separators are turned into '/', as zip entry names require.
                    String entryName = StringsKt.replace(path, '\\', '/', false);
                    zip.putNextEntry(new ZipEntry(entryName));
                    FileInputStream in = new FileInputStream(entryFile);
                    try {
                        ByteStreamsKt.copyTo(in, zip, 8192);
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(in, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(in, null);
                    zip.closeEntry();
                }
            } catch (Throwable t) {
                CloseableKt.closeFinally(zip, t);
                throw t;
            }
            CloseableKt.closeFinally(zip, null);
            tmpFile.renameTo(file);
        } finally {
            FilesKt.deleteRecursively(workDir);
        }
    }

    /**
     * Joins the pending spans with single spaces into one <p>, then clears the list. Repeated
     * flushes with nothing pending write nothing, so no empty paragraphs appear.
     */
    public static final void flushParagraph(ArrayList spans, StringBuilder out) {
        if (spans.isEmpty()) {
            return;
        }
        out.append("<p>" + CollectionsKt.joinToString(spans, " ", "", "", -1, "...", null) + "</p>\n");
        spans.clear();
    }

    /**
     * Negative input is clamped to zero, and the value is rounded to whole milliseconds before
     * being split. For example, 3725.4567 becomes 3725457 ms, giving 1 hour, 2 minutes, 5 seconds
     * and 457 ms, or "1:02:05.457". Hours are not padded and can exceed two digits.
     */
    public static String formatClockTime(double seconds) {
        long millis = MathKt.roundToLong(Math.max(0.0d, seconds) * 1000);
        Locale locale = Locale.ROOT;
        Long hours = Long.valueOf(millis / 3600000);
        Long minutes = Long.valueOf((millis / 60000) % 60);
        Long secs = Long.valueOf((millis / 1000) % 60);
        Long ms = Long.valueOf(millis % 1000);
        return String.format(locale, "%d:%02d:%02d.%03d", hours, minutes, secs, ms);
    }

    /**
     * Events are handed to the main thread, so export itself can run off it.
     */
    public static void postEvent(JSONObject event) {
        MainThread.runOnMain(new ProjectTask(event, 0));
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped a
     * second time. For example, a<"b" becomes a&lt;&quot;b&quot;. Apostrophes are left unchanged;
     * every escaped attribute here uses double quotes.
     */
    public static String escapeXml(String text) {
        return StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(text, "&", "&amp;", false), "<", "&lt;", false), ">", "&gt;", false), "\"", "&quot;", false);
    }

    /**
     * Keeps letters, digits, '-' and '_' and drops every other character. The "ln-" prefix means
     * the id starts with a letter even for numeric input, and empty input gives "ln-". For
     * example, "3.1 a" becomes "ln-31a".
     */
    public static String toFragmentId(String text) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                sb.append(c);
            }
        }
        String id = sb.toString();
        Intrinsics.checkNotNullExpressionValue(id, "toString(...)");
        return "ln-".concat(id);
    }
}
