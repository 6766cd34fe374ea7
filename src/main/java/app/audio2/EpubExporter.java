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
import java.util.Arrays;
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
     * Builds an EPUB 3 with media overlays from the project JSON and writes it to file. Throws
     * CancelledException when a cancel request is seen.
     */
    public static void export(JSONObject project, File file) throws CancelledException, IOException, IllegalAccessException, InvocationTargetException {
        Pair parseOptions = AudioExporter.parseOptions(project);
        EffectParams params = (EffectParams) parseOptions.getFirst();
        List<Chapter> list = (List<Chapter>) parseOptions.getSecond();
        List<JSONObject> objectList = JsonExtensionsKt.getObjectList(project, "chapters");
        JSONObject optJSONObject = project.optJSONObject("meta");
        if (optJSONObject == null) {
            optJSONObject = new JSONObject();
        }
        String stringOrEmpty = JsonExtensionsKt.getStringOrEmpty(optJSONObject, "title");
        if (stringOrEmpty.length() == 0) {
            stringOrEmpty = "Audiobook";
        }
        String stringOrEmpty2 = JsonExtensionsKt.getStringOrEmpty(optJSONObject, "author");
        String stringOrEmpty3 = JsonExtensionsKt.getStringOrEmpty(optJSONObject, "narrator");
        String stringOrEmpty4 = JsonExtensionsKt.getStringOrEmpty(project, "lang");
        if (stringOrEmpty4.length() == 0) {
            stringOrEmpty4 = "en";
        }
        // The language code picks the direction used for the XHTML dir attribute, the package and
        // the spine page-progression.
        List rtlLanguages = CollectionsKt.listOf(new String[]{"ar", "he", "fa", "ur"});
        String str = rtlLanguages.contains(stringOrEmpty4) ? "rtl" : "ltr";
        // Each export gets its own cache directory. The finally block deletes it on success,
        // failure and cancellation alike.
        File file2 = new File(BookStore.context().getCacheDir(), "epub-" + UUID.randomUUID());
        File file3 = new File(file2, "OEBPS");
        try {
            Iterator it = CollectionsKt.listOf(new String[]{"META-INF", "OEBPS/text", "OEBPS/smil", "OEBPS/audio"}).iterator();
            while (it.hasNext()) {
                new File(file2, (String) it.next()).mkdirs();
            }
            FilesKt.writeText(new File(file2, "META-INF/container.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/package.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>", Charsets.UTF_8);
            FilesKt.writeText(new File(file3, "style.css"), "body { font-family: serif; line-height: 1.6; margin: 0 5%; }\nh1 { font-size: 1.5em; margin: 1.2em 0 .8em; line-height: 1.3; }\np { margin: 0 0 .9em; text-indent: 0; }\n.-epub-media-overlay-active { background-color: #FCE3C8; color: #1A1A1A; border-radius: 3px; }\n", Charsets.UTF_8);
            String stringOrEmpty5 = JsonExtensionsKt.getStringOrEmpty(optJSONObject, "cover");
            if (stringOrEmpty5.length() <= 0) {
                stringOrEmpty5 = null;
            }
            String coverItem = "";
            if (stringOrEmpty5 != null) {
                Bitmap loadRotatedBitmap = DownloadQueue.loadRotatedBitmap(new File(stringOrEmpty5), 4096);
                // If the bitmap cannot be loaded, no cover file, cover item or cover meta is
                // written.
                if (loadRotatedBitmap != null) {
                    FileOutputStream fileOutputStream = new FileOutputStream(new File(file3, "cover.jpg"));
                    try {
                        loadRotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 88, fileOutputStream);
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(fileOutputStream, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(fileOutputStream, null);
                    coverItem = "<item id=\"cover-image\" href=\"cover.jpg\" media-type=\"image/jpeg\" properties=\"cover-image\"/>";
                }
            }
            ArrayList arrayList = new ArrayList();
            ArrayList arrayList2 = new ArrayList();
            ArrayList arrayList3 = new ArrayList();
            ArrayList arrayList4 = new ArrayList();
            float[] loadSamples = null;
            String str2 = params.musicPath;
            if (str2 != null) {
                try {
                    // If the samples cannot be loaded, the error is ignored and rendering
                    // continues with null samples.
                    loadSamples = AudioFiles.loadSamples(new File(str2), 44100.0d, 600.0d);
                } catch (Exception unused) {
                }
            }
            // Clears any earlier cancel request so a stale flag does not abort this export.
            // Cancellation is then checked before each chapter and after each render.
            AudioExporter.clearCancel();
            double d = 0.0d;
            int i = 0;
            for (Chapter chapter : list) {
                int i2 = i + 1;
                if (AudioExporter.cancelRequested) {
                    throw new CancelledException();
                }
                // Chapter progress is scaled into 0..0.95, leaving the rest for packaging. For
                // example, index 2 of 4 reports 0.5 * 0.95 = 0.475. The max(1, ...) guards against
                // dividing by zero.
                double d2 = (double) i / Math.max(1, list.size());
                Pair[] pairArr = new Pair[4];
                pairArr[0] = TuplesKt.to("event", "export");
                pairArr[1] = TuplesKt.to("state", "progress");
                int i3 = i;
                pairArr[2] = TuplesKt.to("progress", Double.valueOf(d2 * 0.95d));
                pairArr[3] = TuplesKt.to("chapter", Integer.valueOf(i3));
                postEvent(JsonExtensionsKt.jsonObjectOf(pairArr));
                // A chapter with no matching JSON entry gets an empty object, so it has no ids and
                // no lines and only its title heading is written.
                JSONObject jSONObject = (JSONObject) CollectionsKt.getOrNull(objectList, i3);
                if (jSONObject == null) {
                    jSONObject = new JSONObject();
                }
                // Zero-padded so file names and ids sort in chapter order, e.g. chapter 7 gives
                // "007". From chapter 1000 on the width grows to four digits.
                String format = String.format(Locale.ROOT, "%03d", Arrays.copyOf(new Object[]{Integer.valueOf(i2)}, 1));
                JSONArray optJSONArray = jSONObject.optJSONArray("ids");
                List emptyList = CollectionsKt.emptyList();
                List ids;
                if (optJSONArray != null) {
                    IntRange d3 = RangesKt.until(0, optJSONArray.length());
                    int f = CollectionsKt.collectionSizeOrDefault(d3, 10);
                    ArrayList arrayList5 = new ArrayList(f);
                    ids = arrayList5;
                    IntProgressionIterator it2 = (IntProgressionIterator) d3.iterator();
                    while (it2.hasNext()) {
                        int index = it2.nextInt();
                        arrayList5.add(optJSONArray.isNull(index) ? null : optJSONArray.optString(index));
                    }
                } else {
                    ids = emptyList;
                }
                String str3 = chapter.title;
                if (str3.length() == 0) {
                    str3 = String.valueOf(i2);
                }
                ArrayList arrayList6 = new ArrayList();
                String str4 = "";
                if (!chapter.items.isEmpty()) {
                    Pair renderChapters = AudioExporter.renderChapter(chapter, params, loadSamples, AppTask.EXPORT_CANCELLED);
                    float[] fArr = (float[]) renderChapters.getFirst();
                    List list2 = (List) renderChapters.getSecond();
                    if (AudioExporter.cancelRequested) {
                        throw new CancelledException();
                    }
                    // An empty render leaves str4 empty and produces no par, so the chapter is
                    // exported as text only.
                    if (!(fArr.length == 0)) {
                        str4 = "ch" + format + ".m4a";
                        M4bWriter.writeM4bFromSamples(fArr, new File(file3, "audio/" + str4), 96, emptyList, new AudioMetadata(1));
                        double length = fArr.length / 44100.0d;
                        int size = ids.size();
                        for (int i4 = 0; i4 < size; i4++) {
                            String str5 = (String) ids.get(i4);
                            // Null ids and ids past the end of the rendered start times get no
                            // par. Par numbers come from arrayList6's size, so they stay
                            // contiguous even when ids are skipped.
                            if (str5 != null && i4 < list2.size()) {
                                int i5 = i4 + 1;
                                // A clip ends at the later of its start plus 0.2 s or the next
                                // line's start, so each clip lasts at least 0.2 s. For example,
                                // starts of 3.0 and 3.1 give a clipEnd of 3.2. The last line runs
                                // to the audio length less params.durationMs.
                                double max = Math.max(((Number) list2.get(i4)).doubleValue() + 0.2d, i5 < list2.size() ? ((Number) list2.get(i5)).doubleValue() : length - (params.tailMs / 1000));
                                StringBuilder sb = new StringBuilder("<par id=\"p");
                                sb.append(arrayList6.size() + 1);
                                sb.append("\"><text src=\"../text/ch");
                                sb.append(format);
                                sb.append(".xhtml#");
                                sb.append(toFragmentId(str5));
                                sb.append("\"/><audio src=\"../audio/");
                                sb.append(str4);
                                sb.append("\" clipBegin=\"");
                                sb.append(formatClockTime(((Number) list2.get(i4)).doubleValue()));
                                sb.append("\" clipEnd=\"");
                                sb.append(formatClockTime(max));
                                sb.append("\"/></par>");
                                arrayList6.add(sb.toString());
                            }
                        }
                        // The per-chapter duration refines the SMIL item id, and d accumulates the
                        // book total written in the package metadata; both count only chapters
                        // that have a SMIL item, that is at least one par.
                        if (!arrayList6.isEmpty()) {
                            d += length;
                            arrayList3.add("<meta property=\"media:duration\" refines=\"#smil" + format + "\">" + formatClockTime(length) + "</meta>");
                        }
                    }
                }
                StringBuilder sb2 = new StringBuilder();
                ArrayList arrayList7 = new ArrayList();
                Iterator<JSONObject> it3 = JsonExtensionsKt.getObjectList(jSONObject, "lines").iterator();
                while (it3.hasNext()) {
                    JSONObject next = it3.next();
                    String fragmentId = toFragmentId(JsonExtensionsKt.getStringOrEmpty(next, "id"));
                    String escapeXml = escapeXml(JsonExtensionsKt.getStringOrEmpty(next, "text"));
                    if (JsonExtensionsKt.getBoolean(next, "title")) {
                        // Pending spans are flushed before the heading so the text keeps its
                        // order.
                        flushParagraph(arrayList7, sb2);
                        sb2.append("<h1 id=\"" + fragmentId + "\">" + escapeXml + "</h1>\n");
                    } else {
                        arrayList7.add("<span id=\"" + fragmentId + "\">" + escapeXml + "</span>");
                        if (JsonExtensionsKt.getBoolean(next, "paraEnd")) {
                            flushParagraph(arrayList7, sb2);
                        }
                    }
                }
                flushParagraph(arrayList7, sb2);
                String sb3 = sb2.toString();
                Intrinsics.checkNotNullExpressionValue(sb3, "toString(...)");
                // If no line was marked as a title, the chapter title is added as the heading. The
                // check is a plain substring test on the built markup.
                if (!StringsKt.contains(sb3, "<h1", false)) {
                    sb3 = "<h1>" + escapeXml(str3) + "</h1>\n" + sb3;
                }
                FilesKt.writeText(new File(file3, "text/ch" + format + ".xhtml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"" + stringOrEmpty4 + "\" lang=\"" + stringOrEmpty4 + "\" dir=\"" + str + "\">\n<head><meta charset=\"utf-8\"/><title>" + escapeXml(str3) + "</title><link rel=\"stylesheet\" type=\"text/css\" href=\"../style.css\"/></head>\n<body><section epub:type=\"chapter\">\n" + sb3 + "</section></body></html>", Charsets.UTF_8);
                // SMIL manifest items and the media-overlay link are written only when at least one
                // par exists; the audio item whenever the chapter's audio was written.
                if (!arrayList6.isEmpty()) {
                    FilesKt.writeText(new File(file3, "smil/ch" + format + ".smil"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\">\n<body><seq id=\"seq" + format + "\" epub:textref=\"../text/ch" + format + ".xhtml\" epub:type=\"chapter\">\n" + CollectionsKt.joinToString(arrayList6, "\n", "", "", -1, "...", null) + "\n</seq></body></smil>", Charsets.UTF_8);
                    arrayList.add("<item id=\"ch" + format + "\" href=\"text/ch" + format + ".xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"smil" + format + "\"/>");
                    arrayList.add("<item id=\"smil" + format + "\" href=\"smil/ch" + format + ".smil\" media-type=\"application/smil+xml\"/>");
                } else {
                    arrayList.add("<item id=\"ch" + format + "\" href=\"text/ch" + format + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
                }
                if (str4.length() > 0) {
                    arrayList.add("<item id=\"aud" + format + "\" href=\"audio/" + str4 + "\" media-type=\"audio/mp4\"/>");
                }
                arrayList2.add("<itemref idref=\"ch" + format + "\"/>");
                arrayList4.add("<li><a href=\"text/ch" + format + ".xhtml\">" + escapeXml(str3) + "</a></li>");
                i = i2;
            }
            FilesKt.writeText(new File(file3, "nav.xhtml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"" + stringOrEmpty4 + "\" lang=\"" + stringOrEmpty4 + "\" dir=\"" + str + "\">\n<head><meta charset=\"utf-8\"/><title>" + escapeXml(stringOrEmpty) + "</title></head>\n<body><nav epub:type=\"toc\" id=\"toc\"><h1>" + escapeXml(stringOrEmpty) + "</h1><ol>\n" + CollectionsKt.joinToString(arrayList4, "\n", "", "", -1, "...", null) + "\n</ol></nav></body></html>", Charsets.UTF_8);
            // The literal 'Z' in the pattern is only correct because the formatter's zone is set
            // to UTC on the next line.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String format2 = simpleDateFormat.format(new Date());
            File file4 = new File(file3, "package.opf");
            // A fresh identifier is generated on every export, so re-exporting the same project
            // yields a different book id.
            UUID randomUUID = UUID.randomUUID();
            String escapeXml2 = escapeXml(stringOrEmpty);
            String str6 = "";
            String str7 = stringOrEmpty3;
            String str8 = stringOrEmpty2.length() == 0 ? "" : "<dc:creator>" + escapeXml(stringOrEmpty2) + "</dc:creator>\n";
            if (stringOrEmpty3.length() != 0) {
                str6 = "<meta property=\"media:narrator\">" + escapeXml(str7) + "</meta>\n";
            }
            FilesKt.writeText(file4, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\" xml:lang=\"" + stringOrEmpty4 + "\" dir=\"" + str + "\">\n<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<dc:identifier id=\"bookid\">urn:uuid:" + randomUUID + "</dc:identifier>\n<dc:title>" + escapeXml2 + "</dc:title>\n" + str8 + "<dc:language>" + stringOrEmpty4 + "</dc:language>\n<meta property=\"dcterms:modified\">" + format2 + "</meta>\n" + str6 + "<meta property=\"media:active-class\">-epub-media-overlay-active</meta>\n<meta property=\"media:duration\">" + formatClockTime(d) + "</meta>\n" + CollectionsKt.joinToString(arrayList3, "\n", "", "", -1, "...", null) + "\n" + (coverItem.length() != 0 ? "<meta name=\"cover\" content=\"cover-image\"/>\n" : "") + "</metadata>\n<manifest>\n<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>\n" + coverItem + "\n" + CollectionsKt.joinToString(arrayList, "\n", "", "", -1, "...", null) + "\n</manifest>\n<spine page-progression-direction=\"" + str + "\">\n" + CollectionsKt.joinToString(arrayList2, "\n", "", "", -1, "...", null) + "\n</spine>\n</package>", Charsets.UTF_8);
            // The zip is built beside the destination and renamed at the end, so the destination
            // is only replaced after packaging finishes.
            String str9 = file.getPath() + ".tmp";
            File file5 = new File(str9);
            FileOutputStream fileOutputStream2 = new FileOutputStream(file5);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream2, 8192);
            ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);
            try {
                // The mimetype entry goes first and is stored uncompressed.
                byte[] bytes = "application/epub+zip".getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                ZipEntry zipEntry = new ZipEntry("mimetype");
                // A STORED entry needs its size, compressed size and CRC set before putNextEntry,
                // or ZipOutputStream throws; all three come from the same bytes.
                zipEntry.setMethod(0);
                zipEntry.setSize(bytes.length);
                zipEntry.setCompressedSize(bytes.length);
                CRC32 crc32 = new CRC32();
                crc32.update(bytes);
                zipEntry.setCrc(crc32.getValue());
                zipOutputStream.putNextEntry(zipEntry);
                zipOutputStream.write(bytes);
                zipOutputStream.closeEntry();
                // Only regular files are walked. Entry names are relative to the working
                // directory, so mimetype, which lives only in the zip, is never added twice.
                Iterator it4 = SequencesKt.filter(FilesKt.walkTopDown(file2), Transforms.isRegularFile).iterator();
                while (it4.hasNext()) {
                    File file6 = (File) it4.next();
                    String path = FilesKt.relativeTo(file6, file2).getPath();
                    Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
                    String entryName = StringsKt.replace(path, '\\', '/', false);
                    zipOutputStream.putNextEntry(new ZipEntry(entryName));
                    FileInputStream fileInputStream = new FileInputStream(file6);
                    try {
                        ByteStreamsKt.copyTo(fileInputStream, zipOutputStream, 8192);
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(fileInputStream, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(fileInputStream, null);
                    zipOutputStream.closeEntry();
                }
            } catch (Throwable t) {
                CloseableKt.closeFinally(zipOutputStream, t);
                throw t;
            }
            CloseableKt.closeFinally(zipOutputStream, null);
            file5.renameTo(file);
        } finally {
            FilesKt.deleteRecursively(file2);
        }
    }

    /**
     * An empty list is a no-op, so repeated flushes never emit an empty paragraph. The list is
     * cleared after joining so spans are not written twice.
     */
    public static final void flushParagraph(ArrayList arrayList, StringBuilder sb) {
        if (arrayList.isEmpty()) {
            return;
        }
        sb.append("<p>" + CollectionsKt.joinToString(arrayList, " ", "", "", -1, "...", null) + "</p>\n");
        arrayList.clear();
    }

    public static String formatClockTime(double d) {
        // Negative inputs clamp to 0. The value is rounded to whole milliseconds, then split. For
        // example, 3725.5 s gives "1:02:05.500". Hours are not wrapped.
        long c = MathKt.roundToLong(Math.max(0.0d, d) * 1000);
        Locale locale = Locale.ROOT;
        Long valueOf = Long.valueOf(c / 3600000);
        Long valueOf2 = Long.valueOf((c / 60000) % 60);
        Long valueOf3 = Long.valueOf((c / 1000) % 60);
        Long valueOf4 = Long.valueOf(c % 1000);
        Object[] objArr = {valueOf, valueOf2, valueOf3, valueOf4};
        return String.format(locale, "%d:%02d:%02d.%03d", Arrays.copyOf(objArr, 4));
    }

    /**
     * Progress events are delivered on the main thread.
     */
    public static void postEvent(JSONObject jSONObject) {
        MainThread.runOnMain(new ProjectTask(jSONObject, 0));
    }

    /**
     * '&' is replaced first so the entities added by the later replacements are not escaped again.
     * Apostrophes are left as they are. Every attribute built here uses double quotes.
     */
    public static String escapeXml(String str) {
        return StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(str, "&", "&amp;", false), "<", "&lt;", false), ">", "&gt;", false), "\"", "&quot;", false);
    }

    /**
     * Keeps only letters, digits, '-' and '_', and prefixes "ln-" so the id never starts with a
     * digit. An empty input gives "ln-". Different inputs can collide: "a.b" and "ab" both become
     * "ln-ab". The spans and the SMIL text refs both pass through this, so they match.
     */
    public static String toFragmentId(String str) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (Character.isLetterOrDigit(charAt) || charAt == '-' || charAt == '_') {
                sb.append(charAt);
            }
        }
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        return "ln-".concat(sb2);
    }
}
