package com.bralatro.mcc.api.routetracker;

import android.content.Context;

/**
 * Holds finished routes until they are sent to MccServiceSettings.routeTrackerCollectionUrl().
 */
public class RouteTrackerQueue {

	private static RouteTrackerQueue mInstance;

	/**
	 * A static method that should be used to get an instance of a RouteTrackerQueue.
	 * @param context
	 */
	public static final synchronized RouteTrackerQueue getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RouteTrackerQueue();
			// TODO(routes): load the stored queue.
		}
		return mInstance;
	}

	protected RouteTrackerQueue() {
	}

	/**
	 * Queues a route for sending.
	 * @param context
	 * @param route - the finished route
	 * @return - the route as the XML that is sent
	 */
	public synchronized String add(Context context, Route route) {
		// TODO(routes): turn the route into its XML, queue it for upload and return the XML.
		return "";
	}

	/**
	 * Stores the queue to the file system.
	 * @param context
	 */
	public synchronized void save(Context context) {
		// TODO(routes): store the queue.
	}
}
