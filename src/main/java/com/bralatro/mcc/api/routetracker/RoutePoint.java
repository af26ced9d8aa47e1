package com.bralatro.mcc.api.routetracker;

import android.location.Location;

import java.io.Serializable;

/**
 * One point of a route being recorded. It is Serializable because it is sent as the "point" extra
 * of the ROUTE_POINT_ADDED and SPEEDTEST_FINISHED broadcasts.
 */
public class RoutePoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long mTime;
	private final int mTrigger;
	private final boolean mHasLocation;
	private final double mLatitude;
	private final double mLongitude;
	private final int mSignal;
	private final int mTechnologyType;
	private final boolean mWifiConnected;
	private final RouteSpeedTest mSpeedtestResults;

	/**
	 * @param time - UTC time of the point, in ms
	 * @param trigger - what made the point, as a bit mask; 0x20 is the speed test
	 * @param location - where the point was taken, or null without a fix
	 * @param signal - signal strength, in dBm
	 * @param technologyType - a TelephonyManager NETWORK_TYPE_* value
	 * @param wifiConnected - true if WiFi was connected
	 * @param speedtestResults - the speed test results, or null
	 */
	public RoutePoint(long time, int trigger, Location location, int signal, int technologyType,
			boolean wifiConnected, RouteSpeedTest speedtestResults) {
		mTime = time;
		mTrigger = trigger;
		mHasLocation = location != null;
		mLatitude = location != null ? location.getLatitude() : 0;
		mLongitude = location != null ? location.getLongitude() : 0;
		mSignal = signal;
		mTechnologyType = technologyType;
		mWifiConnected = wifiConnected;
		mSpeedtestResults = speedtestResults;
	}

	public long getTime() {
		return mTime;
	}

	public int getTrigger() {
		return mTrigger;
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

	public int getSignal() {
		return mSignal;
	}

	public int getTechnologyType() {
		return mTechnologyType;
	}

	public boolean getWifiConnected() {
		return mWifiConnected;
	}

	/**
	 * @return - the speed test results, or null if the point has none
	 */
	public RouteSpeedTest getSpeedtestResults() {
		return mSpeedtestResults;
	}
}
