package com.bralatro.mcc.api.routetracker;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The stored form of a finished Route, kept in RecordedRoutes.
 */
public class RecordedRoute implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int mType;
	private final long mStartTime;
	private final Vector<RecordedRoutePoint> mPoints;

	public RecordedRoute(Route route) {
		mType = route.getType();
		mStartTime = route.getStartTime();
		mPoints = new Vector<RecordedRoutePoint>();
		Enumeration<RoutePoint> points = route.points();
		while (points.hasMoreElements()) {
			mPoints.add(new RecordedRoutePoint(points.nextElement()));
		}
	}

	/**
	 * @return - 1, 2 and 4 are routes, any other type is a building survey
	 */
	public int getType() {
		return mType;
	}

	/**
	 * @return - UTC time the recording started, in ms
	 */
	public long getStartTime() {
		return mStartTime;
	}

	public Enumeration<RecordedRoutePoint> points() {
		return mPoints.elements();
	}
}
