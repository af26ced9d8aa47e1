// Stand-in for the called members of Google's maps API (com.google.android.gms.maps.model), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * A layer of tiles on a map, drawn from its provider while visible.
 */
public final class TileOverlay {
    final TileProvider mTileProvider;
    final float mTransparency;
    boolean mVisible = true;

    public TileOverlay(TileOverlayOptions options) {
        mTileProvider = options.mTileProvider;
        mTransparency = options.mTransparency;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
