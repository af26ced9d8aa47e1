package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Runs a {@link PingTest} through a {@link PingThread}, which reports back here.
 */
public class PingTestTask extends TestTask {

	public PingTestTask(PingTest test) {
		super(test);
	}

	/**
	 * Called from the PingThread when the ping has completed.
	 */
	public void pingThreadComplete(PingThread thread) {
		// TODO(script-tests): build a PingTestResult from thread.getPingTime() and report it.
		BralatroTools.log(getClass().getName(), "Ping time " + thread.getPingTime() + " ms");
	}

	/**
	 * Called from the PingThread when the ping failed.
	 */
	public void pingThreadError(PingThread thread) {
		// TODO(script-tests): report a PingTestResult with an error code.
		BralatroTools.logError(getClass().getName(), "Ping failed");
	}
}
