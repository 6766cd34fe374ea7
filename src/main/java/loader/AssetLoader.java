package loader;

import java.util.List;

/**
 * The WebView's asset loader: its prefix rules (routes.PathMatcher) in order; app.audio.MediaWebClient
 * serves a request by the first rule that matches.
 */
public final class AssetLoader {
    public final int kind;
    public final List pathMatchers;

    public AssetLoader(int kind, List pathMatchers) {
        this.kind = kind;
        this.pathMatchers = pathMatchers;
    }
}
