package com.bralatro.mcc.api.registration;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.HttpResponseException;
import com.bralatro.mcc.api.tools.HttpTools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers the device with the server and keeps the result, one instance per process. The
 * registration id and device id live in the library's shared preferences, so they survive a
 * restart.
 */
public class RegistrationManager {

	private static final String REGISTRATION_ID_KEY = "registration_id";
	private static final String DEVICE_ID_KEY = "device_id";
	private static final String POPUP_DISPLAYED_KEY = "registration_popup_displayed";

	private static RegistrationManager mInstance;

	private Context mContext;

	public static synchronized RegistrationManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RegistrationManager(context.getApplicationContext());
		}
		// One application context per process; a host that makes a new application (a test run)
		// gets its own preferences.
		mInstance.mContext = context.getApplicationContext();
		return mInstance;
	}

	private RegistrationManager(Context context) {
		mContext = context;
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(MccServiceSettings.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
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
				.remove(POPUP_DISPLAYED_KEY)
				.apply();
		MccServiceSettings.setMsisdn(context, null);
	}

	/**
	 * Asks the operator's network for the phone number (header enrichment) and stores it. The
	 * check goes over plain http, so that the operator's network can add the number on the way;
	 * the answer carries the number, or nothing when none was added.
	 * @return true if the number was obtained
	 */
	public boolean performHeaderEnrichmentCheck(Context context) throws IOException, HttpResponseException {
		String msisdn = BralatroTools.cleanMsisdn(HttpTools.getData(context, MccServiceSettings.headerEnrichmentCheckUrl()));
		if (msisdn.length() == 0) {
			return false;
		}
		MccServiceSettings.setMsisdn(context, msisdn);
		return true;
	}

	/**
	 * Registers the device with the server and stores the registration id and device id it issues.
	 * The form sent holds the installation id, IMSI, number, app version, operator and app type;
	 * the answer is a form with registrationid and deviceid.
	 * @throws RegistrationException if the server refuses the registration
	 * @throws IOException if the server can't be reached
	 */
	public void performRegistrationCheck(Context context) throws RegistrationException, IOException {
		String form = "installationid=" + encode(MccServiceSettings.getUniqueInstallationId(context))
				+ "&imsi=" + encode(MccServiceSettings.getImsi(context))
				+ "&msisdn=" + encode(MccServiceSettings.getMsisdn(context))
				+ "&appversion=" + encode(MccServiceSettings.getAppVersion(context))
				+ "&operatorid=" + MccServiceSettings.getAppOperator()
				+ "&apptype=" + encode(MccServiceSettings.getAppType());
		String answer;
		try {
			answer = HttpTools.postData(context, MccServiceSettings.registrationUrl(), form.getBytes("UTF-8"),
					"application/x-www-form-urlencoded", false);
		} catch (HttpResponseException e) {
			throw new RegistrationException(e.getMessage());
		}
		Map<String, String> fields = decode(answer);
		RegistrationDetails details = new RegistrationDetails(fields.get("registrationid"), null, fields.get("deviceid"));
		if (!details.isRegistered()) {
			throw new RegistrationException("no registration id in the answer: " + answer);
		}
		getPreferences().edit()
				.putString(REGISTRATION_ID_KEY, details.getRegistrationId())
				.putString(DEVICE_ID_KEY, details.getDeviceId())
				.apply();
	}

	/**
	 * Called once the user has seen the result of a successful registration; remembered until the
	 * next reset.
	 */
	public void popupDisplayed(Context context) {
		getPreferences().edit().putBoolean(POPUP_DISPLAYED_KEY, true).apply();
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	private static Map<String, String> decode(String form) throws UnsupportedEncodingException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.trim().split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return fields;
	}
}
