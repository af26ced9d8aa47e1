package com.bralatro.mcc.api;

/**
 * Detects dropped calls and call setup failures and remembers when the last of each happened, so a
 * problem report can offer it. Timestamps are wall-clock ms; 0 means none.
 */
public class CallCollector implements CallCollectorListener {

	private volatile long mLastDroppedCallAlertTimestamp = 0;
	private volatile long mLastCallSetupFailureAlertTimestamp = 0;

	// TODO(service): watch the call state and record dropped calls and call setup failures

	public long getLastDroppedCallAlertTimestamp() {
		return mLastDroppedCallAlertTimestamp;
	}

	public long getLastCallSetupFailureAlertTimestamp() {
		return mLastCallSetupFailureAlertTimestamp;
	}

	public void clearLastDroppedCallAlertTimestamp() {
		mLastDroppedCallAlertTimestamp = 0;
	}

	public void clearLastCallSetupFailureAlertTimestamp() {
		mLastCallSetupFailureAlertTimestamp = 0;
	}

	@Override
	public void callEventMosScoreCalculated(double mos, int avgPing, int jitter) {
		// TODO(background): attach the score to the call event (CallCollectorPingSampler)
	}
}
