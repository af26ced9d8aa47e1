package com.bralatro.mcc.api.remotesettings;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Runs one remote settings check per intent on the IntentService worker thread. The extra
 * IS_SCHEDULED_SETTINGS_CHECK_EXTRA marks timer-driven checks.
 */
public class MccServiceRemoteSettingsHttpIntentService extends IntentService {

	public static final String IS_SCHEDULED_SETTINGS_CHECK_EXTRA = "is_scheduled_settings_check_extra";
	
	public static boolean isRunning = false;
	
	public static boolean isRunning() {
		return isRunning;
	}
	
	public static boolean isNextScheduledCheckDue(Context appContext) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			long lastCheckUtc = prefs.getLong("last_settings_check_timestamp", 0);
			long interval = MccServiceSettings.getSettingsCheckDefault(appContext);
			// Intervals under 10 minutes fall back to one hour. For example, a 300000 ms setting
			// is treated as 3600000 ms.
			if (interval < 10*60*1000) {
				interval = 60*60*1000;
			}
			long nowUtc = System.currentTimeMillis();
			// A missing timestamp reads as 0 and always counts as due.
			if (lastCheckUtc == 0 || nowUtc - lastCheckUtc > interval) {
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}
	
	/**
	 * If no time was computed, for example when an exception occurs or the elapsed time exactly
	 * equals the interval, the current time plus 24*60*60*1000 is returned.
	 */
	public static long getNextScheduledCheckTime(Context appContext) {
		long timeLeftUtcMillis = -1;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			long lastCheckTimeUtc = prefs.getLong("last_settings_check_timestamp", 0);
			long nextCheckTimeUtc = MccServiceSettings.getSettingsCheckDefault(appContext);
			if (nextCheckTimeUtc < 10*60*1000)
				nextCheckTimeUtc = 60*60*1000;
			long timePassedUtc = System.currentTimeMillis() - lastCheckTimeUtc;
			
			if (lastCheckTimeUtc == 0 || timePassedUtc > nextCheckTimeUtc) {
				// settings check due now
				timeLeftUtcMillis = Math.min(60*60*1000, nextCheckTimeUtc);
				timeLeftUtcMillis = System.currentTimeMillis() + timeLeftUtcMillis;
			} else {
				if (timePassedUtc < nextCheckTimeUtc) {
					// schedule next check after specified interval
					timeLeftUtcMillis = Math.max(1*60*1000, nextCheckTimeUtc - timePassedUtc);
					timeLeftUtcMillis = System.currentTimeMillis() + timeLeftUtcMillis;
				}
			}
		} catch (Exception ex) {
		}
		if (timeLeftUtcMillis == -1) {
			timeLeftUtcMillis = System.currentTimeMillis() + 24*60*60*1000;
		}
		return timeLeftUtcMillis;
	}
	
	public MccServiceRemoteSettingsHttpIntentService() {
		super("MccServiceRemoteSettingsHttpIntentService");
	}
	
	public MccServiceRemoteSettingsHttpIntentService(String name) {
		super(name);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// An intent arriving while the flag is set is dropped without a check.
			if (isRunning)
				return;
			boolean isScheduledSettingsCheck = intent.getBooleanExtra(IS_SCHEDULED_SETTINGS_CHECK_EXTRA, false);
			isRunning = true;
			BralatroTools.log(getClass().getName(), "Starting settings check intent service (scheduled="+isScheduledSettingsCheck+") ...");
			MccServiceSettings.updateSettings(MccServiceRemoteSettingsHttpIntentService.this);
			MccServiceRemoteSettingsHttpThread.performSettingsCheck(MccServiceRemoteSettingsHttpIntentService.this, isScheduledSettingsCheck);
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
		// Cleared after the catch so the flag resets even when the check throws.
		isRunning = false;
	}
	
}
