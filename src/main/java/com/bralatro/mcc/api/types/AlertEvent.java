package com.bralatro.mcc.api.types;

import android.location.Location;

import com.bralatro.mcc.api.MccServiceSettings;

import java.io.Serializable;

/**
 * An automatic alert (for example no service, or a dropped call) with the state at its start and
 * at its end. While it waits in the AlertQueue, later fixes can still be put on either end: a fix
 * is taken when it is at most ALERT_LOCATION_AGE_THRESHOLD from that end's time, no less accurate
 * than ALERT_LOCATION_ACCURACY_THRESHOLD, and nearer in time than the fix the end already has.
 */
public class AlertEvent implements Serializable {

    private static final long serialVersionUID = -4301866720993251562L;

    private final DataCollection mStartDataCollection;
    private final DataCollection mEndDataCollection;
    private final long mStartTime;
    private final long mEndTime;
    /**
     * Distance in time (ms) between each end and the fix it holds; -1 while it holds no usable fix
     */
    private long mStartLocationTimeDifference;
    private long mEndLocationTimeDifference;

    /**
     * @param startTime wall-clock time the alert started (milliseconds)
     * @param endTime   wall-clock time the alert ended (milliseconds)
     */
    public AlertEvent(DataCollection startDataCollection, DataCollection endDataCollection, long startTime, long endTime) {
        mStartDataCollection = startDataCollection;
        mEndDataCollection = endDataCollection;
        mStartTime = startTime;
        mEndTime = endTime;
        mStartLocationTimeDifference = usableFixAge(startDataCollection);
        mEndLocationTimeDifference = usableFixAge(endDataCollection);
    }

    /**
     * A copy that shares the two states (and so their uids) with the original.
     */
    public AlertEvent(AlertEvent alertEvent) {
        mStartDataCollection = alertEvent.mStartDataCollection;
        mEndDataCollection = alertEvent.mEndDataCollection;
        mStartTime = alertEvent.mStartTime;
        mEndTime = alertEvent.mEndTime;
        mStartLocationTimeDifference = alertEvent.mStartLocationTimeDifference;
        mEndLocationTimeDifference = alertEvent.mEndLocationTimeDifference;
    }

    public DataCollection getStartDataCollection() {
        return mStartDataCollection;
    }

    public DataCollection getEndDataCollection() {
        return mEndDataCollection;
    }

    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Puts the fix on the start state if it suits it better than the one it has.
     *
     * @return true if the start location changed
     */
    public synchronized boolean updateStartLocation(Location location) {
        long difference = suitability(location, mStartTime, mStartLocationTimeDifference);
        if (difference < 0) {
            return false;
        }
        mStartDataCollection.setLocation(location, false);
        mStartLocationTimeDifference = difference;
        return true;
    }

    /**
     * Puts the fix on the end state if it suits it better than the one it has.
     *
     * @return true if the end location changed
     */
    public synchronized boolean updateEndLocation(Location location) {
        long difference = suitability(location, mEndTime, mEndLocationTimeDifference);
        if (difference < 0) {
            return false;
        }
        mEndDataCollection.setLocation(location, false);
        mEndLocationTimeDifference = difference;
        return true;
    }

    /**
     * The fix's distance in time from eventTime if it is usable and nearer than currentDifference,
     * otherwise -1.
     */
    private static long suitability(Location location, long eventTime, long currentDifference) {
        if (location == null) {
            return -1;
        }
        if (location.hasAccuracy() && location.getAccuracy() > MccServiceSettings.ALERT_LOCATION_ACCURACY_THRESHOLD) {
            return -1;
        }
        long difference = Math.abs(location.getTime() - eventTime);
        if (difference > MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
            return -1;
        }
        if (currentDifference >= 0 && difference >= currentDifference) {
            return -1;
        }
        return difference;
    }

    /**
     * The age of the state's own fix when that fix is accurate enough, otherwise -1.
     */
    private static long usableFixAge(DataCollection dataCollection) {
        if (dataCollection == null) {
            return -1;
        }
        Object accuracy = dataCollection.get(DataCollection.KEY_LOCATION_ACCURACY);
        if (!(accuracy instanceof Number)
                || ((Number) accuracy).doubleValue() > MccServiceSettings.ALERT_LOCATION_ACCURACY_THRESHOLD) {
            return -1;
        }
        String key = dataCollection.containsKey(DataCollection.KEY_GPS_LOCATION_FIX_TIME)
                ? DataCollection.KEY_GPS_LOCATION_FIX_TIME : DataCollection.KEY_NETWORK_LOCATION_FIX_TIME;
        if (!dataCollection.containsKey(key)) {
            return -1;
        }
        return dataCollection.getLong(key);
    }
}
