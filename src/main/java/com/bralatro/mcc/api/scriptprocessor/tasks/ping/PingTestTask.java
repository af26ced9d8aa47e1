package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Runs a {@link PingTest} through a {@link PingThread}, which reports back here.
 */
public class PingTestTask extends TestTask {

	/**
	 * The error code of a failed ping, "NETWORK_ERROR" in ERROR_CODES.
	 */
	public static final int ERROR_NETWORK = 2;

	private PingThread mThread;

	public PingTestTask(PingTest test, TestTaskListener listener) {
		super(test, listener);
	}

	@Override
	protected void doTask() {
		mThread = new PingThread(this);
		mThread.start();
	}

	@Override
	protected void cancelTask() {
		if (mThread != null) {
			mThread.cancel();
		}
	}

	/**
	 * Called from the PingThread when the ping has completed.
	 */
	public void pingThreadComplete(PingThread thread) {
		BralatroTools.log(getClass().getName(), "Ping time " + thread.getPingTime() + " ms");
		PingTestResult result = new PingTestResult();
		result.setPingTime(thread.getPingTime());
		getListener().taskComplete(this, result);
	}

	/**
	 * Called from the PingThread when the ping failed.
	 */
	public void pingThreadError(PingThread thread) {
		BralatroTools.logError(getClass().getName(), "Ping failed");
		PingTestResult result = new PingTestResult();
		result.setErrorCode(ERROR_NETWORK);
		getListener().taskError(this, result);
	}
}
