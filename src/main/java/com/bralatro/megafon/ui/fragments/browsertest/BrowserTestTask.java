/*
 * Measures one page load in an off-screen WebView that has JavaScript on and its cache cleared.
 * doTask posts a timeout on the main looper and loads the URL on the UI thread. The first of page
 * finished, load error or timeout calls cancel, which sets the cancelled flag, removes the pending
 * timeout and stops loading, so WebView callbacks after that point return without reporting.
 */
package com.bralatro.megafon.ui.fragments.browsertest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

public class BrowserTestTask extends TestTask {
	
	/**
	 * These values double as indexes into ERROR_DESCRIPTIONS and BrowserTestResult.ERROR_CODES,
	 * with 0 meaning no error.
	 */
	public static final int ERROR_FILE_NOT_FOUND = 1;
	public static final int ERROR_NETWORK_CONNECTION_ERROR = 2;
	public static final int ERROR_INTERNAL_ERROR = 3;
	public static final int ERROR_SOCKET_TIMEOUT = 4;

	public static final String[] ERROR_DESCRIPTIONS = new String[]{
		"None",
		"File not found",
		"Network connection error",
		"Internal error",
		"Network timeout"
	};

	private WebView mWebView;
	private Activity mActivity;
	
	private long mTestStartTime = 0;
	private long mPageStartedTime = 0;
	
	private long endTime;
	private long bytesStart;
	private long bytesEnd;

	public Handler mTimeoutHandler;
	
	@SuppressLint("SetJavaScriptEnabled")
	public BrowserTestTask(BaseTest test, TestTaskListener listener, Activity a) {
		super(test, listener);
		
		mActivity = a;
		
		mWebView = new WebView(a);
		
		mWebView.stopLoading();
		mWebView.clearHistory();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(mWebViewClient);
        // The clearCache argument says whether disk files are cleared too; up to API 18 only the
        // in-memory cache is cleared.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            mWebView.clearCache(false);
        else
            mWebView.clearCache(true);
	}
	
	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			if (!isCancelled()) {
				BralatroTools.log(this.getClass().getName(), "Page started: " + url);
				
				// Only the first page start is timed, so a redirect that starts another page keeps
				// the original start time and byte baseline.
				if (mPageStartedTime == 0) {
					mPageStartedTime = System.currentTimeMillis();
					bytesStart = BralatroTrafficStats.getTotalRxBytes();
				}		
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			if (!isCancelled()) {
				BralatroTools.log(this.getClass().getName(), "Page finished: " + url);

				// Cancelling first makes any later callback for this load, such as a further
				// onPageFinished, stop at the isCancelled check.
				cancel();

				BrowserTestResult result = new BrowserTestResult();
				
				endTime = System.currentTimeMillis();
				bytesEnd = BralatroTrafficStats.getTotalRxBytes();
				
				// For example, loadUrl at 1000 ms, the first page start at 1200 and the finish at
				// 3200 give a ping time of 200 and a page load time of 2000; bytes are the
				// difference between two getTotalRxBytes readings.
				long timeTaken = endTime - mPageStartedTime;

				long bytesDownloaded = bytesEnd - bytesStart;
				
				result.setUrl(((BrowserTest) getTest()).getUrl());
				result.setPageLoadTime(timeTaken);
				result.setTestBytesReceived(bytesDownloaded);
				result.setPingTime(mPageStartedTime - mTestStartTime);
				result.setOrder(getTest().getOrder());
				result.setLabel(getTest().getLabel());
				
				// self is used because "this" here is the WebViewClient; the field is read only
				// when a callback runs, after construction has assigned it.
				getListener().taskComplete(self, result);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			if (!isCancelled()) {
				killTimeout();
				cancel();
				
				BrowserTestResult result = new BrowserTestResult();
				result.setUrl(((BrowserTest) getTest()).getUrl());
				result.setLabel(getTest().getLabel());

				// WebViewClient error codes are mapped to the task's own codes: a timeout also
				// sets the timed-out flag, file not found keeps its meaning, and any other code
				// counts as a network connection error.
				if (errorCode == WebViewClient.ERROR_TIMEOUT) {
					result.setTimedOut(true);
					result.setErrorCode(ERROR_SOCKET_TIMEOUT);
				}
				else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
					result.setErrorCode(ERROR_FILE_NOT_FOUND);
				}
				else {
					result.setErrorCode(ERROR_NETWORK_CONNECTION_ERROR);
				}
				
				getListener().taskError(self, result, new Exception(description));
			}
		}

	};
	
	public void killTimeout()
	{
        // mTimeoutHandler is only created in doTask; before that no timeout has been posted.
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }
	}

	public Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			taskTimedOut();
		}
	};
	
	/**
	 * Runs on the main looper once the timeout delay expires; the listener then receives a result
	 * holding only the URL, the timed-out flag and the timeout error code.
	 */
	public void taskTimedOut()
	{
		cancel();
		
		BrowserTestResult result = new BrowserTestResult();
		result.setUrl(((BrowserTest) getTest()).getUrl());
		result.setTimedOut(true);
		result.setErrorCode(ERROR_SOCKET_TIMEOUT);
		getListener().taskTimedOut(this, result);
	}
	
	private BrowserTestTask self = this;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void doTask() {
		try {
			BralatroTools.log(this.getClass().getName(), "Loading page:: " + ((BrowserTest) getTest()).getUrl());

	        // Runs on the TestTask thread; the timeout is posted before the load is queued, so the
	        // test's timeout in milliseconds counts from here rather than from loadUrl.
	        mTimeoutHandler = new Handler(Looper.getMainLooper());
	        mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());
					
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTestStartTime = System.currentTimeMillis();
					mWebView.loadUrl(((BrowserTest) getTest()).getUrl());
				}
			});
			
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	@Override
	protected void cancelTask() {
		killTimeout();
		
		// WebView methods must be called on the UI thread, so stopLoading is posted there.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mWebView.stopLoading();
			}
		});
	}
}
