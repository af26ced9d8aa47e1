package com.bralatro.mcc.api;

/**
 * Detects the automatic alerts (no service, emergency calls only, no data) and remembers when the
 * last of each kind happened, so a problem report can offer it. Timestamps are wall-clock ms; 0
 * means none.
 */
public class AlertCollector {

	private volatile long mLastNoServiceAlertTimestamp = 0;
	private volatile long mLastNoDataAlertTimestamp = 0;
	private volatile long mLastEmergencyOnlyAlertTimestamp = 0;

	// TODO(service): watch the service and data state and record the alerts (AlertQueue)

	public long getLastNoServiceAlertTimestamp() {
		return mLastNoServiceAlertTimestamp;
	}

	public long getLastNoDataAlertTimestamp() {
		return mLastNoDataAlertTimestamp;
	}

	public long getLastEmergencyOnlyAlertTimestamp() {
		return mLastEmergencyOnlyAlertTimestamp;
	}

	public void clearLastNoServiceAlertTimestamp() {
		mLastNoServiceAlertTimestamp = 0;
	}

	public void clearLastNoDataAlertTimestamp() {
		mLastNoDataAlertTimestamp = 0;
	}

	public void clearLastEmergencyOnlyAlertTimestamp() {
		mLastEmergencyOnlyAlertTimestamp = 0;
	}
}
