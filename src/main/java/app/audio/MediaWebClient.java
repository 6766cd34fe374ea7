package app.audio;

import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.FilesKt;
import kotlin.collections.MapsKt;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import kotlin.Pair;
import kotlin.text.MatchResult;
import loader.AssetLoader;
import assets.AssetHelper;
import routes.AssetsPathHandler;
import routes.PathMatcher;

/**
 * Routes WebView requests: the two media paths are served from local files with byte-range
 * support, and every other request is checked against the callback's asset prefix rules.
 */
public final class MediaWebClient extends WebViewClient {
    public final MainActivity activity;
    public final AssetLoader callback;

    public MediaWebClient(MainActivity mainActivity, AssetLoader countDownCallback) {
        this.activity = mainActivity;
        this.callback = countDownCallback;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "req");
        String path = webResourceRequest.getUrl().getPath();
        if (path == null) {
            path = "";
        }
        // Only these two exact paths reach the file-serving code. Anything else goes to the asset
        // rules, and a null result there leaves the request to the WebView.
        if (path.equals("/__file") || path.equals("/__play")) {
            return mediaRequest(path, webResourceRequest);
        }
        return staticRequest(webResourceRequest);
    }

    private WebResourceResponse mediaRequest(String str, WebResourceRequest webResourceRequest) {
        String str2;
        FileInputStream fileInputStream;
        File file = null;
        Pair[] pairArr;
        Map singletonMap;
        Map u3;
        try {
            if (str.equals("/__file")) {
                String queryParameter = webResourceRequest.getUrl().getQueryParameter("p");
                if (queryParameter != null) {
                    File candidate = new File(queryParameter);
                    String canonicalPath = candidate.getCanonicalPath();
                    Intrinsics.checkNotNullExpressionValue(canonicalPath, "getCanonicalPath(...)");
                    String canonicalPath2 = this.activity.getFilesDir().getCanonicalPath();
                    Intrinsics.checkNotNullExpressionValue(canonicalPath2, "getCanonicalPath(...)");
                    // Both sides are canonicalised, which resolves ".." and symlinks before the
                    // prefix test. A path outside the files directory is then accepted only if it
                    // lies under the cache directory. Otherwise file stays null and the request
                    // gets a 404.
                    if (!StringsKt.startsWith(canonicalPath, canonicalPath2, false)) {
                        String canonicalPath3 = candidate.getCanonicalPath();
                        Intrinsics.checkNotNullExpressionValue(canonicalPath3, "getCanonicalPath(...)");
                        String canonicalPath4 = this.activity.getCacheDir().getCanonicalPath();
                        Intrinsics.checkNotNullExpressionValue(canonicalPath4, "getCanonicalPath(...)");
                        if (StringsKt.startsWith(canonicalPath3, canonicalPath4, false)) {
                            file = candidate;
                        }
                    } else {
                        file = candidate;
                    }
                }
            } else {
                // The "/__play" form never takes a path from the URL. It looks up the "t" token in
                // playbackFiles, and a missing token is looked up as "".
                HashMap hashMap = this.activity.playbackFiles;
                String queryParameter2 = webResourceRequest.getUrl().getQueryParameter("t");
                if (queryParameter2 == null) {
                    queryParameter2 = "";
                }
                file = (File) hashMap.get(queryParameter2);
            }
            String str4 = "";
            if (file != null) {
                if (file.exists()) {
                    String lowerCase = FilesKt.getExtension(file).toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    // The MIME type comes from the lower-cased extension. Unknown or missing
                    // extensions are sent as application/octet-stream.
                    switch (lowerCase) {
                        case "mp3":
                            str2 = "audio/mpeg";
                            break;
                        case "m4a":
                        case "m4b":
                            str2 = "audio/mp4";
                            break;
                        case "mp4":
                            str2 = "video/mp4";
                            break;
                        case "wav":
                            str2 = "audio/wav";
                            break;
                        case "flac":
                            str2 = "audio/flac";
                            break;
                        case "jpeg":
                        case "jpg":
                            str2 = "image/jpeg";
                            break;
                        case "png":
                            str2 = "image/png";
                            break;
                        default:
                            str2 = "application/octet-stream";
                            break;
                    }
                    long length = file.length();
                    // Only the first "bytes=a-b" match is used, and either bound may be empty.
                    Pattern compile = Pattern.compile("bytes=(\\d*)-(\\d*)");
                    Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                    Map requestHeaders = webResourceRequest.getRequestHeaders();
                    // The header map is keyed case-sensitively, so both spellings of the header
                    // are tried. A missing header leaves str4 empty, which never matches.
                    String rangeHeader = (String) requestHeaders.get("Range");
                    if (rangeHeader == null) {
                        String lowerRangeHeader = (String) requestHeaders.get("range");
                        if (lowerRangeHeader != null) {
                            str4 = lowerRangeHeader;
                        }
                    } else {
                        str4 = rangeHeader;
                    }
                    Matcher matcher = compile.matcher(str4);
                    Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                    MatchResult c3Var = new Regex(matcher.pattern()).find(str4, 0);
                    // A file of length zero, or a request with no usable range, falls through to a
                    // full 200 response.
                    if (c3Var != null && length > 0) {
                        Long c3 = StringsKt.toLongOrNull((String) ((List) c3Var.getGroupValues()).get(1));
                        long longValue = c3 != null ? c3.longValue() : 0L;
                        Long c5 = StringsKt.toLongOrNull((String) ((List) c3Var.getGroupValues()).get(2));
                        // A missing end means the end of the file, and an end past the file is
                        // clamped. For length 1000, "bytes=200-" gives 200-999 with Content-Length
                        // 800.
                        long longValue2 = c5 != null ? c5.longValue() : length - 1;
                        long j4 = length - 1;
                        if (longValue2 > j4) {
                            longValue2 = j4;
                        }
                        // "bytes=-N" asks for the last N bytes
                        if (((CharSequence) ((List) c3Var.getGroupValues()).get(1)).length() == 0
                                && ((CharSequence) ((List) c3Var.getGroupValues()).get(2)).length() > 0) {
                            Long c6 = StringsKt.toLongOrNull((String) ((List) c3Var.getGroupValues()).get(2));
                            // For length 1000, "bytes=-300" gives 700-999. A suffix longer than
                            // the file clamps the start to 0.
                            longValue = Math.max(0L, length - (c6 != null ? c6.longValue() : 0L));
                            longValue2 = j4;
                        }
                        if (longValue < length && longValue <= longValue2) {
                            long j6 = (longValue2 - longValue) + 1;
                            FileInputStream fileInputStream2 = new FileInputStream(file);
                            // The stream is moved to the start offset, and LimitedInputStream
                            // stops after exactly j6 bytes, so the body matches Content-Range.
                            fileInputStream2.getChannel().position(longValue);
                            u3 = MapsKt.mapOf(new Pair("Content-Range", "bytes " + longValue + "-" + longValue2 + "/" + length), new Pair("Accept-Ranges", "bytes"), new Pair("Content-Length", String.valueOf(j6)));
                            return new WebResourceResponse(str2, null, 206, "Partial Content", u3, new LimitedInputStream(fileInputStream2, j6));
                        } else {
                            singletonMap = Collections.singletonMap("Content-Range", "bytes */" + length);
                            Intrinsics.checkNotNullExpressionValue(singletonMap, "singletonMap(...)");
                            return new WebResourceResponse(str2, null, 416, "Range Not Satisfiable", singletonMap, new ByteArrayInputStream(new byte[0]));
                        }
                    }
                    pairArr = new Pair[2];
                    pairArr[0] = new Pair("Accept-Ranges", "bytes");
                    pairArr[1] = new Pair("Content-Length", String.valueOf(length));
                    u3 = MapsKt.mapOf(pairArr);
                    fileInputStream = new FileInputStream(file);
                    return new WebResourceResponse(str2, null, 200, "OK", u3, fileInputStream);
                }
            }
            // No resolved file, or a file that no longer exists, gets 404.
            return new WebResourceResponse("text/plain", null, 404, "Not found", MapsKt.emptyMap(), null);
        } catch (Throwable th) {
            return new WebResourceResponse("text/plain", null, 404, "Not found", MapsKt.emptyMap(), null);
        }
    }

    private WebResourceResponse staticRequest(WebResourceRequest webResourceRequest) {
        List WORKER_ASSET_ROOTS = this.callback.pathMatchers;
        Uri url = webResourceRequest.getUrl();
        Iterator it = WORKER_ASSET_ROOTS.iterator();
        while (it.hasNext()) {
            PathMatcher rule = (PathMatcher) it.next();
            // Rules are tried in order and the first full match wins. Only http and https match,
            // and plain http matches only when the rule allows it.
            boolean isHttp = url.getScheme().equals("http");
            String prefix = rule.pathPrefix;
            AssetsPathHandler handler;
            if (isHttp && !rule.httpAllowed || !url.getScheme().equals("http") && !url.getScheme().equals("https")
                    || !url.getAuthority().equals(rule.authority) || !url.getPath().startsWith(prefix)) {
                handler = null;
            } else {
                handler = rule.handler;
            }
            if (handler != null) {
                String path = url.getPath().replaceFirst(prefix, "");
                try {
                    AssetHelper opener = handler.helper;
                    // a single leading slash is dropped before opening the asset
                    String assetPath;
                    // A path of just "/" is kept as it is.
                    if (path.length() > 1 && path.charAt(0) == '/') {
                        assetPath = path.substring(1);
                    } else {
                        assetPath = path;
                    }
                    // Mode 2 is AssetManager.ACCESS_STREAMING.
                    InputStream stream = opener.context.getAssets().open(assetPath, 2);
                    // .svgz assets are stored gzip-compressed and are unpacked before serving. The
                    // MIME type is taken from the untrimmed path.
                    InputStream body = assetPath.endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
                    String mimeType = AssetHelper.mimeTypeFor(path);
                    return new WebResourceResponse(mimeType, null, body);
                } catch (IOException e5) {
                    Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e5);
                    // On a failed open, an empty response is returned rather than null, so the
                    // request is answered here and not passed on to the WebView.
                    return new WebResourceResponse(null, null, null);
                }
            }
        }
        // Null means no rule matched, and the WebView loads the request itself.
        return null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        // Returning true cancels every navigation the page starts, so the WebView stays on its
        // current page.
        return true;
    }
}
