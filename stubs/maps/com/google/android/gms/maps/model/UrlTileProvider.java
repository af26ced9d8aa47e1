// Stand-in for the called members of Google's maps API (com.google.android.gms.maps.model), written from the app's calls.
package com.google.android.gms.maps.model;

import java.net.URL;

/**
 * A tile provider whose tiles are fetched from the URL given for each tile.
 */
public abstract class UrlTileProvider implements TileProvider {
    final int mWidth;
    final int mHeight;

    public UrlTileProvider(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
