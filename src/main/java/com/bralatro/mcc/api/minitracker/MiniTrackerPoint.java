package com.bralatro.mcc.api.minitracker;

import com.bralatro.mcc.api.types.DataCollection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * One point of the mini tracker: the phone's state at a moment (location, signal, technology), as
 * JSON.
 */
public class MiniTrackerPoint {

	private long mTimestamp;
	private final JSONObject mState = new JSONObject();

	/**
	 * A point of the given state, stamped with the state's time_stamp.
	 */
	public MiniTrackerPoint(DataCollection state) {
		mTimestamp = state.getLong(DataCollection.KEY_TIME_STAMP);
		for (String key : new String[] {DataCollection.KEY_LATITUDE, DataCollection.KEY_LONGITUDE,
				DataCollection.KEY_LOCATION_ACCURACY, "signal_strength", "technology"}) {
			try {
				mState.putOpt(key, state.get(key));
			} catch (JSONException e) {
				// A value JSON can't hold (NaN or infinite) is left out.
			}
		}
	}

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
			for (Iterator<String> keys = mState.keys(); keys.hasNext(); ) {
				String key = keys.next();
				json.put(key, mState.get(key));
			}
		} catch (JSONException e) {
			// the values came from a JSONObject already
		}
		return json;
	}
}
