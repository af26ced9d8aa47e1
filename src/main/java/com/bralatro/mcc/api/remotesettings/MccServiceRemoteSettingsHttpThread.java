package com.bralatro.mcc.api.remotesettings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.HttpResponseException;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Helper class for requesting the MCC API settings from the remote settings server
 */
public class MccServiceRemoteSettingsHttpThread extends Thread {

	private static final String TAG = "MccServiceRemoteSettingsHttpThread";
	
	public static volatile boolean isRunning = false;
	private Context mContext = null;
	private boolean mIsScheduledSettingsCheck = false;	
	
	public MccServiceRemoteSettingsHttpThread(Context context) {
		mContext = context;
		mIsScheduledSettingsCheck = false;
	}
	
	public MccServiceRemoteSettingsHttpThread(Context context, boolean isScheduledSettingsCheck) {
		mContext = context;
		mIsScheduledSettingsCheck = isScheduledSettingsCheck;
	}
	
	/**
	 * Runs the production check, then the dev check in debug mode when USE_MCCCOLLECTDEV is set. A
	 * reinitialise broadcast is sent if either check returns true.
	 */
	public static void performSettingsCheck(Context ctx, boolean isScheduledSettingsCheck) {
		isRunning = true;
		boolean reinitNeeded = performSettingsCheck(ctx, isScheduledSettingsCheck, false);
		if (MccServiceSettings.DEBUG_MODE_ENABLED) {
			if (MccServiceSettings.USE_MCCCOLLECTDEV)
				reinitNeeded = performSettingsCheck(ctx, isScheduledSettingsCheck, true) || reinitNeeded;
		}
		if (reinitNeeded)
			reinitService(ctx);
		isRunning = false;
	}
	
