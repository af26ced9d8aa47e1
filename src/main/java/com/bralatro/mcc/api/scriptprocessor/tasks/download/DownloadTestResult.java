package com.bralatro.mcc.api.scriptprocessor.tasks.download;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

/**
 * The outcome of a download stage.
 */
public class DownloadTestResult extends TestResult {

	public DownloadTestResult() {
	}
}
