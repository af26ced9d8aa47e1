package com.bralatro.mcc.api;

import com.bralatro.mcc.api.types.DataCollection;

import java.util.Locale;

/**
 * Detects dropped calls and call setup failures and remembers when the last of each happened, so a
 * problem report can offer it. Timestamps are wall-clock ms; 0 means none.
 */
public class CallCollector implements CallCollectorListener {

	private volatile long mLastDroppedCallAlertTimestamp = 0;
	private volatile long mLastCallSetupFailureAlertTimestamp = 0;

	/**
	 * The MOS samples of the call in progress (CallCollectorPingSampler): their count and sums.
	 */
	private int mMosSampleCount = 0;
	private double mMosTotal = 0;
	private long mMosPingTotal = 0;
	private long mMosJitterTotal = 0;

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
	public synchronized void callEventMosScoreCalculated(double mos, int avgPing, int jitter) {
		mMosSampleCount++;
		mMosTotal += mos;
		mMosPingTotal += avgPing;
		mMosJitterTotal += jitter;
	}

	/**
	 * Puts the mean MOS, ping and jitter of the call's samples on its event, if any sample was
	 * taken, and starts afresh for the next call.
	 */
	public synchronized void putMosScore(DataCollection callEvent) {
		if (mMosSampleCount > 0) {
			callEvent.putString("json_call_mos", String.format(Locale.US, "%.2f", mMosTotal / mMosSampleCount));
			callEvent.putLong("json_call_mos_ping", mMosPingTotal / mMosSampleCount);
			callEvent.putLong("json_call_mos_jitter", mMosJitterTotal / mMosSampleCount);
			callEvent.putInt("json_call_mos_samples", mMosSampleCount);
		}
		mMosSampleCount = 0;
		mMosTotal = 0;
		mMosPingTotal = 0;
		mMosJitterTotal = 0;
	}
}
