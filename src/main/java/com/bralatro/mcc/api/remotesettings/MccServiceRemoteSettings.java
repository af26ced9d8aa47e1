package com.bralatro.mcc.api.remotesettings;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.FileTools;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * The settings that the server pushes, one instance per process. Each getter answers "no value"
 * for a key the server has not set, so MccServiceSettings falls back to its own defaults.
 * <p>
 * The request names each key asked for, the answer gives the values the server sets:
 * <pre>
 * &lt;settings_request&gt;&lt;setting key="DataSendingInterval"/&gt;...&lt;/settings_request&gt;
 * &lt;settings&gt;&lt;setting key="DataSendingInterval"&gt;3600000&lt;/setting&gt;...&lt;/settings&gt;
 * </pre>
 * The last answer is kept in a private file, so the values survive a restart.
 */
public class MccServiceRemoteSettings {

	private static final String TAG = "MccServiceRemoteSettings";

	private static final String SETTINGS_FILENAME = "remote_settings.ser";

	/**
	 * The keys that MccServiceSettings reads.
	 */
	private static final String[] SETTINGS_KEYS = {
		"AutoAlert/MinimumDuration", "AutoAlertsEnabled", "Blacklist/Devices", "BroadcastMessage/Enabled",
		"BroadcastMessage/Interval", "Call/MosTestingEnabled", "Call/MosTestingInterPingDelay",
		"Call/MosTestingInterval", "Call/MosTestingMaxDuration", "Call/MosTestingSampleMaxPings",
		"Call/MosTestingSampleMaxTime", "Call/MosTestingStartDelay", "Call/MosTestingUrl", "CallEventsEnabled",
		"CallServiceTrackingEnabled", "CallTest", "CheckForSelfcareMessages", "ClassifyCallSetupFailure",
		"CollectCellChanges", "CollectDialledNumbers", "CollectWifiHotspots", "CoverageChecker/2g/Url",
		"CoverageChecker/3g/Url", "CoverageChecker/4g/Url", "CoverageChecker/Technologies",
		"CoverageChecker/Transparency", "DataMonitor/Interval", "DataMonitorEnabled", "DataSendingInterval",
		"DataSessionMonitorEnabled", "DataSessionMonitorLimitDownloadDuration",
		"DataSessionMonitorLimitDownloadSize", "DataSessionMonitorLimitDownloadSpeed",
		"DataSessionMonitorLimitUploadDuration", "DataSessionMonitorLimitUploadSize",
		"DataSessionMonitorLimitUploadSpeed", "DataSessionMonitorPackageNames", "DataSessionUseCellularOnly",
		"DroppedCallServiceTrackingEnabled", "GpsForAutoAlertsEnabled", "HTTPTestsList",
		"Heartbeat/CellChangeAgeThreshold", "Heartbeat/Enabled", "Heartbeat/GpsRefreshTimeout",
		"Heartbeat/Interval", "Heartbeat/IntervalWhileScreenOn", "Heartbeat/LocationAccuracyThreshold",
		"Heartbeat/LocationAgeThreshold", "Heartbeat/TakeSignalPointEnabled", "Heartbeat/WakeupDuration",
		"OnDemandTestScript", "Operator/SupportsVolte", "OperatorWifiName", "ReportProblem/MinimumLocationAccuracy",
		"ReportProblem/MinimumLocationAge", "RoamingMonitor/Enabled", "RoamingOperatorSmsNumbers",
		"SettingsCheckInterval", "Sleep/BatteryLevel", "Sleep/OffHour", "Sleep/OnHour", "SleepAtNight",
		"SleepOnLowBattery", "SmsMonitorEnabled", "SmsMonitorMessageTypes", "Speedtest/DownloadSampleDuration",
		"Speedtest/MaxUploadSize", "Speedtest/Servers", "Speedtest/StopOnError", "Speedtest/UploadSampleDuration",
		"VideoStreamingTest/Servers", "VideoTestDownloadUrl", "Videotest/Servers", "YouTubeTest/Duration",
		"YouTubeTest/Url"
	};

