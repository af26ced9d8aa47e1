package com.bralatro.mcc.api.routetracker;

import java.io.Serializable;

/**
 * The stored form of a RoutePoint, kept in a RecordedRoute. Without speed test results the speed
 * test figures are 0.
 */
public class RecordedRoutePoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long mTime;
	private final int mTriggerMask;
	private final boolean mHasLocation;
	private final double mLatitude;
	private final double mLongitude;
	private final int mSpeedtestDownload;
	private final int mSpeedtestUpload;
	private final int mSpeedtestPing;
	private final int mSignal;
	private final int mTechnology;
	private final boolean mWifiConnected;

	public RecordedRoutePoint(RoutePoint point) {
		mTime = point.getTime();
		mTriggerMask = point.getTrigger();
		mHasLocation = point.hasLocation();
		mLatitude = point.getLatitude();
		mLongitude = point.getLongitude();
		RouteSpeedTest test = point.getSpeedtestResults();
		mSpeedtestDownload = test != null ? test.getDownloadMaxSpeed() : 0;
		mSpeedtestUpload = test != null ? test.getUploadAvgSpeed() : 0;
		mSpeedtestPing = test != null ? test.getPingSpeed() : 0;
		mSignal = point.getSignal();
		mTechnology = point.getTechnologyType();
		mWifiConnected = point.getWifiConnected();
	}

	public long getTime() {
		return mTime;
	}

	/**
	 * @return - what made the point, as a bit mask; 0x20 is the speed test
	 */
	public int getTriggerMask() {
		return mTriggerMask;
	}

	public boolean hasLocation() {
		return mHasLocation;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * @return - the highest download speed, in bytes per second
	 */
	public int getSpeedtestDownload() {
		return mSpeedtestDownload;
	}

	/**
	 * @return - the average upload speed, in bytes per second
	 */
	public int getSpeedtestUpload() {
		return mSpeedtestUpload;
	}

	/**
	 * @return - the ping time, in ms
	 */
	public int getSpeedtestPing() {
		return mSpeedtestPing;
	}

	public int getSignal() {
		return mSignal;
	}

	public int getTechnology() {
		return mTechnology;
	}

	public boolean getWifiConnected() {
		return mWifiConnected;
	}
}
