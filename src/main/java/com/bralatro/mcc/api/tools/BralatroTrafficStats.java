package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

/**
 * Byte counters of the device and of single apps, from android.net.TrafficStats. A counter the
 * device does not support reads -1 (TrafficStats.UNSUPPORTED).
 */
public class BralatroTrafficStats {

    private BralatroTrafficStats() {
    }

    public static long getTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    public static long getTotalTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    /**
     * Returns a new array {received, transmitted} for the given uid.
     */
    public static long[] getUidRxTxBytes(int uid) {
        return new long[]{TrafficStats.getUidRxBytes(uid), TrafficStats.getUidTxBytes(uid)};
    }

    /**
     * The uid of an installed package, or -1 when it is not installed.
     */
    public static int getUidForPackage(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        } catch (Exception e) {
            BralatroTools.logException("BralatroTrafficStats.getUidForPackage", e);
            return -1;
        }
    }
}
