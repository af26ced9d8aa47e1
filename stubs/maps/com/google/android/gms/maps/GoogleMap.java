// Stand-in for the called members of Google's maps API (com.google.android.gms.maps), written from the app's calls.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link SupportMapFragment}. It draws nothing: it keeps its markers, tile overlays,
 * camera position, settings and listeners.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    /**
     * Told when a marker is tapped; returning true consumes the tap.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * Told after the camera moves.
     */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * Told when the map is tapped where there is no marker.
     */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    final List<Marker> mMarkers = new ArrayList<Marker>();
    final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    // TODO(maps): dispatch taps on the placeholder view to these listeners (a tap on a marker to
    // the marker click listener, elsewhere to the map click listener).
    OnMarkerClickListener mOnMarkerClickListener;
    OnMapClickListener mOnMapClickListener;
    OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap(View view) {
        mView = view;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Removes every marker and tile overlay.
     */
    public void clear() {
        mMarkers.clear();
        mTileOverlays.clear();
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        mTileOverlays.add(overlay);
        return overlay;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.apply(mCameraPosition, mView.getWidth(), mView.getHeight());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCameraPosition = new CameraPosition(position.target, zoom);
        // TODO(maps): tell the camera change listener, and fetch the visible tiles of each
        // visible tile overlay from its provider.
    }

    /**
     * The stand-in does not animate: the camera moves at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }
}