	/**
	 * Returns true when the check finished or was skipped without an exception. Returns false on a
	 * missing connection or any exception.
	 */
	private static boolean performSettingsCheck(Context ctx, boolean isScheduledSettingsCheck, boolean isDevCheck) {
		WakeLock wl = null;
		boolean reinitNeeded = false;
		boolean saveLastCheckTime = true;
		boolean requestSent = false;
		String requestString = "";
		String responseString = "";
		String requestUrlString = "";
		try {
			if (BralatroTools.checkSelfPermission(ctx, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
				try {
					PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
					wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aptus:MccServiceRemoteSettingsHttpThread");
					// The 60 s timeout limits how long the lock can stay held if no release is
					// reached.
					wl.acquire(60000);
				} catch (Throwable tr) {
				}
			}
			// only allow sending if not roaming or if roaming and WiFi connection
			if (MccServiceSettings.isUserRoaming(ctx)) {
				if (!BralatroNetworkTools.isWifiConnected(ctx)) {
					BralatroTools.log(TAG, "User is roaming and not on Wi-Fi, aborting settings HTTP manager");
					// These early returns skip the release at the end, so they must release the
					// lock here.
					releaseWakeLock(wl);
					return false;
				}
			} else {
				if (!BralatroNetworkTools.hasDataConnection(ctx)) {
					BralatroTools.logWarning(TAG, "No data connection, aborting settings HTTP manager");
					releaseWakeLock(wl);
					return false;
				}
			}
			// check if the scheduled time is reached by looking at the last refresh time
			boolean canDoScheduledSettingsCheck = true;
			// Only a scheduled production check is gated by the stored timestamp. Dev and
			// unscheduled checks always proceed.
			if (isScheduledSettingsCheck && !isDevCheck) {
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
					long lastCheckTimeUtc = prefs.getLong("last_settings_check_timestamp", 0);
					long intervalUtc = MccServiceSettings.getSettingsCheckDefault(ctx);
					long timePassedUtc = System.currentTimeMillis() - lastCheckTimeUtc;
					BralatroTools.log(TAG, "Time since last settings refresh: "+BralatroTools.utcToTimestamp(lastCheckTimeUtc)+" ("+timePassedUtc+" ms ago), interval: "+intervalUtc+" ms");
					
					// 10 s of slack applies here: with a 3600000 ms interval, 3590001 ms since the
					// last check counts as due. A negative elapsed time, from the clock moving
					// back, also counts as due.
					if (timePassedUtc > intervalUtc-10*1000 || timePassedUtc < 0) {
						// settings check due now
						canDoScheduledSettingsCheck = true;
					} else {
						canDoScheduledSettingsCheck = false;
					}
				} catch (Exception ex) {
					BralatroTools.logException(TAG, ex);
					// If the timestamp can't be read, the check runs rather than being skipped.
					canDoScheduledSettingsCheck = true;
				}
			}
			if (canDoScheduledSettingsCheck) {
				if (MccServiceSettings.isCurrentDataConnectionValid(ctx)) {

					BralatroTools.log(TAG, "Starting MccServiceRemoteSettingsHttpThread (dev="+isDevCheck+") ...");
					RegistrationDetails regDetails = RegistrationManager.getInstance(ctx).getRegistrationDetails();
					MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(ctx);
					// add settings keys
					settings.setExternalSettingsKeys(MccServiceSettings.getExternalSettingsKeys());
					requestString = settings.xmlRequestString();
					BralatroTools.logLonger(TAG, "Settings XML Request: "+requestString);

					// set up the URL string
					requestUrlString = isDevCheck ? MccServiceSettings.getRemoteSettingsDevUrl() : MccServiceSettings.getRemoteSettingsUrl();
					requestUrlString += "?operatorid=" + MccServiceSettings.getAppOperator();
					if (regDetails.isRegistered()) {
						requestUrlString += "&registrationid=" + regDetails.getRegistrationId();
						if (regDetails.getMsisdn() != null) {
							requestUrlString += "&msisdn=" + java.net.URLEncoder.encode(regDetails.getMsisdn(), "UTF-8");
						}
					} else {
						// Unregistered devices send registration id 0.
						requestUrlString += "&registrationid=" + 0;
					}

					requestUrlString += "&apptype=" + java.net.URLEncoder.encode(MccServiceSettings.getAppType(), "UTF-8");

					// Location
					try {
						// Location is optional. On failure the request is sent without lat and
						// lon.
						Location location = BralatroLocationManager.getLastKnownLocation(ctx);
						if (location != null) {
							double latitude = location.getLatitude();
							double longitude = location.getLongitude();
							requestUrlString += "&lat=" + latitude;
							requestUrlString += "&lon=" + longitude;
						}
					} catch (Exception e) {
						BralatroLogger.e(TAG, "Exception e " + e);
					}

					BralatroLogger.d(TAG, "performSettingsCheck: url " + requestUrlString);
					// send settings request to server and parse the response
					requestSent = true;
					responseString = HttpTools.postData(ctx, requestUrlString, requestString.getBytes(), "multipart/form-data", true);
					BralatroTools.logLonger(TAG, "Settings XML=" + responseString);
					if (settings.parseSettingsXml(ctx, responseString)) {
						BralatroTools.logLonger(TAG, "Settings updated:"+settings.toString());
					}
				} else {
					saveLastCheckTime = false;
					BralatroTools.logInfo(TAG, "No valid data connection, aborting settings HTTP manager");
				}
			} else {
				saveLastCheckTime = false;
				BralatroTools.logInfo(TAG, "Skipping settings check since check is not scheduled yet");
			}
			// the check completed or was skipped without an error
			reinitNeeded = true;
		} catch (HttpResponseException e) {
			// saveLastCheckTime stays true here, so an error response still restarts the scheduled
			// interval.
			BralatroTools.logException(TAG, e);
			responseString = e.toString();
		} catch (IOException e) {
			// A network failure keeps the old timestamp, so the next scheduled trigger retries.
			saveLastCheckTime = false;
			BralatroTools.logException(TAG, e);
			responseString = e.toString();
		} catch (Exception e) {
			responseString = e.toString();
			BralatroTools.logException(TAG, e);
		}
		// request details are only logged once the request has been sent
		if (!requestSent) {
			requestUrlString = "";
			requestString = "";
		}
		// Skipped checks and invalid connections cleared saveLastCheckTime, so the wait is not
		// restarted for them.
		if (isScheduledSettingsCheck && saveLastCheckTime && !isDevCheck) {
			// save the current time as last refresh time
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			editor.putLong("last_settings_check_timestamp", System.currentTimeMillis());
			editor.commit();
		}
		MccServiceSettings.logRequest(ctx, isDevCheck ? "settings_dev_POST_request.txt"
				: "settings_POST_request.txt", requestUrlString, requestString, responseString);
		if (wl != null) {
			try {
				if (wl.isHeld())
					wl.release();
			} catch (Throwable tr) {
			}
		}
		return reinitNeeded;
	}

	private static void releaseWakeLock(WakeLock wl) {
		if (wl != null) {
			try {
				if (wl.isHeld())
					wl.release();
			} catch (Throwable tr) {
			}
		}
	}

	private static void reinitService(Context ctx) {
		Intent reInitIntent = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
		reInitIntent.putExtra("package_name", ctx.getPackageName());
		ctx.sendBroadcast(reInitIntent);
	}

	/**
	 * With the key removed, the timestamp reads as 0 and the next scheduled check is due at once.
	 */
	public static void resetLastSendingTimestamp(Context ctx) {
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			editor.remove("last_settings_check_timestamp");
			editor.commit();
		} catch (Exception ex) {
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			// A thread started while a check is running exits without checking.
			synchronized (MccServiceRemoteSettingsHttpThread.class) {
				if (isRunning)
					return;
				isRunning = true;
			}
			performSettingsCheck(mContext, mIsScheduledSettingsCheck);
		} catch (Exception ex) {
			BralatroTools.logException(TAG, ex);
		}
		isRunning = false;
	}
	
}
