package com.bralatro.mcc.api.minitracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One point of the mini tracker: the phone's state at a moment, as JSON.
 */
public class MiniTrackerPoint {

	private long mTimestamp;

	/**
	 * @param timestamp time of the point in ms (callers that carry their own time set -1)
	 */
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("timestamp", mTimestamp);
		} catch (JSONException e) {
			// a long always fits
		}
		// TODO(service): the tracked state (location, signal, technology) of the point
		return json;
	}
}
