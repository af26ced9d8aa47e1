package com.bralatro.mcc.api.reportedproblems;

import android.location.Location;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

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
	private int mTicketState;
	private final String mLocationProvider;
	private final Double mLatitude;
	private final Double mLongitude;
	/** The discussion by message id, in the order the messages were added. */
	private final LinkedHashMap<Long, ReportedProblemMessage> mMessages = new LinkedHashMap<Long, ReportedProblemMessage>();

	/**
	 * @param report the event that was sent for the problem
	 */
	public ReportedProblem(DataCollection report) {
		mUid = report.getUid();
		mTimestamp = report.getLong(DataCollection.KEY_TIME_STAMP);
		mProblemType = report.getInt(DataCollection.KEY_EVENT_SUBTYPE, 0);
		mLocationProvider = report.getString(DataCollection.KEY_LOCATION_PROVIDER);
		Object latitude = report.get(DataCollection.KEY_LATITUDE);
		Object longitude = report.get(DataCollection.KEY_LONGITUDE);
		boolean located = latitude instanceof Number && longitude instanceof Number;
		mLatitude = located ? ((Number) latitude).doubleValue() : null;
		mLongitude = located ? ((Number) longitude).doubleValue() : null;
	}

	String getUid() {
		return mUid;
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
		if (mLatitude == null) {
			return null;
		}
		Location location = new Location(mLocationProvider);
		location.setLatitude(mLatitude);
		location.setLongitude(mLongitude);
		return location;
	}

	public boolean isClosed() {
		return getTicketState() == 1;
	}

	/**
	 * The operator's ticket state; 1 means resolved.
	 */
	public synchronized int getTicketState() {
		return mTicketState;
	}

	/**
	 * @return true if the state changed
	 */
	synchronized boolean setTicketState(int ticketState) {
		boolean changed = mTicketState != ticketState;
		mTicketState = ticketState;
		return changed;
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

	public synchronized int getUnreadMessages() {
		int unread = 0;
		for (ReportedProblemMessage message : mMessages.values()) {
			if (message.isUnread()) {
				unread++;
			}
		}
		return unread;
	}

	/**
	 * The ids of the discussion's messages, oldest first.
	 */
	public synchronized Iterable<Long> getMessageUids() {
		ArrayList<ReportedProblemMessage> messages = new ArrayList<ReportedProblemMessage>(mMessages.values());
		// A stable sort: messages of the same date keep the order they were added in.
		Collections.sort(messages, new Comparator<ReportedProblemMessage>() {
			@Override
			public int compare(ReportedProblemMessage a, ReportedProblemMessage b) {
				return Long.compare(a.getDate(), b.getDate());
			}
		});
		ArrayList<Long> uids = new ArrayList<Long>();
		for (ReportedProblemMessage message : messages) {
			uids.add(message.getMessageId());
		}
		return uids;
	}

	public synchronized ReportedProblemMessage getMessage(Long messageUid) {
		return mMessages.get(messageUid);
	}

	/**
	 * @return true if the discussion did not hold a message of that id yet
	 */
	synchronized boolean addMessage(ReportedProblemMessage message) {
		if (mMessages.containsKey(message.getMessageId())) {
			return false;
		}
		mMessages.put(message.getMessageId(), message);
		return true;
	}

	/**
	 * @return true if any operator message was unread
	 */
	synchronized boolean setMessagesRead() {
		boolean changed = false;
		for (ReportedProblemMessage message : mMessages.values()) {
			changed |= message.isUnread();
			message.setRead();
		}
		return changed;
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
