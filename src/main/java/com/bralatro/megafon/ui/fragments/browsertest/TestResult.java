/*
 * Base for test results, where an error code of 0 means success; timing out is a separate flag
 * that the task sets alongside its timeout error code.
 */
package com.bralatro.megafon.ui.fragments.browsertest;

import org.json.JSONObject;

public abstract class TestResult {

	private int mErrorCode = 0;
	private boolean mTimedOut = false;
	private long mTimestamp = 0;
	
	public TestResult() {
	}

	public void setErrorCode(int errorCode)
	{
		mErrorCode = errorCode;
	}
	
	public int getErrorCode()
	{
		return mErrorCode;
	}
	
	public boolean isError() {
		return mErrorCode != 0;
	}
	
	public boolean hasTimedOut() {
		return mTimedOut;
	}
	
	public void setTimedOut(boolean timedOut)
	{
		mTimedOut = timedOut;
	}
	
	public void setTimestamp(long timestamp)
	{
		mTimestamp = timestamp;
	}
	
	public long getTimestamp()
	{
		return mTimestamp;
	}
	
	public abstract JSONObject toJson();
}
