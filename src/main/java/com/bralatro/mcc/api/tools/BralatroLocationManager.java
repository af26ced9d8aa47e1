package com.bralatro.mcc.api.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a location refresh on the platform LocationManager and reports each fix, provider changes
 * and the end of the refresh duration to its listener, on the main thread.
 *
 * Refresh modes: 1 GPS only, 2 network only, 3 GPS and network with a slower update rate (for a
 * continuous background refresh). Providers that are missing or not permitted are skipped.
 */
public class BralatroLocationManager {

    private static final int MODE_GPS = 1;
    private static final int MODE_NETWORK = 2;
    private static final int MODE_GPS_AND_NETWORK = 3;

    /**
     * Update rate of modes 1 and 2: as often as the provider delivers
     */
    private static final long REFRESH_MIN_TIME = 1000L;
    /**
     * Update rate of mode 3: at most every 10 s and only after moving 10 m
     */
    private static final long BACKGROUND_MIN_TIME = 10 * 1000L;
    private static final float BACKGROUND_MIN_DISTANCE = 10f;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BralatroLocationManagerListener mListener = null;
    private volatile boolean mRefreshing = false;
    /** Each requested provider's state as last seen; a registration repeats it, which is no change. */
    private final Map<String, Boolean> mProviderStates = new HashMap<String, Boolean>();

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BralatroLocationManagerListener listener = mListener;
            if (mRefreshing && listener != null && location != null) {
                listener.locationManagerLocationUpdated(BralatroLocationManager.this, location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            providerStateChanged(provider, true);
        }

        @Override
        public void onProviderDisabled(String provider) {
            providerStateChanged(provider, false);
        }
    };

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRefreshing) {
                stopLocationRefresh();
                BralatroLocationManagerListener listener = mListener;
                if (listener != null) {
                    listener.locationManagerTimedOut(BralatroLocationManager.this);
                }
            }
        }
    };

    public BralatroLocationManager(Context context) {
        mContext = context;
    }

    public void setListener(BralatroLocationManagerListener listener) {
        mListener = listener;
    }

    /**
     * Starts a refresh, replacing one that is running.
     *
     * @param duration how long to refresh (milliseconds) before the listener is told it timed
     *                 out; 0 or less refreshes until stopLocationRefresh
     * @param mode     1 GPS, 2 network, 3 GPS and network in the background
     */
    public synchronized void refreshLocation(long duration, int mode) {
        stopLocationRefresh();

        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            BralatroTools.logWarning(getClass().getName(), "No location service");
            return;
        }

        List<String> providers = new ArrayList<String>();
        if (mode == MODE_GPS || mode == MODE_GPS_AND_NETWORK) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (mode == MODE_NETWORK || mode == MODE_GPS_AND_NETWORK) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        long minTime = mode == MODE_GPS_AND_NETWORK ? BACKGROUND_MIN_TIME : REFRESH_MIN_TIME;
        float minDistance = mode == MODE_GPS_AND_NETWORK ? BACKGROUND_MIN_DISTANCE : 0f;

        List<String> available = lm.getAllProviders();
        for (String provider : providers) {
            if (available == null || !available.contains(provider) || !hasPermission(mContext, provider)) {
                continue;
            }
            try {
                mProviderStates.put(provider, lm.isProviderEnabled(provider));
                lm.requestLocationUpdates(provider, minTime, minDistance, mLocationListener, Looper.getMainLooper());
                mRefreshing = true;
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }

        if (!mRefreshing) {
            BralatroTools.logWarning(getClass().getName(), "No usable location provider for mode " + mode);
        } else if (duration > 0) {
            mHandler.postDelayed(mTimeoutRunnable, duration);
        }
    }

    /**
     * Stops the refresh; does nothing when none is running.
     */
    public synchronized void stopLocationRefresh() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (!mRefreshing) {
            return;
        }
        mRefreshing = false;
        try {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                lm.removeUpdates(mLocationListener);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    private void providerStateChanged(String provider, boolean enabled) {
        BralatroLocationManagerListener listener = mListener;
        Boolean known = mProviderStates.put(provider, enabled);
        if (mRefreshing && listener != null && (known == null || known != enabled)) {
            listener.locationManagerProviderStateChanged(this, provider, enabled);
        }
    }

    /**
     * The newest last known fix of any permitted provider, or null when there is none.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        List<String> providers = lm.getAllProviders();
        if (providers != null) {
            for (String provider : providers) {
                if (!hasPermission(context, provider)) {
                    continue;
                }
                try {
                    Location location = lm.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (Exception e) {
                    BralatroTools.logException("BralatroLocationManager.getLastKnownLocation", e);
                }
            }
        }
        return best;
    }

    /**
     * GPS needs fine location; the other providers need coarse or fine location.
     */
    private static boolean hasPermission(Context context, String provider) {
        boolean fine = BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            return fine;
        }
        return fine || BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
