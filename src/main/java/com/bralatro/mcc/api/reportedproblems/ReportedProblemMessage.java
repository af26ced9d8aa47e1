package com.bralatro.mcc.api.reportedproblems;

import org.json.JSONException;
import org.json.JSONObject;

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
	private boolean mUnread;
	private String mTag;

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

	/**
	 * An operator message as the server sends it: unread until the user opens the discussion.
	 */
	static ReportedProblemMessage fromServerJson(String eventUid, JSONObject json) throws JSONException {
		ReportedProblemMessage message = new ReportedProblemMessage(json.optString("type", "normal"),
				json.getString("message"), json.optLong("date"));
		message.setMessageId(json.getLong("message_id"));
		message.setEventUid(eventUid);
		message.mUnread = true;
		message.mTag = json.isNull("tag") ? null : json.optString("tag", null);
		return message;
	}

	/**
	 * The user's message as it is sent to the server.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("event_uid", mEventUid);
		json.put("message_id", mMessageId);
		json.put("type", mType);
		json.put("message", mMessage);
		json.put("date", mDate);
		return json;
	}

	long getMessageId() {
		return mMessageId;
	}

	String getEventUid() {
		return mEventUid;
	}

	void setRead() {
		mUnread = false;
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
		return mUnread;
	}

	/**
	 * The operator's tag ("speedtest", "routetest"), or null.
	 */
	public String getTag() {
		return mTag;
	}
}
