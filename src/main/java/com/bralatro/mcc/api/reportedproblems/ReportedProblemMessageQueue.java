package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.HttpTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The user's messages waiting to be sent to the operator, one instance per process, kept in a
 * private file. {@link #send} exchanges them with the operator's server.
 */
public class ReportedProblemMessageQueue {

	private static final String MESSAGE_QUEUE_FILENAME = "reported_problem_message_queue.ser";

	private static ReportedProblemMessageQueue mInstance;

	private ArrayList<ReportedProblemMessage> mMessages = new ArrayList<ReportedProblemMessage>();
	private final Object mSendLock = new Object();

	@SuppressWarnings("unchecked")
	public static synchronized ReportedProblemMessageQueue getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ReportedProblemMessageQueue();
			try {
				Object stored = FileTools.loadObjectFromPrivateFile(context, MESSAGE_QUEUE_FILENAME);
				if (stored != null) {
					mInstance.mMessages = (ArrayList<ReportedProblemMessage>) stored;
				}
			} catch (Exception e) {
				BralatroTools.logException(ReportedProblemMessageQueue.class.getName(), e);
			}
		}
		return mInstance;
	}

	public synchronized void add(Context context, ReportedProblemMessage message) {
		mMessages.add(message);
	}

	public synchronized void save(Context context) {
		try {
			FileTools.saveObjectToPrivateFile(context, MESSAGE_QUEUE_FILENAME, mMessages, true);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	/**
	 * POSTs the queued messages and the uids of the user's problems to bmessage.ashx; the answer
	 * holds, for each problem the server knows, its ticket state and the operator's messages. New
	 * messages and changed states are stored, and REPORTED_PROBLEMS_UPDATED_ACTION tells the screens.
	 * The sent messages leave the queue only when the server took them. Blocks: call it off the UI
	 * thread.
	 */
	public void send(Context context) {
		synchronized (mSendLock) {
			ReportedProblems problems = ReportedProblems.getInstance(context);
			ArrayList<ReportedProblemMessage> sending;
			synchronized (this) {
				sending = new ArrayList<ReportedProblemMessage>(mMessages);
			}
			if (sending.isEmpty() && problems.size() == 0) {
				return;
			}
			try {
				JSONArray uids = new JSONArray();
				for (String uid : problems.getSortedUids(false)) {
					uids.put(uid);
				}
				JSONArray messages = new JSONArray();
				for (ReportedProblemMessage message : sending) {
					messages.put(message.toJson());
				}
				JSONObject request = new JSONObject();
				request.put("problems", uids);
				request.put("messages", messages);
				String response = HttpTools.postData(context, MccServiceSettings.bidirectionalReportMessageUrl(),
						request.toString().getBytes(StandardCharsets.UTF_8), "application/json", false);

				synchronized (this) {
					mMessages.removeAll(sending);
				}
				save(context);

				if (problems.update(new JSONObject(response))) {
					problems.saveReportedProblems(context);
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MccService.REPORTED_PROBLEMS_UPDATED_ACTION));
				}
			} catch (Exception e) {
				// The messages stay queued for the next send.
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	}
}
