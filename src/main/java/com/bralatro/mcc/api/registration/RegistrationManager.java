package com.bralatro.mcc.api.registration;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralatro.mcc.api.MccServiceSettings;

import java.io.IOException;

/**
 * Registers the device with the server and keeps the result, one instance per process. The
 * registration id and device id live in the library's shared preferences, so they survive a
 * restart.
 */
public class RegistrationManager {

	private static final String REGISTRATION_ID_KEY = "registration_id";
	private static final String DEVICE_ID_KEY = "device_id";

	private static RegistrationManager mInstance;

	private Context mContext;

	public static synchronized RegistrationManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RegistrationManager(context.getApplicationContext());
		}
		// The same application context in one process; a new one where the process hosts a new
		// application (Robolectric's tests).
		mInstance.mContext = context.getApplicationContext();
		return mInstance;
	}

	private RegistrationManager(Context context) {
		mContext = context;
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(MccServiceSettings.SHARED_PREFERENCES_NAME, 0);
	}

	public boolean isRegistered() {
		return getRegistrationDetails().isRegistered();
	}

	/**
	 * The stored registration; never null.
	 */
	public RegistrationDetails getRegistrationDetails() {
		SharedPreferences preferences = getPreferences();
		return new RegistrationDetails(preferences.getString(REGISTRATION_ID_KEY, null),
				MccServiceSettings.getMsisdn(mContext),
				preferences.getString(DEVICE_ID_KEY, null));
	}

	/**
	 * Forgets the registration and the phone number, for example after the SIM card changed.
	 */
	public void reset(Context context) {
		getPreferences().edit()
				.remove(REGISTRATION_ID_KEY)
				.remove(DEVICE_ID_KEY)
				.apply();
		MccServiceSettings.setMsisdn(context, null);
	}

	/**
	 * Asks the operator's network for the phone number (header enrichment) and stores it.
	 * @return true if the number was obtained
	 */
	public boolean performHeaderEnrichementCheck(Context context) {
		// TODO(registration): GET MccServiceSettings.headerEnrichmentCheckUrl() and store the number
		return false;
	}

	/**
	 * Registers the device with the server and stores the registration id and device id it issues.
	 * @throws RegistrationException if the server refuses the registration
	 * @throws IOException if the server can't be reached
	 */
	public void performRegistrationCheck(Context context) throws RegistrationException, IOException {
		// TODO(registration): POST the installation id, IMSI, number, app version, operator and app type to registrationUrl()
	}

	/**
	 * Called once the user has seen the result of a successful registration.
	 */
	public void popupDisplayed(Context context) {
		// TODO(registration): record that the registration popup was shown
	}
}
