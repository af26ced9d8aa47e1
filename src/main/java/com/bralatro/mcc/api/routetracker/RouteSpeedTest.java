package com.bralatro.mcc.api.routetracker;

import java.io.Serializable;

/**
 * The results of a speed test run during a route recording. Speeds are in bytes per
 * second, as UITools.formatSpeed takes them, and the ping is in ms.
 */
public class RouteSpeedTest implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int mDownloadMaxSpeed;
	private final int mUploadAvgSpeed;
	private final int mPingSpeed;

	public RouteSpeedTest(int downloadMaxSpeed, int uploadAvgSpeed, int pingSpeed) {
		mDownloadMaxSpeed = downloadMaxSpeed;
		mUploadAvgSpeed = uploadAvgSpeed;
		mPingSpeed = pingSpeed;
	}

	/**
	 * @return - the highest download speed, in bytes per second
	 */
	public int getDownloadMaxSpeed() {
		return mDownloadMaxSpeed;
	}

	/**
	 * @return - the average upload speed, in bytes per second
	 */
	public int getUploadAvgSpeed() {
		return mUploadAvgSpeed;
	}

	/**
	 * @return - the ping time, in ms
	 */
	public int getPingSpeed() {
		return mPingSpeed;
	}
}
