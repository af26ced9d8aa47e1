package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;

/**
 * The user's messages waiting to be sent to the operator, one instance per process.
 */
public class ReportedProblemMessageQueue {

	private static ReportedProblemMessageQueue mInstance;

	public static synchronized ReportedProblemMessageQueue getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ReportedProblemMessageQueue();
			// TODO(problems): load the stored queue
		}
		return mInstance;
	}

	public void add(Context context, ReportedProblemMessage message) {
		// TODO(problems): queue the message for bmessage.ashx
	}

	public void save(Context context) {
		// TODO(problems): write the private file
	}
}
