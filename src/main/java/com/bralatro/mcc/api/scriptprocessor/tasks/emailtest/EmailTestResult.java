package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

/**
 * The outcome of an email test. Error codes: 0 success, 1 unknown host, 2 I/O error or a command
 * the server refused, 3 other error, 4 could not connect.
 */
public class EmailTestResult extends TestResult {

	private String mHostName;
	private int mPort;
	private int mEmailSize;
	private boolean mIsSecure;
	private String mEmailAddressFrom;
	private String mEmailAddressTo;
	private long mPingTime;
	private long mTotalTime;

	public EmailTestResult() {
	}

	public void setHostName(String hostName) {
		this.mHostName = hostName;
	}

	public void setPort(int port) {
		this.mPort = port;
	}

	public int getEmailSize() {
		return mEmailSize;
	}

	public void setEmailSize(int emailSize) {
		this.mEmailSize = emailSize;
	}

	public void setIsSecure(boolean isSecure) {
		this.mIsSecure = isSecure;
	}

	public void setEmailAddressFrom(String emailAddressFrom) {
		this.mEmailAddressFrom = emailAddressFrom;
	}

	public void setEmailAddressTo(String emailAddressTo) {
		this.mEmailAddressTo = emailAddressTo;
	}

	public long getPingTime() {
		return mPingTime;
	}

	/**
	 * @param pingTime milliseconds to the server's first reply, or -1
	 */
	public void setPingTime(long pingTime) {
		this.mPingTime = pingTime;
	}

	public long getTotalTime() {
		return mTotalTime;
	}

	/**
	 * @param totalTime milliseconds to send the whole email
	 */
	public void setTotalTime(long totalTime) {
		this.mTotalTime = totalTime;
	}
}
