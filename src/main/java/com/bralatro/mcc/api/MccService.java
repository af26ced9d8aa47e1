package com.bralatro.mcc.api;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueue;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

/**
 * The background service that collects the phone's network state and events, queues them and
 * sends them to the server. Activities and fragments bind it through {@link LocalBinder}; the
 * manifest's meta-data of this component hold its settings (MccServiceSettings.updateSettings).
 */
public class MccService extends Service {

	private static final String TAG = "MccService";

	/** Local broadcast: a fix arrived during a manual location refresh. */
	public static final String MANUAL_LOCATION_REFRESH_LOCATION_UPDATED = "com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_LOCATION_UPDATED";
	/** Local broadcast: a manual location refresh ran out of time. */
	public static final String MANUAL_LOCATION_REFRESH_TIMED_OUT = "com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_TIMED_OUT";
	/** Local broadcast with the new fix in the extra "location". */
	public static final String LOCATION_CHANGED_ACTION = "com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION";
	/** Local broadcast: the reported problems changed (new operator messages or ticket states). */
	public static final String REPORTED_PROBLEMS_UPDATED_ACTION = "com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION";
	/** Local broadcast: the location changed while a route is recorded. */
	public static final String ROUTE_TRACKER_LOCATION_UPDATED = "com.bralatro.mcc.api.MccService.ROUTE_TRACKER_LOCATION_UPDATED";
	/** Local broadcast: the SIM card differs from the one last seen. */
	public static final String SIM_CARD_CHANGED_ACTION = "com.bralatro.mcc.api.MccService.SIM_CARD_CHANGED_ACTION";
	/** Global broadcast: a send of the queued data finished. */
	public static final String HTTP_SENDER_FINISHED = "com.bralatro.mcc.api.MccService.HTTP_SENDER_FINISHED";

	/** Start-intent extra (Intent): what a tap on the ongoing notification opens. */
	public static final String NOTIFICATION_INTENT_EXTRA = "com.bralatro.mcc.api.NOTIFICATION_INTENT_EXTRA";
	/** Start-intent extra (String): the notification's title. */
	public static final String NOTIFICATION_TITLE_EXTRA = "com.bralatro.mcc.api.NOTIFICATION_TITLE_EXTRA";
	/** Start-intent extra (String): the notification's text. */
	public static final String NOTIFICATION_TEXT_EXTRA = "com.bralatro.mcc.api.NOTIFICATION_TEXT_EXTRA";
	/** Start-intent extra (int): the notification's drawable resource. */
	public static final String NOTIFICATION_ICON_RESOURCE_EXTRA = "com.bralatro.mcc.api.NOTIFICATION_ICON_RESOURCE_EXTRA";
	/** Start-intent extra (int): the notification's Notification.PRIORITY_* value. */
	public static final String NOTIFICATION_PRIORITY_EXTRA = "com.bralatro.mcc.api.NOTIFICATION_PRIORITY_EXTRA";

	/**
	 * Hands the running service to a client in the same process.
	 */
	public class LocalBinder extends Binder {
		public MccService getService() {
			return MccService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	private DataCollector mDataCollector;
	private AlertCollector mAlertCollector;
	private CallCollector mCallCollector;
	private RouteTrackerManager mRouteTrackerManager;

	@Override
	public void onCreate() {
		super.onCreate();
		MccServiceSettings.updateSettings(this);
		AppContext.setApplicationContext(getApplicationContext());

		mDataCollector = new DataCollector(this);
		mAlertCollector = new AlertCollector();
		mCallCollector = new CallCollector();
		mRouteTrackerManager = new RouteTrackerManager(this);
		// TODO(service): the REINITIALISE_SERVICE_ACTION and REMOTE_SETTINGS_UPDATED_ACTION receivers
		// TODO(background): HeartbeatScheduler, SessionMonitor and the uncaught exception handler
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// TODO(service): the ongoing notification from the NOTIFICATION_*_EXTRA extras
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public DataCollector getDataCollector() {
		return mDataCollector;
	}

	/**
	 * May be null.
	 */
	public AlertCollector getAlertCollector() {
		return mAlertCollector;
	}

	/**
	 * May be null.
	 */
	public CallCollector getCallCollector() {
		return mCallCollector;
	}

	public RouteTrackerManager getRouteTrackerManager() {
		return mRouteTrackerManager;
	}

	/**
	 * The live state; read it, don't change it.
	 */
	public DataCollection getCurrentState() {
		return mDataCollector.getCurrentState();
	}

	/**
	 * A new, independent copy of the current state with its own uid and timestamp.
	 */
	public DataCollection getCurrentStateSnapshot() {
		return mDataCollector.getCurrentStateSnapshot();
	}

	/**
	 * The best known fix, or null.
	 */
	public Location getLocation() {
		return mDataCollector.getLocation();
	}

	/**
	 * Sends the queued data in the background and returns at once.
	 */
	public void sendData() {
		// TODO(service): POST the event queue, the problem messages and the routes, then HTTP_SENDER_FINISHED
		BralatroTools.log(TAG, "sendData: not sending yet");
		RouteTrackerQueue.getInstance(this).send(this);
	}

	/**
	 * Flushes the queue every intervalMs while an activity is in the foreground.
	 */
	public void scheduleFrequentQueueFlush(long intervalMs) {
		// TODO(service): repeating sendData every intervalMs
	}

	/**
	 * Goes back to flushing the queue at the normal interval.
	 */
	public void scheduleNormalQueueFlush() {
		// TODO(service): repeating sendData at MccServiceSettings.getDataSendingIntervalDefault
	}

	/**
	 * Schedules the next check of the remote settings.
	 */
	public void scheduleSettingsRefresh() {
		// TODO(remote-settings): MccServiceRemoteSettingsHttpIntentService at its next scheduled check time
	}

	/**
	 * True if the SIM card differs from the one the service saw last.
	 */
	public boolean hasSimChanged() {
		// TODO(service): compare with the stored SIM identity and send SIM_CARD_CHANGED_ACTION
		return false;
	}

	/**
	 * Looks for a fix until stopped or timeoutMs has passed (0: no time limit), sending
	 * MANUAL_LOCATION_REFRESH_LOCATION_UPDATED on each fix and MANUAL_LOCATION_REFRESH_TIMED_OUT at
	 * the end.
	 */
	public void startManualLocationRefresh(long timeoutMs) {
		// TODO(service): location updates through BralatroLocationManager
	}

	public void stopManualLocationRefresh() {
		// TODO(service): stop the manual location refresh
	}

	/**
	 * Rebuilds the ongoing notification. The callers pass "0" for the last two; what they carry is
	 * not known from them.
	 */
	public void setupServiceNotification(Intent contentIntent, String title, String text, int iconResourceId, int priority, String number, String info) {
		// TODO(service): keep the notification's content for refreshServiceNotification
	}

	public void refreshServiceNotification(boolean show) {
		// TODO(service): show the notification set up by setupServiceNotification
	}

	/**
	 * Updates the network state and scan results.
	 */
	public void pingService() {
		// TODO(service): the full refresh (scans too)
		mDataCollector.refresh();
	}
}
