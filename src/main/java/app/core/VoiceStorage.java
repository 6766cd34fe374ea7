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

/**
 * Book data lives under files/books/<id>. Voices come from files/voices-builtin and files/voices.
 */
public abstract class VoiceStorage {
    /**
     * Must be set before any method here runs; getContext fails while it is null.
     */
    public static Context appContext;

    /**
     * Keeps only letters, digits and '-', so "My Book!" maps to "MyBook". Ids with none of these
     * all share the "book" directory. Creates books/ and the audio/ subfolder as a side effect.
     */
    public static File getBookDir(String str) {
        StringBuilder sb = new StringBuilder();
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char charAt = str.charAt(i);
            if (Character.isLetterOrDigit(charAt) || charAt == '-') {
                sb.append(charAt);
            }
        }
        String safeName = sb.toString();
        File file = new File(getContext().getFilesDir(), "books");
        file.mkdirs();
        File bookDir = new File(file, safeName.length() == 0 ? "book" : safeName);
        new File(bookDir, "audio").mkdirs();
        return bookDir;
    }

    /**
     * set holds bare file names, not paths. The count includes only deletions that succeeded.
     */
    public static int deleteUnusedAudio(String str, Set set) {
        File[] listFiles = new File(getBookDir(str), "audio").listFiles();
        if (listFiles == null) {
            listFiles = new File[0];
        }
        int deleted = 0;
        for (File file : listFiles) {
            String name = file.getName();
            if (r1.q_2.d(name, ".wav", false) && !set.contains(file.getName()) && file.delete()) {
                deleted++;
            }
        }
        return deleted;
    }

    public static File getBuiltinVoicesDir() {
        return new File(getContext().getFilesDir(), "voices-builtin");
    }

    public static Context getContext() {
        Context context = appContext;
        if (context == null) {
            j1.f_2.h("ctx");
            throw null;
        }
        return context;
    }

    /**
     * Only directories with a parseable project.json are listed. Unreadable ones are skipped
     * silently. language defaults to "auto", and a missing "updated" value sorts as 0.
     */
    public static JSONArray listBooks() throws JSONException {
        ArrayList arrayList = new ArrayList();
        File file = new File(getContext().getFilesDir(), "books");
        file.mkdirs();
        File[] listFiles = file.listFiles();
        if (listFiles == null) {
            listFiles = new File[0];
        }
        for (File bookDir : listFiles) {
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
                JSONObject createObject = JsonUtils.objectOf(new Z0.a_2("id", name), new Z0.a_2("title", project.opt("title")), new Z0.a_2("author", project.opt("author")), new Z0.a_2("updated", project.opt("updated")), new Z0.a_2("language", language));
                Object stats = project.opt("stats");
                if (stats != null) {
                    createObject.put("stats", stats);
                }
                File cover = new File(bookDir, "cover.jpg");
                if (!cover.exists()) {
                    cover = null;
                }
                if (cover != null) {
                    createObject.put("cover", cover.getAbsolutePath());
                }
                Double updated = JsonUtils.optDouble(project, "updated", 0.0d);
                arrayList.add(new Z0.a_2(updated, createObject));
            }
        }
        Iterable sorted = a1.g_2.q(arrayList, new FileComparator(3));
        ArrayList books = new ArrayList(a1.i_2.e(sorted));
        for (Z0.a_2 pair : (Iterable<Z0.a_2>) sorted) {
            books.add((JSONObject) pair.f);
        }
        return JsonUtils.arrayOf(books);
    }

    /**
     * Built-in voices need speaker_emb.npy or voice.json, user voices need speaker_emb.npy.
     * Built-ins come first. Each id's b: or u: prefix is what resolveVoiceDir expects.
     */
    public static JSONArray listVoices() throws JSONException {
        File[] listFiles = getBuiltinVoicesDir().listFiles();
        if (listFiles == null) {
            listFiles = new File[0];
        }
        ArrayList arrayList = new ArrayList();
        for (File file : listFiles) {
            if (new File(file, "speaker_emb.npy").exists() || new File(file, "voice.json").exists()) {
                arrayList.add(file);
            }
        }
        Iterable builtinDirs = a1.g_2.q(arrayList, new FileComparator(4));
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
        ArrayList allEntries = a1.g_2.o(builtinEntries, userEntries);
        ArrayList voices = new ArrayList(a1.i_2.e(allEntries));
        for (Z0.a_2 pair : (ArrayList<Z0.a_2>) allEntries) {
            File dir = (File) pair.b;
            boolean builtin = ((Boolean) pair.f).booleanValue();
            JSONObject jSONObject;
            try {
                jSONObject = new JSONObject(f1.l_2.i(new File(dir, "voice.json")));
            } catch (Exception unused) {
                jSONObject = new JSONObject();
            }
            // These keys overwrite any with the same names from voice.json. A missing or broken
            // voice.json leaves only these.
            jSONObject.put("id", (builtin ? "b:" : "u:") + dir.getName()).put("dir", dir.getAbsolutePath()).put("builtin", builtin);
            File sample = new File(dir, "sample.wav");
            if (!sample.exists()) {
                sample = null;
            }
            if (sample != null) {
                jSONObject.put("sample", sample.getAbsolutePath());
            }
            for (String str : (List<String>) a1.h_2.c(new String[]{"en", "ar"})) {
                File preview = new File(dir, StringUtil.concatAll("preview-", str, ".m4a"));
                if (!preview.exists()) {
                    preview = null;
                }
                if (preview != null) {
                    jSONObject.put(StringUtil.concat("preview_", str), preview.getAbsolutePath());
                }
            }
            voices.add(jSONObject);
        }
        return JsonUtils.arrayOf(voices);
    }

    // true when the block of 480 samples starting at start peaks above threshold
    public static final boolean hasSoundAbove(j1.l_2 samples, float threshold, int start) {
        // The last block can be shorter than 480 samples, which is 20 ms at 24 kHz.
        int end = Math.min(((float[]) samples.f).length, start + 480);
        float peak = 0.0f;
        for (; start < end; start++) {
            peak = Math.max(peak, Math.abs(((float[]) samples.f)[start]));
        }
        return peak > threshold;
    }

    /**
     * Returns null on any failure, including a missing file.
     */
    public static String readProjectJson(String str) {
        try {
            return f1.l_2.i(new File(getBookDir(str), "project.json"));
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Strips the two-character prefix. Ids with any other prefix give null.
     */
    public static File resolveVoiceDir(String str) {
        if (r1.q_2.i(str, "b:")) {
            return new File(getBuiltinVoicesDir(), str.substring(2));
        }
        if (r1.q_2.i(str, "u:")) {
            File userVoicesDir = new File(getContext().getFilesDir(), "voices");
            userVoicesDir.mkdirs();
            return new File(userVoicesDir, str.substring(2));
        }
        return null;
    }

    /**
     * Writes to a .tmp file first and renames it, so a failed write leaves the old project.json
     * intact. Returns false on any failure.
     */
    public static boolean writeProjectJson(String str, String str2) {
        try {
            File projectFile = new File(getBookDir(str), "project.json");
            File tempFile = new File(projectFile.getPath() + ".tmp");
            f1.l_2.l(tempFile, str2);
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
        // Rejects clips whose loudest sample is at most 0.003.
        if (peak <= 0.003f) {
            throw new IllegalStateException("quiet");
        }
        float threshold = 0.04f * peak;
        // first block with sound
        int start;
        // Some block always passes, since the threshold is 4% of the peak. For example, a peak of
        // 0.5 gives a threshold of 0.02.
        for (start = 0; start < ((float[]) samples.f).length && !hasSoundAbove(samples, threshold, start); start += 480) {
        }
        // end of the last block with sound, searching backwards
        int end;
        int blockStart;
        // Blocks are clamped at start, so the backward scan never goes before the first block with
        // sound.
        for (end = ((float[]) samples.f).length; end > start; end = blockStart) {
            blockStart = end - 480;
            if (hasSoundAbove(samples, threshold, Math.max(start, blockStart))) {
                break;
            }
        }
        float[] current = (float[]) samples.f;
        // Pads 2400 samples (100 ms at 24 kHz) on each side, clamped to the array bounds.
        start -= 2400;
        int from = Math.max(0, start);
        int length = ((float[]) samples.f).length;
        end += 2400;
        float[] trimmed = a1.f_2.e(current, from, Math.min(length, end));
        samples.f = trimmed;
        double size = trimmed.length;
        // Keeps at most 25 s, which is 600000 samples.
        double maxSize = 25 * 24000.0d;
        if (size > maxSize) {
            samples.f = a1.f_2.e(trimmed, 0, (int) maxSize);
        }
        // Scales the original peak to 0.8, so a peak of 0.4 gives a gain of 2.
        float gain = 0.8f / Math.max(peak, 0.0001f);
        int count = ((float[]) samples.f).length;
        for (; i < count; i++) {
            ((float[]) samples.f)[i] *= gain;
        }
        AudioIO.writeWav((float[]) samples.f, 24000.0d, outFile, 16);
        // Duration in seconds of the written samples.
        return ((float[]) samples.f).length / 24000.0d;
    }
}
