// Stand-in for the called members of Google's maps API (com.google.android.gms.maps), written from the app's calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, made by {@link CameraUpdateFactory}, that gives the position it leads to from
 * the current one on a map of the given size in pixels.
 */
public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int widthPx, int heightPx);
}
