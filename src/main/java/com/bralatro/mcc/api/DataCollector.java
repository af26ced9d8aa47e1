package com.bralatro.mcc.api;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.minitracker.MiniTracker;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.queue.AlertQueue;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.types.NeighbouringCell;
import com.bralatro.mcc.api.types.NeighbouringCellList;
import com.bralatro.mcc.api.types.WifiScan;
import com.bralatro.mcc.api.types.WifiScanList;

import java.util.List;

/**
 * Owns the live state of the phone and its network (the current DataCollection) and the latest
 * location fix, for the service and its snapshots. It follows the telephony state while the
 * service runs.
 */
public class DataCollector {

	private static final String TAG = "DataCollector";

	private final Context mContext;
	private final DataCollection mCurrentState = new DataCollection();
	private final MiniTracker mMiniTracker = new MiniTracker();
	private Location mLocation;
	private volatile SignalStrength mSignalStrength;
	private volatile boolean mStopped = false;

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			refresh();
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			mSignalStrength = signalStrength;
			refresh();
		}

		@Override
		public void onCellInfoChanged(List<CellInfo> cellInfo) {
			refresh();
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			refresh();
		}
	};

	public DataCollector(Context context) {
		mContext = context;
		refresh();
		try {
			BralatroNetworkTools.getTelephonyManager(context).listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
							| PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}
	}

	/**
	 * Stops following the telephony state, when the service ends.
	 */
	public void shutdown() {
		mStopped = true;
	}

	/**
	 * Takes a new fix into the current state and tells the screens through
	 * {@link MccService#LOCATION_CHANGED_ACTION}; alerts waiting in the AlertQueue may take it too.
	 * A null fix is ignored.
	 */
	public void callbackLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		synchronized (this) {
			mLocation = location;
			// The fix age is kept relative to the state's time_stamp, so the state is stamped now.
			mCurrentState.putLong(DataCollection.KEY_TIME_STAMP, BralatroTools.currentTimeMillis());
			mCurrentState.setLocation(location, false);
			applyDebugOverrides(mCurrentState);
		}
		mMiniTracker.addPoint(new MiniTrackerPoint(mCurrentState));
		AlertQueue.getInstance(mContext).locationUpdated(location);
		Intent intent = new Intent(MccService.LOCATION_CHANGED_ACTION);
		intent.putExtra("location", location);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Takes the newest last known fix of the location providers when it is newer than the latest.
	 */
	public void takeLastKnownLocation() {
		Location lastKnown = BralatroLocationManager.getLastKnownLocation(mContext);
		Location latest = getLocation();
		if (lastKnown != null && (latest == null || lastKnown.getTime() > latest.getTime())) {
			callbackLocationChanged(lastKnown);
		}
	}

	/**
	 * Reads the telephony state (network, service state, cell, signal) into the current state.
	 */
	public void refresh() {
		if (mStopped) {
			return;
		}
		try {
			BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
			DataCollection state = mCurrentState;
			String networkOperator = telephonyManager.getNetworkOperator();
			if (networkOperator != null && networkOperator.length() > 3) {
				state.putInt("mcc", Integer.parseInt(networkOperator.substring(0, 3)));
				state.putInt("mnc", Integer.parseInt(networkOperator.substring(3)));
			}
			state.putString("network_operator_name", telephonyManager.getNetworkOperatorName());
			int technology = telephonyManager.getNetworkType();
			state.putInt("technology", technology);
			state.putString("network_type", DataCollectorStrings.getNetworkTypeString(technology));
			ServiceState serviceState = telephonyManager.getServiceState();
			if (serviceState != null) {
				state.putString(DataCollection.KEY_SERVICE_STATE, DataCollectorStrings.getServiceStateString(serviceState.getState()));
				state.putBoolean("roaming", serviceState.getRoaming());
			}
			state.putString("data_state", DataCollectorStrings.getDataConnectionStateString(telephonyManager.getDataState()));
			readServingCell(telephonyManager, state);
			readSignalStrength(state);
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}
		takeLastKnownLocation();
		applyDebugOverrides(mCurrentState);
		mMiniTracker.addPoint(new MiniTrackerPoint(mCurrentState));
	}

	/**
	 * In debug mode the override settings that are set (MccServiceSettings.OVERRIDE_*, non-zero or
	 * non-null) stand in for the network, cell, signal and location that the phone reports.
	 */
	private void applyDebugOverrides(DataCollection state) {
		if (!MccServiceSettings.DEBUG_MODE_ENABLED) {
			return;
		}
		if (MccServiceSettings.OVERRIDE_MCC != 0) {
			state.putInt("mcc", MccServiceSettings.OVERRIDE_MCC);
		}
		if (MccServiceSettings.OVERRIDE_MNC != 0) {
			state.putInt("mnc", MccServiceSettings.OVERRIDE_MNC);
		}
		if (MccServiceSettings.OVERRIDE_TECHNOLOGY != 0) {
			state.putInt("technology", MccServiceSettings.OVERRIDE_TECHNOLOGY);
			state.putString("network_type", DataCollectorStrings.getNetworkTypeString(MccServiceSettings.OVERRIDE_TECHNOLOGY));
		}
		if (MccServiceSettings.OVERRIDE_SERVICE_STATE != null) {
			state.putString(DataCollection.KEY_SERVICE_STATE, MccServiceSettings.OVERRIDE_SERVICE_STATE);
		}
		if (MccServiceSettings.OVERRIDE_SIGNAL_STRENGTH != 0) {
			state.putInt("signal_strength", MccServiceSettings.OVERRIDE_SIGNAL_STRENGTH);
		}
		if (MccServiceSettings.OVERRIDE_CID != 0) {
			state.putLong(DataCollection.KEY_CID, MccServiceSettings.OVERRIDE_CID);
		}
		if (MccServiceSettings.OVERRIDE_LAC != 0) {
			state.putLong(DataCollection.KEY_LAC, MccServiceSettings.OVERRIDE_LAC);
		}
		Location location = getLocation();
		if (location != null || MccServiceSettings.OVERRIDE_LAT != 0 || MccServiceSettings.OVERRIDE_LON != 0) {
			location = location != null ? new Location(location) : new Location(LocationManager.GPS_PROVIDER);
			if (MccServiceSettings.OVERRIDE_LAT != 0 || MccServiceSettings.OVERRIDE_LON != 0) {
				location.setLatitude(MccServiceSettings.OVERRIDE_LAT);
				location.setLongitude(MccServiceSettings.OVERRIDE_LON);
			}
			if (MccServiceSettings.OVERRIDE_ACCURACY != 0) {
				location.setAccuracy((float) MccServiceSettings.OVERRIDE_ACCURACY);
			}
			// A location made up with no fix at all counts as taken now.
			if (MccServiceSettings.OVERRIDE_AGE != 0 || location.getTime() == 0) {
				location.setTime(state.getLong(DataCollection.KEY_TIME_STAMP) - MccServiceSettings.OVERRIDE_AGE);
			}
		}
		state.setLocation(MccServiceSettings.OVERRIDE_INVALIDATE_LOCATIONS ? null : location, false);
	}

	/**
	 * The registered cell's id and area code, or none when the phone has no serving cell.
	 */
	@SuppressWarnings("deprecation")
	private static void readServingCell(BralatroTelephonyManager telephonyManager, DataCollection state) {
		long cid = Integer.MAX_VALUE;
		long lac = Integer.MAX_VALUE;
		List<CellInfo> cells = telephonyManager.getAllCellInfo();
		if (cells != null) {
			for (CellInfo cell : cells) {
				if (!cell.isRegistered()) {
					continue;
				}
				if (cell instanceof CellInfoLte) {
					CellIdentityLte identity = ((CellInfoLte) cell).getCellIdentity();
					cid = identity.getCi();
					lac = identity.getTac();
				} else if (cell instanceof CellInfoWcdma) {
					CellIdentityWcdma identity = ((CellInfoWcdma) cell).getCellIdentity();
					cid = identity.getCid();
					lac = identity.getLac();
				} else if (cell instanceof CellInfoGsm) {
					CellIdentityGsm identity = ((CellInfoGsm) cell).getCellIdentity();
					cid = identity.getCid();
					lac = identity.getLac();
				}
				break;
			}
		}
		if (cid == Integer.MAX_VALUE) {
			CellLocation cellLocation = telephonyManager.getCellLocation();
			if (cellLocation instanceof GsmCellLocation) {
				cid = ((GsmCellLocation) cellLocation).getCid();
				lac = ((GsmCellLocation) cellLocation).getLac();
			}
		}
		if (cid >= 0 && cid != Integer.MAX_VALUE && lac >= 0 && lac != Integer.MAX_VALUE) {
			state.putLong(DataCollection.KEY_CID, cid);
			state.putLong(DataCollection.KEY_LAC, lac);
		} else {
			state.clearCellLocation();
		}
	}

	/**
	 * The serving signal in dBm under "signal_strength".
	 */
	private void readSignalStrength(DataCollection state) {
		SignalStrength signalStrength = mSignalStrength;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager.getSignalStrength() != null) {
				signalStrength = telephonyManager.getSignalStrength();
			}
		}
		if (signalStrength == null) {
			return;
		}
		int dbm = Integer.MAX_VALUE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			List<CellSignalStrength> strengths = signalStrength.getCellSignalStrengths();
			if (!strengths.isEmpty()) {
				dbm = strengths.get(0).getDbm();
			}
		} else if (signalStrength.getGsmSignalStrength() != 99) {
			dbm = 2 * signalStrength.getGsmSignalStrength() - 113;
		}
		if (dbm == Integer.MAX_VALUE) {
			state.remove("signal_strength");
		} else {
			state.putInt("signal_strength", dbm);
		}
	}

	/**
	 * The refresh with the scans: the neighbouring cells and the Wi-Fi access points in sight go
	 * into the current state as JSON arrays, and a new Wi-Fi scan is started for the next time.
	 */
	@SuppressWarnings("deprecation")
	public void refreshWithScans() {
		refresh();
		try {
			NeighbouringCellList neighbours = new NeighbouringCellList();
			List<NeighboringCellInfo> cells = BralatroNetworkTools.getTelephonyManager(mContext).getNeighboringCellInfo();
			if (cells != null) {
				for (NeighboringCellInfo cell : cells) {
					neighbours.add(new NeighbouringCell(cell));
				}
			}
			mCurrentState.putString("neighbouring_cells", neighbours.toJsonArray().toString());
		} catch (Throwable e) {
			// Newer platforms no longer report neighbouring cells this way.
			mCurrentState.remove("neighbouring_cells");
		}
		try {
			WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && wifiManager.isWifiEnabled()) {
				WifiInfo connection = wifiManager.getConnectionInfo();
				WifiScanList scans = new WifiScanList();
				List<ScanResult> results = wifiManager.getScanResults();
				if (results != null) {
					for (ScanResult result : results) {
						scans.addWifiScan(new WifiScan(result, connection != null && result.BSSID != null
								&& result.BSSID.equalsIgnoreCase(connection.getBSSID())));
					}
				}
				mCurrentState.putString("wifi_scans", scans.toJsonArray().toString());
				wifiManager.startScan();
			} else {
				mCurrentState.remove("wifi_scans");
			}
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}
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
