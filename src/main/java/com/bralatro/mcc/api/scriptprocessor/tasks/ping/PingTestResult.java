package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

/**
 * The outcome of a ping stage.
 */
public class PingTestResult extends TestResult {

	public PingTestResult() {
	}
}
