package com.bralatro.mcc.api.routetracker;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.speedtest.SpeedTestManager;
import com.bralatro.mcc.api.speedtest.SpeedTestManagerListener;
import com.bralatro.mcc.api.speedtest.SpeedTestStats;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

/**
 * Records routes for MccService, which owns one instance. A recording runs until it is stopped,
 * and can be paused and resumed in between; the paused time does not count towards the route's
 * maximum duration.
 *
 * While recording, the GPS fixes are followed: each one is announced with
 * ROUTE_TRACKER_LOCATION_UPDATED, and every point interval a point is taken where a new fix arrived
 * since the last point (trigger 0x01). Every speed test interval of recording time a speed test is
 * run, whose results make a point of their own (trigger 0x20). Each trigger only runs when the
 * setup's trigger mask holds its bit.
 */
public class RouteTrackerManager {

	/** Trigger of the points taken at the point interval. */
	private static final int TRIGGER_INTERVAL = 0x01;
	/** Trigger of the points that hold speed test results. */
	private static final int TRIGGER_SPEEDTEST = 0x20;

	private static final String ROUTE_POINT_ADDED = "com.bralatro.mcc.api.routetracker.ROUTE_POINT_ADDED";
	private static final String SPEEDTEST_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_FINISHED";
	private static final String ROUTE_FINISHED_AUTOMATICALLY = "com.bralatro.mcc.api.routetracker.ROUTE_FINISHED_AUTOMATICALLY";

	/** ms of the ping stage of a route speed test, as the app's own speed test has it. */
	private static final int SPEEDTEST_PING_DURATION = 1500;

	private final MccService mService;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private Route mRoute;
	private RouteTrackerSetup mSetup;
	private boolean mRecording;
	private boolean mPaused;
	private boolean mAddSpeedtestsAsMarkedEvents;

	private BralatroLocationManager mLocationManager;
	private Location mLocation;
	private boolean mNewLocation;

	private SpeedTestManager mSpeedTestManager;
	private boolean mSpeedTestRunning;
	/** Elapsed route time at which the next speed test is due. */
	private long mNextSpeedTestElapsed;

	private final Runnable mPointTask = new Runnable() {
		public void run() {
			pointIntervalReached();
		}
	};

	private final Runnable mSpeedTestTask = new Runnable() {
		public void run() {
			speedTestIntervalReached();
		}
	};

	private final Runnable mFinishTask = new Runnable() {
		public void run() {
			maximumDurationReached();
		}
	};

	private final BralatroLocationManagerListener mLocationListener = new BralatroLocationManagerListener() {
		public void locationManagerLocationUpdated(BralatroLocationManager locationManager, Location location) {
			locationChanged(location);
		}

		public void locationManagerProviderStateChanged(BralatroLocationManager locationManager, String provider, boolean isProviderEnabled) {
		}

		public void locationManagerTimedOut(BralatroLocationManager locationManager) {
		}
	};

	/**
	 * Hears the route speed tests; its calls come from the test's threads and are handed to the
	 * main thread.
	 */
	private final SpeedTestManagerListener mSpeedTestListener = new SpeedTestManagerListener() {
		public void setupStarted(String url) {
		}

		public void setupFinished(String url, String serverLabel, String downloadUrl, String uploadUrl, String pingUrl, String pingUrl2) {
		}

		public void pingTestStarted(String url) {
		}

		public void pingTestUpdate(double ping) {
		}

		public void pingTestFinished(double avg, double jitter, String url) {
		}

		public void downloadTestStarted(String url) {
		}

		public void downloadTestUpdate(SpeedTestStats stats) {
		}

		public void downloadTestFinished(SpeedTestStats stats) {
		}

		public void uploadTestStarted(String url) {
		}

		public void uploadTestUpdate(SpeedTestStats stats) {
		}

		public void uploadTestFinished(SpeedTestStats stats) {
		}

		public void speedTestFinished(SpeedTestStats downloadStats, SpeedTestStats uploadStats, final long latencyMs, long time, String serverUrl) {
			final int download = downloadStats != null ? (int) downloadStats.speedMax : 0;
			final int upload = uploadStats != null ? (int) uploadStats.speedAvg : 0;
			mHandler.post(new Runnable() {
				public void run() {
					speedTestResults(new RouteSpeedTest(download, upload, (int) latencyMs));
				}
			});
		}

		public void testError(TestResult result, String error) {
			BralatroTools.logWarning(RouteTrackerManager.class.getName(), "Route speed test failed: " + error);
			mHandler.post(new Runnable() {
				public void run() {
					speedTestResults(null);
				}
			});
		}
	};

