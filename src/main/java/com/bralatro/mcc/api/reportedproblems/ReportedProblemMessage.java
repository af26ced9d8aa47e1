package com.bralatro.mcc.api.reportedproblems;

import java.io.Serializable;

/**
 * One message in the discussion of a reported problem, from the user or from the operator.
 */
public class ReportedProblemMessage implements Serializable {

	private static final long serialVersionUID = 6807320651190418375L;

	private final String mType;
	private final String mMessage;
	private final long mDate;
	private long mMessageId;
	private String mEventUid;
	private boolean mIsUserMessage;

	/**
	 * @param type the message type ("normal")
	 * @param message the text; a rating is sent as "#rating#N"
	 * @param date when it was written, in ms
	 */
	public ReportedProblemMessage(String type, String message, long date) {
		mType = type;
		mMessage = message;
		mDate = date;
	}

	public void setMessageId(long messageId) {
		mMessageId = messageId;
	}

	/**
	 * @param eventUid uid of the reported problem this message belongs to
	 */
	public void setEventUid(String eventUid) {
		mEventUid = eventUid;
	}

	public void setIsUserMessage(boolean isUserMessage) {
		mIsUserMessage = isUserMessage;
	}

	public String getMessage() {
		return mMessage;
	}

	public long getDate() {
		return mDate;
	}

	public boolean isUserMessage() {
		return mIsUserMessage;
	}

	/**
	 * True for an operator message the user has not read yet.
	 */
	public boolean isUnread() {
		// TODO(problems): the read state of operator messages
		return false;
	}

	/**
	 * The operator's tag ("speedtest", "routetest"), or null.
	 */
	public String getTag() {
		// TODO(problems): the tag of operator messages
		return null;
	}
}
