package com.bralatro.mcc.api.types;

import android.telephony.NeighboringCellInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable snapshot of one neighbouring cell as the radio reported it.
 */
public class NeighbouringCell implements Serializable {

    private static final long serialVersionUID = 3470315745930174326L;

    private int mCid;
    private int mLac;
    private int mPsc;
    /**
     * ASU for GSM cells, RSCP in dBm for UMTS cells, as NeighboringCellInfo.getRssi() gives it
     */
    private int mRssi;
    private int mNetworkType;

    @SuppressWarnings("deprecation")
    public NeighbouringCell(NeighboringCellInfo cellInfo) {
        mCid = cellInfo.getCid();
        mLac = cellInfo.getLac();
        mPsc = cellInfo.getPsc();
        mRssi = cellInfo.getRssi();
        mNetworkType = cellInfo.getNetworkType();
    }

    public NeighbouringCell(NeighbouringCell neighbouringCell) {
        mCid = neighbouringCell.mCid;
        mLac = neighbouringCell.mLac;
        mPsc = neighbouringCell.mPsc;
        mRssi = neighbouringCell.mRssi;
        mNetworkType = neighbouringCell.mNetworkType;
    }

    /**
     * "cid,lac,psc,rssi,network type", e.g. "1234,56,-1,12,2".
     */
    @Override
    public String toString() {
        return mCid + "," + mLac + "," + mPsc + "," + mRssi + "," + mNetworkType;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("cid", mCid);
            json.put("lac", mLac);
            json.put("psc", mPsc);
            json.put("rssi", mRssi);
            json.put("network_type", mNetworkType);
        } catch (JSONException e) {
            // Only non-finite doubles fail, and every value here is an int.
        }
        return json;
    }
}
