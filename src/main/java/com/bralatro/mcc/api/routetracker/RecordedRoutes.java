package com.bralatro.mcc.api.routetracker;

import android.content.Context;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.FileTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * The history of the routes the user has saved, by route uid, kept in a private file.
 */
public class RecordedRoutes {

	private static final String FILENAME = "recorded_routes.ser";

	private static RecordedRoutes mInstance;

	private Hashtable<String, RecordedRoute> mRoutes;

	/**
	 * A static method that should be used to get an instance of RecordedRoutes.
	 * @param context
	 */
	public static final synchronized RecordedRoutes getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RecordedRoutes();
			mInstance.load(context);
		}
		return mInstance;
	}

	protected RecordedRoutes() {
		mRoutes = new Hashtable<String, RecordedRoute>();
	}

	public synchronized int size() {
		return mRoutes.size();
	}

	/**
	 * @param newestFirst - true to list the latest start time first
	 * @return - the route uids ordered by start time
	 */
	public synchronized ArrayList<String> getSortedUids(final boolean newestFirst) {
		ArrayList<String> uids = new ArrayList<String>(mRoutes.keySet());
		Collections.sort(uids, new Comparator<String>() {
			public int compare(String first, String second) {
				long difference = mRoutes.get(first).getStartTime() - mRoutes.get(second).getStartTime();
				int order = Long.signum(difference);
				return newestFirst ? -order : order;
			}
		});
		return uids;
	}

	/**
	 * @return - the route, or null if there is none with this uid
	 */
	public synchronized RecordedRoute getRecordedRoute(String uid) {
		return uid != null ? mRoutes.get(uid) : null;
	}

	public synchronized void deleteRecordedRoute(String uid) {
		if (uid != null) {
			mRoutes.remove(uid);
		}
	}

	/**
	 * Adds a finished route to the history. A null route is ignored.
	 * @param context
	 * @param route
	 */
	public synchronized void add(Context context, Route route) {
		if (route != null) {
			mRoutes.put(route.getUid(), new RecordedRoute(route));
		}
	}

	/**
	 * Stores the history to the file system.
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
	 * Reads the stored history; an unreadable file leaves it empty.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void load(Context context) {
		try {
			Object routes = FileTools.loadObjectFromPrivateFile(context, FILENAME);
			if (routes != null) {
				mRoutes = (Hashtable<String, RecordedRoute>) routes;
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
}
