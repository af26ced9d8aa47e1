package com.bralatro.mcc.api.tools;

import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Listens to one subscription and keeps the last cell location, data connection state and cell
 * info it reported, for dual-SIM devices where TelephonyManager's own getters describe the
 * default SIM only. Until a callback arrives the getters return null, or DATA_UNKNOWN for the
 * data state.
 */
public class MultiSimStatusListener extends PhoneStateListener {

    private volatile CellLocation mLastCellLocation = null;
    private volatile int mLastDataConnectionState = TelephonyManager.DATA_UNKNOWN;
    private volatile List<CellInfo> mLastCellInfo = null;

    public MultiSimStatusListener(int subscriptionId) {
        // If the field is missing or not writable, the error is ignored and the listener follows
        // the default subscription.
        try {
            // Bind this listener to the given subscription via the framework's hidden field
            Field subscriptionField = getClass().getSuperclass().getDeclaredField("mSubId");
            subscriptionField.setAccessible(true);
            subscriptionField.set(this, subscriptionId);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        mLastCellLocation = location;
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        mLastDataConnectionState = state;
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        mLastCellInfo = cellInfo;
    }

    public CellLocation getLastCellLocation() {
        return mLastCellLocation;
    }

    public int getLastDataConnectionState() {
        return mLastDataConnectionState;
    }

    public List<CellInfo> getLastCellInfo() {
        return mLastCellInfo;
    }
}
