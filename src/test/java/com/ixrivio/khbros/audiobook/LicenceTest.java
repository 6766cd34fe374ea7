package com.ixrivio.khbros.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.ArrayList;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The licence op (J24): its primitives, with the check in force and the server's stand-in refusing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class LicenceTest {
    private AppHarness app;

    @Before
    public void start() throws Exception {
        app = new AppHarness();
    }

    /** Posts a licence sub-op and returns the reply's "v" (JSONObject.NULL for null). */
    private Object licence(JSONObject args) throws Exception {
        int id = app.post("licence", args);
        return new JSONObject(app.awaitReply(id, 25000, new ArrayList<>())).get("v");
    }

    // J24: device id, save then load, an unknown sub-op.
    @Test
    public void devicesSaveLoadAndUnknown() throws Exception {
        JSONObject device = (JSONObject) licence(new JSONObject().put("op", "device"));
        assertTrue(device.getString("id"), device.getString("id").matches("and-[0-9a-f]{32}"));
        assertEquals(device.getString("id"), ((JSONObject) licence(new JSONObject().put("op", "device"))).getString("id"));
        assertFalse(device.getBoolean("test"));
        assertEquals(JSONObject.NULL, licence(new JSONObject().put("op", "load")));
        assertEquals(true, licence(new JSONObject().put("op", "save").put("value", new JSONObject().put("key", "abc").put("n", 2))));
        JSONObject loaded = (JSONObject) licence(new JSONObject().put("op", "load"));
        assertEquals("abc", loaded.getString("key"));
        assertEquals(2, loaded.getInt("n"));
        assertEquals(JSONObject.NULL, licence(new JSONObject().put("op", "renew")));
    }

    // The signature check: a well-formed signature that no key made is rejected; a malformed one gives null.
    @Test
    public void verifyRejectsASignatureNoKeyMade() throws Exception {
        String payload = "{\"device\":\"and-0\",\"plan\":\"full\"}";
        byte[] sig = new byte[64];
        java.util.Arrays.fill(sig, (byte) 0x5a);
        assertEquals(false, licence(new JSONObject().put("op", "verify").put("payload", payload).put("sig", Base64.getEncoder().encodeToString(sig))));
        assertEquals(JSONObject.NULL, licence(new JSONObject().put("op", "verify").put("payload", payload).put("sig", "not base64 !")));
    }

    // Links open only on the vendor's site.
    @Test
    public void opensOnlyTheVendorsLinks() throws Exception {
        assertEquals(false, licence(new JSONObject().put("op", "open").put("url", "https://other.example/buy")));
        assertEquals(false, licence(new JSONObject().put("op", "open").put("url", "http://exampleco.example/buy")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(true, licence(new JSONObject().put("op", "open").put("url", "https://exampleco.example/buy")));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://exampleco.example/buy", view.getDataString());
    }

    // post reaches the licence server's stand-in, which refuses; other paths are never sent.
    @Test
    public void postIsRefusedAndOtherPathsAreNotSent() throws Exception {
        JSONObject refused = (JSONObject) licence(new JSONObject().put("op", "post").put("path", "/api/licence/activate")
                .put("body", new JSONObject().put("key", "ABCD-EFGH")));
        assertEquals(403, refused.getInt("status"));
        assertEquals("refused", refused.getJSONObject("body").getString("error"));
        for (String path : new String[] {"/api/other", "/api/licence/../admin"}) {
            JSONObject kept = (JSONObject) licence(new JSONObject().put("op", "post").put("path", path).put("body", new JSONObject()));
            assertEquals(0, kept.getInt("status"));
            assertFalse(kept.has("body"));
        }
    }
}
