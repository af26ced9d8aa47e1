// Stand-in for the called members of Google's maps API (com.google.android.gms.maps), written from the app's calls.
package com.google.android.gms.maps;

/**
 * Told once the map of a {@link SupportMapFragment} can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
