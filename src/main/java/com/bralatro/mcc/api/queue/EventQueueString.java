package com.bralatro.mcc.api.queue;

import java.util.ArrayList;

/**
 * One batch of queued events ready to send: the request body, its content type and the uids it
 * carries, so the sender can remove exactly those events once the server has them.
 */
public class EventQueueString {

	private final String mContentType;
	private final ArrayList<String> mUids = new ArrayList<String>();
	private String mString;

	public EventQueueString(String contentType) {
		mContentType = contentType;
	}

	public void addUid(String uid) {
		mUids.add(uid);
	}

	public void setString(String string) {
		mString = string;
	}

	public String getString() {
		return mString;
	}

	public String getContentType() {
		return mContentType;
	}

	public ArrayList<String> getUids() {
		return mUids;
	}
}
