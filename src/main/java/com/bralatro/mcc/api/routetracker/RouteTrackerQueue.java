package com.bralatro.mcc.api.routetracker;

import android.content.Context;
import android.util.Xml;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.HttpTools;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds finished routes, as their XML by route uid, until they are sent to
 * MccServiceSettings.routeTrackerCollectionUrl(). The queue is kept in a private file.
 */
public class RouteTrackerQueue {

	private static final String FILENAME = "route_tracker_queue.ser";

	private static RouteTrackerQueue mInstance;

	private LinkedHashMap<String, String> mRoutes;

	/**
	 * A static method that should be used to get an instance of a RouteTrackerQueue.
	 * @param context
	 */
	public static final synchronized RouteTrackerQueue getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RouteTrackerQueue();
			mInstance.load(context);
		}
		return mInstance;
	}

	protected RouteTrackerQueue() {
		mRoutes = new LinkedHashMap<String, String>();
	}

	/**
	 * Queues a route for sending.
	 * @param context
	 * @param route - the finished route
	 * @return - the route as the XML that is sent
	 */
	public synchronized String add(Context context, Route route) {
		String xml = toXml(context, route);
		mRoutes.put(route.getUid(), xml);
		return xml;
	}

	/**
	 * Stores the queue to the file system.
	 * @param context
	 */
	public synchronized void save(Context context) {
		try {
			FileTools.saveObjectToPrivateFile(context, FILENAME, mRoutes, true);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	/**
	 * Posts each queued route on a background thread and returns at once. A route leaves the
	 * queue only once the server has taken it; the others are sent again next time.
	 * @param context
	 */
	public void send(final Context context) {
		final ArrayList<Map.Entry<String, String>> routes;
		synchronized (this) {
			if (mRoutes.isEmpty()) {
				return;
			}
			routes = new ArrayList<Map.Entry<String, String>>(mRoutes.entrySet());
		}
		new Thread() {
			public void run() {
				boolean sent = false;
				for (Map.Entry<String, String> route : routes) {
					try {
						HttpTools.postData(context, MccServiceSettings.routeTrackerCollectionUrl(),
								route.getValue().getBytes(StandardCharsets.UTF_8), "text/xml", false);
						synchronized (RouteTrackerQueue.this) {
							mRoutes.remove(route.getKey());
						}
						sent = true;
					} catch (Exception e) {
						BralatroTools.logWarning(RouteTrackerQueue.class.getName(), "Route " + route.getKey() + " not sent: " + e);
					}
				}
				if (sent) {
					save(context);
				}
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	private synchronized void load(Context context) {
		try {
			Object routes = FileTools.loadObjectFromPrivateFile(context, FILENAME);
			if (routes != null) {
				mRoutes = (LinkedHashMap<String, String>) routes;
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	/**
	 * The route with its points in order; a point without a fix has no lat and lon, and a speed
	 * test point holds its results.
	 */
	private static String toXml(Context context, Route route) {
		try {
			StringWriter writer = new StringWriter();
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(writer);
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "route");
			xml.attribute(null, "uid", route.getUid());
			xml.attribute(null, "type", String.valueOf(route.getType()));
			xml.attribute(null, "operator", String.valueOf(MccServiceSettings.getAppOperator()));
			String registrationId = RegistrationManager.getInstance(context).getRegistrationDetails().getRegistrationId();
			if (registrationId != null) {
				xml.attribute(null, "registration_id", registrationId);
			}
			xml.attribute(null, "start_time", String.valueOf(route.getStartTime()));
			xml.attribute(null, "duration", String.valueOf(route.getElapsedDuration()));
			xml.attribute(null, "max_duration", String.valueOf(route.getMaxDuration()));
			Enumeration<RoutePoint> points = route.points();
			while (points.hasMoreElements()) {
				RoutePoint point = points.nextElement();
				xml.startTag(null, "point");
				xml.attribute(null, "time", String.valueOf(point.getTime()));
				xml.attribute(null, "trigger", String.valueOf(point.getTrigger()));
				if (point.hasLocation()) {
					xml.attribute(null, "lat", String.valueOf(point.getLatitude()));
					xml.attribute(null, "lon", String.valueOf(point.getLongitude()));
				}
				xml.attribute(null, "signal", String.valueOf(point.getSignal()));
				xml.attribute(null, "technology", String.valueOf(point.getTechnologyType()));
				xml.attribute(null, "wifi_connected", String.valueOf(point.getWifiConnected()));
				RouteSpeedTest test = point.getSpeedtestResults();
				if (test != null) {
					xml.startTag(null, "speedtest");
					xml.attribute(null, "download_max", String.valueOf(test.getDownloadMaxSpeed()));
					xml.attribute(null, "upload_avg", String.valueOf(test.getUploadAvgSpeed()));
					xml.attribute(null, "ping", String.valueOf(test.getPingSpeed()));
					xml.endTag(null, "speedtest");
				}
				xml.endTag(null, "point");
			}
			xml.endTag(null, "route");
			xml.endDocument();
			return writer.toString();
		} catch (IOException e) {
			// A StringWriter does not fail
			throw new IllegalStateException(e);
		}
	}
}
