package com.bralatro.mcc.api.speedtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

/**
 * Receives the stages of a speed test run by {@link SpeedTestManager}, in this order: setup, ping,
 * download, upload, then speedTestFinished; testError instead when a stage fails. The calls come
 * on the main thread.
 */
public interface SpeedTestManagerListener {

	public void setupStarted(String url);

	public void setupFinished(String url, String serverLabel, String downloadUrl, String uploadUrl, String pingUrl, String pingUrl2);

	public void pingTestStarted(String url);

	public void pingTestUpdate(double ping);

	/**
	 * @param avg average round trip in milliseconds
	 * @param jitter jitter in milliseconds
	 */
	public void pingTestFinished(double avg, double jitter, String url);

	public void downloadTestStarted(String url);

	public void downloadTestUpdate(SpeedTestStats stats);

	public void downloadTestFinished(SpeedTestStats stats);

	public void uploadTestStarted(String url);

	public void uploadTestUpdate(SpeedTestStats stats);

	public void uploadTestFinished(SpeedTestStats stats);

	public void speedTestFinished(SpeedTestStats downloadStats, SpeedTestStats uploadStats, long latencyMs, long time, String serverUrl);

	/**
	 * A stage failed. The result is a DownloadTestResult, UploadTestResult or PingTestResult whose
	 * error code indexes {@link SpeedTestManager#ERROR_CODES}, or null.
	 */
	public void testError(TestResult result, String error);
}
