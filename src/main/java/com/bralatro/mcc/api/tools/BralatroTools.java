package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the library and the app: logging (delegated to BralatroLogger),
 * permission checks, time formatting, hashing, numeric cleaning, app version and SIM/network
 * codes.
 */
public class BralatroTools {

    private BralatroTools() {
    }

    /*
     * Logging, delegated to the BralatroLogger singleton
     */

    public static void log(String tag, String message) {
        BralatroLogger.getInstance().log(tag, message);
    }

    public static void logError(String tag, String message) {
        BralatroLogger.getInstance().logError(tag, message);
    }

    public static void logInfo(String tag, String message) {
        BralatroLogger.getInstance().logInfo(tag, message);
    }

    public static void logWarning(String tag, String message) {
        BralatroLogger.getInstance().logWarning(tag, message);
    }

    public static void logException(String tag, Throwable e) {
        BralatroLogger.getInstance().logException(tag, e);
    }

    /**
     * Logs a message in 2000-character chunks. A null message is logged as "null".
     */
    public static void logLonger(String tag, String message) {
        BralatroLogger.getInstance().logLonger(tag, message == null ? "null" : message);
    }

    /**
     * Returns PERMISSION_GRANTED or PERMISSION_DENIED for this process. A null context or a null
     * permission gives PERMISSION_DENIED instead of throwing.
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return PackageManager.PERMISSION_DENIED;
        }
        try {
            return ContextCompat.checkSelfPermission(context, permission);
        } catch (Exception e) {
            return PackageManager.PERMISSION_DENIED;
        }
    }

    /**
     * Wall-clock time in milliseconds since the epoch.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Formats a wall-clock timestamp for logs in the default time zone, e.g.
     * "2013-03-05 09:05:07.123".
     */
    public static String utcToTimestamp(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return format.format(new Date(timestamp));
    }

    /**
     * Creates a String from the timestamp in the format "12 December 2012, 10:15"; the same as
     * CommonResources.utcToWordyTimestamp.
     */
    public static String utcToWordyTimestamp(long timestamp) {
        return com.bralatro.megafon.ui.CommonResources.utcToWordyTimestamp(timestamp);
    }

    /**
     * Creates an MD5 hash of the given string; the same as CommonResources.md5Hash.
     */
    public static String md5Hash(String secret) {
        return com.bralatro.megafon.ui.CommonResources.md5Hash(secret);
    }

    /**
     * Builds a quadkey with one digit per zoom level; the same as
     * CoverageCheckerMapFragment.tileXYToQuadKey.
     */
    public static String tileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
        return com.bralatro.megafon.ui.fragments.CoverageCheckerMapFragment.tileXYToQuadKey(tileX, tileY, levelOfDetail);
    }

    /**
     * Keeps only the characters of a number (digits, '-' and '.'), e.g. " -33.9 deg" gives
     * "-33.9". A null value gives "".
     */
    public static String cleanNumericString(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[^0-9.\\-]", "");
    }

    /**
     * Keeps only the digits of a phone number, e.g. "+7 (912) 345-67-89" gives "79123456789". A
     * null number gives "".
     */
    public static String cleanMsisdn(String msisdn) {
        if (msisdn == null) {
            return "";
        }
        return msisdn.replaceAll("[^0-9]", "");
    }

    /**
     * ISO 639 language code of the device's default locale, e.g. "en" or "ru".
     */
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The app's versionName, e.g. "1.1.0", or "" when it cannot be read.
     */
    public static String getBaseAppVersion(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null || packageInfo.versionName == null) {
            return "";
        }
        return packageInfo.versionName;
    }

    /**
     * The app's versionCode, or 0 when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getBaseAppVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null) {
            return 0;
        }
        return packageInfo.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            logException("BralatroTools.getPackageInfo", e);
            return null;
        }
    }

    /**
     * MCC and MNC of the operator SIM, read from its operator code, e.g. "25002" gives 250 and 2.
     *
     * @throws IllegalStateException when there is no readable SIM operator code
     */
    public static BralatroMobileCountryNetworkCode getSimMccMncInt(Context context) {
        String simOperator = BralatroTelephonyManager.getInstance(context).getSimOperator();
        int[] codes = parseMccMnc(simOperator);
        if (codes == null) {
            throw new IllegalStateException("No SIM operator code: " + simOperator);
        }
        return new BralatroMobileCountryNetworkCode(codes[0], codes[1]);
    }

    /**
     * {mcc, mnc} of the serving network, or {0, 0} when there is none (no service, no telephony).
     */
    public static int[] getNetworkMccMncInt(Context context) {
        try {
            int[] codes = parseMccMnc(BralatroTelephonyManager.getInstance(context).getNetworkOperator());
            if (codes != null) {
                return codes;
            }
        } catch (Exception e) {
            logException("BralatroTools.getNetworkMccMncInt", e);
        }
        return new int[]{0, 0};
    }

    /**
     * Splits an operator code of 3 MCC digits followed by 2 or 3 MNC digits. Returns null when the
     * code is missing or not numeric.
     */
    private static int[] parseMccMnc(String operatorCode) {
        if (operatorCode == null || operatorCode.length() < 5) {
            return null;
        }
        try {
            int mcc = Integer.parseInt(operatorCode.substring(0, 3));
            int mnc = Integer.parseInt(operatorCode.substring(3));
            return new int[]{mcc, mnc};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Number of SIM slots of the device; 1 when it cannot be told.
     */
    public static int getSimSlotCount(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    return tm.getPhoneCount();
                }
            }
        } catch (Exception e) {
            logException("BralatroTools.getSimSlotCount", e);
        }
        return 1;
    }

    /**
     * True when airplane mode is switched on.
     */
    public static boolean isFlightModeEnabled(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the GPS location provider is switched on.
     */
    public static boolean isGpsEnabled(Context context) {
        return BralatroNetworkTools.isGpsEnabled(context);
    }

    /**
     * Base64 of the string's UTF-8 bytes on one line, as SMTP AUTH LOGIN expects. A null string
     * gives "".
     */
    public static String stringToBase64(String string) {
        if (string == null) {
            return "";
        }
        return android.util.Base64.encodeToString(string.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                android.util.Base64.NO_WRAP);
    }

    /**
     * Formats a duration as hours, minutes and seconds, e.g. 323000 ms gives "00:05:23". A
     * negative duration counts as 0.
     */
    public static String ageToDigitString(long ageMillis) {
        long totalSeconds = Math.max(0, ageMillis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Signal bars (0 to 5) for a 2G/3G signal in dBm. A value of 0 or above is not a reading and
     * gives 0.
     */
    public static int dbmToSignalBars2g(int dbm) {
        if (dbm >= 0) {
            return 0;
        } else if (dbm >= -75) {
            return 5;
        } else if (dbm >= -83) {
            return 4;
        } else if (dbm >= -91) {
            return 3;
        } else if (dbm >= -99) {
            return 2;
        } else if (dbm >= -107) {
            return 1;
        }
        return 0;
    }

    /**
     * Signal bars (0 to 5) for an LTE signal in dBm. A value of 0 or above is not a reading and
     * gives 0.
     */
    public static int dbmToSignalBars4g(int dbm) {
        if (dbm >= 0) {
            return 0;
        } else if (dbm >= -85) {
            return 5;
        } else if (dbm >= -95) {
            return 4;
        } else if (dbm >= -105) {
            return 3;
        } else if (dbm >= -115) {
            return 2;
        } else if (dbm >= -125) {
            return 1;
        }
        return 0;
    }
}
