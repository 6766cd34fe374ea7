/*
 * Serves WebView requests from three sources. "/__file" serves a file named by its "p" query only
 * when it sits under the files or cache root. "/__play" serves a file looked up by token in the
 * activity's playTokens. Every other path is matched against the mounts and read from bundled
 * assets. File responses carry a content type from the extension and honour single "bytes=" Range
 * headers, so media elements can seek. Checked exceptions from I/O or canonicalisation are
 * rethrown unchecked rather than turned into error responses.
 */
package app.audio;

import kotlin.text.Regex;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;


public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;
    /**
     * Holds the list of asset mounts, read from its f field. Each mount carries an http flag, an
     * authority, a path prefix and a handler.
     */
    public final N0.c_2 mounts;

    public AssetWebViewClient(final MainActivity activity, final N0.c_2 mounts) {
        super();
        this.activity = activity;
        this.mounts = mounts;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        // Returning true stops the WebView from navigating to any URL the page tries to open.
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        try {
            String path = request.getUrl().getPath();
            if (path == null) {
                path = "";
            }
            File file = null;
            // Only the path is compared here, so "/__file" and "/__play" are handled on any host
            // and scheme.
            if (!path.equals("/__file") && !path.equals("/__play")) {
                // Other paths are served from the bundled assets.
                final Uri url = request.getUrl();
                WebResourceResponse response = null;
                // Mounts are tried in list order, and the first one that matches answers the
                // request.
                for (final P.b_2 mount : (List<P.b_2>) this.mounts.f) {
                    final boolean isHttp = url.getScheme().equals("http");
                    final String prefix = mount.c;
                    P.a_2 handler;
                    // A mount matches only when the scheme is https, or http with the mount's http
                    // flag set, and the authority equals the mount's and the path starts with its
                    // prefix.
                    if (isHttp && !mount.a || !url.getScheme().equals("http") && !url.getScheme().equals("https")
                            || !url.getAuthority().equals(mount.b) || !url.getPath().startsWith(prefix)) {
                        handler = null;
                    } else {
                        handler = mount.d;
                    }
                    if (handler == null) {
                        continue;
                    }
                    // The prefix is removed once. For example, prefix "/assets" on
                    // "/assets/www/a.png" leaves "/www/a.png", and the step below drops the slash
                    // to give "www/a.png".
                    final String assetPath = url.getPath().replaceFirst(prefix, "");
                    try {
                        final Q.a_2 assets = handler.a;
                        String name;
                        // A bare "/" keeps its slash, because only longer paths are trimmed.
                        if (assetPath.length() > 1 && assetPath.charAt(0) == '/') {
                            name = assetPath.substring(1);
                        } else {
                            name = assetPath;
                        }
                        final InputStream stream = assets.a.getAssets().open(name, 2);
                        // A ".svgz" asset is gunzipped on the fly, so the page receives plain SVG
                        // bytes.
                        final InputStream body = name.endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
                        final String mimeType = Q.a_2.c(assetPath);
                        response = new WebResourceResponse(mimeType, null, body);
                    } catch (IOException e) {
                        Log.e("WebViewAssetLoader", "Error opening asset path: " + assetPath, e);
                        // A missing or unreadable asset still gives a response, with no type and
                        // no body, so the WebView does not look for it elsewhere.
                        response = new WebResourceResponse(null, null, null);
                    }
                    break;
                }
                // When no mount matches, the response is null and the WebView loads the URL
                // itself.
                return response;
            }
            final MainActivity activity = this.activity;
            if (path.equals("/__file")) {
                // Only files inside the app's files or cache directory are served.
                final String pathParameter = request.getUrl().getQueryParameter("p");
                if (pathParameter != null) {
                    final File requested = new File(pathParameter);
                    // Comparing canonical paths lets "..", and symlinks that resolve outside, fall
                    // away before the root check.
                    final String canonicalPath = requested.getCanonicalPath();
                    final String filesRoot = activity.getFilesDir().getCanonicalPath();
                    if (r1.q_2.i(canonicalPath, filesRoot)) {
                        file = requested;
                    } else {
                        // The cache root is tried only when the files-root check does not accept
                        // the path.
                        final String requestedPath = requested.getCanonicalPath();
                        final String cacheRoot = activity.getCacheDir().getCanonicalPath();
                        if (r1.q_2.i(requestedPath, cacheRoot)) {
                            file = requested;
                        }
                    }
                }
            } else {
                final HashMap playTokens = activity.playTokens;
                final String token = request.getUrl().getQueryParameter("t");
                // A request with no "t" looks up the empty-string key.
                file = (File) playTokens.get(token == null ? "" : token);
            }
            // A missing parameter, a path outside both roots, an unknown token or a deleted file
            // all end in the 404 below.
            if (file != null && file.exists()) {
                // The extension is lower-cased in the root locale, so "Song.MP3" maps to
                // audio/mpeg and unknown extensions fall back to octet-stream.
                final String extension = f1.l_2.e(file).toLowerCase(Locale.ROOT);
                String contentType;
                switch (extension) {
                    case "jpg":
                    case "jpeg":
                        contentType = "image/jpeg";
                        break;
                    case "m4a":
                    case "m4b":
                        contentType = "audio/mp4";
                        break;
                    case "mp3":
                        contentType = "audio/mpeg";
                        break;
                    case "mp4":
                        contentType = "video/mp4";
                        break;
                    case "png":
                        contentType = "image/png";
                        break;
                    case "wav":
                        contentType = "audio/wav";
                        break;
                    case "flac":
                        contentType = "audio/flac";
                        break;
                    default:
                        contentType = "application/octet-stream";
                        break;
                }
                final long length = file.length();
                final Pattern rangePattern = Pattern.compile("bytes=(\\d*)-(\\d*)");
                String rangeHeader = request.getRequestHeaders().get("Range");
                // The header is looked up under both spellings. A missing header becomes "", which
                // cannot match the pattern and so gives a full 200 response.
                if (rangeHeader == null) {
                    rangeHeader = request.getRequestHeaders().get("range");
                    if (rangeHeader == null) {
                        rangeHeader = "";
                    }
                }
                final Matcher matcher = rangePattern.matcher(rangeHeader);
                final r1.e rangeMatch = new Regex(matcher.pattern()).find(rangeHeader, 0);
                // An empty file never gets a partial response, because every range on it would be
                // unsatisfiable.
                if (rangeMatch != null && length > 0L) {
                    // Serves the requested byte range only.
                    final Long startNumber = r1.p_2.c((String) ((r1.d_2) rangeMatch.a()).get(1));
                    // An empty start reads from byte 0, unless an end number makes it a suffix range
                    // (below).
                    long start = 0L;
                    if (startNumber != null) {
                        start = startNumber;
                    }
                    final Long endNumber = r1.p_2.c((String) ((r1.d_2) rangeMatch.a()).get(2));
                    long end;
                    if (endNumber != null) {
                        // For example, "bytes=100-" on a 1000-byte file has no end number, so end
                        // becomes 999.
                        end = endNumber;
                    } else {
                        end = length - 1L;
                    }
                    long last = length - 1L;
                    // An end past the file is clamped: "bytes=500-5000" on 1000 bytes serves
                    // 500-999.
                    if (end <= last) {
                        last = end;
                    }
                    // "bytes=-N" asks for the last N bytes: "bytes=-300" on a 1000-byte file becomes
                    // 700-999, and a suffix longer than the file starts at 0.
                    if (((String) ((r1.d_2) rangeMatch.a()).get(1)).isEmpty() && endNumber != null) {
                        start = Math.max(0L, length - endNumber);
                        last = length - 1L;
                    }
                    // A start past the file or past the end cannot be served.
                    if (start >= length || start > last) {
                        return new WebResourceResponse(contentType, null, 416, "Range Not Satisfiable",
                                a1.s.b(new Z0.a_2[]{new Z0.a_2("Content-Range", "bytes */" + length)}),
                                new ByteArrayInputStream(new byte[0]));
                    }
                    // The range is streamed from the file, not read into memory.
                    final FileInputStream stream = new FileInputStream(file);
                    // Moving the channel position also moves the stream's read position, so
                    // reading starts at byte start.
                    stream.getChannel().position(start);
                    // Both ends are inclusive: 100-999 gives 900 bytes, which is also the
                    // Content-Length.
                    final long count = last - start + 1L;
                    final Map headers = a1.s.b(new Z0.a_2[]{
                            new Z0.a_2("Content-Range", "bytes " + start + '-' + last + '/' + length),
                            new Z0.a_2("Accept-Ranges", "bytes"),
                            new Z0.a_2("Content-Length", String.valueOf(count))});
                    return new WebResourceResponse(contentType, null, 206, "Partial Content", headers,
                            new LimitedInputStream(stream, count));
                }
                final Map map = a1.s.b(new Z0.a_2[]{
                        new Z0.a_2("Accept-Ranges", "bytes"),
                        new Z0.a_2("Content-Length", String.valueOf(length))});
                // Without a usable range, the whole file is streamed with Accept-Ranges, so the
                // client knows it may seek later.
                return new WebResourceResponse(contentType, null, 200, "OK", map, new FileInputStream(file));
            }
            // Not-found replies carry an empty header map and no body stream.
            return new WebResourceResponse("text/plain", null, 404, "Not found", (Map) a1.q_2.b, null);
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the method as the original throwable.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable is thrown unchanged and no wrapper
        // is added.
        throw (T) thrown;
    }
}
