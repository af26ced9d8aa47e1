// Stand-in for the called members of Google's maps API (com.google.android.gms.maps.model), written from the app's calls.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map, holding the position and snippet it was added with.
 */
public final class Marker {
    private final List<Marker> mMapMarkers;
    final LatLng mPosition;
    final String mSnippet;

    /**
     * @param mapMarkers the map's list of markers, which holds this one until it is removed
     */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mPosition = options.mPosition;
        mSnippet = options.mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
