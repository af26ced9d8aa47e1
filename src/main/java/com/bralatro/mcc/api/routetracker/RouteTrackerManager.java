package com.bralatro.mcc.api.routetracker;

import com.bralatro.mcc.api.MccService;

/**
 * Records routes for MccService, which owns one instance. A recording runs until it is stopped,
 * and can be paused and resumed in between; the paused time does not count towards the route's
 * maximum duration.
 */
public class RouteTrackerManager {

	private final MccService mService;

	private Route mRoute;
	private RouteTrackerSetup mSetup;
	private boolean mRecording;
	private boolean mPaused;
	private boolean mAddSpeedtestsAsMarkedEvents;

	public RouteTrackerManager(MccService service) {
		mService = service;
		mRoute = null;
		mSetup = null;
		mRecording = false;
		mPaused = false;
		mAddSpeedtestsAsMarkedEvents = false;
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
	 * Starts a new route, which getRoute returns from now on.
	 * @param routeType - "route" from both callers
	 * @param setup - the intervals and triggers of the recording
	 * @param name - the route's name, "" from both callers
	 * @param maxDuration - ms the recording may run
	 * @param flag - true from both callers; its meaning is not known from them
	 */
	public synchronized void startRecording(String routeType, RouteTrackerSetup setup, String name,
			long maxDuration, boolean flag) {
		mSetup = setup;
		mRoute = new Route(setup.getType(), maxDuration);
		mRecording = true;
		mPaused = false;
		// TODO(routes): record points at the setup's intervals (location, signal, technology,
		// WiFi) and run the route speed tests with SpeedTestManager, adding them as marked events
		// when mAddSpeedtestsAsMarkedEvents is set; send the local broadcasts
		// "com.bralatro.mcc.api.routetracker.ROUTE_POINT_ADDED" and "...SPEEDTEST_FINISHED" (extra
		// "point") and "com.bralatro.mcc.api.MccService.ROUTE_TRACKER_LOCATION_UPDATED"; send
		// "com.bralatro.mcc.api.routetracker.ROUTE_FINISHED_AUTOMATICALLY" when the maximum
		// duration is reached.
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
		// TODO(routes): stop the point recording and any running route speed test.
		return mRoute;
	}

	/**
	 * @param flag - false from the only caller; its meaning is not known from it
	 */
	public synchronized void pauseRecording(boolean flag) {
		if (mRecording && !mPaused) {
			mRoute.pause();
			mPaused = true;
			// TODO(routes): pause the point recording and speed tests.
		}
	}

	/**
	 * @param label - "" from the only caller
	 */
	public synchronized void resumeRecording(String label) {
		if (mRecording && mPaused) {
			mRoute.resume();
			mPaused = false;
			// TODO(routes): resume the point recording and speed tests.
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
			// TODO(routes): move the automatic finish to the new maximum.
		}
	}
}
