/*
 * Main screen reached after launch: it starts the MCC service, shows the home fragment in a single
 * container, and feeds background location fixes to the service's data collector while the screen
 * is on. onResume asks LaunchActivity whether a roaming popup is up, and only if none is does it
 * schedule frequent queue flushes and a settings refresh, start location refresh and register a
 * screen on/off receiver. onPause reverses this by returning to normal flushing, stopping refresh
 * and unregistering the receiver. serviceConnected repeats the flush scheduling once binding
 * completes and resets registration when the SIM has changed. A manual location override is also
 * kept here for other code to set, read and clear.
 */
package com.bralatro.megafon.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.fragments.HomeScreenFragment;

public class HomeActivity extends BoundFragmentActivity implements BralatroLocationManagerListener {

    /**
     * Tag names for fragments placed in R.id.fragment_container, so a fragment can be found again
     * by tag; onCreate uses FRAGMENT_HOME and LaunchActivity uses FRAGMENT_EULA.
     */
    public static final String FRAGMENT_HOME = "home";
    public static final String FRAGMENT_MY_REPORTED_PROBLEMS = "my_reported_problems";
    public static final String FRAGMENT_MY_NETWORK_TESTS = "my_network_tests";
    public static final String FRAGMENT_RECENT_PROBLEMS = "recent_problems";
    public static final String FRAGMENT_EULA = "eula";
    public static final String FRAGMENT_REPORT_PROBLEM = "report_problem";
    public static final String FRAGMENT_REPORT_PROBLEM_MESSAGE = "report_problem_message";
    public static final String FRAGMENT_REPORT_PROBLEM_LOCATION = "report_problem_location";
    public static final String FRAGMENT_VIEW_REPORTS = "view_reports";
    public static final String FRAGMENT_PROBLEM_DISCUSSION = "problem_discussion";
    public static final String FRAGMENT_SPEEDTEST = "speedtest";
    public static final String FRAGMENT_SPEEDTEST_FLOOR_SELECTOR = "speedtest_floor";
    public static final String FRAGMENT_SPEEDTEST_PROGRESS = "speedtest_progress";
    public static final String FRAGMENT_SPEEDTEST_RESULTS = "speedtest_results";
    public static final String FRAGMENT_SPEEDTEST_MORE_RESULTS = "speedtest_more_results";
    public static final String FRAGMENT_MY_ROUTES = "my_routes";
    public static final String FRAGMENT_RECORD_ROUTE_SURVEY = "record_route_survey";
    public static final String FRAGMENT_ROUTE_SUMMARY = "route_summary";
    public static final String FRAGMENT_RECORD_BUILDING_SURVEY = "record_building_survey";
    public static final String FRAGMENT_RECORD_BUILDING_SURVEY_TEST = "record_building_survey_test";
    public static final String FRAGMENT_COVERAGE_MAP = "coverage_map";
    public static final String FRAGMENT_RECORD_NETWORK_QUALITY = "record_network_quality";
    public static final String FRAGMENT_NETWORK_QUALITY_RECORDINGS = "network_quality_recordings";
    public static final String FRAGMENT_CHECK_QUALITY_LIST = "check_quality_list";

