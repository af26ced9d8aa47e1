package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

/**
 * The outcome of a video download. Speeds are in bytes per second, times in milliseconds. The
 * error code indexes TestTask.ERROR_CODES.
 */
public class VideoDownloadTestResult extends TestResult {

	private String mUrl;
	private long mPingTime;
	private long mMinSpeed;
	private long mMaxSpeed;
	private long mAvgSpeed;
	private long mSize;
	private long mDuration;

	public VideoDownloadTestResult() {
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * @return milliseconds from the request to the response
	 */
	public long getPingTime() {
		return mPingTime;
	}

	public void setPingTime(long pingTime) {
		this.mPingTime = pingTime;
	}

	public long getMinSpeed() {
		return mMinSpeed;
	}

	public void setMinSpeed(long minSpeed) {
		this.mMinSpeed = minSpeed;
	}

	public long getMaxSpeed() {
		return mMaxSpeed;
	}

	public void setMaxSpeed(long maxSpeed) {
		this.mMaxSpeed = maxSpeed;
	}

	public long getAvgSpeed() {
		return mAvgSpeed;
	}

	public void setAvgSpeed(long avgSpeed) {
		this.mAvgSpeed = avgSpeed;
	}

	/**
	 * @return bytes downloaded
	 */
	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		this.mSize = size;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		this.mDuration = duration;
	}
}
