package routes;

import assets.AssetHelper;

/** Serves a matched path from the app's bundled assets through its helper. */
public final class AssetsPathHandler {
    public AssetHelper helper;
}
