/*
 * Gives an asset path's MIME type from a fixed table of web page, script, style, image, font,
 * audio and text extensions. Other extensions fall back to the platform's guess, and then to
 * "text/plain". mimeTypeFor is static and does not use the context field.
 */
package assets;

import android.content.Context;

import java.net.URLConnection;
import java.util.Locale;

/** Opens the app's bundled assets for the asset loader (loader.AssetLoader) and names their MIME types. */
public final class AssetHelper {
    public Context context;

    /** The MIME type of an asset path from its extension; "text/plain" when unknown. */
    public static String mimeTypeFor(String path) {
        int dot = path.lastIndexOf('.');
        // The extension is whatever follows the last dot, lower-cased with Locale.ROOT, so
        // "Logo.PNG" gives "png". A path with no dot gives "", which goes to the default branch.
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html":
            case "htm":
                return "text/html";
            case "js":
            case "mjs":
                return "text/javascript";
            case "css":
                return "text/css";
            case "json":
                return "application/json";
            case "svg":
            case "svgz":
                return "image/svg+xml";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "ico":
                return "image/x-icon";
            case "woff":
                return "font/woff";
            case "woff2":
                return "font/woff2";
            case "ttf":
                return "font/ttf";
            case "otf":
                return "font/otf";
            case "wasm":
                return "application/wasm";
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "txt":
                return "text/plain";
            default:
                // URLConnection.guessContentTypeFromName looks the name up in the platform's file
                // name map. A null result becomes "text/plain".
                String guessed = URLConnection.guessContentTypeFromName(path);
                return guessed == null ? "text/plain" : guessed;
        }
    }
}
