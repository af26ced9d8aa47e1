package com.bralatro.mcc.api.remotesettings;

import android.content.Context;

import java.util.ArrayList;

/**
 * The settings that the server pushes, one instance per process. Each getter answers "no value"
 * for a key the server has not set, so MccServiceSettings falls back to its own defaults.
 */
public class MccServiceRemoteSettings {

	private static MccServiceRemoteSettings mInstance;

	public static synchronized MccServiceRemoteSettings getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MccServiceRemoteSettings();
		}
		return mInstance;
	}

	/**
	 * The setting, or null if the server has not set it.
	 */
	public MccServiceRemoteSetting getSetting(String key) {
		// TODO(remote-settings): the stored settings
		return null;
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
	public void setExternalSettingsKeys(ArrayList<String> keys) {
		// TODO(remote-settings): add the keys to the request
	}

	/**
	 * The request body that names the keys asked for.
	 */
	public String xmlRequestString() {
		// TODO(remote-settings): the request XML
		return "";
	}

	/**
	 * Stores the settings of the server's answer.
	 * @return true if settings were updated
	 */
	public boolean parseSettingsXml(Context context, String xml) {
		// TODO(remote-settings): parse and persist the answer
		return false;
	}
}
