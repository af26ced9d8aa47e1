package com.bralatro.mcc.api.reportedproblems;

import android.location.Location;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A problem the user reported, with its discussion with the operator.
 */
public class ReportedProblem implements Serializable {

	private static final long serialVersionUID = -4453216921604829315L;

	private final String mUid;
	private final long mTimestamp;
	private int mProblemType;
	private int mRating = -1;
	private String mTag;

	/**
	 * @param report the event that was sent for the problem
	 */
	public ReportedProblem(DataCollection report) {
		mUid = report.getUid();
		mTimestamp = report.getLong(DataCollection.KEY_TIME_STAMP);
		mProblemType = report.getInt(DataCollection.KEY_EVENT_SUBTYPE, 0);
	}

	public int getProblemType() {
		return mProblemType;
	}

	public void setProblemType(int problemType) {
		mProblemType = problemType;
	}

	/**
	 * When the problem was reported, in ms.
	 */
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * How long ago the problem was reported, in ms.
	 */
	public long getAge() {
		return BralatroTools.currentTimeMillis() - mTimestamp;
	}

	/**
	 * Where the problem was reported, or null.
	 */
	public Location getLocation() {
		// TODO(problems): the report's location
		return null;
	}

	public boolean isClosed() {
		// TODO(problems): the ticket state from the server
		return false;
	}

	/**
	 * The operator's ticket state; 1 means resolved.
	 */
	public int getTicketState() {
		// TODO(problems): the ticket state from the server
		return 0;
	}

	/**
	 * The user's rating (zero-based stars), or -1 if not rated.
	 */
	public int getRating() {
		return mRating;
	}

	public void setRating(int rating) {
		mRating = rating;
	}

	public int getUnreadMessages() {
		// TODO(problems): count the unread operator messages
		return 0;
	}

	/**
	 * The ids of the discussion's messages, oldest first.
	 */
	public Iterable<Long> getMessageUids() {
		// TODO(problems): the discussion's messages
		return new ArrayList<Long>();
	}

	public ReportedProblemMessage getMessage(Long messageUid) {
		// TODO(problems): the discussion's messages
		return null;
	}

	/**
	 * The user's message text, matched by prefix against new reports.
	 */
	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		mTag = tag;
	}
}
