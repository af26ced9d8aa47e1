package com.bralatro.mcc.api.routetracker;

/**
 * The settings a route recording is started with. Both callers pass (1, 10000, 60000, 15000, 33).
 * The type is the one RecordedRoute.getType() reports (1, 2 and 4 are routes). The trigger mask
 * uses the same bits as RoutePoint.getTrigger(), where 0x20 is the speed-test trigger. The meaning
 * of the three durations is read off their values and names only.
 */
public class RouteTrackerSetup {

	private final int mType;
	private final long mPointInterval;
	private final long mSpeedTestInterval;
	private final long mSpeedTestDuration;
	private final long mTriggerMask;

	/**
	 * @param type - route type, 1, 2 and 4 being routes
	 * @param pointInterval - ms between two recorded points
	 * @param speedTestInterval - ms between two speed tests
	 * @param speedTestDuration - ms a speed test may take
	 * @param triggerMask - the point triggers that are enabled, 0x20 being the speed test
	 */
	public RouteTrackerSetup(int type, long pointInterval, long speedTestInterval,
			long speedTestDuration, long triggerMask) {
		mType = type;
		mPointInterval = pointInterval;
		mSpeedTestInterval = speedTestInterval;
		mSpeedTestDuration = speedTestDuration;
		mTriggerMask = triggerMask;
	}

	public int getType() {
		return mType;
	}

	public long getPointInterval() {
		return mPointInterval;
	}

	public long getSpeedTestInterval() {
		return mSpeedTestInterval;
	}

	public long getSpeedTestDuration() {
		return mSpeedTestDuration;
	}

	public long getTriggerMask() {
		return mTriggerMask;
	}
}
