package com.bralatro.mcc.api.remotesettings;

/**
 * One value of the remote settings, as the server sent it.
 */
public class MccServiceRemoteSetting {

	private final String mValue;

	public MccServiceRemoteSetting(String value) {
		mValue = value;
	}

	public String getValue() {
		return mValue;
	}

	/**
	 * True for "true" (any case) or "1".
	 */
	public boolean getBooleanValue() {
		return mValue != null && (mValue.trim().equalsIgnoreCase("true") || mValue.trim().equals("1"));
	}
}
