/*
 * Manages the on-disk layout for books and voices under the app's files directory, and needs
 * appContext to be set first because every path goes through getContext. A book lives in
 * books/<sanitized id> with project.json, cover.jpg and an audio folder of .wav files. Voices are
 * folders in voices-builtin or voices, and they get ids prefixed b: or u:, which resolveVoiceDir
 * maps back to a folder. listBooks and listVoices turn these folders into JSON summaries.
 * writeTrimmedSample decodes a recording, cuts leading and trailing silence, normalizes it and
 * writes a WAV file.
 */
package app.core;

import android.content.Context;

import app.audio.FileComparator;
import app.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VoiceStorage {
    public static Context appContext;

    /**
     * Keeps only letters, digits and '-', so "my book!" becomes "mybook" and ids differing only in
     * other characters share a folder; an id left empty maps to "book". Both the books folder and
     * the audio subfolder are created on each call.
     */
    public static File getBookDir(String bookId) {
        StringBuilder sb = new StringBuilder();
        int length = bookId.length();
        for (int i = 0; i < length; i++) {
            char c = bookId.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-') {
                sb.append(c);
            }
        }
        String safeName = sb.toString();
        File booksDir = new File(getContext().getFilesDir(), "books");
        booksDir.mkdirs();
        File bookDir = new File(booksDir, safeName.length() == 0 ? "book" : safeName);
        new File(bookDir, "audio").mkdirs();
        return bookDir;
    }

    /**
     * keepNames holds bare file names, not paths. The count includes only deletions that succeeded.
     */
    public static int deleteUnusedAudio(String bookId, Set keepNames) {
        // listFiles returns null when the folder cannot be listed, which is treated as no files.
        File[] files = new File(getBookDir(bookId), "audio").listFiles();
        if (files == null) {
            files = new File[0];
        }
        int deleted = 0;
        for (File file : files) {
            String name = file.getName();
            if (r1.q_2.d(name, ".wav", false) && !keepNames.contains(file.getName()) && file.delete()) {
                deleted++;
            }
        }
        return deleted;
    }

    public static File getBuiltinVoicesDir() {
        return new File(getContext().getFilesDir(), "voices-builtin");
    }

    /**
     * Every path helper depends on this, so each of them fails until appContext has been assigned.
     */
    public static Context getContext() {
        Context context = appContext;
        if (context == null) {
            j1.f_2.h("ctx");
            throw null;
        }
        return context;
    }

    public static JSONArray listBooks() throws JSONException {
        ArrayList entries = new ArrayList();
        File booksDir = new File(getContext().getFilesDir(), "books");
        booksDir.mkdirs();
        // Only subfolders that contain project.json become entries; a file that fails to read or
        // parse is skipped and the listing continues.
        File[] bookDirs = booksDir.listFiles();
        if (bookDirs == null) {
            bookDirs = new File[0];
        }
        for (File bookDir : bookDirs) {
            File projectFile = new File(bookDir, "project.json");
            if (projectFile.exists()) {
                JSONObject project;
                try {
                    project = new JSONObject(f1.l_2.i(projectFile));
                } catch (Exception unused) {
                    continue;
                }
                String name = bookDir.getName();
                Object language = project.opt("language");
                if (language == null) {
                    language = "auto";
                }
                // Title, author and updated come from project.json, which may leave them null;
                // language defaults to "auto".
                JSONObject summary = JsonUtils.objectOf(new Z0.a_2("id", name), new Z0.a_2("title", project.opt("title")), new Z0.a_2("author", project.opt("author")), new Z0.a_2("updated", project.opt("updated")), new Z0.a_2("language", language));
                Object stats = project.opt("stats");
                if (stats != null) {
                    summary.put("stats", stats);
                }
                File cover = new File(bookDir, "cover.jpg");
                if (!cover.exists()) {
                    cover = null;
                }
                if (cover != null) {
                    summary.put("cover", cover.getAbsolutePath());
                }
                // A missing updated value counts as 0.0 and becomes the sort key, paired with the
                // summary for FileComparator(3).
                Double updated = JsonUtils.optDouble(project, "updated", 0.0d);
                entries.add(new Z0.a_2(updated, summary));
            }
        }
        Iterable sorted = a1.g_2.q(entries, new FileComparator(3));
        ArrayList books = new ArrayList(a1.i_2.e(sorted));
        for (Z0.a_2 pair : (Iterable<Z0.a_2>) sorted) {
            books.add((JSONObject) pair.f);
        }
        return JsonUtils.arrayOf(books);
    }

    public static JSONArray listVoices() throws JSONException {
        File[] builtinFiles = getBuiltinVoicesDir().listFiles();
        if (builtinFiles == null) {
            builtinFiles = new File[0];
        }
        ArrayList builtinList = new ArrayList();
        for (File file : builtinFiles) {
            // A built-in voice qualifies with either speaker_emb.npy or voice.json, while a user
            // voice needs speaker_emb.npy.
            if (new File(file, "speaker_emb.npy").exists() || new File(file, "voice.json").exists()) {
                builtinList.add(file);
            }
        }
        Iterable builtinDirs = a1.g_2.q(builtinList, new FileComparator(4));
        ArrayList builtinEntries = new ArrayList(a1.i_2.e(builtinDirs));
        for (File dir : (Iterable<File>) builtinDirs) {
            builtinEntries.add(new Z0.a_2(dir, Boolean.TRUE));
        }
        File userVoicesDir = new File(getContext().getFilesDir(), "voices");
        userVoicesDir.mkdirs();
        File[] userFiles = userVoicesDir.listFiles();
        if (userFiles == null) {
            userFiles = new File[0];
        }
        ArrayList userList = new ArrayList();
        for (File file : userFiles) {
            if (new File(file, "speaker_emb.npy").exists()) {
                userList.add(file);
            }
        }
        Iterable userDirs = a1.g_2.q(userList, new FileComparator(5));
        ArrayList userEntries = new ArrayList(a1.i_2.e(userDirs));
        for (File dir : (Iterable<File>) userDirs) {
            userEntries.add(new Z0.a_2(dir, Boolean.FALSE));
        }
        // a1.g_2.o combines the two lists; the flag in each pair tells built-in from user voices.
        ArrayList allEntries = a1.g_2.o(builtinEntries, userEntries);
        ArrayList voices = new ArrayList(a1.i_2.e(allEntries));
        for (Z0.a_2 pair : (ArrayList<Z0.a_2>) allEntries) {
            File dir = (File) pair.b;
            boolean builtin = ((Boolean) pair.f).booleanValue();
            JSONObject voice;
            try {
                voice = new JSONObject(f1.l_2.i(new File(dir, "voice.json")));
            } catch (Exception unused) {
                // A missing or unreadable voice.json yields an empty object, so each voice still
                // gets id, dir and builtin.
                voice = new JSONObject();
            }
            // These keys are written after the file's contents, so they replace any id, dir or
            // builtin that voice.json holds.
            voice.put("id", (builtin ? "b:" : "u:") + dir.getName()).put("dir", dir.getAbsolutePath()).put("builtin", builtin);
            File sample = new File(dir, "sample.wav");
            if (!sample.exists()) {
                sample = null;
            }
            if (sample != null) {
                voice.put("sample", sample.getAbsolutePath());
            }
            // Adds preview_en or preview_ar only when preview-en.m4a or preview-ar.m4a exists.
            for (String lang : (List<String>) a1.h_2.c(new String[]{"en", "ar"})) {
                File preview = new File(dir, StringUtil.concatAll("preview-", lang, ".m4a"));
                if (!preview.exists()) {
                    preview = null;
                }
                if (preview != null) {
                    voice.put(StringUtil.concat("preview_", lang), preview.getAbsolutePath());
                }
            }
            voices.add(voice);
        }
        return JsonUtils.arrayOf(voices);
    }

    // true when the block of 480 samples starting at start peaks above threshold
    public static final boolean hasSoundAbove(j1.l_2 samples, float threshold, int start) {
        // The block is cut off at the array end, and a start at or past the end gives peak 0,
        // which is never above a non-negative threshold.
        int end = Math.min(((float[]) samples.f).length, start + 480);
        float peak = 0.0f;
        for (; start < end; start++) {
            peak = Math.max(peak, Math.abs(((float[]) samples.f)[start]));
        }
        return peak > threshold;
    }

    /**
     * Any failure, including a missing file, gives null.
     */
    public static String readProjectJson(String bookId) {
        try {
            return f1.l_2.i(new File(getBookDir(bookId), "project.json"));
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * "b:alto" maps to voices-builtin/alto and "u:mine" to voices/mine (creating the voices
     * folder); any other prefix gives null.
     */
    public static File resolveVoiceDir(String voiceId) {
        if (r1.q_2.i(voiceId, "b:")) {
            return new File(getBuiltinVoicesDir(), voiceId.substring(2));
        }
        if (r1.q_2.i(voiceId, "u:")) {
            File userVoicesDir = new File(getContext().getFilesDir(), "voices");
            userVoicesDir.mkdirs();
            return new File(userVoicesDir, voiceId.substring(2));
        }
        return null;
    }

    /**
     * The JSON is written to project.json.tmp and then renamed over project.json; an exception or
     * a failed rename returns false.
     */
    public static boolean writeProjectJson(String bookId, String json) {
        try {
            File projectFile = new File(getBookDir(bookId), "project.json");
            File tempFile = new File(projectFile.getPath() + ".tmp");
            f1.l_2.l(tempFile, json);
            if (tempFile.renameTo(projectFile)) {
                return true;
            }
        } catch (Exception unused) {
        }
        return false;
    }

    public static double writeTrimmedSample(File file, File outFile) throws IOException, IllegalAccessException, InvocationTargetException {
        j1.l_2 samples = new j1.l_2(0);
        float[] decoded = AudioIO.decode(file, 24000.0d, 600.0d);
        samples.f = decoded;
        int i = 0;
        float peak = 0.0f;
        for (float sample : decoded) {
            peak = Math.max(peak, Math.abs(sample));
        }
        // A whole-file peak of 0.003 or less is treated as silence and throws.
        if (peak <= 0.003f) {
            throw new IllegalStateException("quiet");
        }
        // For example, a peak of 0.5 gives a threshold of 0.02; the sample at the peak always
        // exceeds it, so the forward scan below always finds a block before the end.
        float threshold = 0.04f * peak;
        // first block with sound
        int start;
        // Steps of 480 samples are 20 ms at 24000 samples per second.
        for (start = 0; start < ((float[]) samples.f).length && !hasSoundAbove(samples, threshold, start); start += 480) {
        }
        // end of the last block with sound, searching backwards
        int end;
        int blockStart;
        for (end = ((float[]) samples.f).length; end > start; end = blockStart) {
            blockStart = end - 480;
            // Clamping to start keeps the backward scan from re-reading samples before the first
            // loud block.
            if (hasSoundAbove(samples, threshold, Math.max(start, blockStart))) {
                break;
            }
        }
        float[] current = (float[]) samples.f;
        // 2400 samples of padding (0.1 s) is kept on each side, clamped to the array bounds.
        start -= 2400;
        int from = Math.max(0, start);
        int length = ((float[]) samples.f).length;
        end += 2400;
        float[] trimmed = a1.f_2.e(current, from, Math.min(length, end));
        samples.f = trimmed;
        double size = trimmed.length;
        // The length is capped at 25 s, that is 600000 samples, keeping the start.
        double maxSize = 25 * 24000.0d;
        if (size > maxSize) {
            samples.f = a1.f_2.e(trimmed, 0, (int) maxSize);
        }
        // The gain uses the peak of the untrimmed audio, so the loudest sample ends up at 0.8; a
        // peak of 0.4 gives a gain of 2.
        float gain = 0.8f / Math.max(peak, 0.0001f);
        int count = ((float[]) samples.f).length;
        for (; i < count; i++) {
            ((float[]) samples.f)[i] *= gain;
        }
        AudioIO.writeWav((float[]) samples.f, 24000.0d, outFile, 16);
        // Returns the written length in seconds at 24000 samples per second.
        return ((float[]) samples.f).length / 24000.0d;
    }
}
