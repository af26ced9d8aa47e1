/*
 * Sleeps for the test's duration in milliseconds on the task thread, then reports completion with
 * a null result. cancel interrupts the sleep, and because the cancelled flag is already set, the
 * interrupt is not reported. A negative duration makes Thread.sleep throw
 * IllegalArgumentException, which is reported through taskError.
 */
package com.bralatro.megafon.ui.fragments.browsertest;

import android.util.Log;

public class WaitTestTask extends TestTask{

	public WaitTestTask(BaseTest test, TestTaskListener listener) {
		super(test, listener);
	}

	@Override
	protected void doTask() {

		try {
			Log.d("Starting the waiting ", "starting the waiting");
			Log.d("isCancelled start", ""+isCancelled());
			Thread.sleep(getTest().getDuration());
			Log.d("isCancelled end", ""+isCancelled());
			if (!isCancelled()) {
				getListener().taskComplete(this, null);
			}
		} catch (Exception e) {
			if (!isCancelled()) {
				Log.e("Exception on waiting", e.toString());
				getListener().taskError(this, null, e);
			}
		}
	}

	@Override
	protected void cancelTask() {
		this.interrupt();
	}
}
