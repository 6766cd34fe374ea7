/*
 * Packs a book folder into a .kbab ZIP, unpacks such archives back into the book store, and builds
 * a shareable ZIP for people. saveProject zips the book folder with zipDirectory, adds the bundled
 * voice folders and outside media files, and writes a kbab.json manifest last. importBook reads
 * that manifest (bookId, bookDir, media map) to choose a free id and to rewrite old absolute paths
 * inside project.json. exportBook first calls saveProject to make a temporary .kbab, then zips
 * originals, sounds, cover, voice samples, that .kbab and a contents list. jsonEscape lets paths
 * be matched as they appear inside raw JSON text.
 */
package app.audio2;

import kotlin.io.CloseableKt;
import kotlin.io.ByteStreamsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.FilesKt;
import com.ixrivio.khbros.audiobook.MainActivity;

import app.audio.BookStore;
import app.audio.Transforms;
import kotlin.collections.CollectionsKt;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.Pair;
import kotlin.sequences.FilteringSequence;
import kotlin.text.Charsets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state between calls.
 */
public abstract class BookArchive {

    // -------------------------------------------------------------------
    // Packaged into the ZIP:
    // -------------------------------------------------------------------
    public static void zipDirectory(ZipOutputStream zip, File dir, String prefix)
            throws IOException, IllegalAccessException, InvocationTargetException {
        // Walks dir top-down and keeps only entries that pass Transforms.isRegularFile, so folders
        // get no entries of their own and appear only as path parts of their files.
        Iterator files = new FilteringSequence(
                new FileTreeWalk(dir, FileWalkDirection.TOP_DOWN), true, Transforms.isRegularFile).iterator();
        while (files.hasNext()) {
            File file = (File) files.next();
            // Builds the entry path with '/' separators on every platform; for example
            // dir/audio/ch1.mp3 with prefix "voices/abc/" becomes "voices/abc/audio/ch1.mp3".
            String rel = FilesKt.getInvariantSeparatorsPath(new File(FilesKt.relativeTo(file, dir).getPath()));
            // Files with any path part starting with "." are left out.
            boolean hidden = false;
            // For example ".cache/x.wav" and "audio/.tmp/y" are both skipped, because one part
            // starts with a dot.
            for (String part : StringsKt.split(rel, new char[]{'/'}, false, 0)) {
                if (StringsKt.startsWith(part, ".", false)) {
                    hidden = true;
                    break;
                }
            }
            if (hidden) continue;
            zip.putNextEntry(new ZipEntry(Intrinsics.stringPlus(prefix, rel)));
            // closeFinally closes the input on both paths and attaches any close failure to the
            // copy error, and closeEntry is reached only after a full copy.
            FileInputStream in = new FileInputStream(file);
            try {
                ByteStreamsKt.copyTo(in, zip, 8192);
            } catch (Throwable error) {
                CloseableKt.closeFinally(in, error);
                throw error;
            }
            CloseableKt.closeFinally(in, null);
            zip.closeEntry();
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The added separator stops
     * "/books/ab" from matching "/books/abc", and base never counts as inside itself.
     */
    private static boolean isInside(File base, File file) throws IOException {
        return StringsKt.startsWith(file.getCanonicalPath(), base.getCanonicalPath() + File.separator, false);
    }

    /**
     * Returns s as it would appear between quotes in JSON text, so plain string replacement on
     * project JSON can find and swap paths.
     */
    public static String jsonEscape(String s) {
        String quoted = JSONObject.quote(s);
        // Strips the surrounding quote marks that quote adds.
        String inner = quoted.substring(1, quoted.length() - 1);
        return StringsKt.replace(inner, "\\/", "/", false); // JSONObject escapes "/", we don't need to
    }

    // -------------------------------------------------------------------
    // Importing a .kbab — returns the book's id.
    // -------------------------------------------------------------------

    public static String importBook(File kbabFile) throws IOException, IllegalAccessException,
            InvocationTargetException, JSONException {
        // A random name keeps parallel imports apart, and the finally block deletes the folder
        // whether the import succeeds or throws.
        File scratchDir = new File(BookStore.context().getCacheDir(), "open-" + UUID.randomUUID());
        try {
            // Unpack everything into a scratch folder.
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(kbabFile), 8192));
            try {
                while (true) {
                    ZipEntry entry = zin.getNextEntry();
                    if (entry == null) break;
                    File target = new File(scratchDir, entry.getName());
                    // guard against zip-slip
                    if (StringsKt.startsWith(target.getCanonicalPath(), scratchDir.getCanonicalPath() + "/", false)) {
                        if (entry.isDirectory()) {
                            target.mkdirs();
                        } else {
                            File parent = target.getParentFile();
                            if (parent != null) {
                                parent.mkdirs();
                            }
                            FileOutputStream output = new FileOutputStream(target);
                            try {
                                // copyTo reads only up to the end of the current entry, so zin
                                // stays open for the next getNextEntry; only output is closed
                                // here.
                                ByteStreamsKt.copyTo(zin, output, 8192);
                            } catch (Throwable copyError) {
                                CloseableKt.closeFinally(output, copyError);
                                throw copyError;
                            }
                            CloseableKt.closeFinally(output, null);
                        }
                    }
                }
            } catch (Throwable error) {
                CloseableKt.closeFinally(zin, error);
                throw error;
            }
            CloseableKt.closeFinally(zin, null);

            // Both kbab.json and project.json must be in the archive, or readText throws and the
            // import stops after the scratch folder is cleaned.
            JSONObject manifest = new JSONObject(
                    FilesKt.readText(new File(scratchDir, "kbab.json"), Charsets.UTF_8));
            String projectJson = FilesKt.readText(new File(scratchDir, "project.json"), Charsets.UTF_8);

            // Decide where the book will live (not clobbering an existing one).
            String bookId = JsonExtensionsKt.getStringOrEmpty(manifest, "bookId");
            // Keeps the archive's id only if it is non-empty, resolves inside booksRoot and names
            // no existing book; an id such as "../x" or one already used gets a fresh id instead.
            if (bookId.length() == 0 || !isInside(BookStore.booksRoot(), new File(BookStore.booksRoot(), bookId))
                    || new File(BookStore.booksRoot(), bookId).exists()) {
                // The fresh id is the first 11 hex characters of a random UUID with its dashes
                // removed.
                String uuid = StringsKt.replace(UUID.randomUUID().toString(), "-", "", false);
                bookId = "" + StringsKt.take(uuid, 11);
            }
            File bookDir = BookStore.bookDir(bookId);

            // Move the book files + voices + media into place.
            File[] children = scratchDir.listFiles();
            if (children == null) children = new File[0];
            // Every other top-level entry not starting with a dot replaces its namesake in
            // bookDir; project.json is skipped here because it is rewritten and saved below.
            for (File child : children) {
                String name = child.getName();
                boolean skip = CollectionsKt.listOf(new String[]{"kbab.json", "voices", "media",
                        "project.json"}).contains(name);
                if (skip) continue;
                if (StringsKt.startsWith(name, ".", false)) continue;
                File to = new File(bookDir, name);
                FilesKt.deleteRecursively(to);
                child.renameTo(to);
            }
            File[] voiceFolders = new File(scratchDir, "voices").listFiles();
            if (voiceFolders != null) {
                for (File sub : voiceFolders) {
                    // keep the existing voice if there's already a folder with that id
                    File to = new File(BookStore.voicesDir(), sub.getName());
                    // A voice that is not moved stays in the scratch folder and is deleted with
                    // it.
                    if (!to.exists()) sub.renameTo(to);
                }
            }
            // Each media key is an original absolute path and each value is "media/<n>-<name>" as
            // written by saveProject; any pair that would leave bookDir or scratchDir is skipped.
            JSONObject media = manifest.optJSONObject("media");
            if (media != null) {
                new File(bookDir, "media").mkdirs();
                Iterator<String> it = media.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String rel = media.getString(key);
                    File to = new File(bookDir, rel);
                    File from = new File(scratchDir, rel);
                    if (!isInside(bookDir, to) || !isInside(scratchDir, from)) continue;
                    to.delete();
                    from.renameTo(to);
                    // For example key "/sdcard/Music/a.mp3" with value "media/3-a.mp3" turns every
                    // occurrence of that path in the JSON text into bookDir's absolute path plus
                    // "/media/3-a.mp3".
                    projectJson = StringsKt.replace(projectJson, jsonEscape(key), jsonEscape(to.getAbsolutePath()), false);
                }
            }

            // Retarget every absolute folder in the project JSON at where the book actually lives.
            String oldDir = JsonExtensionsKt.getStringOrEmpty(manifest, "bookDir");
            // An empty or missing bookDir in the manifest means no folder retargeting.
            if (oldDir.length() <= 0) {
                oldDir = null;
            }
            if (oldDir != null) {
                // Swapping the source book folder for this one also fixes nested paths, so
                // oldDir/original/x.pdf now points into bookDir/original/x.pdf.
                projectJson = StringsKt.replace(projectJson, jsonEscape(oldDir), jsonEscape(bookDir.getAbsolutePath()), false);
            }

            // Stamp the (possibly new) id into the project and save it.
            JSONObject project = new JSONObject(projectJson);
            // Writing the id makes the project match the folder chosen above even when a fresh id
            // replaced the archive's, and updated becomes the current time in milliseconds.
            project.put("id", bookId);
            project.put("updated", System.currentTimeMillis());
            // JSONObject.toString writes "/" as "\/", and this undoes it so paths stay plain in
            // the saved file.
            String projectText = StringsKt.replace(project.toString(), "\\/", "/", false);
            FilesKt.writeText(new File(bookDir, "project.json"), projectText, Charsets.UTF_8);
            return bookId;
        } finally {
            FilesKt.deleteRecursively(scratchDir);
        }
    }

    /**
     * Builds a ZIP for people to open, with a header of the title, the app version with the
     * current date, and a blank line. Only soundPaths are passed to saveProject as media, and the
     * temporary .kbab in the cache folder is deleted once the ZIP has closed.
     */
    public static void exportBook(String bookId, String title, List<String> originalPaths,
            List<String> soundPaths, List<Pair> voices,
            String coverPath, File target) throws IOException, IllegalAccessException,
            InvocationTargetException, JSONException {
        String[] header = {title, "Packaged by Sample Narration App " + MainActivity.appVersion + ", " +
                new Date(), ""};
        ArrayList<String> report = CollectionsKt.arrayListOf(header);

        File tempProject = new File(BookStore.context().getCacheDir(),
                JsonExtensionsKt.sanitizeFileName(title) + ".kbab");
        // The capacity hint only sizes the list; voiceIds holds the first element of each pair.
        List<String> voiceIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(voices, 10));
        for (Pair v : voices) voiceIds.add((String) v.getFirst());
        saveProject(bookId, voiceIds, soundPaths, tempProject);

        ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(target), 8192));
        try {
            // Shared by addFileEntry and the voice loop so no two entries get the same name, which
            // ZipOutputStream would reject.
            HashSet<String> usedNames = new HashSet<>();

            // 1. The original documents.
            for (String p : originalPaths) {
                addFileEntry(bookId, report, usedNames, zout, p, "Original files", "Original");
            }
            // 2. The music and sound effect files.
            for (String p : soundPaths) {
                addFileEntry(bookId, report, usedNames, zout, p, "Music and sound effects", "Sound");
            }
            // 3. A cover image, if there is one.
            if (coverPath.length() > 0) {
                // An empty folder puts the cover at the ZIP root under its own file name.
                addFileEntry(bookId, report, usedNames, zout, coverPath, "", "Cover");
            }
            // 4. The voice samples.
            for (Pair pair : voices) {
                String voiceId = (String) pair.getFirst();
                String name = (String) pair.getSecond();
                File folder = BookStore.resolveVoiceDir(voiceId);
                if (folder != null) {
                    File wav = new File(folder, "sample.wav");
                    if (wav.exists()) {
                        // An unnamed voice falls back to its id. A second voice with the same
                        // cleaned name is skipped silently, not renumbered as addFileEntry does.
                        String safe = JsonExtensionsKt.sanitizeFileName(name.length() == 0 ? voiceId : name);
                        String entryName = "Voice samples/" + safe + ".wav";
                        if (usedNames.add(entryName)) {
                            zout.putNextEntry(new ZipEntry(entryName));
                            FileInputStream wavIn = new FileInputStream(wav);
                            try {
                                ByteStreamsKt.copyTo(wavIn, zout, 8192);
                            } catch (Throwable copyError) {
                                CloseableKt.closeFinally(wavIn, copyError);
                                throw copyError;
                            }
                            CloseableKt.closeFinally(wavIn, null);
                            zout.closeEntry();
                            report.add("Voice: " + entryName);
                        }
                    }
                }
            }
            // 5. The project file — so the recipient can carry on where you left off.
            String projectName = tempProject.getName();
            // The project archive sits at the root as the cleaned title plus ".kbab".
            zout.putNextEntry(new ZipEntry(projectName));
            FileInputStream projectIn = new FileInputStream(tempProject);
            try {
                ByteStreamsKt.copyTo(projectIn, zout, 8192);
            } catch (Throwable copyError) {
                CloseableKt.closeFinally(projectIn, copyError);
                throw copyError;
            }
            CloseableKt.closeFinally(projectIn, null);
            zout.closeEntry();
            report.add("Project file: " + tempProject.getName() + "  (open it in Sample Narration App to carry on)");

            // 6. List the contents last.
            zout.putNextEntry(new ZipEntry("Contents.txt"));
            // Written last so the report includes every outcome, MISSING lines too; a limit of -1
            // means the join never truncates.
            byte[] bytes = CollectionsKt.joinToString(report, "\n", "", "", -1, "...", null).getBytes(Charsets.UTF_8);
            zout.write(bytes);
            zout.closeEntry();
        } catch (Throwable error) {
            CloseableKt.closeFinally(zout, error);
            throw error;
        }
        CloseableKt.closeFinally(zout, null);
        tempProject.delete();
    }

    /**
     * Adds one file into the zip under "folder/name", making the name unique. Returns nothing;
     * records the outcome in the report.
     */
    public static final void addFileEntry(String bookId, ArrayList<String> report, HashSet<String> usedNames,
                                          ZipOutputStream zout, String path, String folder, String label)
            throws IOException, IllegalAccessException, InvocationTargetException {
        File file = new File(path);
        if (!file.exists()) {
            // Try the book's own original folder, in case the path is stale.
            File original = new File(BookStore.bookDir(bookId), "original");
            // For example a stale "/old/Docs/book.pdf" is retried as bookDir/original/book.pdf,
            // using only the last path segment.
            String last = (String) CollectionsKt.last(StringsKt.split(path, new char[]{'/'}, false, 0));
            File alt = new File(original, last);
            if (alt.exists()) {
                file = alt;
            } else {
                report.add("MISSING  " + label + ": " + path);
                return;
            }
        }
        String prefix = folder.length() == 0 ? "" : folder + "/";
        String name = Intrinsics.stringPlus(prefix, file.getName());
        // If "Sound/rain.mp3" is taken, the loop tries "Sound/rain 2.mp3", then "Sound/rain
        // 3.mp3", until usedNames accepts one.
        int n = 2;
        while (!usedNames.add(name)) {
            name = prefix + FilesKt.getNameWithoutExtension(file) + " " + (n++) + "." + FilesKt.getExtension(file);
        }
        zout.putNextEntry(new ZipEntry(name));
        FileInputStream in = new FileInputStream(file);
        try {
            ByteStreamsKt.copyTo(in, zout, 8192);
        } catch (Throwable error) {
            CloseableKt.closeFinally(in, error);
            throw error;
        }
        CloseableKt.closeFinally(in, null);
        zout.closeEntry();
        // The report shows the final entry name and the path as requested, even when the copy came
        // from the fallback folder.
        report.add(label + ": " + name + "    (from " + path + ")");
    }

    // -------------------------------------------------------------------
    // Saving the work in progress.
    // -------------------------------------------------------------------

    public static void saveProject(String bookId, List<String> voiceIds, List<String> mediaPaths, File outFile)
            throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        File dir = BookStore.bookDir(bookId);
        // A book without project.json fails here, before any output file is created.
        if (!new File(dir, "project.json").exists()) throw new IllegalStateException("no book");

        List<String> voices = new ArrayList<>();
        JSONObject media = new JSONObject();

        // Zip straight to where it was asked, but write via a ".saving" sibling and rename.
        File temp = new File(Intrinsics.stringPlus(outFile.getPath(), ".saving"));
        ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(temp), 8192));
        try {
            // The whole book folder goes at the archive root, minus any path that has a
            // dot-prefixed part.
            zipDirectory(zout, dir, "");

            List<String> userVoiceIds = new ArrayList<>();
            for (String voiceId : voiceIds) {
                // Only ids starting with "u:" are bundled. voices, which ends up in the manifest,
                // lists just those whose folder resolved and exists.
                if (StringsKt.startsWith(voiceId, "u:", false)) userVoiceIds.add(voiceId);
            }
            for (String voiceId : userVoiceIds) {
                File voiceDir = BookStore.resolveVoiceDir(voiceId);
                if (voiceDir != null && voiceDir.exists()) {
                    zipDirectory(zout, voiceDir, "voices/" + voiceDir.getName() + "/");
                    voices.add(voiceId);
                }
            }

            int i = 0;
            for (String path : mediaPaths) {
                // The counter rises for every path, skipped ones too, so the third path "a.mp3"
                // becomes "media/3-a.mp3" and same-named files from different folders never
                // collide.
                i++;
                File f = new File(path);
                if (!f.exists()) continue;
                String filePath = f.getCanonicalPath();
                String bookPath = dir.getCanonicalPath();
                // Files inside the book folder were already zipped by zipDirectory above.
                if (StringsKt.startsWith(filePath, bookPath + "/", false)) continue; // already in the book
                String name = i + "-" + f.getName();
                String rel = "media/" + name;
                zout.putNextEntry(new ZipEntry(rel));
                FileInputStream in = new FileInputStream(f);
                try {
                    ByteStreamsKt.copyTo(in, zout, 8192);
                } catch (Throwable copyError) {
                    CloseableKt.closeFinally(in, copyError);
                    throw copyError;
                }
                CloseableKt.closeFinally(in, null);
                zout.closeEntry();
                // Keyed by the path exactly as given, not its canonical form, because importBook
                // searches the project JSON text for that string.
                media.put(path, rel);
            }

            // The manifest is the last entry, after the voices and media lists are complete.
            zout.putNextEntry(new ZipEntry("kbab.json"));
            Pair[] fields = new Pair[7];
            fields[0] = new Pair("format", 1);
            fields[1] = new Pair("app", "Sample Narration App");
            fields[2] = new Pair("version", MainActivity.appVersion);
            fields[3] = new Pair("bookId", bookId);
            String absolutePath = dir.getAbsolutePath();
            // Records this device's absolute book path so importBook can retarget it to wherever
            // the book lands.
            fields[4] = new Pair("bookDir", absolutePath);
            JSONArray array = JsonExtensionsKt.toJsonArray(voices);
            fields[5] = new Pair("voices", array);
            fields[6] = new Pair("media", media);
            JSONObject manifest = JsonExtensionsKt.jsonObjectOf(fields);
            // Written with two-space indentation as UTF-8 bytes.
            byte[] bytes = manifest.toString(2).getBytes(Charsets.UTF_8);
            zout.write(bytes);
            zout.closeEntry();
        } catch (Throwable error) {
            CloseableKt.closeFinally(zout, error);
            throw error;
        }
        CloseableKt.closeFinally(zout, null);
        temp.renameTo(outFile);
    }
}
