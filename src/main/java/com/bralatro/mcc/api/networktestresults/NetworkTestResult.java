package com.bralatro.mcc.api.networktestresults;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of one full network test (speed, browser and video tests), kept in
 * {@link NetworkTestResults} and shown from its JSON. Speeds are in bytes per second, times in
 * milliseconds.
 */
public class NetworkTestResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private long mTimestamp;

	private long mAvgDownloadSpeed = 0;
	private long mMaxDownloadSpeed = 0;
	private long mAvgUploadSpeed = 0;
	private long mMaxUploadSpeed = 0;
	private int mPingTime = 0;
	private int mPingJitter = 0;

	private int mTechnologyType = 0;
	private int mSignalStrength = 0;
	private boolean mWifiConnected = false;

	/**
	 * JSON array text of the browser test results, or null when there were none.
	 */
	private String mBrowserTestResult = null;
	/**
	 * JSON array text of the video test results, or null when there were none.
	 */
	private String mVideoTestResult = null;

	/**
	 * @param timestamp when the test started, in UTC milliseconds
	 */
	public NetworkTestResult(long timestamp) {
		this.mTimestamp = timestamp;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setAvgDownloadSpeed(long avgDownloadSpeed) {
		this.mAvgDownloadSpeed = avgDownloadSpeed;
	}

	public void setMaxDownloadSpeed(long maxDownloadSpeed) {
		this.mMaxDownloadSpeed = maxDownloadSpeed;
	}

	public void setAvgUploadSpeed(long avgUploadSpeed) {
		this.mAvgUploadSpeed = avgUploadSpeed;
	}

	public void setMaxUploadSpeed(long maxUploadSpeed) {
		this.mMaxUploadSpeed = maxUploadSpeed;
	}

	public void setPingTime(int pingTime) {
		this.mPingTime = pingTime;
	}

	public void setPingJitter(int pingJitter) {
		this.mPingJitter = pingJitter;
	}

	/**
	 * @param technologyType a TelephonyManager NETWORK_TYPE_*
	 */
	public void setTechnologyType(int technologyType) {
		this.mTechnologyType = technologyType;
	}

	/**
	 * @param signalStrength the signal strength in dBm
	 */
	public void setSignalStrength(int signalStrength) {
		this.mSignalStrength = signalStrength;
	}

	public void setWifiConnected(boolean wifiConnected) {
		this.mWifiConnected = wifiConnected;
	}

	/**
	 * @param browserTestResult a JSON array of browser test results
	 */
	public void setBrowserTestResult(String browserTestResult) {
		this.mBrowserTestResult = browserTestResult;
	}

	/**
	 * @param videoTestResult a JSON array of video test results, one per resolution
	 */
	public void setVideoTestResult(String videoTestResult) {
		this.mVideoTestResult = videoTestResult;
	}

	/**
	 * The result as JSON: time, wifi_connected, signal, technology, speedtest (download_speed and
	 * upload_speed averages, ping_speed), and browsertest and videotest when they produced
	 * results. A stored array that is not valid JSON is left out.
	 */
	public String toJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("time", mTimestamp);
			json.put("wifi_connected", mWifiConnected);
			json.put("signal", mSignalStrength);
			json.put("technology", mTechnologyType);

			JSONObject speedtest = new JSONObject();
			speedtest.put("download_speed", mAvgDownloadSpeed);
			speedtest.put("upload_speed", mAvgUploadSpeed);
			speedtest.put("ping_speed", mPingTime);
			json.put("speedtest", speedtest);
		} catch (JSONException e) {
			BralatroTools.logException(getClass().getName(), e);
		}

		putArray(json, "browsertest", mBrowserTestResult);
		putArray(json, "videotest", mVideoTestResult);

		return json.toString();
	}

	private void putArray(JSONObject json, String name, String arrayText) {
		if (arrayText != null) {
			try {
				json.put(name, new JSONArray(arrayText));
			} catch (JSONException e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	}
}
