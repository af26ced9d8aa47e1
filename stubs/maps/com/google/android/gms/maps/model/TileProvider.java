// Stand-in for the called members of Google's maps API (com.google.android.gms.maps.model), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * Where a tile overlay gets its tiles.
 */
public interface TileProvider {
    /** What a provider gives where it has no tile. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /**
     * The tile at column x and row y of the given zoom, where zoom z has 2^z columns and rows
     * from the north-west corner; called by the map off the main thread.
     */
    Tile getTile(int x, int y, int zoom);
}