	public RouteTrackerManager(MccService service) {
		mService = service;
	}

	/**
	 * @param addSpeedtestsAsMarkedEvents - true to also queue the route's speed tests as marked
	 * events
	 */
	public synchronized void setAddSpeedtestsAsMarkedEvents(boolean addSpeedtestsAsMarkedEvents) {
		mAddSpeedtestsAsMarkedEvents = addSpeedtestsAsMarkedEvents;
	}

	public synchronized boolean isRecording() {
		return mRecording;
	}

	public synchronized boolean isPaused() {
		return mPaused;
	}

	/**
	 * Starts a new route, which getRoute returns from now on. Its first point is taken at once
	 * where the service's fix (or else the last known fix) is.
	 * @param routeType - "route" from both callers
	 * @param setup - the intervals and triggers of the recording
	 * @param name - the route's name, "" from both callers
	 * @param maxDuration - ms the recording may run
	 * @param flag - true from both callers; its meaning is not known from them
	 */
	public synchronized void startRecording(String routeType, RouteTrackerSetup setup, String name,
			long maxDuration, boolean flag) {
		stopTracking();
		mSetup = setup;
		mRoute = new Route(setup.getType(), maxDuration);
		mRecording = true;
		mPaused = false;

		mLocation = mService.getLocation();
		if (mLocation == null) {
			mLocation = BralatroLocationManager.getLastKnownLocation(mService);
		}
		mNewLocation = mLocation != null;
		if (mLocationManager == null) {
			mLocationManager = new BralatroLocationManager(mService);
			mLocationManager.setListener(mLocationListener);
		}
		// GPS only, until stopped
		mLocationManager.refreshLocation(0L, 1);

		mNextSpeedTestElapsed = setup.getSpeedTestInterval();
		takePoint();
		scheduleTasks();
	}

	/**
	 * Ends the recording. The route stays available, so a second call returns it again.
	 * @return - the finished route, or null if none was started
	 */
	public synchronized Route stopRecording() {
		if (mRoute != null) {
			mRoute.pause();
		}
		mRecording = false;
		mPaused = false;
		stopTracking();
		return mRoute;
	}

	/**
	 * @param flag - false from the only caller; its meaning is not known from it
	 */
	public synchronized void pauseRecording(boolean flag) {
		if (mRecording && !mPaused) {
			mRoute.pause();
			mPaused = true;
			// The fixes are still followed, so the map can show where the user is.
			cancelTasks();
		}
	}

	/**
	 * @param label - "" from the only caller
	 */
	public synchronized void resumeRecording(String label) {
		if (mRecording && mPaused) {
			mRoute.resume();
			mPaused = false;
			scheduleTasks();
		}
	}

	/**
	 * @return - the current or last route, or null before the first recording
	 */
	public synchronized Route getRoute() {
		return mRoute;
	}

	/**
	 * @return - ms the current route has been recording, pauses left out
	 */
	public synchronized long getRouteElapsedDuration() {
		return mRoute != null ? mRoute.getElapsedDuration() : 0;
	}

	/**
	 * @param maxDuration - ms the current route may run in all
	 */
	public synchronized void setMaximumDuration(long maxDuration) {
		if (mRoute != null) {
			mRoute.setMaxDuration(maxDuration);
			if (mRecording && !mPaused) {
				mHandler.removeCallbacks(mFinishTask);
				mHandler.postDelayed(mFinishTask, mRoute.getRemainingTime());
			}
		}
	}

	/**
	 * Posts the point, speed test and automatic finish tasks for a running recording.
	 */
	private void scheduleTasks() {
		cancelTasks();
		if ((mSetup.getTriggerMask() & TRIGGER_INTERVAL) != 0) {
			mHandler.postDelayed(mPointTask, mSetup.getPointInterval());
		}
		if ((mSetup.getTriggerMask() & TRIGGER_SPEEDTEST) != 0) {
			mHandler.postDelayed(mSpeedTestTask, Math.max(0, mNextSpeedTestElapsed - mRoute.getElapsedDuration()));
		}
		mHandler.postDelayed(mFinishTask, mRoute.getRemainingTime());
	}

	/**
	 * Removes the posted tasks and stops a running speed test, whose results no longer count.
	 */
	private void cancelTasks() {
		mHandler.removeCallbacks(mPointTask);
		mHandler.removeCallbacks(mSpeedTestTask);
		mHandler.removeCallbacks(mFinishTask);
		if (mSpeedTestRunning) {
			mSpeedTestRunning = false;
			mSpeedTestManager.stopSpeedTest();
		}
	}

