// Stand-in for the called members of Google's maps API (com.google.android.gms.maps.model), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * What a tile overlay added with GoogleMap.addTileOverlay draws, and how.
 */
public final class TileOverlayOptions {
    TileProvider mTileProvider;
    float mTransparency;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions transparency(float transparency) {
        mTransparency = transparency;
        return this;
    }
}
