package routes;

/**
 * One prefix rule of the asset loader: https requests to the app's asset authority whose path starts
 * with pathPrefix go to handler. Plain http is not allowed.
 */
public final class PathMatcher {
    public static final String DEFAULT_AUTHORITY = "appassets.androidplatform.net";

    public final String authority;
    public final String pathPrefix;
    public final boolean httpAllowed;
    public final AssetsPathHandler handler;

    public PathMatcher(String pathPrefix, AssetsPathHandler handler) {
        this.authority = DEFAULT_AUTHORITY;
        this.pathPrefix = pathPrefix;
        this.httpAllowed = false;
        this.handler = handler;
    }
}
