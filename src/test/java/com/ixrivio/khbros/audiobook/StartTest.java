/*
 * Starts the app in the harness and checks its first replies. ready answers ok, and appInfo gives
 * the platform, version, thread count and data folders. An op the bridge does not know is answered
 * with an error rather than left unanswered.
 */
package com.ixrivio.khbros.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class StartTest {
    @Test
    public void startsAndAnswersThePage() throws Exception {
        AppHarness app = new AppHarness();
        int ready = app.post("ready", null);
        int info = app.post("appInfo", null);
        int unknown = app.post("noSuchOp", null);
        // All three ops are posted before the app runs, so one settle answers them together and
        // each reply is read by its id.
        app.settle(300, new ArrayList<>());
        assertTrue(new JSONObject(app.reply(ready)).getBoolean("ok"));
        JSONObject appInfo = new JSONObject(app.reply(info));
        assertEquals("android", appInfo.getString("platform"));
        assertEquals("1.0.15", appInfo.getString("version"));
        // The thread count must lie between 2 and 6 inclusive.
        assertTrue(appInfo.getInt("threads") >= 2 && appInfo.getInt("threads") <= 6);
        assertTrue(appInfo.getString("booksDir").endsWith("/files/books"));
        assertTrue(appInfo.getString("enginesDir").endsWith("/files/engines"));
        assertEquals("unknown op", new JSONObject(app.reply(unknown)).getString("error"));
    }
}
