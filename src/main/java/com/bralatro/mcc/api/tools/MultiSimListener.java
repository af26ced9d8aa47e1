/*
 * Wraps a caller's PhoneStateListener so that telephony events for one SIM subscription reach it.
 * The constructor writes the subscription id into the platform class's hidden mSubId field through
 * reflection, and each overridden callback passes its arguments unchanged to the wrapped listener.
 */
package com.bralatro.mcc.api.tools;

import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import java.lang.reflect.Field;
import java.util.List;

public class MultiSimListener extends PhoneStateListener {

    private PhoneStateListener mExternalListener = null;
    private String simMccMnc;
    private int mSubscriptionId;
    private Field subscriptionField;
    /**
     * Holds the same subscription id as mSubscriptionId.
     */
    private int mSubId;

    public MultiSimListener(int subscriptionId, PhoneStateListener listener) {
        mExternalListener = listener;
        mSubscriptionId = subscriptionId;

        mSubId = subscriptionId;
        try {
            // Bind this listener to the given subscription via the framework's hidden field
            subscriptionField = getClass().getSuperclass().getDeclaredField("mSubId");
            // getClass() is the runtime class, so this finds PhoneStateListener's field only when
            // the object is exactly a MultiSimListener.
            subscriptionField.setAccessible(true);
            // If the field is missing or cannot be set, the exception is swallowed and the
            // superclass field keeps its prior value.
            subscriptionField.set(this, subscriptionId);
        } catch (NoSuchFieldException e) {} catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        }
    }

    // All events are forwarded to the external listener, see
    // http://developer.android.com/reference/android/telephony/PhoneStateListener.html

    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // There is no null check, so the listener given to the constructor must be non-null or
        // every callback throws NullPointerException.
        mExternalListener.onSignalStrengthsChanged(signalStrength);
    }

    public void onCellLocationChanged(CellLocation location) {
        mExternalListener.onCellLocationChanged(location);
    }

    public void onCallStateChanged(int state, String incomingNumber) {
        mExternalListener.onCallStateChanged(state, incomingNumber);
    }

    public void onServiceStateChanged(ServiceState serviceState) {
        mExternalListener.onServiceStateChanged(serviceState);
    }

    public void onDataConnectionStateChanged(int state, int networkType) {
        mExternalListener.onDataConnectionStateChanged(state, networkType);
    }

    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        mExternalListener.onCellInfoChanged(cellInfo);
    }

}
