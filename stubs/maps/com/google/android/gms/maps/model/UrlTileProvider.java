// Stand-in for the called members of Google's maps API (com.google.android.gms.maps.model), written from the app's calls.
package com.google.android.gms.maps.model;

import java.io.IOException;
import java.io.InputStream;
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

    /**
     * Fetches the tile from its URL; no URL, an error status or a failed fetch give NO_TILE.
     */
    @Override
    public final Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        if (url == null) {
            return NO_TILE;
        }
        try (InputStream in = url.openStream()) {
            return new Tile(mWidth, mHeight, in.readAllBytes());
        } catch (IOException e) {
            return NO_TILE;
        }
    }
}
