package com.bralatro.mcc.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.queue.AlertQueue;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.Locale;

/**
 * Detects dropped calls and call setup failures and remembers when the last of each happened, so a
 * problem report can offer it. Timestamps are wall-clock ms; 0 means none.
 *
 * A call dropped when it ends out of service, or loses service within ALERT_DROPPED_CALL_THRESHOLD
 * of its end (looked at ALERT_END_DELAY after the end). An outgoing call shorter than
 * ALERT_PROBLEM_CALL_THRESHOLD that is dialled again within ALERT_REDIAL_ATTEMPT_THRESHOLD failed
 * to set up (when call setup failures are classified); these rules time calls on the elapsed-time
 * clock. When call events are collected, each goes with the state at the call's start and end to
 * the AlertQueue. While a call is up and MOS testing is on, a CallCollectorPingSampler rates it.
 */
public class CallCollector implements CallCollectorListener {

	private static final String TAG = "CallCollector";

	private volatile long mLastDroppedCallAlertTimestamp = 0;
	private volatile long mLastCallSetupFailureAlertTimestamp = 0;

	private final MccService mService;
	private volatile boolean mStopped = false;

	/**
	 * A call: its wall-clock times for the alert, and its elapsed-time clock times for the rules.
	 */
	private static class Call {
		long start;
		long startElapsed;
		long end;
		long endElapsed;
		boolean outgoing;
		DataCollection startState;
		DataCollection endState;
	}

	private int mCallState = TelephonyManager.CALL_STATE_IDLE;
	private boolean mInService = true;
	/** Elapsed-time clock time service was last lost; -1 if never. */
	private long mServiceLostElapsed = -1;
	private Call mCall;
	/** The last outgoing call that was short enough to be a failed setup, until it is dialled again. */
	private Call mShortCall;
	private CallCollectorPingSampler mPingSampler;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (!mStopped) {
				callStateChanged(state);
			}
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			if (!mStopped && serviceState != null) {
				serviceStateChanged(serviceState.getState() == ServiceState.STATE_IN_SERVICE);
			}
		}
	};

	public CallCollector(MccService service) {
		mService = service;
		try {
			BralatroNetworkTools.getTelephonyManager(service).listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}
	}

	/**
	 * Stops watching and ends any MOS sampling, when the service ends.
	 */
	public synchronized void shutdown() {
		mStopped = true;
		stopPingSampler();
	}

	private synchronized void serviceStateChanged(boolean inService) {
		if (mInService && !inService) {
			mServiceLostElapsed = SystemClock.elapsedRealtime();
		}
		mInService = inService;
	}

	private synchronized void callStateChanged(int state) {
		int previous = mCallState;
		mCallState = state;
		if (state == TelephonyManager.CALL_STATE_OFFHOOK && previous != TelephonyManager.CALL_STATE_OFFHOOK) {
			mCall = new Call();
			mCall.start = BralatroTools.currentTimeMillis();
			mCall.startElapsed = SystemClock.elapsedRealtime();
			mCall.outgoing = previous == TelephonyManager.CALL_STATE_IDLE;
			mCall.startState = snapshot();
			if (mCall.outgoing && mShortCall != null
					&& mCall.startElapsed - mShortCall.endElapsed <= MccServiceSettings.ALERT_REDIAL_ATTEMPT_THRESHOLD
					&& MccServiceSettings.getClassifyCallSetupFailure(mService)) {
				mLastCallSetupFailureAlertTimestamp = mShortCall.end;
				queue("call_setup_fail", mShortCall);
			}
			mShortCall = null;
			startPingSampler();
		} else if (state == TelephonyManager.CALL_STATE_IDLE && previous == TelephonyManager.CALL_STATE_OFFHOOK && mCall != null) {
			stopPingSampler();
			final Call call = mCall;
			final boolean inService = mInService;
			call.end = BralatroTools.currentTimeMillis();
			call.endElapsed = SystemClock.elapsedRealtime();
			call.endState = snapshot();
			putMosScore(call.endState);
			// The loss of service may be reported a little after the call ends.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					callEnded(call, inService);
				}
			}, MccServiceSettings.ALERT_END_DELAY);
		}
	}

	private synchronized void callEnded(Call call, boolean inServiceAtEnd) {
		if (mStopped) {
			return;
		}
		if (!inServiceAtEnd || (mServiceLostElapsed >= call.startElapsed
				&& Math.abs(call.endElapsed - mServiceLostElapsed) <= MccServiceSettings.ALERT_DROPPED_CALL_THRESHOLD)) {
			mLastDroppedCallAlertTimestamp = call.end;
			queue("dropped_call", call);
		} else if (call.outgoing && call.endElapsed - call.startElapsed < MccServiceSettings.ALERT_PROBLEM_CALL_THRESHOLD) {
			mShortCall = call;
		}
	}

	private DataCollection snapshot() {
		mService.getDataCollector().refresh();
		return mService.getCurrentStateSnapshot();
	}

	private void queue(String callType, Call call) {
		BralatroTools.log(TAG, "Call alert " + callType + " of " + (call.endElapsed - call.startElapsed) + " ms");
		if (!MccServiceSettings.getCollectCallEvents(mService)) {
			return;
		}
		for (DataCollection state : new DataCollection[] {call.startState, call.endState}) {
			state.putString("json_event_type", "call");
			state.putString("json_call_type", callType);
			state.putLong("call_start_time", call.start);
			state.putLong("call_end_time", call.end);
		}
		call.startState.putString("json_alert", "start");
		call.endState.putString("json_alert", "end");
		AlertQueue alertQueue = AlertQueue.getInstance(mService);
		alertQueue.add(mService, new AlertEvent(call.startState, call.endState, call.start, call.end));
		alertQueue.saveQueue(mService);
	}

	private void startPingSampler() {
		stopPingSampler();
		if (!MccServiceSettings.getCallMosTestingEnabled(mService)) {
			return;
		}
		mPingSampler = new CallCollectorPingSampler(mService,
				MccServiceSettings.getCallMosTestingStartDelay(mService),
				MccServiceSettings.getCallMosTestingSampleInterval(mService),
				MccServiceSettings.getCallMosTestingUrl(mService),
				MccServiceSettings.getCallMosTestingInterPingDelay(mService),
				MccServiceSettings.getCallMosTestingSampleMaxPings(mService),
				MccServiceSettings.getCallMosTestingSampleMaxTime(mService),
				MccServiceSettings.getCallMosTestingMaxDuration(mService));
		mPingSampler.setListener(this);
		mPingSampler.start();
	}

	private void stopPingSampler() {
		if (mPingSampler != null) {
			mPingSampler.cancel();
			mPingSampler = null;
		}
	}

	/**
	 * The MOS samples of the call in progress (CallCollectorPingSampler): their count and sums.
	 */
	private int mMosSampleCount = 0;
	private double mMosTotal = 0;
	private long mMosPingTotal = 0;
	private long mMosJitterTotal = 0;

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
