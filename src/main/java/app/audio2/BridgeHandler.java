/*
 * Exposes a small set of request handlers to a bridge caller: dispatch reads the "op" field of a
 * JSON request and answers through a ResultCallback with device info, a signature check result, a
 * stored licence JSON, a URL-open result, or a save confirmation. The "post" operation is passed
 * to a BackgroundWorker thread. verifySignature checks an Ed25519 signature against an embedded
 * key. getDeviceInfo derives a hashed device id and a readable device name. Every failure in
 * dispatch becomes a null answer rather than an exception.
 */
package app.audio2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.audio.BackgroundWorker;
import app.audio.ResultCallback;
import app.audio.Transforms;
import kotlin.jvm.internal.Intrinsics;
import collections.ArrayCopy;
import kotlin.collections.EmptyList;
import collections.FileUtils;
import collections.FloatArrays;
import files.TextFiles;
import strings.StringUtil;
import kotlin.text.Charsets;
import text.SplitUtils;
import text.TextMatch;

public abstract class BridgeHandler {

    // Handles one bridge request; every path answers the callback exactly once.
    public static void dispatch(Context context, JSONObject object, ResultCallback callback) {
        try {
            // optString returns an empty string for a missing op, which matches no case and falls
            // through to the null answer below.
            String op = object.optString("op");
            if (op != null) {
                switch (op) {
                    case "device": {
                        callback.onResult(getDeviceInfo(context));
                        return;
                    }
                    case "verify": {
                        // Missing payload or sig fields come through as empty strings; the answer
                        // is the three-state result of verifySignature.
                        String payload = object.optString("payload");
                        Intrinsics.checkNotNullExpressionValue(payload, "optString(...)");
                        String signature = object.optString("sig");
                        Intrinsics.checkNotNullExpressionValue(signature, "optString(...)");
                        callback.onResult(verifySignature(payload, signature));
                        return;
                    }
                    case "load": {
                        // The licence file lives in the app's private files directory; if it was
                        // never saved the answer is null, and content that does not parse throws
                        // JSONException, which the outer catch turns into null.
                        File file = new File(context.getFilesDir(), "licence.json");
                        callback.onResult(file.exists() ? new JSONObject(TextFiles.readText(file)) : null);
                        return;
                    }
                    case "open": {
                        String url = object.optString("url");
                        Intrinsics.checkNotNull(url);
                        // Only URLs under the fixed https prefix are opened; any other URL,
                        // including an empty one, answers FALSE without starting an activity.
                        if (!TextMatch.startsWith(url, "https://exampleco.example/")) {
                            callback.onResult(Boolean.FALSE);
                            return;
                        }
                        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an
                        // Activity, and starting an activity from a non-activity context without
                        // it throws.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        callback.onResult(Boolean.TRUE);
                        return;
                    }
                    case "post": {
                        String path = object.optString("path");
                        Object body = object.opt("body");
                        // The callback is handed to the worker and dispatch returns at once, so
                        // answering this request is left to BackgroundWorker.
                        new Thread(new BackgroundWorker(callback, path, body, 0)).start();
                        return;
                    }
                    case "save": {
                        // The value's toString is stored, so a JSONObject value becomes JSON text
                        // that "load" can parse back; a missing value makes opt return null, the
                        // toString throws, and the answer is null.
                        TextFiles.writeText(new File(context.getFilesDir(), "licence.json"), object.opt("value").toString());
                        callback.onResult(Boolean.TRUE);
                        return;
                    }
                    default:
                        break;
                }
            }
            callback.onResult(null);
        } catch (Exception e) {
            callback.onResult(null);
        }
    }

    /**
     * Returns TRUE or FALSE for a signature that was actually checked, and null when the check
     * cannot run: below API level 33, or on any exception such as malformed Base64.
     */
    public static Boolean verifySignature(String payload, String signature) {
        if (Build.VERSION.SDK_INT < 33) {
            return null;
        }
        try {
            // Flag 11 is URL_SAFE | NO_WRAP | NO_PADDING, so this key uses the URL-safe alphabet
            // without padding, while the signature below is decoded with DEFAULT flags and the
            // standard alphabet.
            byte[] rawKey = Base64.decode("F76wpfMYS9eL8rxz_UlXjHNViHzni6NjHxZF_XIHPc0", 11);
            // X.509 SubjectPublicKeyInfo header for a raw Ed25519 public key
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(ArrayCopy.concat(new byte[]{48, 42, 48, 5, 6, 3, 43, 101, 112, 3, 33, 0}, rawKey)));
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(key);
            // The payload is verified as UTF-8 bytes, so the signer must encode the same string
            // the same way.
            sig.update(payload.getBytes(Charsets.UTF_8));
            return Boolean.valueOf(sig.verify(Base64.decode(signature, 0)));
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject getDeviceInfo(Context context) throws JSONException, NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        if (androidId == null || androidId.length() == 0) {
            // Without an ANDROID_ID the fallback depends only on the model, so all such devices of
            // one model share an id.
            androidId = StringUtil.concat("no-id-", Build.MODEL);
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = StringUtil.concat("exampleco-device:", androidId).getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] hash = digest.digest(bytes);
        Intrinsics.checkNotNull(hash);
        // At most the first 16 bytes of the hash
        Iterable object = EmptyList.INSTANCE;
        // SHA-256 always yields 32 bytes, so this branch runs and keeps bytes 0 to 15; the other
        // branches only handle digests of 16 bytes or fewer.
        if (16 < hash.length) {
            ArrayList arrayList = new ArrayList(16);
            object = arrayList;
            int count = 0;
            for (byte value : hash) {
                arrayList.add(Byte.valueOf(value));
                if (++count == 16) {
                    break;
                }
            }
        } else {
            int length = hash.length;
            if (length != 0) {
                if (length != 1) {
                    ArrayList arrayList = new ArrayList(hash.length);
                    object = arrayList;
                    for (byte value : hash) {
                        arrayList.add(Byte.valueOf(value));
                    }
                } else {
                    object = FileUtils.singletonList(Byte.valueOf(hash[0]));
                }
            }
        }
        // Each kept byte is formatted by Transforms.hexByte and joined with an empty separator,
        // then prefixed with "and-".
        String hexId = FloatArrays.joinToString$default(object, "", null, null, Transforms.hexByte, 30);
        // The name is manufacturer and model joined by a space and passed through
        // SplitUtils.normalize; "test" is always false here.
        JSONObject deviceInfo = new JSONObject().put("id", "and-".concat(hexId)).put("name", SplitUtils.normalize(Build.MANUFACTURER + " " + Build.MODEL).toString()).put("test", false);
        Intrinsics.checkNotNullExpressionValue(deviceInfo, "put(...)");
        return deviceInfo;
    }
}
