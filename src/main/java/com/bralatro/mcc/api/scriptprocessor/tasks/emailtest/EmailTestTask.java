package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Runs an {@link EmailTest} through an {@link EmailThread}, which reports back here.
 */
public class EmailTestTask extends TestTask {

	public EmailTestTask(EmailTest test) {
		super(test);
	}

	/**
	 * Called from the EmailThread once, with the result or its error code.
	 */
	public void emailThreadComplete(EmailThread thread, EmailTestResult result) {
		// TODO(script-tests): report the result.
		BralatroTools.log(getClass().getName(), "Email test finished, error code " + result.getErrorCode());
	}
}
