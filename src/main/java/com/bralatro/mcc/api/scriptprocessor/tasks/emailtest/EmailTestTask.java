package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Runs an {@link EmailTest} through an {@link EmailThread}, which reports back here.
 */
public class EmailTestTask extends TestTask {

	private EmailThread mThread;

	public EmailTestTask(EmailTest test, TestTaskListener listener) {
		super(test, listener);
	}

	@Override
	protected void doTask() {
		mThread = new EmailThread(this);
		mThread.start();
	}

	@Override
	protected void cancelTask() {
		if (mThread != null) {
			mThread.cancel();
		}
	}

	/**
	 * Called from the EmailThread once, with the result or its error code; hands the result to
	 * the listener.
	 */
	public void emailThreadComplete(EmailThread thread, EmailTestResult result) {
		BralatroTools.log(getClass().getName(), "Email test finished, error code " + result.getErrorCode());
		if (result.getErrorCode() == 0) {
			getListener().taskComplete(this, result);
		} else {
			getListener().taskError(this, result);
		}
	}
}
