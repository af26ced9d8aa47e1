package com.bralatro.mcc.api.scriptprocessor.tasks;

/**
 * Receives the one outcome of each task, from the task's thread.
 */
public interface TestTaskListener {

	/**
	 * The test ran; the result's error code is 0.
	 */
	public void taskComplete(TestTask taskOwner, TestResult result);

	/**
	 * The test failed; the result's error code says why.
	 */
	public void taskError(TestTask taskOwner, TestResult result);
}
