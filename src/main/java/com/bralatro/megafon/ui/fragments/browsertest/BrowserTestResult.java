/*
 * Result of one page-load test: it carries the test's label, order and URL together with the
 * measured setup time, load time and bytes received, and turns them into JSON.
 */
package com.bralatro.megafon.ui.fragments.browsertest;

import org.json.JSONObject;

public class BrowserTestResult extends TestResult {

	/**
	 * Indexed by the codes BrowserTestTask sets: 0 no error, 1 file not found, 2 network error, 3
	 * internal, 4 timeout.
	 */
	public static final String[] ERROR_CODES = new String[] {
			"NO_ERROR",
			"FILE_NOT_FOUND",
			"NETWORK_ERROR",
			"INTERNAL_ERROR",
			"NETWORK_TIMEOUT"
	};

	// These are taken from the XML file
	private String mLabel;
	private long mOrder;
	private String mUrl;
	// End of XML derived data
	
	// And then we add some of our own
	private long mPingTime;
	private long mPageLoadTime;
	private long mTestBytesReceived;
	
	public BrowserTestResult() {

	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("label", mLabel);
			result.put("url", mUrl);
			// The JSON names differ from the field names: ping time goes out as setup_time, page
			// load time as duration and bytes received as data_downloaded.
			result.put("setup_time", mPingTime);
			result.put("duration", mPageLoadTime);
			result.put("data_downloaded", mTestBytesReceived);
			if (isError()) {
				result.put("error", true);
			}
			else {
				result.put("error", false);
			}
			// A code outside the table throws ArrayIndexOutOfBoundsException and is written as
			// INTERNAL_ERROR; for example, code 4 gives NETWORK_TIMEOUT and code 9 gives
			// INTERNAL_ERROR.
			try {
				result.put("browser_error_code", ERROR_CODES[getErrorCode()]);
			} catch (Exception e) {
				result.put("browser_error_code", ERROR_CODES[BrowserTestTask.ERROR_INTERNAL_ERROR]);
			}

		} catch (Exception e) {}

		return result;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		this.mLabel = label;
	}

	public long getOrder() {
		return mOrder;
	}

	public void setOrder(long order) {
		this.mOrder = order;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public long getPingTime() {
		return mPingTime;
	}

	public void setPingTime(long pingTime) {
		mPingTime = pingTime;
	}

	public long getPageLoadTime() {
		return mPageLoadTime;
	}

	public void setPageLoadTime(long pageLoadTime) {
		mPageLoadTime = pageLoadTime;
	}

	public long getTestBytesReceived() {
		return mTestBytesReceived;
	}

	public void setTestBytesReceived(long testBytesReceived) {
		mTestBytesReceived = testBytesReceived;
	}
	
	@Override
	public String toString() {
		return "[url=" + mUrl + 
				" pageLoadTime=" + mPageLoadTime +
				" size=" + mTestBytesReceived +
				" ping=" + mPingTime +
				"]";
	}
}
