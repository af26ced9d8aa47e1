// Stand-in for the called members of Google's maps API (com.google.android.gms.maps.model), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * Where a tile overlay added with GoogleMap.addTileOverlay gets its tiles; the stand-in draws
 * none, so their transparency is not kept.
 */
public final class TileOverlayOptions {
    TileProvider mTileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions transparency(float transparency) {
        return this;
    }
}
