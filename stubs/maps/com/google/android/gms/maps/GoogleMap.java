// Stand-in for the called members of Google's maps API (com.google.android.gms.maps), written from the app's calls.
package com.google.android.gms.maps;

import android.view.MotionEvent;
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
 * camera position and listeners, has its visible overlays fetch the tile under the
 * camera, and takes the user's taps on the placeholder view (or from {@link #tap}).
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;
    /** How far from a marker's point, in dp, a tap still hits the marker. */
    private static final float TOUCH_RADIUS_DP = 24;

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
    OnMarkerClickListener mOnMarkerClickListener;
    OnMapClickListener mOnMapClickListener;
    OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap(View view) {
        mView = view;
        // A touch taps the map where it lifts; a click with no point (Host.tap) taps the centre.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tap(fromScreen(event.getX(), event.getY()));
                }
                return true;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tap(mCameraPosition.target);
            }
        });
    }

    /** The stand-in draws no map, so the type is not kept. */
    public void setMapType(int type) {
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
        TileOverlay overlay = new TileOverlay(this, options);
        mTileOverlays.add(overlay);
        overlay.fetchTileUnder(mCameraPosition);
        return overlay;
    }

    /**
     * The markers on the map, the last added on top; what the user would see of them.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    /**
     * Plays the user's tap at this point: on a marker there (the topmost within the touch radius)
     * it goes to the marker click listener, and unless that consumes it the camera centres on the
     * marker; anywhere else it goes to the map click listener.
     */
    public void tap(LatLng point) {
        double[] tapped = toWorldPixels(point);
        double radius = TOUCH_RADIUS_DP * mView.getResources().getDisplayMetrics().density;
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            double[] at = toWorldPixels(marker.getPosition());
            if (Math.hypot(at[0] - tapped[0], at[1] - tapped[1]) <= radius) {
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }

    /** Pixels across the whole world (Web Mercator) at the current zoom. */
    private double worldSize() {
        return 256 * Math.pow(2, mCameraPosition.zoom) * mView.getResources().getDisplayMetrics().density;
    }

    /** The point's place in pixels on the whole world's map, from its north-west corner. */
    private double[] toWorldPixels(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return new double[] {(point.longitude + 180) / 360 * worldSize(),
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize()};
    }

    /** The point under this pixel of the view, whose centre is the camera's target. */
    private LatLng fromScreen(float x, float y) {
        double[] centre = toWorldPixels(mCameraPosition.target);
        double worldX = centre[0] + x - mView.getWidth() / 2.0;
        double worldY = centre[1] + y - mView.getHeight() / 2.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize()))));
        return new LatLng(latitude, worldX / worldSize() * 360 - 180);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.apply(mCameraPosition, mView.getWidth(), mView.getHeight());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCameraPosition = new CameraPosition(position.target, zoom);
        for (TileOverlay overlay : new ArrayList<TileOverlay>(mTileOverlays)) {
            overlay.fetchTileUnder(mCameraPosition);
        }
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }

    /**
     * The stand-in does not animate: the camera moves at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }
}
