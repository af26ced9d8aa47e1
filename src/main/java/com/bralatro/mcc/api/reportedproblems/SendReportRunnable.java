package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;

import com.bralatro.mcc.api.MccService;

/**
 * Sends the saved event queue off the calling thread, without the service, then exchanges the
 * problem messages with the operator, where MccService.sendData() would send.
 */
public class SendReportRunnable implements Runnable {

	private final Context mContext;

	public SendReportRunnable(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		// What is not sent, or may not be sent on this connection, stays queued for the next send.
		if (!MccService.maySendData(mContext)) {
			return;
		}
		MccService.sendEventQueue(mContext);
		ReportedProblemMessageQueue.getInstance(mContext).send(mContext);
	}
}
