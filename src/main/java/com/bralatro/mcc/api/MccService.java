package com.bralatro.mcc.api;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.heartbeat.HeartbeatScheduler;
import com.bralatro.mcc.api.queue.AlertQueue;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.queue.EventQueueString;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpIntentService;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueue;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueue;
import com.bralatro.mcc.api.sessionmonitor.SessionMonitor;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroUncaughtExceptionHandler;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

	/** Global broadcast (with the extra "package_name"): the settings were checked; re-read them. */
	private static final String REINITIALISE_SERVICE_ACTION = "com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION";
	/** Global broadcast (with the extra "package_name"): the settings changed; re-read them. */
	private static final String REMOTE_SETTINGS_UPDATED_ACTION = "com.bralatro.mcc.api.REMOTE_SETTINGS_UPDATED_ACTION";
	/** The queue flush alarm's broadcast. */
	private static final String QUEUE_FLUSH_ACTION = "com.bralatro.mcc.api.MccService.QUEUE_FLUSH_ACTION";
	/** Key of the SIM's IMSI last seen, in the library's shared preferences (MccServiceSettings.getImsi reads it). */
	private static final String SIM_IMSI_KEY = "imsi";

	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL_ID = "mcc_service";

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
	private HeartbeatScheduler mHeartbeatScheduler;
	private SessionMonitor mSessionMonitor;
	private Thread.UncaughtExceptionHandler mPreviousUncaughtExceptionHandler;
	private BralatroUncaughtExceptionHandler mUncaughtExceptionHandler;

	/** Sends one batch of queued data at a time, off the main thread. */
	private final ExecutorService mSender = Executors.newSingleThreadExecutor();
	private PendingIntent mQueueFlushIntent;
	private boolean mFrequentQueueFlush = false;
	private BralatroLocationManager mManualLocationManager;

	private Intent mNotificationIntent;
	private String mNotificationTitle;
	private String mNotificationText;
	private int mNotificationIconResourceId;
	private int mNotificationPriority;
	private String mNotificationNumber;
	private String mNotificationInfo;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String packageName = intent.getStringExtra("package_name");
			if (QUEUE_FLUSH_ACTION.equals(intent.getAction())) {
				sendData();
				// A settings check that is due (its alarm went by without one) runs with the flush.
				if (MccServiceRemoteSettingsHttpIntentService.isNextScheduledCheckDue(context)) {
					startService(new Intent(context, MccServiceRemoteSettingsHttpIntentService.class)
							.putExtra(MccServiceRemoteSettingsHttpIntentService.IS_SCHEDULED_SETTINGS_CHECK_EXTRA, true));
				}
			} else if (packageName == null || packageName.equals(getPackageName())) {
				reinitialise();
			}
		}
	};

	private final BralatroLocationManagerListener mManualLocationListener = new BralatroLocationManagerListener() {
		@Override
		public void locationManagerLocationUpdated(BralatroLocationManager locationManager, Location location) {
			mDataCollector.callbackLocationChanged(location);
			LocalBroadcastManager.getInstance(MccService.this).sendBroadcast(new Intent(MANUAL_LOCATION_REFRESH_LOCATION_UPDATED));
		}

		@Override
		public void locationManagerProviderStateChanged(BralatroLocationManager locationManager, String provider, boolean isProviderEnabled) {
		}

		@Override
		public void locationManagerTimedOut(BralatroLocationManager locationManager) {
			LocalBroadcastManager.getInstance(MccService.this).sendBroadcast(new Intent(MANUAL_LOCATION_REFRESH_TIMED_OUT));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		MccServiceSettings.updateSettings(this);
		AppContext.setApplicationContext(getApplicationContext());

		mDataCollector = new DataCollector(this);
		mAlertCollector = new AlertCollector(this);
		mCallCollector = new CallCollector(this);
		mRouteTrackerManager = new RouteTrackerManager(this);

		IntentFilter filter = new IntentFilter(QUEUE_FLUSH_ACTION);
		filter.addAction(REINITIALISE_SERVICE_ACTION);
		filter.addAction(REMOTE_SETTINGS_UPDATED_ACTION);
		registerReceiver(mReceiver, filter);
		mQueueFlushIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(QUEUE_FLUSH_ACTION).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
		scheduleNormalQueueFlush();
		scheduleSettingsRefresh();
		installUncaughtExceptionHandler();
		startBackgroundJobs();
	}

	/**
	 * Appends uncaught exceptions to MCC/MCC_UncaughtExceptions.log, then hands them on to the
	 * handler that was in place.
	 */
	private void installUncaughtExceptionHandler() {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous != null && !(previous instanceof BralatroUncaughtExceptionHandler)) {
			mPreviousUncaughtExceptionHandler = previous;
			mUncaughtExceptionHandler = new BralatroUncaughtExceptionHandler(previous, "MCC", "MCC_UncaughtExceptions.log", getApplicationContext());
			Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
		}
	}

	/**
	 * (Re)starts the heartbeat and the data session monitor as the current settings allow; call it
	 * again when the settings change.
	 */
	private void startBackgroundJobs() {
		stopBackgroundJobs();
		if (MccServiceSettings.getHeartbeatSchedulerEnabled(this) && HeartbeatScheduler.Companion.hasRequiredPermissions(this)) {
			mHeartbeatScheduler = new HeartbeatScheduler(this);
			mHeartbeatScheduler.rescheduleHeartbeat();
		}
		if (MccServiceSettings.isDataSessionMonitorEnabled(this)) {
			mSessionMonitor = new SessionMonitor(this);
		}
	}

	private void stopBackgroundJobs() {
		if (mHeartbeatScheduler != null) {
			mHeartbeatScheduler.shutdown();
			mHeartbeatScheduler = null;
		}
		if (mSessionMonitor != null) {
			mSessionMonitor.shutdown();
			mSessionMonitor = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra(NOTIFICATION_TITLE_EXTRA)) {
			setupServiceNotification((Intent) intent.getParcelableExtra(NOTIFICATION_INTENT_EXTRA),
					intent.getStringExtra(NOTIFICATION_TITLE_EXTRA),
					intent.getStringExtra(NOTIFICATION_TEXT_EXTRA),
					intent.getIntExtra(NOTIFICATION_ICON_RESOURCE_EXTRA, 0),
					intent.getIntExtra(NOTIFICATION_PRIORITY_EXTRA, Notification.PRIORITY_DEFAULT), "0", "0");
			refreshServiceNotification(true);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(mQueueFlushIntent);
		stopManualLocationRefresh();
		mDataCollector.shutdown();
		mAlertCollector.shutdown();
		mCallCollector.shutdown();
		mSender.shutdown();
		stopBackgroundJobs();
		if (mUncaughtExceptionHandler != null && Thread.getDefaultUncaughtExceptionHandler() == mUncaughtExceptionHandler) {
			Thread.setDefaultUncaughtExceptionHandler(mPreviousUncaughtExceptionHandler);
		}
		super.onDestroy();
	}

	/**
	 * Re-reads the settings after a settings check or change.
	 */
	private void reinitialise() {
		MccServiceSettings.updateSettings(this);
		mDataCollector.refresh();
		startBackgroundJobs();
		if (!mFrequentQueueFlush) {
			scheduleNormalQueueFlush();
		}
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
	 * The best known fix (the newest of the collected one and the providers' last known), or null.
	 */
	public Location getLocation() {
		mDataCollector.takeLastKnownLocation();
		return mDataCollector.getLocation();
	}

	/**
	 * Sends the queued data in the background and returns at once. Alerts that are complete move
	 * from the AlertQueue to the EventQueue first. Nothing is sent without a data connection that
	 * the settings allow, nor over mobile data while roaming unless they allow that. Each run ends
	 * with the HTTP_SENDER_FINISHED broadcast.
	 */
	public void sendData() {
		final Context context = this;
		if (mSender.isShutdown()) {
			return;
		}
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					AlertQueue alertQueue = AlertQueue.getInstance(context);
					EventQueue eventQueue = EventQueue.getInstance(context);
					if (alertQueue.processQueue(context, eventQueue)) {
						alertQueue.saveQueue(context);
						eventQueue.saveQueue(context);
					}
					if (maySendData(context)) {
						sendEventQueue(context);
						ReportedProblemMessageQueue.getInstance(context).send(context);
						RouteTrackerQueue.getInstance(context).send(context);
					}
				} catch (Exception e) {
					BralatroTools.logException(TAG, e);
				}
				sendBroadcast(new Intent(HTTP_SENDER_FINISHED).setPackage(getPackageName()));
			}
		});
	}

	/**
	 * Whether data may be sent now: the current connection is one the user's setting allows, and it
	 * is not mobile data while roaming unless the settings allow that.
	 */
	public static boolean maySendData(Context context) {
		boolean roamingOnMobileData = MccServiceSettings.isUserRoaming(context)
				&& !BralatroNetworkTools.isWifiConnected(context)
				&& !MccServiceSettings.getSendDataOverMobileDataWhileRoaming();
		return MccServiceSettings.isCurrentDataConnectionValid(context) && !roamingOnMobileData;
	}

	/**
	 * POSTs the queued events, a batch of at most EventQueue.MAX_SEND_EVENTS at a time, to
	 * MccServiceSettings.jsonDataCollectionUrl(), and removes each batch from the queue once the
	 * server has taken it. Blocks; call it off the main thread.
	 * @return true if the queue was sent, false if a request failed (what is left stays queued)
	 */
	public static boolean sendEventQueue(Context context) {
		EventQueue eventQueue = EventQueue.getInstance(context);
		while (!eventQueue.isEmpty()) {
			EventQueueString batch = eventQueue.toJsonEventQueueString(EventQueue.MAX_SEND_EVENTS);
			if (batch.getUids().isEmpty()) {
				break;
			}
			try {
				HttpTools.postData(context, MccServiceSettings.jsonDataCollectionUrl(),
						batch.getString().getBytes(StandardCharsets.UTF_8), batch.getContentType(), false);
			} catch (Exception e) {
				BralatroTools.logException(TAG, e);
				return false;
			}
			eventQueue.removeUids(batch.getUids());
			eventQueue.saveQueue(context);
			BralatroTools.log(TAG, "Sent " + batch.getUids().size() + " events");
		}
		return true;
	}

	/**
	 * Flushes the queue every intervalMs while an activity is in the foreground.
	 */
	public void scheduleFrequentQueueFlush(long intervalMs) {
		mFrequentQueueFlush = true;
		scheduleQueueFlush(intervalMs);
	}

	/**
	 * Goes back to flushing the queue at the normal interval.
	 */
	public void scheduleNormalQueueFlush() {
		mFrequentQueueFlush = false;
		scheduleQueueFlush(MccServiceSettings.getDataSendingIntervalDefault(this));
	}

	private void scheduleQueueFlush(long intervalMs) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(mQueueFlushIntent);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMs,
				intervalMs, mQueueFlushIntent);
	}

	/**
	 * Schedules the next check of the remote settings.
	 */
	public void scheduleSettingsRefresh() {
		Intent intent = new Intent(this, MccServiceRemoteSettingsHttpIntentService.class);
		intent.putExtra(MccServiceRemoteSettingsHttpIntentService.IS_SCHEDULED_SETTINGS_CHECK_EXTRA, true);
		// The same PendingIntent each time, so a new schedule replaces the earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				MccServiceRemoteSettingsHttpIntentService.getNextScheduledCheckTime(this), pendingIntent);
	}

	/**
	 * True if the SIM card differs from the one the service saw last.
	 */
	public boolean hasSimChanged() {
		String imsi = null;
		try {
			imsi = BralatroNetworkTools.getTelephonyManager(this).getSubscriberId();
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}
		if (imsi == null || imsi.length() == 0) {
			// No SIM, or its identity can't be read
			return false;
		}
		SharedPreferences preferences = getSharedPreferences(MccServiceSettings.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		String lastImsi = preferences.getString(SIM_IMSI_KEY, null);
		if (imsi.equals(lastImsi)) {
			return false;
		}
		preferences.edit().putString(SIM_IMSI_KEY, imsi).apply();
		if (lastImsi == null) {
			// The first SIM seen
			return false;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SIM_CARD_CHANGED_ACTION));
		return true;
	}

	/**
	 * Looks for a fix until stopped or timeoutMs has passed (0: no time limit), sending
	 * MANUAL_LOCATION_REFRESH_LOCATION_UPDATED on each fix and MANUAL_LOCATION_REFRESH_TIMED_OUT at
	 * the end.
	 */
	public void startManualLocationRefresh(long timeoutMs) {
		if (mManualLocationManager == null) {
			mManualLocationManager = new BralatroLocationManager(this);
			mManualLocationManager.setListener(mManualLocationListener);
		}
		// GPS when it is on, else the network provider
		mManualLocationManager.refreshLocation(timeoutMs, BralatroNetworkTools.isGpsEnabled(this) ? 1 : 2);
	}

	public void stopManualLocationRefresh() {
		if (mManualLocationManager != null) {
			mManualLocationManager.stopLocationRefresh();
		}
	}

	/**
	 * Rebuilds the ongoing notification. The callers pass "0" for the last two; what they carry is
	 * not known from them.
	 */
	public void setupServiceNotification(Intent contentIntent, String title, String text, int iconResourceId, int priority, String number, String info) {
		mNotificationIntent = contentIntent;
		mNotificationTitle = title;
		mNotificationText = text;
		mNotificationIconResourceId = iconResourceId;
		mNotificationPriority = priority;
		mNotificationNumber = number;
		mNotificationInfo = info;
	}

	/**
	 * Shows the ongoing notification set up by setupServiceNotification (keeping the service in the
	 * foreground), or removes it. A number other than "0" shows as the notification's number, and
	 * info other than "0" as its content info.
	 */
	public void refreshServiceNotification(boolean show) {
		if (!show || mNotificationTitle == null) {
			stopForeground(true);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, mNotificationTitle,
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(mNotificationIconResourceId != 0 ? mNotificationIconResourceId : getApplicationInfo().icon)
				.setContentTitle(mNotificationTitle)
				.setContentText(mNotificationText)
				.setPriority(mNotificationPriority)
				.setOngoing(true);
		if (mNotificationIntent != null) {
			builder.setContentIntent(PendingIntent.getActivity(this, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		try {
			if (Integer.parseInt(mNotificationNumber) != 0) {
				builder.setNumber(Integer.parseInt(mNotificationNumber));
			}
		} catch (NumberFormatException e) {
			// no number
		}
		if (mNotificationInfo != null && !mNotificationInfo.equals("0")) {
			builder.setContentInfo(mNotificationInfo);
		}
		startForeground(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Updates the network state and scan results.
	 */
	public void pingService() {
		mDataCollector.refreshWithScans();
	}
}
