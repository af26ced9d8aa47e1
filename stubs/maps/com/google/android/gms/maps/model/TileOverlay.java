// Stand-in for the called members of Google's maps API (com.google.android.gms.maps.model), written from the app's calls.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A layer of tiles on a map, drawn from its provider while visible. The stand-in draws nothing:
 * while visible it asks its provider for the tile under the camera target whenever the camera
 * moves or the layer is shown, in the background as the map does, and drops what it gets.
 */
public final class TileOverlay {
    /** One background thread fetches the tiles of every overlay, in the order asked. */
    private static final ExecutorService FETCHER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "map-tiles");
        thread.setDaemon(true);
        return thread;
    });

    private final GoogleMap mMap;
    final TileProvider mTileProvider;
    boolean mVisible = true;

    /**
     * @param map the map the overlay is on, whose camera it follows
     */
    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        mMap = map;
        mTileProvider = options.mTileProvider;
    }

    public void setVisible(boolean visible) {
        boolean shown = visible && !mVisible;
        mVisible = visible;
        if (shown) {
            fetchTileUnder(mMap.getCameraPosition());
        }
    }

    /**
     * Asks the provider, in the background, for the tile under the camera's target at the
     * camera's zoom (rounded down), unless the overlay is hidden. Called by the map after each
     * camera move.
     */
    public void fetchTileUnder(CameraPosition camera) {
        if (!mVisible || mTileProvider == null) {
            return;
        }
        final int zoom = (int) Math.floor(camera.zoom);
        int tiles = 1 << zoom;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double mercatorY = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        final int x = Math.min(tiles - 1, Math.max(0, (int) Math.floor((camera.target.longitude + 180) / 360 * tiles)));
        final int y = Math.min(tiles - 1, Math.max(0, (int) Math.floor(mercatorY * tiles)));
        FETCHER.execute(() -> mTileProvider.getTile(x, y, zoom));
    }
}
