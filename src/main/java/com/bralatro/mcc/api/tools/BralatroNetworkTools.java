package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Static checks of the device's data connections and location providers. Every check answers
 * false (or "unknown") instead of throwing when a service or a permission is missing.
 */
@SuppressWarnings("deprecation")
public class BralatroNetworkTools {

    private BralatroNetworkTools() {
    }

    /**
     * True when a Wi-Fi network is connected.
     */
    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True when a mobile data connection is connected.
     */
    public static boolean isMobileDataConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * True when any network (Wi-Fi, mobile or other) is connected.
     */
    public static boolean hasDataConnection(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            BralatroTools.logException("BralatroNetworkTools.hasDataConnection", e);
            return false;
        }
    }

    private static boolean isConnected(Context context, int connectionType) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(connectionType);
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            BralatroTools.logException("BralatroNetworkTools.isConnected", e);
            return false;
        }
    }

    public static boolean isGpsEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkLocationEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    private static boolean isProviderEnabled(Context context, String provider) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    public static BralatroTelephonyManager getTelephonyManager(Context context) {
        return BralatroTelephonyManager.getInstance(context);
    }

    /**
     * The TelephonyManager NETWORK_TYPE_* of the serving network, or NETWORK_TYPE_UNKNOWN (0)
     * when it cannot be read.
     */
    public static int getNetworkType(Context context, BralatroTelephonyManager telephonyManager) {
        try {
            if (telephonyManager == null) {
                telephonyManager = getTelephonyManager(context);
            }
            return telephonyManager.getNetworkType();
        } catch (Exception e) {
            BralatroTools.logException("BralatroNetworkTools.getNetworkType", e);
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    /**
     * The TelephonyManager NETWORK_TYPE_* of the connected mobile data link, or
     * NETWORK_TYPE_UNKNOWN (0) when mobile data is not connected.
     */
    public static int getMobileDataConnectionType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isConnected()) {
                return mobileInfo.getSubtype();
            }
        } catch (Exception e) {
            BralatroTools.logException("BralatroNetworkTools.getMobileDataConnectionType", e);
        }
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }
}
