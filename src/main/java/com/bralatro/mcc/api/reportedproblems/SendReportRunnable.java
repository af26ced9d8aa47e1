package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;

/**
 * Sends the saved event queue off the calling thread, without the service.
 */
public class SendReportRunnable implements Runnable {

	private final Context mContext;

	public SendReportRunnable(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		// TODO(problems): POST the event queue to jsonDataCollectionUrl() and remove what was sent
	}
}
