package com.bralatro.mcc.api;

import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.queue.AlertQueue;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

/**
 * Detects the automatic alerts (no service, emergency calls only, no data) and remembers when the
 * last of each kind happened, so a problem report can offer it. Timestamps are wall-clock ms; 0
 * means none.
 *
 * A spell starts when the phone loses service (or has emergency calls only, or loses its mobile
 * data connection while in service and off Wi-Fi) and ends when that state is over. A spell of at
 * least the auto alert minimum duration (timed on the elapsed-time clock) is an alert: its time is the end of the spell, and when
 * auto alerts are collected it goes, with the state at its start and at its end, to the AlertQueue.
 */
public class AlertCollector {

	private static final String TAG = "AlertCollector";

	private static final String NO_SERVICE = "no_service";
	private static final String EMERGENCY_ONLY = "emergency_only";
	private static final String NO_DATA = "no_data";

	private volatile long mLastNoServiceAlertTimestamp = 0;
	private volatile long mLastNoDataAlertTimestamp = 0;
	private volatile long mLastEmergencyOnlyAlertTimestamp = 0;

	private final MccService mService;
	private volatile boolean mStopped = false;

	private boolean mInService = true;
	private int mDataState = TelephonyManager.DATA_CONNECTED;
	/** The kind of the spell going on, or null. */
	private String mServiceSpell;
	private long mServiceSpellStart;
	private long mServiceSpellStartElapsed;
	private DataCollection mServiceSpellStartState;
	private boolean mDataSpell = false;
	private long mDataSpellStart;
	private long mDataSpellStartElapsed;
	private DataCollection mDataSpellStartState;

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			if (!mStopped && serviceState != null) {
				serviceStateChanged(serviceState.getState());
			}
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			if (!mStopped) {
				dataStateChanged(state);
			}
		}
	};

	public AlertCollector(MccService service) {
		mService = service;
		try {
			BralatroNetworkTools.getTelephonyManager(service).listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}
	}

	/**
	 * Stops watching, when the service ends.
	 */
	public void shutdown() {
		mStopped = true;
	}

	private synchronized void serviceStateChanged(int state) {
		String spell = null;
		if (state == ServiceState.STATE_OUT_OF_SERVICE) {
			spell = NO_SERVICE;
		} else if (state == ServiceState.STATE_EMERGENCY_ONLY) {
			spell = EMERGENCY_ONLY;
		}
		mInService = state == ServiceState.STATE_IN_SERVICE;
		if (spell != null && spell.equals(mServiceSpell)) {
			return;
		}
		if (mServiceSpell != null) {
			endSpell(mServiceSpell, mServiceSpellStart, mServiceSpellStartElapsed, mServiceSpellStartState);
		}
		mServiceSpell = spell;
		if (spell != null) {
			mServiceSpellStart = BralatroTools.currentTimeMillis();
			mServiceSpellStartElapsed = SystemClock.elapsedRealtime();
			mServiceSpellStartState = snapshot();
		}
		if (!mInService && mDataSpell) {
			// Without service the spell is one of no service, not of no data.
			mDataSpell = false;
		}
	}

	private synchronized void dataStateChanged(int state) {
		int previous = mDataState;
		mDataState = state;
		if (state == TelephonyManager.DATA_DISCONNECTED && previous == TelephonyManager.DATA_CONNECTED
				&& mInService && !BralatroNetworkTools.isWifiConnected(mService)) {
			mDataSpell = true;
			mDataSpellStart = BralatroTools.currentTimeMillis();
			mDataSpellStartElapsed = SystemClock.elapsedRealtime();
			mDataSpellStartState = snapshot();
		} else if (state == TelephonyManager.DATA_CONNECTED && mDataSpell) {
			mDataSpell = false;
			endSpell(NO_DATA, mDataSpellStart, mDataSpellStartElapsed, mDataSpellStartState);
		}
	}

	private DataCollection snapshot() {
		mService.getDataCollector().refresh();
		return mService.getCurrentStateSnapshot();
	}

	private void endSpell(String kind, long start, long startElapsed, DataCollection startState) {
		long duration = SystemClock.elapsedRealtime() - startElapsed;
		if (duration < MccServiceSettings.getAutoAlertMinimumDuration(mService)) {
			return;
		}
		long end = BralatroTools.currentTimeMillis();
		if (NO_SERVICE.equals(kind)) {
			mLastNoServiceAlertTimestamp = end;
		} else if (EMERGENCY_ONLY.equals(kind)) {
			mLastEmergencyOnlyAlertTimestamp = end;
		} else {
			mLastNoDataAlertTimestamp = end;
		}
		BralatroTools.log(TAG, "Alert " + kind + " of " + duration + " ms");
		if (!MccServiceSettings.getCollectAutoAlerts(mService)) {
			return;
		}
		DataCollection endState = snapshot();
		for (DataCollection state : new DataCollection[] {startState, endState}) {
			state.putString("json_event_type", "auto");
			state.putString("json_auto_event_type", kind);
			state.putLong("alert_start_time", start);
			state.putLong("alert_end_time", end);
		}
		startState.putString("json_alert", "start");
		endState.putString("json_alert", "end");
		AlertQueue alertQueue = AlertQueue.getInstance(mService);
		alertQueue.add(mService, new AlertEvent(startState, endState, start, end));
		alertQueue.saveQueue(mService);
	}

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
