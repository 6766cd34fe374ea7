package com.ixrivio.khbros.audiobook;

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

/**
 * The start command: mvn -q test -Dtest=BridgeConsole -Dops=FILE. Each non-blank line of FILE is
 * {"op":..., "args":{...}, "pick":[paths]}; lines starting with # are skipped. Prints every reply
 * and event the app sends until it falls quiet (-Dquiet=ms, 3000 by default) after each op.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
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
            JSONObject line = new JSONObject(text);
            List<File> pick = new ArrayList<>();
            JSONArray paths = line.optJSONArray("pick");
            for (int i = 0; paths != null && i < paths.length(); i++) pick.add(new File(paths.getString(i)).getAbsoluteFile());
            int id = app.post(line.getString("op"), line.optJSONObject("args"));
            System.out.println("> " + id + " " + line.getString("op") + " " + line.optJSONObject("args"));
            for (String out : app.settle(quiet, pick)) System.out.println(out);
        }
        app.controller.pause().stop().destroy();
        for (String out : app.settle(500, new ArrayList<>())) System.out.println(out);
    }
}