    /**
     * Ties location refresh to the screen: screen on restarts it and screen off stops it. It is
     * registered only in onResume and removed in onPause, so it acts only while this activity is
     * in the foreground.
     */
    private BroadcastReceiver mScreenBacklightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action would throw here; the catch below swallows that and any other
                // failure.
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                    enableBackgroundLocationRefresh();
                } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                    disableBackgroundLocationRefresh();
                }
            }
            catch (Exception e) {
            }
        }
    };

    /**
     * Created on the first enableBackgroundLocationRefresh call and reused afterwards, with this
     * activity as its listener.
     */
    private BralatroLocationManager mBackgroundLocationManager;

    /**
     * Null means no override is set; it is only stored here, and nothing in this class passes it
     * to the service.
     */
    private Location mManualLocationOverride = null;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start MCC service
        Intent intent = new Intent(this, MccService.class);
        // Starting the service, rather than only binding to it, keeps it running when no activity
        // is bound.
        startService(intent);

        // Load common resources
        CommonResources.loadResources(this);

        // Set main view
        setContentView(R.layout.fragment_container);

        // Add our home screen fragment, unless the fragments shown before a recreation are
        // restored
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new HomeScreenFragment(), FRAGMENT_HOME)
                    .commit();
        }
    }

    @Override
    public void serviceConnected(MccService service) {
        super.serviceConnected(service);

        // A true result means the roaming popup is showing, so no flushing schedule or
        // registration check happens until a later call finds no popup.
        if (!LaunchActivity.displayRoamingPopup(this)) {

            // Flush the queue every 5 minutes
            service.scheduleFrequentQueueFlush(300000L);

            RegistrationManager registrationManager = RegistrationManager.getInstance(this);
            // Registration is reset only when both hold: the user is registered and the service
            // reports a changed SIM.
            if (registrationManager.isRegistered()) {
                // Reset registration if the SIM card has changed
                if (service.hasSimChanged()) {
                    registrationManager.reset(this);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the roaming popup only if this activity owns it, before the window goes away.
        LaunchActivity.dismissRoamingPopup(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The service can still be null if binding has not completed, so the call is skipped then.
        MccService service = getService();
        if (service != null) {
            service.scheduleNormalQueueFlush();
        }
        try {
            disableBackgroundLocationRefresh();
            // unregisterReceiver throws if onResume skipped registration because the roaming popup
            // was up; the catch absorbs that.
            unregisterReceiver(mScreenBacklightReceiver);
        }
        catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the roaming popup shows, none of the resume work below runs, so no location
        // refresh or screen receiver is active.
        if (!LaunchActivity.displayRoamingPopup(this)) {

            MccService service = getService();
            if (service != null) {
                // Flush the queue every 5 minutes
                service.scheduleFrequentQueueFlush(300000L);
                service.scheduleSettingsRefresh();
            }
            try {
                enableBackgroundLocationRefresh();
                // Each call adds one action filter to the same receiver; the single
                // unregisterReceiver in onPause removes both.
                registerReceiver(mScreenBacklightReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                registerReceiver(mScreenBacklightReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called from onResume, on screen on and on any provider change, so each of these restarts the
     * refresh; failures are swallowed so callers need no handling.
     */
    public void enableBackgroundLocationRefresh() {
        try {
            if (mBackgroundLocationManager == null) {
                mBackgroundLocationManager = new BralatroLocationManager(this);
                mBackgroundLocationManager.setListener(this);
            }
            mBackgroundLocationManager.refreshLocation(0L, 3);
        } catch (Exception e) {
        }
    }

    public void disableBackgroundLocationRefresh() {
        try {
            // Does nothing if refresh was never enabled, because the manager is created only on
            // enable.
            if (mBackgroundLocationManager != null) {
                mBackgroundLocationManager.stopLocationRefresh();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Makes the window pan when the soft keyboard is shown.
     */
    public void setWindowModePan() {
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        catch (Exception e) {
        }
    }

    /**
     * Counterpart of setWindowModePan: the window resizes instead of panning when the soft
     * keyboard shows.
     */
    public void setWindowModeResize() {
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        catch (Exception e) {
        }
    }

    @Override
    public void locationManagerLocationUpdated(BralatroLocationManager locationManager, Location location) {
        try {
            // getService() is null before binding; the resulting exception is caught and that fix
            // is dropped.
            getService().getDataCollector().callbackLocationChanged(location);
        } catch (Exception e) {
        }
    }

    @Override
    public void locationManagerProviderStateChanged(BralatroLocationManager locationManager, String provider, boolean isProviderEnabled) {
        // Enabling and disabling a provider both restart the refresh, so it can pick up the
        // changed provider set.
        enableBackgroundLocationRefresh();
    }

    /**
     * A timeout is ignored here; refresh resumes only on the next screen on, resume or provider
     * change.
     */
    @Override
    public void locationManagerTimedOut(BralatroLocationManager locationManager) {

    }

    /**
     * Each call replaces any previous override with a fix tagged as GPS, 1 m accuracy, zero
     * altitude, bearing and speed. Its time is stamped once here and is not refreshed later.
     */
    public void setManualLocationOverride(double latitude, double longitude) {
        mManualLocationOverride = new Location(LocationManager.GPS_PROVIDER);
        mManualLocationOverride.setLatitude(latitude);
        mManualLocationOverride.setLongitude(longitude);
        mManualLocationOverride.setAccuracy(1);
        mManualLocationOverride.setAltitude(0);
        mManualLocationOverride.setBearing(0);
        mManualLocationOverride.setSpeed(0);
        mManualLocationOverride.setTime(BralatroTools.currentTimeMillis());
    }

    /**
     * Returns null when no override was set or after clearManualLocationOverride.
     */
    public Location getManualLocationOverride() {
        return mManualLocationOverride;
    }

    public void clearManualLocationOverride() {
        mManualLocationOverride = null;
    }

}
