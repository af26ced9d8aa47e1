package com.bralatro.mcc.api.tools;

import android.location.Location;

/**
 * Receives the results of a BralatroLocationManager, on the main thread.
 */
public interface BralatroLocationManagerListener {

    /**
     * A new fix arrived while a refresh was running.
     */
    void locationManagerLocationUpdated(BralatroLocationManager locationManager, Location location);

    /**
     * One of the refreshed providers was switched on or off.
     */
    void locationManagerProviderStateChanged(BralatroLocationManager locationManager, String provider, boolean isProviderEnabled);

    /**
     * The refresh duration ran out while the refresh was still running; the refresh has stopped.
     */
    void locationManagerTimedOut(BralatroLocationManager locationManager);
}
