/*
 * Answers a WebView's requests. shouldInterceptRequest sends /__file and /__play to mediaRequest
 * and every other path to staticRequest. mediaRequest resolves a file either from a query path
 * whose canonical form must lie under the app's files or cache directory, or from a token looked
 * up in the activity's playbackFiles map. It then streams the file with a MIME type chosen by
 * extension: 200, 206 or 416 depending on the Range header, and 404 on any failure.
 * shouldOverrideUrlLoading refuses every navigation it is asked about.
 */
package app.audio;

import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.FilesKt;
import kotlin.collections.MapsKt;
import android.content.res.AssetManager;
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
 * support, and every other request is checked against the assetLoader's prefix rules.
 */
public final class MediaWebClient extends WebViewClient {
    public final MainActivity activity;
    /**
     * Supplies the ordered list of prefix rules that staticRequest checks.
     */
    public final AssetLoader assetLoader;

    public MediaWebClient(MainActivity mainActivity, AssetLoader assetLoader) {
        this.activity = mainActivity;
        this.assetLoader = assetLoader;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "req");
        // A URL without a path is treated as the empty path, which matches neither media route.
        String path = webResourceRequest.getUrl().getPath();
        if (path == null) {
            path = "";
        }
        if (path.equals("/__file") || path.equals("/__play")) {
            return mediaRequest(path, webResourceRequest);
        }
        return staticRequest(webResourceRequest);
    }

    private WebResourceResponse mediaRequest(String requestPath, WebResourceRequest webResourceRequest) {
        String mimeType;
        FileInputStream fileInputStream;
        // Stays null unless one of the lookups below succeeds; a null or nonexistent file ends in
        // the 404 further down.
        File file = null;
        Pair[] pairArr;
        Map singletonMap;
        Map headers;
        try {
            // /__file takes a filesystem path in query parameter p. The path is accepted only when
            // its canonical form, with "..", "." and symlinks resolved, starts with the canonical
            // files directory or, failing that, the canonical cache directory.
            if (requestPath.equals("/__file")) {
                String requestedPath = webResourceRequest.getUrl().getQueryParameter("p");
                if (requestedPath != null) {
                    File candidate = new File(requestedPath);
                    String canonicalPath = candidate.getCanonicalPath();
                    Intrinsics.checkNotNullExpressionValue(canonicalPath, "getCanonicalPath(...)");
                    String filesDirPath = this.activity.getFilesDir().getCanonicalPath();
                    Intrinsics.checkNotNullExpressionValue(filesDirPath, "getCanonicalPath(...)");
                    if (!StringsKt.startsWith(canonicalPath, filesDirPath, false)) {
                        String candidatePath = candidate.getCanonicalPath();
                        Intrinsics.checkNotNullExpressionValue(candidatePath, "getCanonicalPath(...)");
                        String cacheDirPath = this.activity.getCacheDir().getCanonicalPath();
                        Intrinsics.checkNotNullExpressionValue(cacheDirPath, "getCanonicalPath(...)");
                        if (StringsKt.startsWith(candidatePath, cacheDirPath, false)) {
                            file = candidate;
                        }
                    } else {
                        file = candidate;
                    }
                }
            } else {
                // /__play looks up the token from query parameter t instead; a missing token is
                // looked up as the empty string.
                HashMap playbackFiles = this.activity.playbackFiles;
                String token = webResourceRequest.getUrl().getQueryParameter("t");
                if (token == null) {
                    token = "";
                }
                file = (File) playbackFiles.get(token);
            }
            String rangeText = "";
            if (file != null) {
                if (file.exists()) {
                    // The extension is lowercased with Locale.ROOT, so TRACK.MP3 maps to
                    // audio/mpeg whatever the device locale. Unknown or missing extensions fall
                    // back to application/octet-stream.
                    String extension = FilesKt.getExtension(file).toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
                    switch (extension) {
                        case "mp3":
                            mimeType = "audio/mpeg";
                            break;
                        case "m4a":
                        case "m4b":
                            mimeType = "audio/mp4";
                            break;
                        case "mp4":
                            mimeType = "video/mp4";
                            break;
                        case "wav":
                            mimeType = "audio/wav";
                            break;
                        case "flac":
                            mimeType = "audio/flac";
                            break;
                        case "jpeg":
                        case "jpg":
                            mimeType = "image/jpeg";
                            break;
                        case "png":
                            mimeType = "image/png";
                            break;
                        default:
                            mimeType = "application/octet-stream";
                            break;
                    }
                    long length = file.length();
                    // Either number may be empty. Only the first bytes=a-b pair is read, so
                    // "bytes=0-10,20-30" is served as 0-10.
                    Pattern rangePattern = Pattern.compile("bytes=(\\d*)-(\\d*)");
                    Intrinsics.checkNotNullExpressionValue(rangePattern, "compile(...)");
                    Map requestHeaders = webResourceRequest.getRequestHeaders();
                    // The header map is keyed case-sensitively, so both spellings of the header
                    // are tried. A missing header leaves rangeText empty, which never matches.
                    String rangeHeader = (String) requestHeaders.get("Range");
                    if (rangeHeader == null) {
                        String lowerRangeHeader = (String) requestHeaders.get("range");
                        if (lowerRangeHeader != null) {
                            rangeText = lowerRangeHeader;
                        }
                    } else {
                        rangeText = rangeHeader;
                    }
                    Matcher matcher = rangePattern.matcher(rangeText);
                    Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                    // The Java pattern is reused as a Kotlin Regex; find scans from index 0 and
                    // returns the first match, or null.
                    MatchResult range = new Regex(matcher.pattern()).find(rangeText, 0);
                    // A zero-length file skips range handling and gets a plain 200 with an empty
                    // body.
                    if (range != null && length > 0) {
                        Long parsedStart = StringsKt.toLongOrNull(range.getGroupValues().get(1));
                        // An empty start defaults to 0, and an empty end to the last byte; an end
                        // past the file is clamped. With length 1000, "bytes=500-" gives 500-999
                        // and "bytes=0-5000" gives 0-999. Digits too long for a Long parse as null
                        // and take the same defaults.
                        long start = parsedStart != null ? parsedStart.longValue() : 0L;
                        Long parsedEnd = StringsKt.toLongOrNull(range.getGroupValues().get(2));
                        long end = parsedEnd != null ? parsedEnd.longValue() : length - 1;
                        long lastByte = length - 1;
                        if (end > lastByte) {
                            end = lastByte;
                        }
                        // "bytes=-N" asks for the last N bytes
                        if (range.getGroupValues().get(1).length() == 0
                                && range.getGroupValues().get(2).length() > 0) {
                            Long suffixLength = StringsKt.toLongOrNull(range.getGroupValues().get(2));
                            // With length 1000, "bytes=-200" gives 800-999, and a suffix longer
                            // than the file starts at 0. A suffix too long to parse counts as 0,
                            // which puts start at length and leads to the 416 below.
                            start = Math.max(0L, length - (suffixLength != null ? suffixLength.longValue() : 0L));
                            end = lastByte;
                        }
                        // Unsatisfiable ranges answer 416 with the total size and an empty body.
                        // Examples are a start at or past the length ("bytes=1000-" on a 1000-byte
                        // file) or a start after the end ("bytes=9-3").
                        if (start < length && start <= end) {
                            // The bounds are inclusive, hence the +1: 500-999 is 500 bytes.
                            long rangeLength = (end - start) + 1;
                            FileInputStream rangeStream = new FileInputStream(file);
                            // The stream is moved to the start offset, and LimitedInputStream
                            // stops after exactly rangeLength bytes, so the body matches Content-Range.
                            rangeStream.getChannel().position(start);
                            headers = MapsKt.mapOf(new Pair("Content-Range", "bytes " + start + "-" + end + "/" + length), new Pair("Accept-Ranges", "bytes"), new Pair("Content-Length", String.valueOf(rangeLength)));
                            return new WebResourceResponse(mimeType, null, 206, "Partial Content", headers, new LimitedInputStream(rangeStream, rangeLength));
                        } else {
                            singletonMap = Collections.singletonMap("Content-Range", "bytes */" + length);
                            Intrinsics.checkNotNullExpressionValue(singletonMap, "singletonMap(...)");
                            return new WebResourceResponse(mimeType, null, 416, "Range Not Satisfiable", singletonMap, new ByteArrayInputStream(new byte[0]));
                        }
                    }
                    // With no usable Range header, the whole file is sent with its full length,
                    // and Accept-Ranges tells the client it may request ranges later.
                    pairArr = new Pair[2];
                    pairArr[0] = new Pair("Accept-Ranges", "bytes");
                    pairArr[1] = new Pair("Content-Length", String.valueOf(length));
                    headers = MapsKt.mapOf(pairArr);
                    fileInputStream = new FileInputStream(file);
                    return new WebResourceResponse(mimeType, null, 200, "OK", headers, fileInputStream);
                }
            }
            // Reached when no file was resolved or the resolved file does not exist.
            return new WebResourceResponse("text/plain", null, 404, "Not found", MapsKt.emptyMap(), null);
        } catch (Throwable ignored) {
            // Any error, such as a failed canonicalisation or an unreadable file, is answered with
            // 404 rather than thrown to the WebView.
            return new WebResourceResponse("text/plain", null, 404, "Not found", MapsKt.emptyMap(), null);
        }
    }

    private WebResourceResponse staticRequest(WebResourceRequest webResourceRequest) {
        // Rules are tried in list order, and the first one whose checks pass produces the
        // response.
        List pathMatchers = this.assetLoader.pathMatchers;
        Uri url = webResourceRequest.getUrl();
        Iterator it = pathMatchers.iterator();
        while (it.hasNext()) {
            PathMatcher rule = (PathMatcher) it.next();
            boolean isHttp = url.getScheme().equals("http");
            String prefix = rule.pathPrefix;
            AssetsPathHandler handler;
            // A rule applies only when four things hold: the scheme is https, or http when the
            // rule allows it; the authority matches exactly; and the path starts with the rule's
            // prefix.
            if (isHttp && !rule.httpAllowed || !url.getScheme().equals("http") && !url.getScheme().equals("https")
                    || !url.getAuthority().equals(rule.authority) || !url.getPath().startsWith(prefix)) {
                handler = null;
            } else {
                handler = rule.handler;
            }
            if (handler != null) {
                // String.replaceFirst removes the first match of the prefix, which it reads as a
                // regular expression; prefix /assets/ turns /assets/app.js into app.js.
                String path = url.getPath().replaceFirst(prefix, "");
                try {
                    AssetHelper opener = handler.helper;
                    // a single leading slash is dropped before opening the asset
                    String assetPath;
                    // A path that is only "/" keeps its slash because of the length check.
                    if (path.length() > 1 && path.charAt(0) == '/') {
                        assetPath = path.substring(1);
                    } else {
                        assetPath = path;
                    }
                    InputStream stream = opener.context.getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
                    // .svgz assets are gzip-compressed SVG, so they are decompressed while
                    // streaming. The MIME type is derived from the path before the slash is
                    // stripped.
                    InputStream body = assetPath.endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
                    String mimeType = AssetHelper.mimeTypeFor(path);
                    return new WebResourceResponse(mimeType, null, body);
                } catch (IOException e) {
                    Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
                    // Returning this response ends the search, so a failed asset is not tried
                    // against later rules or loaded by the WebView itself.
                    return new WebResourceResponse(null, null, null);
                }
            }
        }
        // No rule matched; returning null lets the WebView load the request itself.
        return null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        // Returning true cancels each navigation this callback is asked about, so the page stays
        // where it is.
        return true;
    }
}
