package com.bralatro.mcc.api.speedtest;

import org.json.JSONArray;

/**
 * The figures of one download or upload stage, as reported to a
 * {@link SpeedTestManagerListener} while the stage runs and when it ends.
 */
public class SpeedTestStats {

	/**
	 * The TelephonyManager NETWORK_TYPE_* the stage ran on.
	 */
	public int technologyType = 0;
	/**
	 * Average speed in bytes per second.
	 */
	public long speedAvg = 0;
	/**
	 * Highest speed in bytes per second.
	 */
	public long speedMax = 0;
	/**
	 * Bytes transferred.
	 */
	public long size = 0;
	/**
	 * Duration of the transfer in milliseconds.
	 */
	public long duration = 0;
	/**
	 * The speed samples taken during the stage; uploaded with the speed test report.
	 */
	public JSONArray speedSamples = null;
	/**
	 * The URL the stage transferred from or to.
	 */
	public String url = null;
	/**
	 * True when the stage used several connections at once.
	 */
	public boolean multithreaded = false;

	public SpeedTestStats() {
	}
}
