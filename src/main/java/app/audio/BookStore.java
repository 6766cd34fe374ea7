/*
 * Builds paths to the app's private storage folders from a static Context, and lists and prepares
 * voice files. appContext must be assigned before any path method runs, since each one goes
 * through context(). Book ids pass through sanitizeId before they become folder names. deletingIds
 * is shared state, read by isPendingDelete, that lets a pending delete block later saves.
 * listVoices and resolveVoiceDir use the same "b:"/"u:" id prefixes, so an id from the listing
 * maps back to its folder.
 */
package app.audio;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.audio2.AudioFiles;
import app.audio2.JsonExtensionsKt;
import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public abstract class BookStore { public static Context appContext;

    /**
     * Returns appContext, or throws UninitializedPropertyAccessException naming "ctx". That Kotlin
     * helper always throws, so the throw null after it is never reached.
     */
    public static Context context() {
        Context context = appContext;
        if (context != null) return context;
        Intrinsics.throwUninitializedPropertyAccessException("ctx");
        throw null;
    }

    /**
     * mkdirs runs on every call and its result is ignored, so an existing folder is fine.
     */
    public static File booksRoot() {
        File dir = new File(context().getFilesDir(), "books");
        dir.mkdirs();
        return dir;
    }

    public static File voicesDir() {
        File dir = new File(context().getFilesDir(), "voices");
        dir.mkdirs();
        return dir;
    }

    /**
     * Unlike the other folders, this one is not created and may be missing; listVoices copes with
     * listFiles returning null.
     */
    public static File builtinVoicesDir() {
        return new File(context().getFilesDir(), "voices-builtin");
    }

    public static File supportDir() {
        File dir = new File(context().getFilesDir(), "support");
        dir.mkdirs();
        return dir;
    }

    /**
     * Creating the audio subfolder also creates the book folder itself, so every call leaves the
     * book's folders on disk as a side effect.
     */
    public static File bookDir(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        String safe = sanitizeId(id);
        File dir = new File(booksRoot(), safe.length() == 0 ? "book" : safe);
        new File(dir, "audio").mkdirs();
        return dir;
    }

    /**
     * Keeps only Unicode letters, digits and '-', so "My Book_2.v1" becomes "MyBook2v1". Ids that
     * differ only in other characters therefore share one folder, and an id with none of the kept
     * characters becomes "book".
     */
    public static String sanitizeId(String id) {
        StringBuilder sb = new StringBuilder();
        for (int ci = 0, cEnd = id.length(); ci < cEnd; ci++) {
            char c = id.charAt(ci);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else if (c == '-') {
                sb.append(c);
            }
        }
        String s = sb.toString();
        Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
        if (s.length() == 0) s = "book";
        return s;
    }

    // Ids of books whose deletion was requested. While such a book has no project.json,
    // saves to it are skipped, so a late save can't recreate the deleted book's folder.
    public static final Set deletingIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * True only while the id is in deletingIds and its folder holds no project.json.
     */
    public static boolean isPendingDelete(String id) {
        // Sanitized so it matches the form stored in deletingIds when the delete was requested.
        String safe = BookStore.sanitizeId(id);
        boolean isDeleting = deletingIds.contains(safe);
        File bookFolder = new File(BookStore.booksRoot(), BookStore.sanitizeId(id));
        File projectFile = new File(bookFolder, "project.json");
        return isDeleting && !projectFile.exists();
    }

    /**
     * Builtin voices come first, then user voices, each group sorted by its own comparator. A
     * builtin folder qualifies with speaker_emb.npy or voice.json, a user folder only with
     * speaker_emb.npy. Each entry is the folder's voice.json object plus id, dir and builtin, with
     * sample, preview_en and preview_ar paths added only when those files exist.
     */
    public static JSONArray listVoices() throws JSONException {
        File[] files = builtinVoicesDir().listFiles();
        if (files == null) files = new File[0];
        ArrayList builtinDirs = new ArrayList();
        int cEnd = files.length;
        for (int ci = 0; ci < cEnd; ci++) {
            File file = files[ci];
            if (new File(file, "speaker_emb.npy").exists() || new File(file, "voice.json").exists()) {
                builtinDirs.add(file);
            }
        }
        Iterable sortedBuiltin = CollectionsKt.sortedWith(builtinDirs, new FileSortComparator(6));
        ArrayList builtinVoices = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedBuiltin, 10));
        for (Object builtinDir : sortedBuiltin) {
            File file = (File) builtinDir;
            builtinVoices.add(new Pair(file, Boolean.TRUE));
        }
        File[] userFiles = voicesDir().listFiles();
        if (userFiles == null) userFiles = new File[0];
        ArrayList userDirs = new ArrayList();
        for (File file : userFiles) {
            if (new File(file, "speaker_emb.npy").exists()) {
                userDirs.add(file);
            }
        }
        Iterable sortedUser = CollectionsKt.sortedWith(userDirs, new FileSortComparator(7));
        ArrayList userVoices = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedUser, 10));
        for (Object userDir : sortedUser) {
            File userVoiceDir = (File) userDir;
            userVoices.add(new Pair(userVoiceDir, Boolean.FALSE));
        }
        List allVoices = CollectionsKt.plus(builtinVoices, userVoices);
        ArrayList voiceList = new ArrayList(CollectionsKt.collectionSizeOrDefault(allVoices, 10));
        for (Pair pair : (ArrayList<Pair>) allVoices) {
            File dir = (File) pair.getFirst();
            boolean builtin = (Boolean) pair.getSecond();
            JSONObject meta;
            try {
                meta = new JSONObject(FilesKt.readText(new File(dir, "voice.json"), kotlin.text.Charsets.UTF_8));
            } catch (Exception e) {
                meta = new JSONObject();
            }
            // These keys are put after parsing, so they replace any id, dir or builtin that
            // voice.json itself held.
            meta.put("id", (builtin ? "b:" : "u:") + dir.getName()).put("dir", dir.getAbsolutePath()).put("builtin", builtin);
            File sampleFile = new File(dir, "sample.wav");
            File sample = sampleFile.exists() ? sampleFile : null;
            if (sample != null) {
                meta.put("sample", sample.getAbsolutePath());
            }
            for (String lang : (List<String>) CollectionsKt.listOf(new String[]{"en", "ar"})) {
                File previewFile = new File(dir, "preview-" + lang + ".m4a");
                File preview = previewFile.exists() ? previewFile : null;
                if (preview != null) {
                    meta.put(Intrinsics.stringPlus("preview_", lang), preview.getAbsolutePath());
                }
            }
            voiceList.add(meta);
        }
        return JsonExtensionsKt.toJsonArray(voiceList);
    }

    /**
     * Reverses the prefix from listVoices: "u:v1" gives voicesDir()/v1 and "b:v1" gives
     * builtinVoicesDir()/v1, and any other id returns null. The folder's existence is not checked.
     */
    public static File resolveVoiceDir(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        File dir;
        if (StringsKt.startsWith(id, "b:", false)) {
            File builtinVoices = builtinVoicesDir();
            String builtinName = id.substring(2);
            Intrinsics.checkNotNullExpressionValue(builtinName, "substring(...)");
            dir = new File(builtinVoices, builtinName);
        } else if (StringsKt.startsWith(id, "u:", false)) {
            File voices = voicesDir();
            String userName = id.substring(2);
            Intrinsics.checkNotNullExpressionValue(userName, "substring(...)");
            dir = new File(voices, userName);
        } else {
            dir = null;
        }
        return dir;
    }

    // Loads the audio at 24 kHz, trims leading and trailing silence (keeping 0.1 s of padding),
    // caps it at 25 s, scales the peak to 0.8 and writes it as a 16-bit WAV. Returns the length in seconds.
    public static double trimAndSaveAudio(File src, File out) throws IOException, IllegalAccessException, InvocationTargetException {
        Ref.ObjectRef holder = new Ref.ObjectRef();
        // Samples come back as floats at 24 kHz, so the 480-sample window used below is 20 ms and
        // the 2400-sample padding is 0.1 s.
        float[] samples = AudioFiles.loadSamples(src, 24000.0, 600.0);
        holder.element = samples;
        int i = 0;
        float peak = 0.0f;
        for (float sample : samples) {
            peak = Math.max(peak, Math.abs(sample));
        }
        // Audio whose loudest sample is at most 0.003 is rejected with
        // IllegalStateException("quiet") before any trimming.
        if (peak <= 0.003f) {
            throw new IllegalStateException("quiet");
        }
        // The silence threshold is 4% of the peak, e.g. a peak of 0.5 gives 0.02. The window
        // holding the peak sample always exceeds it, so the forward scan below always stops inside
        // the array.
        float thr = 0.04f * peak;
        int start;
        // start advances in 480-sample steps, so it lands on the first multiple of 480 whose
        // window is loud.
        for (start = 0; start < ((float[]) holder.element).length && !windowAboveThreshold(holder, thr, start); start += 480) {}
        int end;
        int prev;
        // end steps back 480 at a time from the array length and stops at the first loud window.
        // Each check starts at max(start, prev), so it never reads before start, and end is left
        // at the end of that loud window.
        for (end = ((float[]) holder.element).length; end > start; end = prev) {
            prev = end - 480;
            if (windowAboveThreshold(holder, thr, Math.max(start, prev))) {
                break;
            }
        }
        float[] all = (float[]) holder.element;
        // Padding is clamped to the array bounds. With 48000 samples, start 4800 and end 43200,
        // samples 2400 to 45600 are kept: 43200 samples, or 1.8 s.
        start -= 2400;
        int from = Math.max(0, start);
        int total = ((float[]) holder.element).length;
        end += 2400;
        float[] trimmed = ArraysKt.copyOfRange(all, from, Math.min(total, end));
        holder.element = trimmed;
        double length = trimmed.length;
        double maxLength = 25 * 24000.0;
        if (length > maxLength) {
            holder.element = ArraysKt.copyOfRange(trimmed, 0, (int) maxLength);
        }
        // Gain uses the peak of the whole loaded audio, e.g. a peak of 0.4 gives 2.0. The 1.0E-4
        // floor only guards the division, since quiet audio was already rejected.
        float gain = 0.8f / Math.max(peak, 1.0E-4f);
        int count = ((float[]) holder.element).length;
        for (; i < count; i++) {
            ((float[]) holder.element)[i] *= gain;
        }
        AudioFiles.writeArrayWav((float[]) holder.element, 24000.0, out, 16);
        return ((float[]) holder.element).length / 24000.0;
    }

    // True if any sample in the 480-sample window starting at i is louder than thr.
    public static final boolean windowAboveThreshold(Ref.ObjectRef holder, float thr, int i) {
        // The window is cut at the array end, and the strict comparison means a window whose
        // loudest sample equals thr counts as quiet.
        int min = Math.min(((float[]) holder.element).length, i + 480);
        float max = 0.0f;
        for (; i < min; i++) {
            max = Math.max(max, Math.abs(((float[]) holder.element)[i]));
        }
        return max > thr;
    }
}