	private static MccServiceRemoteSettings mInstance;

	private final Context mContext;

	private volatile Hashtable<String, String> mSettings = new Hashtable<String, String>();

	private ArrayList<String> mExternalSettingsKeys = new ArrayList<String>();

	public static synchronized MccServiceRemoteSettings getInstance(Context context) {
		Context appContext = context == null ? null : context.getApplicationContext();
		// The same application in one process; a new one where the process hosts a new
		// application (Robolectric's tests), whose stored settings are then loaded.
		if (mInstance == null || (appContext != null && appContext != mInstance.mContext)) {
			mInstance = new MccServiceRemoteSettings(appContext);
		}
		return mInstance;
	}

	@SuppressWarnings("unchecked")
	private MccServiceRemoteSettings(Context context) {
		mContext = context;
		try {
			Object object = FileTools.loadObjectFromPrivateFile(context, SETTINGS_FILENAME);
			if (object != null) {
				mSettings = (Hashtable<String, String>) object;
			}
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}
	}

	/**
	 * The setting, or null if the server has not set it.
	 */
	public MccServiceRemoteSetting getSetting(String key) {
		String value = mSettings.get(key);
		return value == null ? null : new MccServiceRemoteSetting(value);
	}

	/**
	 * The setting as a boolean, false if absent.
	 */
	public boolean getSettingBooleanValue(String key) {
		MccServiceRemoteSetting setting = getSetting(key);
		return setting != null && setting.getBooleanValue();
	}

	/**
	 * The setting as a number, 0 if absent or not a number.
	 */
	public long getSettingLongValue(String key) {
		return getSettingLongValue(key, 0);
	}

	/**
	 * The setting as a number, defaultValue if absent or not a number.
	 */
	public long getSettingLongValue(String key, long defaultValue) {
		MccServiceRemoteSetting setting = getSetting(key);
		if (setting == null || setting.getValue() == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(setting.getValue().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The setting's text, or null if absent.
	 */
	public String getStringSetting(String key) {
		MccServiceRemoteSetting setting = getSetting(key);
		return setting == null ? null : setting.getValue();
	}

	/**
	 * Extra keys to ask the server for, besides the library's own; may be null.
	 */
	public synchronized void setExternalSettingsKeys(ArrayList<String> keys) {
		mExternalSettingsKeys = keys == null ? new ArrayList<String>() : new ArrayList<String>(keys);
	}

	/**
	 * The request body that names the keys asked for.
	 */
	public synchronized String xmlRequestString() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><settings_request>");
		for (String key : SETTINGS_KEYS) {
			xml.append("<setting key=\"").append(TextUtils.htmlEncode(key)).append("\"/>");
		}
		for (String key : mExternalSettingsKeys) {
			xml.append("<setting key=\"").append(TextUtils.htmlEncode(key)).append("\"/>");
		}
		return xml.append("</settings_request>").toString();
	}

	/**
	 * Stores the settings of the server's answer.
	 * @return true if settings were updated
	 */
	public boolean parseSettingsXml(Context context, String xml) {
		if (xml == null || xml.length() == 0) {
			return false;
		}
		Hashtable<String, String> settings = new Hashtable<String, String>();
		boolean isSettings = false;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("settings".equals(parser.getName())) {
						isSettings = true;
					} else if (isSettings && "setting".equals(parser.getName())) {
						String key = parser.getAttributeValue(null, "key");
						String value = parser.nextText();
						if (key != null) {
							settings.put(key, value);
						}
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
			return false;
		}
		if (!isSettings) {
			return false;
		}
		mSettings = settings;
		try {
			FileTools.saveObjectToPrivateFile(context, SETTINGS_FILENAME, settings, true);
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}
		return true;
	}

	@Override
	public String toString() {
		return new TreeMap<String, String>(mSettings).toString();
	}
}
