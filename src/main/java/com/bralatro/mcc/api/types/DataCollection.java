package com.bralatro.mcc.api.types;

import android.location.Location;
import android.location.LocationManager;

import com.bralatro.mcc.api.tools.BralatroTools;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One measurement or event: a key/value bag of the phone's state (service state, cell, signal,
 * location) plus what the caller adds, sent to the server as one JSON object. Every instance has its
 * own uid (the event queue's key) and a utc_timestamp (the queue's send order). Values are kept as
 * String, Integer, Long, Double or Boolean so the whole object can be serialised to a private file.
 */
public class DataCollection implements Serializable {

	private static final long serialVersionUID = 3186702948571042093L;

	/** Key of the unique id of this event. */
	private static final String KEY_UID = "uid";
	/** Key of the creation time in UTC milliseconds; the event queue sends oldest first by it. */
	private static final String KEY_UTC_TIMESTAMP = "utc_timestamp";
	/** Key of the creation time in milliseconds; fix ages are relative to it. */
	public static final String KEY_TIME_STAMP = "time_stamp";
	private static final String KEY_EVENT_TYPE = "event_type";
	public static final String KEY_EVENT_SUBTYPE = "event_subtype";
	private static final String KEY_MESSAGE = "message";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_LOCATION_ACCURACY = "location_accuracy";
	public static final String KEY_LOCATION_PROVIDER = "location_provider";
	private static final String KEY_LOCATION_OVERRIDE = "location_override";
	/** Age in ms of the GPS fix at time_stamp. */
	public static final String KEY_GPS_LOCATION_FIX_TIME = "gps_location_fix_time";
	/** Age in ms of the network fix at time_stamp. */
	public static final String KEY_NETWORK_LOCATION_FIX_TIME = "network_location_fix_time";
	public static final String KEY_SERVICE_STATE = "service_state";
	public static final String KEY_CID = "cid";
	public static final String KEY_LAC = "lac";

	/** Value of service_state while the phone is in service. */
	private static final String SERVICE_STATE_IN_SERVICE = "in_service";

	private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<String, Object>();

	/**
	 * A new event with a fresh uid, stamped now.
	 */
	public DataCollection() {
		generateUid();
	}

	/**
	 * An independent copy of the given state with its own uid and timestamp. The fix ages are moved
	 * on to the new timestamp.
	 */
	public DataCollection(DataCollection source) {
		synchronized (source) {
			mValues.putAll(source.mValues);
		}
		long previousTimeStamp = getLong(KEY_TIME_STAMP);
		generateUid();
		long elapsed = getLong(KEY_TIME_STAMP) - previousTimeStamp;
		for (String key : new String[] {KEY_GPS_LOCATION_FIX_TIME, KEY_NETWORK_LOCATION_FIX_TIME}) {
			if (mValues.containsKey(key)) {
				mValues.put(key, getLong(key) + elapsed);
			}
		}
	}

	private void stamp() {
		long now = BralatroTools.currentTimeMillis();
		mValues.put(KEY_UTC_TIMESTAMP, now);
		mValues.put(KEY_TIME_STAMP, now);
	}

	/**
	 * Gives this event a new unique id, stamped now, for example for a duplicate of an earlier report.
	 */
	public synchronized void generateUid() {
		mValues.put(KEY_UID, UUID.randomUUID().toString());
		stamp();
	}

	public synchronized String getUid() {
		return getString(KEY_UID);
	}

	public synchronized void setEventType(int type, int subtype) {
		mValues.put(KEY_EVENT_TYPE, type);
		mValues.put(KEY_EVENT_SUBTYPE, subtype);
	}

	/**
	 * Stores the message; null removes it.
	 */
	public synchronized void setMessage(String message) {
		putString(KEY_MESSAGE, message);
	}

