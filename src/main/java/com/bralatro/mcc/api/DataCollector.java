package com.bralatro.mcc.api;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.minitracker.MiniTracker;
import com.bralatro.mcc.api.types.DataCollection;

/**
 * Owns the live state of the phone and its network (the current DataCollection) and the latest
 * location fix, for the service and its snapshots.
 */
public class DataCollector {

	private final Context mContext;
	private final DataCollection mCurrentState = new DataCollection();
	private final MiniTracker mMiniTracker = new MiniTracker();
	private Location mLocation;

	public DataCollector(Context context) {
		mContext = context;
	}

	/**
	 * Takes a new fix into the current state and tells the screens through
	 * {@link MccService#LOCATION_CHANGED_ACTION}. A null fix is ignored.
	 */
	public void callbackLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		synchronized (this) {
			mLocation = location;
			mCurrentState.setLocation(location, false);
		}
		Intent intent = new Intent(MccService.LOCATION_CHANGED_ACTION);
		intent.putExtra("location", location);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Reads the telephony state and the settings again.
	 */
	public void refresh() {
		// TODO(service): network, service state, cell and signal into the current state
	}

	public MiniTracker getMiniTracker() {
		return mMiniTracker;
	}

	/**
	 * The latest fix, or null.
	 */
	public synchronized Location getLocation() {
		return mLocation;
	}

	/**
	 * The live state; callers only read it.
	 */
	public DataCollection getCurrentState() {
		return mCurrentState;
	}

	/**
	 * A new, independent copy of the current state with its own uid and timestamp.
	 */
	public DataCollection getCurrentStateSnapshot() {
		return new DataCollection(mCurrentState);
	}
}
