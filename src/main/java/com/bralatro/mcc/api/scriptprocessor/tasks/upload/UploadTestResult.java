package com.bralatro.mcc.api.scriptprocessor.tasks.upload;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

/**
 * The outcome of an upload stage.
 */
public class UploadTestResult extends TestResult {

	public UploadTestResult() {
	}
}
