package com.bralatro.mcc.api.speedtest;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Runs a speed test (setup, ping, download, upload) and reports each stage to its
 * {@link SpeedTestManagerListerner2}.
 */
public class SpeedTestManager {

	/**
	 * The error code names reported for each stage, indexed by the stage result's error code:
	 * [0] no error, [5] the stage never ran. The same table as {@link TestTask#ERROR_CODES}.
	 */
	public static final String[] ERROR_CODES = TestTask.ERROR_CODES;

	private MccService mService;
	private SpeedTestManagerListerner2 mListener;
	private boolean mIsRunning = false;

	/**
	 * @param service the bound service; may be null when it is not bound yet
	 * @param listener receives the stages
	 */
	public SpeedTestManager(MccService service, SpeedTestManagerListerner2 listener) {
		this.mService = service;
		this.mListener = listener;
	}

	public boolean isSpeedTestRunning() {
		return mIsRunning;
	}

	/**
	 * @param duration the length of each transfer stage in milliseconds
	 * @param multithreaded true to use several connections at once
	 * @param pingDuration the length of the ping stage in milliseconds
	 * @param downloadUrl the file to download
	 * @param uploadUrl where to post the upload
	 * @param pingUrl the file fetched to time the round trip
	 */
	public void startSpeedTest(int duration, boolean multithreaded, int pingDuration, String downloadUrl, String uploadUrl, String pingUrl) {
		// TODO(speedtest): run the setup, ping, download and upload stages on a worker thread and
		// report them to mListener.
		BralatroTools.log(getClass().getName(), "Speed test not run: " + downloadUrl);
	}

	public void stopSpeedTest() {
		// TODO(speedtest): stop the running stage.
		mIsRunning = false;
	}
}
