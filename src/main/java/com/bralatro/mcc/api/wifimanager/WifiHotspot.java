/*
 * Holds one sighting of a Wi-Fi access point: SSID, BSSID, raw RSSI, a 0 to 4 bar level, when it
 * was seen and where the device was. It is built either from a scan result or from the current
 * connection info, with an optional Location. convertToJson and convertToWifiHotspot use the same
 * ten keys, so a key added to one must be added to the other. The capabilities string comes only
 * from scan results and is not written to JSON, so an object read back from JSON reports it as
 * empty. The class is Serializable, so its fields also form its stored form.
 */
package com.bralatro.mcc.api.wifimanager;

import android.annotation.TargetApi;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class WifiHotspot implements Serializable
{
	private static final long serialVersionUID = -6237788206675799202L;
	
	/**
	 * Wall-clock milliseconds; the no-argument constructor leaves it at 0 until setLastSeen is
	 * called during JSON parsing.
	 */
	private long mLastSeen = 0;
	private String mSsid = "";
	private String mBssid = "";
	/**
	 * Bar count from WifiManager.calculateSignalLevel with 5 levels, so 0 to 4, while
	 * mSignalStrength keeps the raw RSSI in dBm.
	 */
	private int mSignalLevel = 0;
	private int mSignalStrength = 0;
	private boolean mHasConnected = false;
	/**
	 * These location fields keep 0.0 and "" when no Location is passed, so getLocation then
	 * returns a Location at 0,0 rather than null.
	 */
	private double mLocationLatitude = 0.0;
	private double mLocationLongitude = 0.0;
	private float mLocationAccuracy = 0.0f;
	private String mLocationProvider = "";
	/**
	 * Null unless the object was built from a ScanResult; getCapabilities turns null into an empty
	 * string.
	 */
	private String mCapabilities = null;
	
	public WifiHotspot()
	{
	}
	
	/**
	 * Captures a hotspot from a scan result; location may be null, and then the position fields
	 * keep their defaults.
	 */
	public WifiHotspot(ScanResult scanResult, Location location)
	{
		mSsid = scanResult.SSID;
		mBssid = scanResult.BSSID;
		
		mSignalStrength = scanResult.level;
		mSignalLevel = WifiManager.calculateSignalLevel(mSignalStrength, 5);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Scan timestamp is in microseconds since boot; convert to wall-clock milliseconds
			long now = System.currentTimeMillis();
			// delta is the wall-clock time of boot. For example, with 50,000 ms of uptime and a
			// scan timestamp of 45,000,000 µs, lastSeen = now - 50,000 + 45,000 = now - 5,000 ms,
			// so the scan was five seconds ago.
			long delta = now - SystemClock.elapsedRealtime();
			mLastSeen = delta + (scanResult.timestamp / 1000);
		} else {
			mLastSeen = BralatroTools.currentTimeMillis();
		}
		mHasConnected = false; // Indeterminate
		
		if(location != null)
		{
			mLocationLatitude = location.getLatitude();
			mLocationLongitude = location.getLongitude();
			mLocationAccuracy = location.getAccuracy();
			mLocationProvider = location.getProvider();
		}
		
		mCapabilities = scanResult.capabilities;
	
	}
	
	/**
	 * Captures the network the device is connected to now; there is no scan time, so lastSeen is
	 * the moment of construction, and capabilities stays null.
	 */
	public WifiHotspot(WifiInfo wifiInfo, Location location)
	{
		mSsid = wifiInfo.getSSID();
		mBssid = wifiInfo.getBSSID();
		
		mSignalStrength = wifiInfo.getRssi();
		mSignalLevel = WifiManager.calculateSignalLevel(mSignalStrength, 5);
		mLastSeen = System.currentTimeMillis();
		mHasConnected = false; // Indeterminate
		
		if(location != null)
		{
			mLocationLatitude = location.getLatitude();
			mLocationLongitude = location.getLongitude();
			mLocationAccuracy = location.getAccuracy();
			mLocationProvider = location.getProvider();
		}
		
	}
	
	/**
	 * Returns null when any of the ten keys is missing, and also when parsing or a typed getter
	 * throws (malformed or null text, wrong value type), so callers must check for null.
	 */
	public static WifiHotspot convertToWifiHotspot(String jsonStr)
	{
		try
		{
			JSONObject json = new JSONObject(jsonStr);
			
			if(    json.has("ssid")
				&& json.has("bssid")
				&& json.has("signal_strength")
				&& json.has("signal_lvl")
				&& json.has("seen")
				&& json.has("has_connected")
				&& json.has("lat")
				&& json.has("lon")
				&& json.has("acc")
				&& json.has("provider"))
			{
				WifiHotspot hotspot = new WifiHotspot();
				
				hotspot.setSsid(json.getString("ssid"));
				hotspot.setBssid(json.getString("bssid"));
				hotspot.setSignalLevel(json.getInt("signal_lvl"));
				hotspot.setSignalStrength(json.getInt("signal_strength"));
				hotspot.setLastSeen(json.getLong("seen"));
				hotspot.setHasConnected(json.getBoolean("has_connected"));
				hotspot.setLocationLatitude(json.getDouble("lat"));
				hotspot.setLocationLongitude(json.getDouble("lon"));
				// JSON holds accuracy as a double, and it is narrowed back to the float field
				// here.
				hotspot.setLocationAccuracy((float) json.getDouble("acc"));
				hotspot.setLocationProvider(json.getString("provider"));
				
				return hotspot;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * The private setters are used only by convertToWifiHotspot, so these fields stay read-only
	 * from outside; setHasConnected is the one public setter.
	 */
	private void setSignalLevel(int signalLevel) {
		this.mSignalLevel = signalLevel;
	}
	
	private void setLocationLatitude(double locationLatitude) {
		this.mLocationLatitude = locationLatitude;
	}

	private void setLocationLongitude(double locationLongitude) {
		this.mLocationLongitude = locationLongitude;
	}

	private void setLocationAccuracy(float locationAccuracy) {
		this.mLocationAccuracy = locationAccuracy;
	}

	private void setLocationProvider(String locationProvider) {
		this.mLocationProvider = locationProvider;
	}

	/**
	 * Both constructors set false, so a caller that knows the device connected must record it
	 * here.
	 */
	public void setHasConnected(boolean hasConnected) {
		this.mHasConnected = hasConnected;
	}

	public String getBssid() {
		return mBssid;
	}

	private void setBssid(String bssid) {
		this.mBssid = bssid;
	}

	public long getLastSeen() {
		return mLastSeen;
	}

	private void setLastSeen(long lastSeen) {
		this.mLastSeen = lastSeen;
	}

	public String getSsid() {
		return mSsid;
	}

	private void setSsid(String ssid) {
		this.mSsid = ssid;
	}

	public int getSignalLevel() {
		return mSignalLevel;
	}
	
	public int getSignalStrength()
	{
		return mSignalStrength;
	}

	private void setSignalStrength(int mSignalStrength) {
		this.mSignalStrength = mSignalStrength;
	}

	public boolean hasConnected() {
		return mHasConnected;
	}

	/**
	 * Builds a new Location from the stored fields on each call, so changing the returned object
	 * does not change this hotspot.
	 */
	public Location getLocation()
	{
		Location loc = new Location(mLocationProvider);
		loc.setLatitude(mLocationLatitude);
		loc.setLongitude(mLocationLongitude);
		loc.setAccuracy(mLocationAccuracy);
		return loc;
	}

	/**
	 * Writes the same ten keys convertToWifiHotspot requires, without capabilities; returns null
	 * if a put fails.
	 */
	public JSONObject convertToJson()
	{	
		try
		{
			JSONObject json = new JSONObject();
			json.put("ssid", mSsid);
			json.put("bssid", mBssid);
			json.put("signal_strength", mSignalStrength);
			json.put("signal_lvl", mSignalLevel);
			json.put("seen", mLastSeen);
			json.put("has_connected", mHasConnected);
			json.put("lat", mLocationLatitude);
			json.put("lon", mLocationLongitude);
			json.put("acc", mLocationAccuracy);
			json.put("provider", mLocationProvider);
			
			return json;
		}
		catch(JSONException j)
		{
			j.printStackTrace();
			return null;
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		DecimalFormat decimalFormat = new DecimalFormat("0.000");
		
		sb.append(mSsid).append("\n");
		sb.append(mBssid).append("\n");
		// The level is shown out of 4 because the constructors ask calculateSignalLevel for five
		// levels, 0 to 4.
		sb.append(mSignalStrength + "dBm" + " (" + mSignalLevel + "/4)").append("\n");
		sb.append(decimalFormat.format(mLocationLatitude) + ","
				+ decimalFormat.format(mLocationLongitude)
				+ " (" + mLocationAccuracy + "m)").append("\n");
		sb.append("Seen: " + BralatroTools.utcToWordyTimestamp(mLastSeen)).append("\n");
		sb.append("Connected: " + (mHasConnected ? "Yes" : "No")).append("\n");
		
		return sb.toString();
	}

	public String getCapabilities() {
		if(mCapabilities == null) {
			return "";
		} else {
			return mCapabilities;
		}
	}
}
