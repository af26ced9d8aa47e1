package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;

import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;

/**
 * The problems the user reported, one instance per process, kept in a private file.
 */
public class ReportedProblems {

	private static ReportedProblems mInstance;

	public static synchronized ReportedProblems getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ReportedProblems();
			// TODO(problems): load the stored problems
		}
		return mInstance;
	}

	public int size() {
		// TODO(problems): the stored problems
		return 0;
	}

	/**
	 * The problems' uids ordered by report time.
	 */
	public ArrayList<String> getSortedUids(boolean newestFirst) {
		// TODO(problems): the stored problems
		return new ArrayList<String>();
	}

	/**
	 * The problem, or null for an unknown uid.
	 */
	public ReportedProblem get(String uid) {
		// TODO(problems): the stored problems
		return null;
	}

	/**
	 * Adds the problem that the report describes.
	 * @return true if the store changed
	 */
	public boolean add(DataCollection report) {
		// TODO(problems): store the report as a ReportedProblem
		return false;
	}

	/**
	 * @return true if the store changed
	 */
	public boolean add(ReportedProblem problem) {
		// TODO(problems): store the problem
		return false;
	}

	/**
	 * Appends the message to the discussion of the problem it names.
	 */
	public void addMessage(ReportedProblemMessage message) {
		// TODO(problems): add to the problem's discussion
	}

	/**
	 * Marks the problem's operator messages read.
	 * @return true if any was unread
	 */
	public boolean setMessagesRead(String uid) {
		// TODO(problems): the read state of operator messages
		return false;
	}

	public void saveReportedProblems(Context context) {
		// TODO(problems): write the private file
	}
}
