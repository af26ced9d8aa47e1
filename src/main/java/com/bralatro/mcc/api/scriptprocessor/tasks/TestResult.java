package com.bralatro.mcc.api.scriptprocessor.tasks;

/**
 * The outcome of one test. An error code of 0 means success; otherwise it indexes
 * {@link TestTask#ERROR_CODES}.
 */
public abstract class TestResult {

	private int mErrorCode = 0;

	public TestResult() {
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
