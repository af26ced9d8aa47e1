package com.bralatro.mcc.api.types;

import android.net.wifi.ScanResult;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable snapshot of one Wi-Fi access point from a scan. WifiScanList orders scans by
 * mSignal and puts a connected one first.
 */
public class WifiScan implements Serializable {

    private static final long serialVersionUID = -2203949457711386021L;

    private String mSsid;
    private String mBssid;
    private int mFrequency;
    /**
     * Signal level in dBm
     */
    int mSignal;
    /**
     * True for the access point the device is connected to
     */
    boolean mIsConnected;

    public WifiScan(ScanResult scanResult, boolean isConnected) {
        mSsid = scanResult.SSID;
        mBssid = scanResult.BSSID;
        mFrequency = scanResult.frequency;
        mSignal = scanResult.level;
        mIsConnected = isConnected;
    }

    public WifiScan(WifiScan wifiScan) {
        mSsid = wifiScan.mSsid;
        mBssid = wifiScan.mBssid;
        mFrequency = wifiScan.mFrequency;
        mSignal = wifiScan.mSignal;
        mIsConnected = wifiScan.mIsConnected;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("ssid", mSsid);
            json.put("bssid", mBssid);
            json.put("frequency", mFrequency);
            json.put("signal", mSignal);
            json.put("connected", mIsConnected);
        } catch (JSONException e) {
            // Only non-finite doubles fail, and no value here is a double.
        }
        return json;
    }
}
