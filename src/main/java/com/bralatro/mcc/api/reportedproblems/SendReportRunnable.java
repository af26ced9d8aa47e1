package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;

import com.bralatro.mcc.api.MccService;

/**
 * Sends the saved event queue off the calling thread, without the service, then exchanges the
 * problem messages with the operator.
 */
public class SendReportRunnable implements Runnable {

	private final Context mContext;

	public SendReportRunnable(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		// What is not sent stays queued for the next send.
		MccService.sendEventQueue(mContext);
		ReportedProblemMessageQueue.getInstance(mContext).send(mContext);
	}
}
