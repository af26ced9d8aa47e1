/*
 * Runs a one-off location search through the parent activity's bound MCC service, and builds the
 * standard alerts about missing location, GPS or data connections. startSearchingForLocation
 * stores the setup flags, registers a local broadcast receiver, starts a manual refresh with a
 * timeout and can show a cancelable progress dialog. The receiver sends update broadcasts to
 * locationUpdated, which reads the service's current fix and, if the flags accept it, cancels the
 * search and reports success to the listener. Timeout broadcasts cancel the search and report a
 * timeout. cancelSearchingForLocation is the single cleanup path: it stops the refresh,
 * unregisters the receiver and dismisses the dialog.
 */
package com.bralatro.megafon.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;

public class LocationHelper {

    /**
     * Bit flags for the setup argument. SETUP_STOP_AFTER_ANY_FIX is 3, which is
     * SETUP_STOP_AFTER_GOOD_FIX (1) plus SETUP_DISPLAY_PROGRESS_DIALOG (2), so it also shows the
     * progress dialog.
     */
    public static final int SETUP_NO_SETTINGS = 0;
    public static final int SETUP_STOP_AFTER_GOOD_FIX = 1;
    public static final int SETUP_DISPLAY_PROGRESS_DIALOG = 2;
    public static final int SETUP_STOP_AFTER_ANY_FIX = 3;

    private BoundFragmentActivity mParent;
    private LocationHelperListener mListener;

    private LocationBroadcastReceiver mLocationBroadcastReceiver;

    /**
     * Set when a search starts; a new search first cancels the running one so receivers and
     * dialogs are not left behind.
     */
    private boolean mIsSearchingForLocation = false;
    /**
     * Read by locationUpdated to decide whether a fix ends the search. Examples: 1 waits for a
     * good fix with no dialog; 2 shows the dialog and ends only by timeout or cancel; 3 shows the
     * dialog and ends on any fix.
     */
    private int mSearchSetup = SETUP_NO_SETTINGS;

    private AlertDialog mLocationProgressDialog;

    /**
     * 2 * 60 * 1000 = 120000 ms: a fix older than two minutes is too old for a reported problem.
     */
    private static long REPORTED_PROBLEM_LOCATION_AGE_THRESHOLD = 2 * 60 * 1000;
    /**
     * Compared with Location.getAccuracy(), which is in meters.
     */
    private static long REPORTED_PROBLEM_LOCATION_ACCURACY_THRESHOLD = 250;

    public LocationHelper(BoundFragmentActivity parent, LocationHelperListener listener) {
        mParent = parent;
        mListener = listener;
    }

    public void setListener(LocationHelperListener listener) {
        mListener = listener;
    }

    /**
     * Returns true when the service is not bound, so callers treat an unknown location as
     * acceptable; otherwise applies the age and accuracy check.
     */
    public boolean isCurrentLocationGood() {
        MccService service = mParent.getService();
        if (service != null) {
            return isLocationGoodEnoughForReportedProblem(service.getLocation());
        }
        return true;
    }

    public boolean hasLocation() {
        MccService service = mParent.getService();
        if (service != null) {
            // False when the service is unbound or has no fix yet.
            return service.getLocation() != null ? true : false;
        }
        return false;
    }

    public boolean hasDataConnection() {
        return BralatroNetworkTools.hasDataConnection(mParent);
    }

    public boolean hasMobileDataConnection() {
        // Requires an active data connection that is mobile data.
        return BralatroNetworkTools.hasDataConnection(mParent) &&
               BralatroNetworkTools.isMobileDataConnected(mParent);
    }

    /**
     * True if either network location or GPS is enabled; any exception counts as unavailable.
     */
    public boolean isLocationServiceAvailable() {
        try {
            boolean isNetworkLocationEnabled = BralatroNetworkTools.isNetworkLocationEnabled(mParent);
            boolean isGpsEnabled = BralatroNetworkTools.isGpsEnabled(mParent);
            return isNetworkLocationEnabled || isGpsEnabled;
        }
        catch (Exception e) {
            return false;
        }
    }

    public boolean isGpsAvailable() {
        try {
            return BralatroNetworkTools.isGpsEnabled(mParent);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * If the service is not bound nothing starts and the listener gets neither callback.
     */
    public void startSearchingForLocation(int setup, long timeout) {
        if (mIsSearchingForLocation) {
            cancelSearchingForLocation();
        }
        MccService service = mParent.getService();
        if (service != null) {
            // Register receiver for callbacks
            if (mLocationBroadcastReceiver == null) {
                // One receiver instance is reused across searches, so cancel can unregister it.
                mLocationBroadcastReceiver = new LocationBroadcastReceiver();
            }
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mParent);
            // Registered before the refresh starts, so a broadcast sent right away is not missed.
            lbm.registerReceiver(mLocationBroadcastReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_LOCATION_UPDATED"));
            lbm.registerReceiver(mLocationBroadcastReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_TIMED_OUT"));
            // Set search settings
            mSearchSetup = setup;
            // Start search
            mIsSearchingForLocation = true;
            // The timeout is passed through unchanged; the service sends the timed-out broadcast
            // when it expires.
            service.startManualLocationRefresh(timeout);
            // Display progress?
            if ((mSearchSetup & SETUP_DISPLAY_PROGRESS_DIALOG) != 0) {
                AlertDialog.Builder builder = UITools.buildStandardProgressAlert(mParent, R.string.progress_obtaining_location_title, R.string.progress_obtaining_location_text);
                builder.setCancelable(false);
                // Cancelling from the dialog stops the search without calling either listener
                // method.
                builder.setNegativeButton(R.string.command_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelSearchingForLocation();
                    }
                });
                mLocationProgressDialog = builder.create();
                mLocationProgressDialog.show();
            }
        }
    }

    /**
     * Safe to call with no search running: a null service skips the stop, and any exception from
     * unregistering is ignored.
     */
    public void cancelSearchingForLocation() {
        MccService service = mParent.getService();
        if (service != null) {
            service.stopManualLocationRefresh();
        }
        // Unregister receiver for callbacks
        try {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mParent);
            lbm.unregisterReceiver(mLocationBroadcastReceiver);
        }
        catch (Exception e) {}
        // Dismiss the progress dialog if there is one
        if (mLocationProgressDialog != null) {
            mLocationProgressDialog.dismiss();
        }
    }

