// Stand-in for the called members of Google's maps API (com.google.android.gms.maps.model), written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * Where a marker added with GoogleMap.addMarker stands, and its snippet; the stand-in draws no
 * marker, so its icon, anchor and title are not kept.
 */
public final class MarkerOptions {
    LatLng mPosition;
    String mSnippet;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }
}