	/**
	 * Replaces the location of this event. The fix age (time_stamp less the fix time) goes under the
	 * GPS or the network key by the fix's provider, and the other one is dropped.
	 * @param location the fix; null removes the location
	 * @param isOverride true when the user set the location by hand
	 */
	public synchronized void setLocation(Location location, boolean isOverride) {
		mValues.remove(KEY_GPS_LOCATION_FIX_TIME);
		mValues.remove(KEY_NETWORK_LOCATION_FIX_TIME);
		if (location == null) {
			mValues.remove(KEY_LATITUDE);
			mValues.remove(KEY_LONGITUDE);
			mValues.remove(KEY_LOCATION_ACCURACY);
			mValues.remove(KEY_LOCATION_PROVIDER);
			mValues.remove(KEY_LOCATION_OVERRIDE);
			return;
		}
		mValues.put(KEY_LATITUDE, location.getLatitude());
		mValues.put(KEY_LONGITUDE, location.getLongitude());
		mValues.put(KEY_LOCATION_ACCURACY, (double) location.getAccuracy());
		putString(KEY_LOCATION_PROVIDER, location.getProvider());
		mValues.put(KEY_LOCATION_OVERRIDE, isOverride);
		long age = Math.max(0, getLong(KEY_TIME_STAMP) - location.getTime());
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			mValues.put(KEY_GPS_LOCATION_FIX_TIME, age);
		} else {
			mValues.put(KEY_NETWORK_LOCATION_FIX_TIME, age);
		}
	}

	/**
	 * True if the state holds both a cell id and a location area code.
	 */
	public synchronized boolean hasCidLac() {
		return mValues.containsKey(KEY_CID) && mValues.containsKey(KEY_LAC);
	}

	public synchronized boolean isInService() {
		return SERVICE_STATE_IN_SERVICE.equals(getString(KEY_SERVICE_STATE));
	}

	/**
	 * The serving cell id, or 0 if there is none.
	 */
	public synchronized long getCid() {
		return getLong(KEY_CID);
	}

	/**
	 * Drops the serving cell's id and area code.
	 */
	public synchronized void clearCellLocation() {
		mValues.remove(KEY_CID);
		mValues.remove(KEY_LAC);
	}

	public synchronized Object get(String key) {
		return mValues.get(key);
	}

	/**
	 * The value as text, or null if absent.
	 */
	public synchronized String getString(String key) {
		Object value = mValues.get(key);
		return value == null ? null : value.toString();
	}

	public synchronized int getInt(String key, int defaultValue) {
		return (int) getLong(key, defaultValue);
	}

	/**
	 * The value as a long, or 0 if absent or not a number.
	 */
	public synchronized long getLong(String key) {
		return getLong(key, 0);
	}

	private long getLong(String key, long defaultValue) {
		Object value = mValues.get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.parseLong((String) value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public synchronized boolean containsKey(String key) {
		return mValues.containsKey(key);
	}

	public synchronized void remove(String key) {
		mValues.remove(key);
	}

	public synchronized void putString(String key, String value) {
		putString(key, value, false);
	}

	/**
	 * Stores a text value; null removes the key.
	 * @param onlyIfAbsent true to keep a value that is already there
	 */
	public synchronized void putString(String key, String value, boolean onlyIfAbsent) {
		put(key, value, onlyIfAbsent);
	}

	public synchronized void putLong(String key, long value) {
		putLong(key, value, false);
	}

	/**
	 * @param onlyIfAbsent true to keep a value that is already there
	 */
	public synchronized void putLong(String key, long value, boolean onlyIfAbsent) {
		put(key, value, onlyIfAbsent);
	}

	public synchronized void putInt(String key, int value) {
		put(key, value, false);
	}

	public synchronized void putBoolean(String key, boolean value) {
		put(key, value, false);
	}

	private void put(String key, Object value, boolean onlyIfAbsent) {
		if (onlyIfAbsent && mValues.containsKey(key)) {
			return;
		}
		if (value == null) {
			mValues.remove(key);
		} else {
			mValues.put(key, value);
		}
	}

	public String toJsonString() {
		return toJsonString(false);
	}

	/**
	 * The event as one JSON object.
	 * @param pretty true to indent it for reading
	 */
	public synchronized String toJsonString(boolean pretty) {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> entry : mValues.entrySet()) {
			try {
				json.put(entry.getKey(), entry.getValue());
			} catch (JSONException e) {
				// A value JSON can't hold (NaN or infinite) is left out.
			}
		}
		if (pretty) {
			try {
				return json.toString(2);
			} catch (JSONException e) {
				// falls through to the compact form
			}
		}
		return json.toString();
	}
}
