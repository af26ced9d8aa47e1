/*
 * Turns integer status codes into readable labels. Each private table is indexed by the code
 * value, and its getter bounds-checks the index. Most getters fall back to "Unknown (n)" with the
 * raw code, so an unexpected value never throws. The two public tables can also be indexed
 * directly, in which case callers must check bounds themselves.
 */
package com.bralatro.mcc.api;

import android.net.NetworkInfo;

public class DataCollectorStrings {

	/**
	 * No getter in this class reads this table, so callers index it directly and must keep the
	 * index within its 10 entries.
	 */
	public static final String[] NETWORK_CONNECTION_TYPES = {
		"Mobile",
		"WIFI",
		"Mobile (MMS)",
		"Mobile (SUPL)",
		"Mobile (DUN)",
		"Mobile (HIPRI)",
		"WIMAX",
		"Bluetooth",
		"Dummy",
		"Ethernet"
	};

	/**
	 * Read by getPreferredNetworkModeString; for example, index 9 gives "LTE_GSM_WCDMA".
	 */
	public static final String[] PREFERRED_NETWORK_MODES = {
        "GSM_WCDMA",
        "GSM_ONLY",
        "WCDMA_ONLY",
        "GSM_UMTS",
        "CDMA",
        "CDMA_NO_EVDO",
        "EVDO_NO_CDMA",
        "GLOBAL",
        "LTE_CDMA_EVDO",
        "LTE_GSM_WCDMA",
        "LTE_CDMA_EVDO_GSM_WCDMA",
        "LTE_ONLY",
        "LTE_WCDMA"
    };

    private static final String[] CALL_STATES = {
		"idle",
		"ringing",
		"off_hook"
	};

    private static final String[] DATA_DIRECTIONS = {
		"No traffic",
		"Receiving data",
		"Sending data",
		"Sending & receiving data",
		"Data connection active, physical link down"
	};

    private static final String[] CONNECTION_STATES = {
		"disconnected",
		"connecting",
		"connected",
		"suspended"
	};

    /**
     * Position is the code, so inserting an entry shifts every later label. Codes past the 16
     * entries fall back to "Unknown (n)".
     */
    private static final String[] NETWORK_TYPES = {
		"Unknown",
		"GPRS",
		"EDGE",
		"UMTS",
		"CDMA",
		"EVDO rev. 0",
		"EVDO rev. A",
		"1xRTT",
		"HSDPA",
		"HSUPA",
		"HSPA",
		"iDen",
		"EVDO rev. B",
		"LTE",
		"eHRPD",
		"HSPAP"
	};

    private static final String[] SIM_STATES = {
		"unknown",
		"absent",
		"pin_required",
		"puk_required",
		"network_locked",
		"ready"
	};

    private static final String[] SERVICE_STATES = {
		"in_service",
		"out_of_service",
		"emergency_only",
		"telephony_off"
	};

    private static final String[] BATTERY_STATUS = {
		"error",
		"unknown",
		"charging",
		"discharging",
		"not_charging",
		"full"
	};

    private static final String[] BATTERY_AC_STATUS = {
		"unplugged",
		"ac_power",
		"usb"
	};

	public static String getCallStateString(int state) {
		String result = "Unknown (" + state + ")";
		if (state >= 0 && state < CALL_STATES.length) {
			result = CALL_STATES[state];
		}
		return result;
	}

	public static String getDataDirectionString(int direction) {
		String result = "Unknown (" + direction + ")";
		if (direction >= 0 && direction < DATA_DIRECTIONS.length) {
			result = DATA_DIRECTIONS[direction];
		}
		return result;
	}

	public static String getDataConnectionStateString(int state) {
		String result = "Unknown (" + state + ")";
		if (state >= 0 && state < CONNECTION_STATES.length) {
			result = CONNECTION_STATES[state];
		}
		return result;
	}

	/**
	 * For example, 13 gives "LTE" and 20 gives "Unknown (20)".
	 */
	public static String getNetworkTypeString(int type) {
		String result = "Unknown (" + type + ")";
		if (type >= 0 && type < NETWORK_TYPES.length) {
			result = NETWORK_TYPES[type];
		}
		return result;
	}

	public static String getSimStateString(int state) {
		String result = "Unknown (" + state + ")";
		if (state >= 0 && state < SIM_STATES.length) {
			result = SIM_STATES[state];
		}
		return result;
	}

	public static String getServiceStateString(int state) {
		String result = "Unknown (" + state + ")";
		if (state >= 0 && state < SERVICE_STATES.length) {
			result = SERVICE_STATES[state];
		}
		return result;
	}

	public static String getBatteryStateString(int state) {
		String result = "Unknown (" + state + ")";
		if (state >= 0 && state < BATTERY_STATUS.length) {
			result = BATTERY_STATUS[state];
		}
		return result;
	}

	/**
	 * Unlike most getters, an out-of-range value such as 5 gives the fixed "Unplugged" instead of
	 * echoing the code.
	 */
	public static String getBatteryACStatusString(int status) {
		String result = "Unplugged";
		if (status >= 0 && status < BATTERY_AC_STATUS.length) {
			result = BATTERY_AC_STATUS[status];
		}
		return result;
	}

	/**
	 * DISCONNECTED, UNKNOWN and any other unmatched value fall through to "disconnected". state
	 * must not be null, because equals is called on it.
	 */
	public static String getNetworkInfoStateString(NetworkInfo.State state)
	{
		String res = "disconnected";
		if (state.equals(NetworkInfo.State.CONNECTED))
			res = "connected";
		else if (state.equals(NetworkInfo.State.CONNECTING))
			res = "connecting";
		else if (state.equals(NetworkInfo.State.DISCONNECTING))
			res = "disconnecting";
		else if (state.equals(NetworkInfo.State.SUSPENDED))
			res = "suspended";		
		return res;
	}

	public static String getPreferredNetworkModeString(int mode){
		// A negative or too-large mode gives "UNKNOWN" without the code.
		if(mode >= PREFERRED_NETWORK_MODES.length || mode < 0) { return "UNKNOWN"; }
		return PREFERRED_NETWORK_MODES[mode];
    }
}
