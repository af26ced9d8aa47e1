// Stand-in for the called members of Google's maps API (com.google.android.gms.maps), written from the app's calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes the camera moves that {@link GoogleMap#moveCamera} and {@link GoogleMap#animateCamera}
 * apply.
 */
public final class CameraUpdateFactory {
    /** Width and height in pixels of the whole world at zoom 0 (one 256-pixel tile). */
    private static final double WORLD_PX = 256;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx) {
                return new CameraPosition(current.target, current.zoom + amount);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx) {
                return new CameraPosition(current.target, zoom);
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx) {
                return new CameraPosition(target, current.zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx) {
                return new CameraPosition(target, zoom);
            }
        };
    }

    /**
     * Centres the bounds and takes the highest zoom at which they fit, in Web Mercator, inside
     * the map less the padding on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingPx) {
        // Google's map throws an IllegalStateException when a bounds update is applied before the
        // map has been laid out; this stub never checks and works the zoom out from whatever width
        // and height the map reports, even zero.
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx) {
                double north = mercatorY(bounds.northeast.latitude);
                double south = mercatorY(bounds.southwest.latitude);
                double east = bounds.northeast.longitude;
                double west = bounds.southwest.longitude;
                double centreLatitude = Math.toDegrees(Math.atan(Math.sinh((north + south) / 2)));
                LatLng centre = new LatLng(centreLatitude, (east + west) / 2);

                double widthFraction = (east - west) / 360;
                double heightFraction = (north - south) / (2 * Math.PI);
                double zoomX = log2((widthPx - 2 * paddingPx) / WORLD_PX / widthFraction);
                double zoomY = log2((heightPx - 2 * paddingPx) / WORLD_PX / heightFraction);
                return new CameraPosition(centre, (float) Math.min(zoomX, zoomY));
            }
        };
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
