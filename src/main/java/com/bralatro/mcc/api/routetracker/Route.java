package com.bralatro.mcc.api.routetracker;

import android.os.SystemClock;

import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;

/**
 * A route being recorded, with its points in the order they were taken. The elapsed duration only
 * counts the time the recording was running, not the time it was paused; it is measured on the
 * elapsed-time clock, which the wall clock's changes do not move.
 */
public class Route {

	private final String mUid;
	private final int mType;
	private final long mStartTime;
	private long mMaxDuration;
	private long mElapsedBeforeSegment;
	private long mSegmentStart;
	private final Vector<RoutePoint> mPoints;

	/**
	 * The route starts running at once.
	 * @param type - route type, as RouteTrackerSetup gives it
	 * @param maxDuration - ms the recording may run
	 */
	public Route(int type, long maxDuration) {
		mUid = UUID.randomUUID().toString();
		mType = type;
		mStartTime = System.currentTimeMillis();
		mMaxDuration = maxDuration;
		mElapsedBeforeSegment = 0;
		mSegmentStart = SystemClock.elapsedRealtime();
		mPoints = new Vector<RoutePoint>();
	}

	public String getUid() {
		return mUid;
	}

	public int getType() {
		return mType;
	}

	/**
	 * @return - UTC time the recording started, in ms
	 */
	public long getStartTime() {
		return mStartTime;
	}

	public Enumeration<RoutePoint> points() {
		return mPoints.elements();
	}

	void addPoint(RoutePoint point) {
		mPoints.add(point);
	}

	public long getMaxDuration() {
		return mMaxDuration;
	}

	public void setMaxDuration(long maxDuration) {
		mMaxDuration = maxDuration;
	}

	/**
	 * @return - ms recorded so far, pauses left out
	 */
	public synchronized long getElapsedDuration() {
		if (mSegmentStart < 0) {
			return mElapsedBeforeSegment;
		}
		return mElapsedBeforeSegment + SystemClock.elapsedRealtime() - mSegmentStart;
	}

	/**
	 * @return - ms left before the maximum duration, never below 0
	 */
	public long getRemainingTime() {
		return Math.max(0, mMaxDuration - getElapsedDuration());
	}

	/**
	 * Stops the elapsed time counting. Pausing a paused route does nothing.
	 */
	public synchronized void pause() {
		if (mSegmentStart >= 0) {
			mElapsedBeforeSegment += SystemClock.elapsedRealtime() - mSegmentStart;
			mSegmentStart = -1;
		}
	}

	/**
	 * Starts the elapsed time counting again. Resuming a running route does nothing.
	 */
	public synchronized void resume() {
		if (mSegmentStart < 0) {
			mSegmentStart = SystemClock.elapsedRealtime();
		}
	}
}
