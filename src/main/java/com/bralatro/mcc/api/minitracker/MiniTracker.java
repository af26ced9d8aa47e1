package com.bralatro.mcc.api.minitracker;

/**
 * Keeps the latest points of the phone's state, which the video test attaches to its samples.
 */
public class MiniTracker {

	/**
	 * The most recent point, or null when none has been taken.
	 */
	public MiniTrackerPoint getLatestPoint() {
		// TODO(service): points taken by the DataCollector
		return null;
	}
}
