/*
 * Runs a test on its own thread: start calls run, which clears the cancelled flag and calls
 * doTask. cancel sets the flag before calling cancelTask, so any callback that the cancellation
 * triggers already sees isCancelled as true.
 */
package com.bralatro.megafon.ui.fragments.browsertest;

public abstract class TestTask extends Thread {	
	
	private BaseTest mTest;
	private TestTaskListener mListener;
	private boolean mIsCancelled;
	
	public TestTask() {
	}
	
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
	
	public final void run() {
		mIsCancelled = false;
		doTask();
	}
	
	public final void cancel() {
		mIsCancelled = true;
		cancelTask();
	}
	
	public final boolean isCancelled() {
		return mIsCancelled;
	}

	protected abstract void doTask();
	protected abstract void cancelTask();
}