    public void displayNoLocationAlert() {
        // Each alert below is non-cancelable, so the user must press a button to close it.
        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, R.drawable.dialog_alert_icon, R.string.error_unable_to_obtain_location_title, R.string.error_unable_to_obtain_location_text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.command_ok, null);
        builder.create().show();
    }

    public void displayNoLocationServicesAlert() {
        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, R.drawable.dialog_alert_icon, R.string.error_no_location_services_title, R.string.error_no_location_services_text);
        builder.setCancelable(false);
        // Opens the system location settings screen so the user can enable a provider.
        builder.setPositiveButton(R.string.command_location_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mParent.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.command_cancel, null);
        builder.create().show();
    }

    public void displayNoGpsAlert() {
        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, R.drawable.dialog_alert_icon, R.string.error_no_gps_title, R.string.error_no_gps_text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.command_location_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mParent.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.command_cancel, null);
        builder.create().show();
    }

    /**
     * The caller's listener runs on OK; a null listener just closes the dialog.
     */
    public void displayConnectionErrorAlert(DialogInterface.OnClickListener commandOkListener) {
        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, R.drawable.dialog_alert_icon, R.string.error_connection_error_title, R.string.error_connection_error_text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.command_ok, commandOkListener);
        builder.create().show();
    }

    public void displayNoDataConnectionPrompt() {
        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, R.drawable.dialog_alert_icon, R.string.error_no_data_connection_title, R.string.error_no_data_connection_text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.command_wifi_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starting the Wi-Fi settings screen can fail if no activity handles it; the
                // failure is ignored.
                try {
                    mParent.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }
                catch (Exception e) {
                }
            }
        });
        builder.setNegativeButton(R.string.command_cancel, null);
        builder.create().show();
    }

    public void displayNoMobileConnectionErrorAlert(DialogInterface.OnClickListener commandOkListener) {
        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, R.drawable.dialog_alert_icon, R.string.error_mobile_connection_required_title, R.string.error_mobile_connection_required_text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.command_ok, commandOkListener);
        builder.create().show();
    }

    public void displayUserLocationInstructionsAlert(DialogInterface.OnClickListener commandOkListener) {
        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, 0, R.string.set_user_location_title, R.string.set_user_location_text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.command_ok, commandOkListener);
        builder.create().show();
    }

    /**
     * Uses the service's current fix rather than data from the broadcast; the search is cancelled
     * before the listener runs, so a listener that starts a new search is not cancelled
     * afterwards.
     */
    private void locationUpdated() {
        MccService service = mParent.getService();
        if (service != null) {
            Location location = service.getLocation();
            // Any non-null fix ends the search only when all bits of SETUP_STOP_AFTER_ANY_FIX are
            // set; SETUP_STOP_AFTER_GOOD_FIX alone waits for a fix that is good enough. Without
            // SETUP_STOP_AFTER_GOOD_FIX, updates are ignored and the search runs until it times out.
            if (location != null && (mSearchSetup & SETUP_STOP_AFTER_ANY_FIX) == SETUP_STOP_AFTER_ANY_FIX) {
                cancelSearchingForLocation();
                if (mListener != null) {
                    mListener.locationSearchSuccessful(this, location);
                }
            }
            else if (isLocationGoodEnoughForReportedProblem(location) && (mSearchSetup & SETUP_STOP_AFTER_GOOD_FIX) != 0) {
                cancelSearchingForLocation();
                if (mListener != null) {
                    mListener.locationSearchSuccessful(this, location);
                }
            }
        }
    }

    private void locationTimedOut() {
        if (mListener != null) {
            // The receiver has already cancelled the search when this runs.
            mListener.locationSearchTimedOut(this);
        }
    }

    /**
     * Example: a fix 90 s old with 100 m accuracy passes (90000 <= 120000, 100 <= 250); 300 m
     * accuracy fails. Null or an exception gives false.
     */
    private boolean isLocationGoodEnoughForReportedProblem(Location location) {
        try {
            long now = BralatroTools.currentTimeMillis();
            if (location != null &&
                    (now - location.getTime()) <= REPORTED_PROBLEM_LOCATION_AGE_THRESHOLD &&
                    location.getAccuracy() <= REPORTED_PROBLEM_LOCATION_ACCURACY_THRESHOLD) {
                return true;
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    private class LocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two actions registered in startSearchingForLocation reach this receiver.
            if (action.equals("com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_LOCATION_UPDATED")) {
                locationUpdated();
            }
            else if (action.equals("com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_TIMED_OUT")) {
                cancelSearchingForLocation();
                locationTimedOut();
            }
        }
    };

}
