/*
 * Builds Google Maps marker options for route points and keeps them in a list for lookup by index.
 * Both add methods cache the icon BitmapDescriptor per resource id in an LRU cache of 128 entries,
 * centre the icon on the point and title it with the point's time. Each marker also gets a JSON
 * snippet with time, signal, technology and Wi-Fi state, plus download, upload and ping for speed
 * test points. clear empties only the list; the icon cache and name are kept.
 */
package com.bralatro.megafon.ui.fragments;

import androidx.collection.LruCache;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralatro.mcc.api.routetracker.RecordedRoutePoint;
import com.bralatro.mcc.api.routetracker.RoutePoint;
import com.bralatro.mcc.api.routetracker.RouteSpeedTest;
import com.bralatro.megafon.ui.CommonResources;

import java.util.ArrayList;

import org.json.JSONObject;

public class RouteMarkers {

	/**
	 * Options in the order they were added; getMarker and size read this list.
	 */
	private ArrayList<MarkerOptions> mMarkers;
	private LruCache<Integer, BitmapDescriptor> mMarkerCache;
	
	private String mName;
	
	public RouteMarkers() {
		mMarkers = new ArrayList<MarkerOptions>();
		mMarkerCache = new LruCache<Integer, BitmapDescriptor>(128);
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void clear() {
		mMarkers.clear();
	}
	
	public MarkerOptions addRoutePoint(String tag, RoutePoint point, int resourceId) {
		try {
			// Each icon is decoded once per resource id until the LRU evicts it.
			BitmapDescriptor bitmap = mMarkerCache.get(resourceId);
			if (bitmap == null) {
				bitmap = BitmapDescriptorFactory.fromResource(resourceId);
				mMarkerCache.put(resourceId, bitmap);
			}
			
			String time = CommonResources.utcToWordyTimestamp(point.getTime());
			
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(point.getLatitude(), point.getLongitude()));
			options.title(time);
			options.icon(bitmap);
			options.anchor(0.5f, 0.5f);
			
			// Speed test trigger bit
			if ((point.getTrigger() & 0x20) != 0) {
				// A flagged point without speed test results gets no snippet at all. "dl" holds
				// the maximum download speed and "ul" the average upload speed.
				RouteSpeedTest test = point.getSpeedtestResults();
				if (test != null) {
					JSONObject snippet = new JSONObject();
					snippet.put("time", point.getTime());
					snippet.put("dl", test.getDownloadMaxSpeed());
					snippet.put("ul", test.getUploadAvgSpeed());
					snippet.put("ping", test.getPingSpeed());
					snippet.put("signal", point.getSignal());
					snippet.put("tech", point.getTechnologyType());
					snippet.put("wifi_connected", point.getWifiConnected());
					
					options.snippet(snippet.toString());
				}
			} else {
				JSONObject snippet = new JSONObject();
				snippet.put("time", point.getTime());
				snippet.put("signal", point.getSignal());
				snippet.put("tech", point.getTechnologyType());
				snippet.put("wifi_connected", point.getWifiConnected());
				
				options.snippet(snippet.toString());
			}
			
			mMarkers.add(options);
			return options;
		
		} catch (Exception e) {
			// Any failure, for example a JSON put rejecting a value, returns null and adds nothing
			// to the list.
			return null;
		}
	}
	
	/**
	 * Works like addRoutePoint, but a RecordedRoutePoint carries the speed test values itself, so
	 * a flagged point always gets the full snippet.
	 */
	public MarkerOptions addRecordedRoutePoint(String tag, RecordedRoutePoint point, int resourceId) {
		try {
			BitmapDescriptor bitmap = mMarkerCache.get(resourceId);
			if (bitmap == null) {
				bitmap = BitmapDescriptorFactory.fromResource(resourceId);
				mMarkerCache.put(resourceId, bitmap);
			}
			
			String time = CommonResources.utcToWordyTimestamp(point.getTime());
			
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(point.getLatitude(), point.getLongitude()));
			options.title(time);
			options.icon(bitmap);
			options.anchor(0.5f, 0.5f);
			
			// Speed test trigger bit
			if ((point.getTriggerMask() & 0x20) != 0) {
				JSONObject snippet = new JSONObject();
				snippet.put("time", point.getTime());
				snippet.put("dl", point.getSpeedtestDownload());
				snippet.put("ul", point.getSpeedtestUpload());
				snippet.put("ping", point.getSpeedtestPing());
				snippet.put("signal", point.getSignal());
				snippet.put("tech", point.getTechnology());
				snippet.put("wifi_connected", point.getWifiConnected());
				
				options.snippet(snippet.toString());
			} else {
				JSONObject snippet = new JSONObject();
				snippet.put("time", point.getTime());
				snippet.put("signal", point.getSignal());
				snippet.put("tech", point.getTechnology());
				snippet.put("wifi_connected", point.getWifiConnected());
				
				options.snippet(snippet.toString());
			}
			
			mMarkers.add(options);
			return options;
		
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
	 */
	protected MarkerOptions getMarker(int index) {
		return mMarkers.get(index);
	}
	
	public int size() {
		return mMarkers.size();
	}
}
