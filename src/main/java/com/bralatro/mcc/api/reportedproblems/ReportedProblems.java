package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.types.DataCollection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The problems the user reported, one instance per process, kept in a private file.
 */
public class ReportedProblems {

	private static final String REPORTED_PROBLEMS_FILENAME = "reported_problems.ser";

	private static ReportedProblems mInstance;

	private HashMap<String, ReportedProblem> mProblems = new HashMap<String, ReportedProblem>();

	@SuppressWarnings("unchecked")
	public static synchronized ReportedProblems getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ReportedProblems();
			try {
				Object stored = FileTools.loadObjectFromPrivateFile(context, REPORTED_PROBLEMS_FILENAME);
				if (stored != null) {
					mInstance.mProblems = (HashMap<String, ReportedProblem>) stored;
				}
			} catch (Exception e) {
				BralatroTools.logException(ReportedProblems.class.getName(), e);
			}
		}
		return mInstance;
	}

	public synchronized int size() {
		return mProblems.size();
	}

	/**
	 * The problems' uids ordered by report time.
	 */
	public synchronized ArrayList<String> getSortedUids(final boolean newestFirst) {
		ArrayList<String> uids = new ArrayList<String>(mProblems.keySet());
		Collections.sort(uids, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				int oldestFirst = Long.compare(mProblems.get(a).getTimestamp(), mProblems.get(b).getTimestamp());
				return newestFirst ? -oldestFirst : oldestFirst;
			}
		});
		return uids;
	}

	/**
	 * The problem, or null for an unknown uid.
	 */
	public synchronized ReportedProblem get(String uid) {
		return mProblems.get(uid);
	}

	/**
	 * Adds the problem that the report describes.
	 * @return true if the store changed
	 */
	public boolean add(DataCollection report) {
		return add(new ReportedProblem(report));
	}

	/**
	 * @return true if the store changed
	 */
	public synchronized boolean add(ReportedProblem problem) {
		if (problem.getUid() == null || mProblems.containsKey(problem.getUid())) {
			return false;
		}
		mProblems.put(problem.getUid(), problem);
		return true;
	}

	/**
	 * Appends the message to the discussion of the problem it names.
	 */
	public synchronized void addMessage(ReportedProblemMessage message) {
		ReportedProblem problem = mProblems.get(message.getEventUid());
		if (problem != null) {
			problem.addMessage(message);
		}
	}

	/**
	 * Marks the problem's operator messages read.
	 * @return true if any was unread
	 */
	public synchronized boolean setMessagesRead(String uid) {
		ReportedProblem problem = mProblems.get(uid);
		return problem != null && problem.setMessagesRead();
	}

	/**
	 * Takes in the server's answer from bmessage.ashx: for each problem, its ticket state and the
	 * operator's messages (those already held are skipped).
	 * @return true if the store changed
	 */
	synchronized boolean update(JSONObject answer) throws JSONException {
		boolean changed = false;
		JSONArray answered = answer.optJSONArray("problems");
		for (int i = 0; answered != null && i < answered.length(); i++) {
			JSONObject entry = answered.getJSONObject(i);
			ReportedProblem problem = mProblems.get(entry.getString("uid"));
			if (problem == null) {
				continue;
			}
			changed |= problem.setTicketState(entry.optInt("ticket_state", problem.getTicketState()));
			JSONArray messages = entry.optJSONArray("messages");
			for (int j = 0; messages != null && j < messages.length(); j++) {
				changed |= problem.addMessage(ReportedProblemMessage.fromServerJson(problem.getUid(), messages.getJSONObject(j)));
			}
		}
		return changed;
	}

	public synchronized void saveReportedProblems(Context context) {
		try {
			FileTools.saveObjectToPrivateFile(context, REPORTED_PROBLEMS_FILENAME, mProblems, true);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
}
