package com.bralatro.mcc.api.scriptprocessor.tasks;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Runs one test of a test script. start runs the task, which does its work on its own thread and
 * reports one outcome with its result to the listener, from that thread.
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
	private TestTaskListener mListener;
	private boolean mIsCancelled;

	public TestTask(BaseTest test, TestTaskListener listener) {
		this.mTest = test;
		this.mListener = listener;
	}

	public final BaseTest getTest() {
		return mTest;
	}

	public final TestTaskListener getListener() {
		return mListener;
	}

	/**
	 * start clears the flag, so a cancel made before start is lost.
	 */
	public final void start() {
		mIsCancelled = false;
		doTask();
	}

	/**
	 * The flag is set before cancelTask, so a report that the cancel sets off sees it.
	 */
	public final void cancel() {
		mIsCancelled = true;
		cancelTask();
	}

	public final boolean isCancelled() {
		return mIsCancelled;
	}

	/**
	 * The error code of a failed test: FILE_NOT_FOUND, NETWORK_TIMEOUT, NETWORK_ERROR for other
	 * network failures, else INTERNAL_ERROR.
	 */
	public static int errorCode(Exception e) {
		if (e instanceof FileNotFoundException) {
			return 1;
		} else if (e instanceof SocketTimeoutException) {
			return 4;
		} else if (e instanceof IOException) {
			return 2;
		}
		return 3;
	}

	protected abstract void doTask();
	protected abstract void cancelTask();
}
