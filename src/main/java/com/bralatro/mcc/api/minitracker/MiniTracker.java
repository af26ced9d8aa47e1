package com.bralatro.mcc.api.minitracker;

/**
 * Keeps the latest point of the phone's state, which the video test attaches to its samples.
 */
public class MiniTracker {

	private volatile MiniTrackerPoint mLatestPoint;

	/**
	 * Takes the point as the latest one.
	 */
	public void addPoint(MiniTrackerPoint point) {
		mLatestPoint = point;
	}

	/**
	 * The most recent point, or null when none has been taken.
	 */
	public MiniTrackerPoint getLatestPoint() {
		return mLatestPoint;
	}
}
