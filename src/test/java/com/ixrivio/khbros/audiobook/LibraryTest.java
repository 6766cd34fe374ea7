package com.ixrivio.khbros.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The book library and project-file jobs (J03, J06, J07, J08, J12) through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class LibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Posts one op, answers its picker with these files, and waits for its reply. */
    static JSONObject call(AppHarness app, String op, JSONObject args, File... pick) throws Exception {
        int id = app.post(op, args);
        return new JSONObject(app.awaitReply(id, 20000, Arrays.asList(pick)));
    }

    static JSONObject args(Object... keyValues) throws Exception {
        JSONObject args = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        return args;
    }

    private File file(String name, String text) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static List<String> ids(JSONObject list) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray books = list.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) ids.add(books.getJSONObject(i).getString("id"));
        return ids;
    }

    @Test
    public void libraryKeepsListsAndRemovesBooks() throws Exception {
        AppHarness app = new AppHarness();
        assertTrue(call(app, "bookSave", args("id", "old", "json", "{\"title\":\"Old\",\"updated\":5}")).getBoolean("ok"));
        assertTrue(call(app, "bookSave", args("id", "new", "json", "{\"title\":\"New\",\"updated\":9,\"language\":\"ar\"}")).getBoolean("ok"));
        assertEquals(9, call(app, "bookLoad", args("id", "new")).getInt("updated"));
        JSONObject list = call(app, "bookList", null);
        assertEquals(Arrays.asList("new", "old"), ids(list));
        assertEquals("auto", list.getJSONArray("books").getJSONObject(1).getString("language"));
        JSONObject paths = call(app, "bookPaths", args("id", "old"));
        assertTrue(new File(paths.getString("audio")).isDirectory());

        assertTrue(call(app, "audioSave", args("book", "old", "file", "a.wav", "b64", "UklGRg==")).getBoolean("ok"));
        assertTrue(call(app, "audioSave", args("book", "old", "file", "b.wav", "b64", "UklGRg==")).getBoolean("ok"));
        assertEquals(1, call(app, "bookClean", args("id", "old", "keep", new JSONArray().put("a.wav"))).getInt("removed"));
        JSONObject exist = call(app, "filesExist", args("files", new JSONArray().put("a.wav").put("b.wav"), "book", "old"));
        assertTrue(exist.getBoolean("a.wav"));
        assertFalse(exist.getBoolean("b.wav"));

        assertTrue(call(app, "bookTrash", args("id", "old")).getBoolean("ok"));
        assertEquals(Collections.singletonList("new"), ids(call(app, "bookList", null)));
        File books = new File(paths.getString("dir")).getParentFile();
        long end = System.currentTimeMillis() + 20000;
        while (books.list((dir, name) -> name.startsWith(".trash-")).length > 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertFalse(new File(books, "old").exists());
        assertEquals(0, books.list((dir, name) -> name.startsWith(".trash-")).length);
        assertEquals(0, call(app, "bookLoad", args("id", "gone")).length());
    }

    @Test
    public void trashedBookTakesNoSavesAndAudioStaysInItsFolders() throws Exception {
        AppHarness app = new AppHarness();
        call(app, "bookSave", args("id", "b", "json", "{}"));
        call(app, "bookTrash", args("id", "b"));
        assertFalse(call(app, "bookSave", args("id", "b", "json", "{}")).getBoolean("ok"));
        assertFalse(call(app, "audioSave", args("book", "b", "file", "a.wav", "b64", "UklGRg==")).getBoolean("ok"));
        assertFalse(call(app, "audioSave", args("book", "c", "file", "../a.wav", "b64", "UklGRg==")).getBoolean("ok"));
        assertFalse(call(app, "audioSave", args("path", tmp.getRoot() + "/x.wav", "b64", "UklGRg==")).getBoolean("ok"));
        assertFalse(call(app, "audioSave", args("book", "c", "file", "a.wav", "b64", "")).getBoolean("ok"));

        JSONObject preview = call(app, "previewPath", args("id", "u:me-1", "lang", "en", "style", "calm"));
        assertTrue(preview.getString("path").endsWith("/files/support/previews/u-me-1-en-calm.wav"));
        JSONObject saved = call(app, "audioSave", args("path", preview.getString("path"), "b64", Base64.encodeToString(new byte[]{1, 2, 3}, 0)));
        assertTrue(saved.getBoolean("ok"));
        assertEquals(3, new File(preview.getString("path")).length());
    }

    @Test
    public void sourcesAndMediaAreCopiedInOnce() throws Exception {
        AppHarness app = new AppHarness();
        call(app, "bookSave", args("id", "b", "json", "{}"));
        File source = file("story.txt", "Once upon a time");
        String picked = call(app, "locateSource", null, source).getString("path");
        assertTrue(picked.contains("/files/inbox/"));
        assertTrue(call(app, "keepSource", args("id", "b", "path", picked)).getBoolean("ok"));
        File kept = new File(call(app, "bookPaths", args("id", "b")).getString("dir"), "original/story.txt");
        assertEquals("Once upon a time", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(picked).exists());
        assertFalse(call(app, "keepSource", args("id", "b", "path", tmp.getRoot() + "/none.txt")).getBoolean("ok"));
        assertEquals("", call(app, "locateSource", null).getString("path"));

        File song = file("song.wav", "RIFF-one");
        JSONObject first = call(app, "chooseAudio", null, song);
        assertEquals("song.wav", first.getString("name"));
        assertTrue(first.getString("path").contains("/files/inbox/m-"));
        assertEquals(first.getString("path"), call(app, "chooseAudio", null, song).getString("path"));
        File other = new File(tmp.newFolder("other"), "song.wav");
        Files.write(other.toPath(), "RIFF-two".getBytes(StandardCharsets.UTF_8));
        String second = call(app, "chooseMedia", null, other).getString("path");
        assertNotEquals(first.getString("path"), second);
        assertEquals("RIFF-two", new String(Files.readAllBytes(new File(second).toPath()), StandardCharsets.UTF_8));
        assertTrue(call(app, "chooseMedia", null).getBoolean("cancelled"));
    }

    @Test
    public void projectSavesOpensBackAndPackages() throws Exception {
        AppHarness app = new AppHarness();
        File music = file("music.wav", "RIFF-music");
        String project = new JSONObject().put("title", "Tale").put("music", music.getPath())
                .put("chapters", new JSONArray().put(args("title", "One", "text", "Hello")).put(args("title", "Two", "text", "World")))
                .toString().replace("\\/", "/"); // as the page writes it: '/' unescaped
        call(app, "bookSave", args("id", "tale", "json", project));
        File doc = new File(tmp.getRoot(), "Tale.kbab");
        JSONObject saved = call(app, "projectSave", args("id", "tale", "name", "Tale", "voices", new JSONArray(), "media", new JSONArray().put(music.getPath())), doc);
        assertTrue(saved.getBoolean("ok"));
        assertEquals(saved.getString("path"), app.activity.prefs().getString("lastProject", ""));

        JSONObject opened = call(app, "projectOpen", null, doc);
        assertTrue(opened.getBoolean("ok"));
        String id = opened.getString("id");
        assertNotEquals("tale", id);
        JSONObject back = call(app, "bookLoad", args("id", id));
        assertEquals(id, back.getString("id"));
        assertEquals(new JSONObject(project).getJSONArray("chapters").toString(), back.getJSONArray("chapters").toString());
        File moved = new File(back.getString("music"));
        assertTrue(moved.getPath().endsWith("/files/books/" + id + "/media/1-music.wav"));
        assertEquals("RIFF-music", new String(Files.readAllBytes(moved.toPath()), StandardCharsets.UTF_8));

        File source = file("story.txt", "Once");
        File pack = new File(tmp.getRoot(), "Tale - Package.zip");
        JSONObject packed = call(app, "projectPackage", args("id", "tale", "name", "Tale", "voices", new JSONArray(),
                "sources", new JSONArray().put(source.getPath()), "media", new JSONArray().put(music.getPath()), "cover", ""), pack);
        assertTrue(packed.getBoolean("ok"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(pack)) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        assertEquals(Arrays.asList("Original files/story.txt", "Music and sound effects/music.wav", "Tale.kbab", "Contents.txt"), entries);

        File failed = new File(tmp.getRoot(), "None.kbab");
        assertFalse(call(app, "projectSave", args("id", "none", "name", "None"), failed).getBoolean("ok"));
        assertFalse(failed.exists());
        assertTrue(call(app, "projectSave", args("id", "tale", "name", "Tale")).getBoolean("cancelled"));
    }
}
