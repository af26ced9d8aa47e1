// Stand-in for the called members of Google's maps API (com.google.android.gms.maps.model), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * Where a tile overlay gets its tiles.
 */
public interface TileProvider {
}
