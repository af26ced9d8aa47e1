package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.queue.EventQueueString;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.HttpTools;

import java.nio.charset.StandardCharsets;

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
		EventQueue queue = EventQueue.getInstance(mContext);
		if (!queue.isEmpty()) {
			EventQueueString events = queue.toJsonEventQueueString(EventQueue.MAX_SEND_EVENTS);
			try {
				HttpTools.postData(mContext, MccServiceSettings.jsonDataCollectionUrl(),
						events.getString().getBytes(StandardCharsets.UTF_8), events.getContentType(), false);
				queue.removeUids(events.getUids());
				queue.saveQueue(mContext);
			} catch (Exception e) {
				// The events stay queued for the next send.
				BralatroTools.logException(getClass().getName(), e);
			}
		}
		ReportedProblemMessageQueue.getInstance(mContext).send(mContext);
	}
}
