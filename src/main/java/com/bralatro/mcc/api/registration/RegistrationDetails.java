package com.bralatro.mcc.api.registration;

/**
 * What the device knows of its registration: the id the server issued, the phone number and the
 * device id.
 */
public class RegistrationDetails {

	private final String mRegistrationId;
	private final String mMsisdn;
	private final String mDeviceId;

	public RegistrationDetails(String registrationId, String msisdn, String deviceId) {
		mRegistrationId = registrationId;
		mMsisdn = msisdn;
		mDeviceId = deviceId;
	}

	/**
	 * True once the server has issued a registration id.
	 */
	public boolean isRegistered() {
		return mRegistrationId != null && mRegistrationId.length() > 0 && !mRegistrationId.equals("0");
	}

	/**
	 * The registration id, or null when not registered.
	 */
	public String getRegistrationId() {
		return mRegistrationId;
	}

	/**
	 * The phone number, or null or empty when not known.
	 */
	public String getMsisdn() {
		return mMsisdn;
	}

	public String getDeviceId() {
		return mDeviceId;
	}
}