	private void stopTracking() {
		cancelTasks();
		if (mLocationManager != null) {
			mLocationManager.stopLocationRefresh();
		}
	}

	private synchronized void locationChanged(Location location) {
		if (!mRecording) {
			return;
		}
		mLocation = location;
		mNewLocation = true;
		LocalBroadcastManager.getInstance(mService).sendBroadcast(new Intent(MccService.ROUTE_TRACKER_LOCATION_UPDATED));
	}

	private synchronized void pointIntervalReached() {
		if (!mRecording || mPaused) {
			return;
		}
		takePoint();
		mHandler.postDelayed(mPointTask, mSetup.getPointInterval());
	}

	/**
	 * Takes a point if a fix arrived since the last one.
	 */
	private void takePoint() {
		if (mNewLocation && (mSetup.getTriggerMask() & TRIGGER_INTERVAL) != 0) {
			mNewLocation = false;
			addPoint(TRIGGER_INTERVAL, null, ROUTE_POINT_ADDED);
		}
	}

	/**
	 * Starts a speed test, first stopping one that never reported, and posts the next one.
	 */
	private synchronized void speedTestIntervalReached() {
		if (!mRecording || mPaused) {
			return;
		}
		if (mSpeedTestManager == null) {
			mSpeedTestManager = new SpeedTestManager(mService, mSpeedTestListener);
		}
		if (mSpeedTestRunning) {
			mSpeedTestManager.stopSpeedTest();
		}
		mSpeedTestRunning = true;
		mSpeedTestManager.startSpeedTest((int) mSetup.getSpeedTestDuration(), true, SPEEDTEST_PING_DURATION,
				MccServiceSettings.speedtestDefaultDownloadUrl(),
				MccServiceSettings.speedtestDefaultUploadUrl(),
				MccServiceSettings.speedtestDefaultPingUrl());
		mNextSpeedTestElapsed = mRoute.getElapsedDuration() + mSetup.getSpeedTestInterval();
		mHandler.postDelayed(mSpeedTestTask, mSetup.getSpeedTestInterval());
	}

	/**
	 * @param results - the results of the running speed test, or null if it failed
	 */
	private synchronized void speedTestResults(RouteSpeedTest results) {
		if (!mRecording || mPaused || !mSpeedTestRunning) {
			return;
		}
		mSpeedTestRunning = false;
		if (results != null) {
			RoutePoint point = addPoint(TRIGGER_SPEEDTEST, results, SPEEDTEST_FINISHED);
			if (mAddSpeedtestsAsMarkedEvents) {
				queueSpeedTestEvent(point);
			}
		}
	}

	private synchronized void maximumDurationReached() {
		if (!mRecording || mPaused) {
			return;
		}
		long remaining = mRoute.getRemainingTime();
		if (remaining > 0) {
			mHandler.postDelayed(mFinishTask, remaining);
			return;
		}
		pauseRecording(false);
		LocalBroadcastManager.getInstance(mService).sendBroadcast(new Intent(ROUTE_FINISHED_AUTOMATICALLY));
	}

	/**
	 * Adds a point with the latest fix and the network state to the route, and sends it with the
	 * action.
	 */
	private RoutePoint addPoint(int trigger, RouteSpeedTest results, String action) {
		int signal = mService.getCurrentState().getInt("signal_strength", 0);
		int technology = BralatroNetworkTools.getNetworkType(mService, null);
		boolean wifiConnected = BralatroNetworkTools.isWifiConnected(mService);
		RoutePoint point = new RoutePoint(BralatroTools.currentTimeMillis(), trigger, mLocation, signal,
				technology, wifiConnected, results);
		mRoute.addPoint(point);

		Intent intent = new Intent(action);
		intent.putExtra("point", point);
		LocalBroadcastManager.getInstance(mService).sendBroadcast(intent);
		return point;
	}

	/**
	 * Queues the speed test as a speed test event of the current state, as the app's own speed
	 * test does, tagged with the route.
	 */
	private void queueSpeedTestEvent(RoutePoint point) {
		try {
			DataCollection event = mService.getCurrentStateSnapshot();
			RouteSpeedTest results = point.getSpeedtestResults();
			event.putInt("download_max", results.getDownloadMaxSpeed());
			event.putInt("upload_avg", results.getUploadAvgSpeed());
			event.putInt("data_ping_time", results.getPingSpeed());
			event.putString("route_uid", mRoute.getUid());
			if (mLocation != null) {
				event.setLocation(mLocation, false);
			}
			event.setEventType(5, 10);
			EventQueue queue = EventQueue.getInstance(mService);
			queue.add(mService, event);
			queue.saveQueue(mService);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
}
