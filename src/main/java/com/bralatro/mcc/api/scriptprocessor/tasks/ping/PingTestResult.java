package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

/**
 * The outcome of a ping stage.
 */
public class PingTestResult extends TestResult {

	private long mPingTime = -1;

	public PingTestResult() {
	}

	/**
	 * @return milliseconds to the first byte of the reply, or -1
	 */
	public long getPingTime() {
		return mPingTime;
	}

	public void setPingTime(long pingTime) {
		this.mPingTime = pingTime;
	}
}
