package com.ixrivio.khbros.audiobook;

import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: mvn -q test -Dtest=BridgeConsole -Dops=FILE. Each non-blank line of FILE is
 * {"op":..., "args":{...}, "pick":[paths], "mic":wav}; lines starting with # are skipped;
 * "$N.key" in a line is the value of key in the reply to op N. Prints every reply
 * and event the app sends until it falls quiet (-Dquiet=ms, 3000 by default) after each op. A line
 * {"intent":{"action":..., "text":..., "subject":..., "stream":path, "data":path}} hands the
 * activity an intent instead, as a share or an open-with from another app does. -Dkeep=DIR copies
 * the app's files and cache folders to DIR at the end, to look at what the jobs wrote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeConsole {
    @Test
    public void run() throws Exception {
        String ops = System.getProperty("ops");
        if (ops == null) throw new IllegalArgumentException("give the ops file with -Dops=FILE");
        long quiet = Long.parseLong(System.getProperty("quiet", "3000"));
        AppHarness app = new AppHarness();
        for (String line : app.settle(quiet, new ArrayList<>())) System.out.println(line);
        for (String text : Files.readAllLines(new File(ops).getAbsoluteFile().toPath(), StandardCharsets.UTF_8)) {
            text = text.trim();
            if (text.isEmpty() || text.startsWith("#")) continue;
            // "$N.key" stands for the value of key in the reply to op N (e.g. the id of a voice made before).
            java.util.regex.Matcher ref = java.util.regex.Pattern.compile("\\$(\\d+)\\.(\\w+)").matcher(text);
            StringBuilder filled = new StringBuilder();
            while (ref.find()) {
                String reply = app.reply(Integer.parseInt(ref.group(1)));
                ref.appendReplacement(filled, java.util.regex.Matcher.quoteReplacement(reply == null ? "" : new JSONObject(reply).optString(ref.group(2))));
            }
            text = ref.appendTail(filled).toString();
            JSONObject line = new JSONObject(text);
            List<File> pick = new ArrayList<>();
            JSONArray paths = line.optJSONArray("pick");
            for (int i = 0; paths != null && i < paths.length(); i++) pick.add(new File(paths.getString(i)).getAbsoluteFile());
            if (line.has("mic")) AppHarness.feedMicrophone(new File(line.getString("mic")).getAbsoluteFile());
            if (line.has("intent")) {
                // A share or open-with from another app: {"intent":{"action", "text", "subject", "stream":path, "data":path}}
                JSONObject spec = line.getJSONObject("intent");
                Intent intent = new Intent(spec.optString("action", Intent.ACTION_VIEW));
                if (spec.has("text")) intent.putExtra(Intent.EXTRA_TEXT, spec.getString("text"));
                if (spec.has("subject")) intent.putExtra(Intent.EXTRA_SUBJECT, spec.getString("subject"));
                if (spec.has("stream")) intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(spec.getString("stream")).getAbsoluteFile()));
                if (spec.has("data")) intent.setData(Uri.fromFile(new File(spec.getString("data")).getAbsoluteFile()));
                app.controller.newIntent(intent);
                System.out.println("> intent " + spec);
                for (String out : app.settle(quiet, pick)) System.out.println(out);
                continue;
            }
            int id = app.post(line.getString("op"), line.optJSONObject("args"));
            System.out.println("> " + id + " " + line.getString("op") + " " + line.optJSONObject("args"));
            for (String out : app.settle(quiet, pick)) System.out.println(out);
        }
        app.controller.pause().stop().destroy();
        for (String out : app.settle(500, new ArrayList<>())) System.out.println(out);
        String keep = System.getProperty("keep");
        if (keep != null) {
            File to = new File(keep).getAbsoluteFile();
            for (File from : new File[] {app.activity.getFilesDir(), app.activity.getCacheDir()}) {
                java.nio.file.Path root = from.toPath();
                try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(root)) {
                    for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk::iterator) {
                        java.nio.file.Path target = to.toPath().resolve(from.getName()).resolve(root.relativize(p).toString());
                        if (Files.isDirectory(p)) Files.createDirectories(target);
                        else Files.copy(p, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            System.out.println("files kept in " + to);
        }
    }
}
