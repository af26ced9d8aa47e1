package com.bralatro.mcc.api.scriptprocessor.tasks;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;

/**
 * Runs one test of a test script.
 */
public abstract class TestTask {

	/**
	 * The error code names, indexed by a TestResult's error code. [0] means no error; [5] means
	 * the test never ran.
	 */
	public static final String[] ERROR_CODES = new String[] {
			"NO_ERROR",
			"FILE_NOT_FOUND",
			"NETWORK_ERROR",
			"INTERNAL_ERROR",
			"NETWORK_TIMEOUT",
			"NOT_RUN"
	};

	private BaseTest mTest;

	public TestTask(BaseTest test) {
		this.mTest = test;
	}

	public final BaseTest getTest() {
		return mTest;
	}
}
