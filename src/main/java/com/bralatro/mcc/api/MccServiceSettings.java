/*
 * Holds the SDK's process-wide configuration in static fields and answers the feature, interval,
 * identity and URL questions the rest of the service asks. updateSettings copies the service's
 * manifest meta-data into those fields. It then turns on debug mode and its overrides when the
 * matching debug package passes a signature check. It ends by calling refreshSharedSettings, which
 * layers user preferences such as the upload network policy and test overrides on top. Most
 * getters that take a Context ask MccServiceRemoteSettings first when remote settings are enabled,
 * and fall back to the manifest-derived field only when the remote key is absent. The URL builders
 * join BASE_URL, a path segment and a handler name under the HTTP/HTTPS flags, with a separate
 * debug branch that can switch host and add a dev suffix; before updateSettings runs, every value
 * is its field initializer.
 */
package com.bralatro.mcc.api;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroMobileCountryNetworkCode;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import kotlin.DeprecationLevel;
import kotlin.ReplaceWith;

import org.json.JSONArray;
import org.json.JSONObject;

public class MccServiceSettings {
    private static final String TAG = "jdoe mccservicesettings";

    /**
     * Public names of the preference keys that refreshSharedSettings reads from the default shared
     * preferences; their values match the literal keys used there, so a settings screen can write
     * them and the next refresh picks them up. An absent key resets the matching OVERRIDE_ field
     * to 0, null or false.
     */
    public static final String PREFERENCE_KEY_OVERRIDE_LAT = "override_lat";
    public static final String PREFERENCE_KEY_OVERRIDE_LON = "override_lon";
    public static final String PREFERENCE_KEY_OVERRIDE_ACCURACY = "override_accuracy";
    public static final String PREFERENCE_KEY_OVERRIDE_CID = "override_cid";
    public static final String PREFERENCE_KEY_OVERRIDE_LAC = "override_lac";
    public static final String PREFERENCE_KEY_OVERRIDE_TECHNOLOGY = "override_technology";
    public static final String PREFERENCE_KEY_OVERRIDE_SERVICE_STATE = "override_service_state";
    public static final String PREFERENCE_KEY_OVERRIDE_SIGNAL_STRENGTH = "override_signal_strength";
    public static final String PREFERENCE_KEY_OVERRIDE_MCC = "override_mcc";
    public static final String PREFERENCE_KEY_OVERRIDE_MNC = "override_mnc";
    public static final String PREFERENCE_KEY_OVERRIDE_SIMMCC = "override_simmcc";
    public static final String PREFERENCE_KEY_OVERRIDE_SIMMNC = "override_simmnc";
    public static final String PREFERENCE_KEY_OVERRIDE_AGE = "override_age";
    /**
     * The stored key is override_location_null; refreshSharedSettings turns it into
     * OVERRIDE_INVALIDATE_LOCATIONS and resets that to false whenever the key is missing.
     */
    public static final String PREFERENCE_KEY_OVERRIDE_INVALIDATE_LOCATIONS = "override_location_null";

    /**
     * Unlike the override keys, these two are written by refreshSharedSettings only when present,
     * so deleting the preference leaves the last value in place; both change URLs only while
     * DEBUG_MODE_ENABLED is true.
     */
    public static final String PREFERENCE_KEY_USE_BRALATRO_SERVER = "use_bralatro_server";
    public static final String PREFERENCE_KEY_USE_MCCCOLLECTDEV = "use_mcccollectdev";

    /**
     * 60 * 1000L is 60,000 ms, one minute; the field is mutable, so callers can tune it at run
     * time.
     */
    public static long ALERT_LOCATION_REFRESH_TIMEOUT = 60 * 1000L;

    /**
     * 5 * 1000L is 5,000 ms.
     */
    public static long ALERT_END_DELAY = 5 * 1000L;

    /**
     * Call-event thresholds in milliseconds: 20 s, 15 s, 5 s and 3 s from top to bottom.
     */
    public static long ALERT_REDIAL_ATTEMPT_THRESHOLD = 20 * 1000;
    public static long ALERT_PROBLEM_CALL_THRESHOLD = 15 * 1000;
    public static long ALERT_SERVICE_CHANGE_THRESHOLD = 5 * 1000;
    public static long ALERT_DROPPED_CALL_THRESHOLD = 3 * 1000;

    /* Default minimum duration of an auto alert */
    public static long ALERT_DURATION_THRESHOLD = 10 * 1000;

    public static long ALERT_LOCATION_ACCURACY_THRESHOLD = 500;

    /**
     * 300 * 1000 is 300,000 ms, five minutes.
     */
    public static long ALERT_LOCATION_AGE_THRESHOLD = 300 * 1000;

    /**
     * 60 * 1000 is 60,000 ms.
     */
    public static long LOCATION_REFRESH_DURATION = 60 * 1000;

    /**
     * 3 * 60 * 60 * 1000L is 10,800,000 ms, three hours; getHeartbeatInterval and
     * getHeartbeatIntervalWhileScreenOn return these two values only when the remote keys are
     * missing or remote settings are off.
     */
    public static long HEARTBEAT_INTERVAL = 3 * 60 * 60 * 1000L;
    public static long HEARTBEAT_INTERVAL_WHILE_SCREEN_ON = 3 * 60 * 60 * 1000L;
    /**
     * Fallback for getHeartbeatTakeSignalPointEnabled; a remote value replaces it when remote
     * settings are on and the key exists.
     */
    public static boolean HEARTBEAT_TAKE_SIGNAL_POINT_ENABLED = true;
    /**
     * The zeros below are what the heartbeat getters hand back when no remote value exists.
     */
    public static long HEARTBEAT_WAKEUP_DURATION = 0;
    public static long HEARTBEAT_LOCATION_ACCURACY_THRESHOLD = 0;
    public static long HEARTBEAT_LOCATION_AGE_THRESHOLD = 0;
    public static long HEARTBEAT_CELL_CHANGE_AGE_THRESHOLD = 0;

    /**
     * 15 * 60 * 1000 is 900,000 ms; this is the fallback of getReportProblemMinLocationAge.
     */
    public static long REPORT_PROBLEM_MIN_LOCATION_AGE = 15 * 60 * 1000;
    /**
     * Fallback of getReportProblemMinLocationAccuracy.
     */
    public static long REPORT_PROBLEM_MIN_LOCATION_ACCURACY = 300;

    /**
     * Set only in updateSettings, after the debug package passes the signature check. It gates the
     * OVERRIDE_ values, the dev and alternate-host URL branches, files loaded from external
     * storage and logRequest.
     */
    public static boolean DEBUG_MODE_ENABLED = false;

    @Deprecated
    public static boolean LOG_TO_FILE = true;

    @Deprecated
    public static boolean USE_BACKGROUND_SERVICE = true;

    /**
     * Numeric operator id from the app_operator meta-data, possibly replaced by
     * app_operator_for_operator_sims. It goes into most query strings, and a value above 100000
     * selects the fixed version and the api app type.
     */
    private static int APP_OPERATOR = 0;

    /**
     * This is also known as Mobile Country Code and identifies the country
     */
    private static int OPERATOR_MCC = 0;

    /**
     * The operator's Mobile Network Codes within OPERATOR_MCC
     */
    private static int OPERATOR_MNC[] = {
            0
    };

    /**
     * Read from app_type meta-data; getAppType returns it ahead of the built-in type whenever it
     * is non-empty.
     */
    private static String CUSTOM_APP_TYPE = null;

    /**
     * Can also be switched at run time through setIncognitoMode; while it is true,
     * getCollectDialledNumbers returns false even if remote settings say otherwise.
     */
    private static boolean ENABLE_INCOGNITO_MODE = false;

    /**
     * updateSettings replaces a missing operator_name or operator_code with an empty string, so
     * these two are not null after it runs; OPERATOR_CODE is joined into getAppVersion.
     */
    private static String OPERATOR_NAME = "MCC";
    private static String OPERATOR_CODE = "GENERIC";

    /**
     * One hour, 3,600,000 ms. updateSettings passes the current value as the default for
     * data_monitor_interval, so a missing key keeps it; getDataMonitorInterval returns it when no
     * remote value exists.
     */
    public static long DATA_REPORT_INTERVAL = 1L * 60 * 60 * 1000;

    /**
     * Exposed through isAnonymousRegistrationEnabled.
     */
    private static boolean ENABLE_ANONYMOUS_REGISTRATION_OPTION = false;

    /**
     * The setters further down change this and SILENT_REGISTRATION_REQUIRES_MSISDN only in memory;
     * the next updateSettings reads the manifest again and overwrites them.
     */
    private static boolean PERFORM_SILENT_REGISTRATION = false;

    private static boolean SILENT_REGISTRATION_REQUIRES_MSISDN = false;

    /**
     * The initializer is false, but updateSettings defaults the manifest key to true, so once it
     * has run the effective default is true.
     */
    private static boolean COLLECT_DIALLED_NUMBERS = false;

    /**
     * The initializer is true but the manifest default in updateSettings is false.
     */
    private static boolean USE_GPS_FOR_AUTO_ALERTS = true;

    /**
     * Returned by the deprecated getCollectWhileRoaming overloads; refreshSharedSettings does not
     * touch it.
     */
    private static boolean COLLECT_WHILE_ROAMING = true;

    /**
     * Used to detect a roaming case
     */
    private static boolean USE_SIM_FOR_ROAMING_DETECTION = true;

    /**
     * Comma-separated numbers; updateSettings turns a missing key into an empty string.
     * getRoamingSmsOperatorNumbers splits it when no remote list exists.
     */
    private static String ROAMING_SMS_OPERATOR_NUMBERS = "";

    /**
     * Both the initializer and the manifest default are true, and the getter has no remote
     * override.
     */
    private static boolean COLLECT_ONLY_OPERATOR_CELLS = true;

    /**
     * Fallback for getCollectCellChanges, false by manifest default.
     */
    private static boolean COLLECT_CELL_CHANGES = false;

    /**
     * Both default to true in updateSettings, despite their false initializers.
     */
    private static boolean ENABLE_CALL_SERVICE_TRACKING = false;
    private static boolean ENABLE_DROPPED_CALL_SERVICE_TRACKING = false;

    /**
     * No manifest key sets this, so getOperatorSupportsVolte returns false unless a remote
     * Operator/SupportsVolte value exists.
     */
    private static boolean OPERATOR_SUPPORTS_VOLTE = false;

    /**
     * updateSettings forces this to false when OPERATOR_MCC is 0.
     */
    private static boolean DISABLE_WITH_COMPETITOR_SIM = false;
    private static boolean REGISTRATION_REQUIRES_HE_MSISDN = false;

    private static boolean USE_AVRO_TO_SEND_DATA = true;

    /**
     * The manifest sets it first, with a default of false; refreshSharedSettings then applies the
     * monitor_app_data preference on top when that key exists.
     */
    private static boolean MONITOR_APP_DATA_USAGE = true;

    /**
     * Together with SEND_DATA_OVER_2G this encodes the upload network policy.
     * refreshSharedSettings rewrites both from background_network_connection: 0 allows any network
     * including 2G, 1 excludes 2G, and 2 requires Wi-Fi. isCurrentDataConnectionValid enforces
     * them.
     */
    private static boolean SEND_DATA_OVER_WIFI_ONLY = false;

    private static boolean SEND_DATA_OVER_2G = true;

    /**
     * Exposed only through getSendDataOverMobileDataWhileRoaming.
     */
    private static boolean SEND_DATA_OVER_MOBILE_DATA_WHILE_ROAMING = false;

    /**
     * Manifest-only flags: the battery and Wi-Fi getters have no remote override.
     */
    private static boolean ENABLE_BATTERY_MONITOR = false;
    private static boolean ENABLE_WIFI_MANAGER = false;
    /**
     * When false, every getter that checks it skips MccServiceRemoteSettings and returns the
     * manifest-derived field or a built-in default. The coverage helpers then return 0, an empty
     * array or null, and the blacklist falls back to the manifest JSON.
     */
    private static boolean ENABLE_REMOTE_SETTINGS = true;

    /**
     * The initializer is false but the manifest default is true.
     */
    private static boolean ENABLE_ROAMING_MONITOR = false;

    /**
     * Fallback of isDataSessionMonitorEnabled, which returns false on Android N and later
     * regardless.
     */
    private static boolean ENABLE_DATA_SESSION_MONITOR = false;

    /**
     * No manifest key sets it; only the remote DataSessionUseCellularOnly value can change what
     * its getter returns.
     */
    private static boolean DATA_SESSION_MONITOR_USE_CELLULAR_ONLY = true;

    /**
     * refreshSharedSettings sets this back to true on every call unless the preference key below
     * exists.
     */
    public static boolean ENABLE_SCHEDULED_BACKGROUND_TESTS = true;

    /**
     * Default shared preferences key that refreshSharedSettings reads into
     * ENABLE_SCHEDULED_BACKGROUND_TESTS.
     */
    public static final String ENABLE_BACKGROUND_SCHEDULED_TESTS_PREFERENCE_KEY = "mccapi_enable_scheduled_background_tests";

    /**
     * The initializer is false but the manifest default is true.
     */
    private static boolean CHECK_FOR_SELFCARE_MESSAGES = false;

    private static boolean ENABLE_SMS_MONITOR = false;

    private static boolean ENABLE_BROADCAST_MESSAGING = false;

    /**
     * Comma-separated list that stays null when the manifest omits it;
     * getSmsMonitorMessageTypeList then returns null unless remote settings supply one.
     */
    private static String SMS_MONITOR_MESSAGE_TYPES = null;

    /**
     * Manifest value only; getHttpSchedulerEnabled ignores remote settings.
     */
    private static boolean ENABLE_HTTP_SCHEDULER = true;

    /**
     * The initializer is false but the manifest default is true.
     */
    private static boolean ENABLE_HEARTBEAT_SCHEDULER = false;

    /**
     * The initializer is false but the manifest default is true.
     */
    private static boolean ENABLE_DATA_MONITOR = false;

    /**
     * This and COLLECT_CALL_EVENTS default to true in updateSettings.
     */
    private static boolean COLLECT_AUTO_ALERTS = false;

    private static boolean COLLECT_CALL_EVENTS = false;

    /**
     * One hour. updateSettings replaces it only with send_data_interval values of at least 600,000
     * ms, while a remote DataSendingInterval is returned as is.
     */
    private static long SEND_DATA_INTERVAL = 1L * 60 * 60 * 1000;

    /**
     * Three hours, 10,800,000 ms; the manifest value has the same 600,000 ms floor.
     */
    private static long CHECK_SETTINGS_INTERVAL = 3L * 60 * 60 * 1000;

    /**
     * The initializer is true but the manifest default is false, so after updateSettings night
     * sleep is off unless configured.
     */
    private static boolean SLEEP_AT_NIGHT = true;

    private static boolean SLEEP_ON_LOW_BATTERY = true;

    /**
     * Becomes an empty string instead of null after updateSettings.
     */
    private static String OPERATOR_WIFI_NAME = "";

    private static boolean COLLECT_WIFI_HOTSPOTS = false;

    /**
     * Fallback of getClassifyCallSetupFailure, true by manifest default.
     */
    private static boolean CLASSIFY_CALL_SETUP_FAILURE = true;

    /**
     * Comma-separated key names from external_settings_keys, split by getExternalSettingsKeys.
     */
    private static String EXTERNAL_SETTINGS_KEYS = "";

    public static boolean USE_ALTERNATE_SPEEDTEST_CALCULATION = true;

    /**
     * Raw JSON text from device_blacklist_json; getDeviceBlacklist parses its devices array when
     * no remote blacklist exists.
     */
    public static String DEVICE_BLACKLIST_JSON = null;

    /**
     * Battery level threshold, compared with EXTRA_LEVEL using <=. updateSettings keeps it when
     * sleep_battery_level is absent, and a remote Sleep/BatteryLevel value replaces it in
     * isSleepingDueToBattery.
     */
    public static int BATTERY_SLEEP_LEVEL = 20;

    // If set true, disables monitoring, but still allows all settings to retrieved from remote and other services to run
    public static boolean BACKGROUND_MONITORING_DISABLED = false;

    // Settings for CallMos testing.
    public static boolean CALL_MOS_TESTING_ENABLED = false;
    /**
     * Fallback of getCallMosTestingUrl. The values below are fallbacks of the matching
     * getCallMosTesting getters, all in milliseconds except the ping count.
     */
    public static String CALL_MOS_TESTING_URL = "http://www.google.com";
    public static long CALL_MOS_TESTING_SAMPLE_INTERVAL = 1000 * 60;            // Take a sample always this often
    public static long CALL_MOS_TESTING_SAMPLE_MAX_PINGS = 20;                  // We'll need, at most, this many samples
    public static long CALL_MOS_TESTING_SAMPLE_MAX_TIME = 1000 * 30;            // The max time we'll spend on sampling
    /**
     * 1000 * 60 * 10 is 600,000 ms, ten minutes.
     */
    public static long CALL_MOS_TESTING_MAX_DURATION = 1000 * 60 * 10;          // The max time we'll do testing for
    /**
     * 20,000 ms before testing starts.
     */
    public static long CALL_MOS_TESTING_START_DELAY = 1000 * 20;
    public static long CALL_MOS_TESTING_INTER_PING_DELAY = 1000;                // The delay between sending each ping

    /**
     * 30,000 ms; the test-duration getter among the remote getters returns it when its remote key
     * is absent.
     */
    public static long YOUTUBE_TEST_DURATION = 30000;

    public static final long LOCATION_UPDATE_INTERVAL_ON_DEMAND = -60 * 1000;

    public static final int COVERAGE_TRANSPARENCY = 70;     // measured as a percentage
    /**
     * Technology selectors accepted by coverageTileServerUrl; any other value leaves that URL
     * null.
     */
    public static final int COVERAGE_2G = 1;
    public static final int COVERAGE_3G = 2;
    public static final int COVERAGE_4G = 4;

    // We might as well put all URLs in one place so we don't have to remember/edit them all at different times
    private static final String SPEEDTEST_CONFIG_URL = "appsettings/speedtest_setup.android.%1$s.txt";
    /**
     * Path tails that the URL builders below append after the host and the collection path
     * segment.
     */
    private static final String SPEEDTEST_DEFAULT_DOWNLOAD_URL = "random3000x3000.jpg";
    private static final String SPEEDTEST_DEFAULT_UPLOAD_URL = "dataspeed.ashx";
    private static final String SPEEDTEST_DEFAULT_PING_URL = "latency.txt";
    private static final String TIME_SYNC_URL = "referencetime.ashx";
    private static final String UPDATE_CHECK_URL = "checkupdate.ashx";
    private static final String DATA_MONITOR_COLLECTION_URL = "report.ashx";
    private static final String DATA_COLLECTION_URL = "collectionhandler.ashx";
    private static final String JSON_DATA_COLLECTION_URL = "jsoncollectionhandler.ashx";
    private static final String ROUTE_TRACKER_COLLECTION_URL = "drivetestcollectionhandler.ashx";
    private static final String REPORTED_PROBLEM_MESSAGES_URL = "bmessage.ashx";
    private static final String REGISTRATION_URL = "registrationhandler.ashx";
    private static final String ROUTE_TRACKER_ROUTE_SUMMARY_URL = "myrouteanalysis.aspx";
    private static final String ROUTE_TRACKER_BUILDING_SUMMARY_URL = "mybuildinganalysis.aspx";
    private static final String BATTERY_SUMMARY_URL = "batterymonitor.aspx";
    /**
     * Fetched from the plain /mcccollect/ path, or /mcccollectdev/ for the dev variant;
     * getRemoteSettingsUrl never adds the dev suffix.
     */
    private static final String REMOTE_SETTINGS_URL = "mccsettings.ashx";
    private static final String BROADCAST_MESSAGE_URL = "broadcastmessages.ashx";
    /**
     * Used only with HE_BASE_URL.
     */
    private static final String HEADER_ENRICHMENT_CHECK_URL = "headercheck/get.ashx";

    /**
     * Positional templates for String.format. In the tile template, %1$s is the operator id, %2$s
     * the quadkey and %3$s the tile key.
     */
    private static final String COVERAGE_CHECKER_URL = "coveragechecker.ashx?version=1&output=gzip&operatorid=%1$s&language=%2$s&latitude=%3$s&longitude=%4$s";
    private static final String COVERAGE_CHECKER_TILE_SERVER_URL = "tileserver.ashx?operatorID=%1$s&quadkey=%2$s&tileKey=%3$s";

    /**
     * %5$s carries the caller's type string as given.
     */
    private static final String POI_URL = "poi.ashx?version=1&output=gzip&operatorid=%1$s&language=%2$s&latitude=%3$s&longitude=%4$s&type=%5$s";
    /**
     * %1$s here is the registration id passed in, placed in the deviceID parameter.
     */
    private static final String QUESTIONNAIRE_URL = "questionnaire.ashx?app_platform=android&deviceID=%1$s&app_operator=%2$s&language=%3$s&w=%4$s&h=%5$s";
    /**
     * Nine positional arguments, which liveStatusUrl fills in this order: operator, registration
     * id, UTC time, offset, latitude, longitude, accuracy, cid and lac.
     */
    private static final String LIVE_STATUS_URL = "mynetworkstatus.aspx?operatorid=%1$s&registrationid=%2$s&utctime=%3$s&timeoffset=%4$s&lat=%5$s&lon=%6$s&accuracy=%7$s&cid=%8$s&lac=%9$s";

    /* 30 minute interval by default */
    public static long BROADCAST_MESSAGE_GET_INTERVAL = 1 * 30 * 60 * 1000;


    /**
     * Host used by every non-debug URL. updateSettings replaces it from base_url and falls back to
     * the built-in host when that key is missing.
     */
    private static String BASE_URL = "mcccollect.coverage.example";

    /**
     * Set from he_base_url, falling back to BASE_URL, so by default header checks go to the same
     * host.
     */
    private static String HE_BASE_URL = "mcccollect.coverage.example";

    /**
     * Path segment placed between the host and the handler in the non-debug URLs; some builders
     * write the literal segment instead.
     */
    private static String MCC_COLLECT_BASE = "mcccollect";


    /**
     * Reads an int leniently: an Integer is returned as is, and any other type is parsed from its
     * toString, so a String "42" or a Long 42 both give 42. A missing key, a null bundle or key, a
     * null value (its toString throws) or text like "4.2" all return defValue, because every
     * exception is swallowed.
     */
    private static int readBundleInt(Bundle bundle, String key, int defValue) {
        if (bundle != null && key != null) {
            try {
                if (bundle.containsKey(key)) {
                    Object value = bundle.get(key);
                    if (value instanceof Integer) {
                        return (int)value;
                    } else {
                        String strValue = value.toString();
                        return Integer.parseInt(strValue);
                    }
                }
            } catch (Exception e) {

            }
        }

        return defValue;
    }

    /**
     * Same approach for long: an Integer widens, a Long is returned, and anything else is parsed
     * from text. "1.5" or a Float fails to parse and yields defValue.
     */
    private static long readBundleLong(Bundle bundle, String key, long defValue) {
        if (bundle != null && key != null) {
            try {
                if (bundle.containsKey(key)) {
                    Object value = bundle.get(key);
                    if (value instanceof Integer) {
                        return ((Integer) value).longValue();
                    } else if (value instanceof Long) {
                        return (long)value;
                    } else {
                        String strValue = value.toString();
                        return Long.parseLong(strValue);
                    }
                }
            } catch (Exception e) {

            }
        }

        return defValue;
    }

    /**
     * Double reader: Double and Float values are taken directly and other types are parsed from
     * text, so an Integer 3 becomes 3.0 through "3". Parse failures return defValue.
     */
    private static double readBundleDouble(Bundle bundle, String key, double defValue) {
        if (bundle != null && key != null) {
            try {
                if (bundle.containsKey(key)) {
                    Object value = bundle.get(key);
                    if (value instanceof Double) {
                        return (double)value;
                    } else if (value instanceof Float) {
                        return (float)value;
                    } else {
                        String strValue = value.toString();
                        return Double.parseDouble(strValue);
                    }
                }
            } catch (Exception e) {

            }
        }

        return defValue;
    }

    /**
     * Accepts a Boolean directly, or text equal to true/1/yes or false/0/no ignoring case; an
     * Integer 1 works because its text is "1". Any other text, such as "on", falls through to
     * defValue, as do missing keys and exceptions.
     */
    private static boolean readBundleBoolean(Bundle bundle, String key, boolean defValue) {
        if (bundle != null && key != null) {
            try {
                if (bundle.containsKey(key)) {
                    Object value = bundle.get(key);
                    if (value instanceof Boolean) {
                        return (boolean)value;
                    } else {
                        String strValue = value.toString();

                        if (strValue.equalsIgnoreCase("true") ||
                                strValue.equalsIgnoreCase("1") ||
                                strValue.equalsIgnoreCase("yes")) {
                            return true;
                        } else if (strValue.equalsIgnoreCase("false") ||
                                strValue.equalsIgnoreCase("0") ||
                                strValue.equalsIgnoreCase("no")) {
                            return false;
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        return defValue;
    }

    public static int getOperatorMcc() {
        return OPERATOR_MCC;
    }

    /**
     * Returns the live array, not a copy, so writing into it changes what isUsingCompetitorSim and
     * isOperatorSim compare against.
     */
    public static int[] getOperatorMnc() {
        return OPERATOR_MNC;
    }

    /**
     * Loads every manifest-driven setting from the service component's meta-data, then handles
     * debug mode, then reapplies user preferences. Call it before relying on any getter, and again
     * to reload; each call overwrites the manifest-backed fields, including values changed by the
     * run-time setters.
     */
    public static void updateSettings(Context context) {

		/* refresh general settings */
		try {
			// The component name is fixed; if that service is not declared, getServiceInfo throws
			// and the catch below leaves every field as it was.
			ComponentName cn = new ComponentName(context, "com.bralatro.mcc.api.MccService");
			// With no meta-data this is null. readBundleInt copes with that, but the getString
			// call just after it throws, so the outer catch skips every later assignment.
			Bundle metaBundle = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA).metaData;

            APP_OPERATOR = readBundleInt(metaBundle, "app_operator", 0);
            CUSTOM_APP_TYPE = metaBundle.getString("app_type");
            OPERATOR_NAME = metaBundle.getString("operator_name");

            if (OPERATOR_NAME == null) {
                OPERATOR_NAME = "";
            }

            OPERATOR_CODE = metaBundle.getString("operator_code");

            if (OPERATOR_CODE == null) {
                OPERATOR_CODE = "";
            }

            OPERATOR_MCC = readBundleInt(metaBundle, "operator_mcc", 0);

            ENABLE_INCOGNITO_MODE = readBundleBoolean(metaBundle, "enable_incognito_mode", false);
			ENABLE_ANONYMOUS_REGISTRATION_OPTION = 
					readBundleBoolean(metaBundle, "enable_anonymous_registration_option", false);

            BralatroTools.logInfo("MccServiceSettings", "Setting up for " + OPERATOR_NAME + "(" + APP_OPERATOR + ")");

            // A nested try, so a bad MNC list is logged without aborting the rest of the settings.
            try {
                if (metaBundle.containsKey("operator_mncs")) {
                    // Splits on commas with any surrounding whitespace, so "1, 2 ,3" gives {1, 2,
                    // 3}. The value is read through toString, so an integer meta-data value also
                    // works. If an entry fails to parse, OPERATOR_MNC keeps the new array with
                    // later slots at 0; "1,x,3" leaves {1, 0, 0}.
                    String[] strMncs = metaBundle.get("operator_mncs").toString().split("\\s*,\\s*");

                    OPERATOR_MNC = new int[strMncs.length];

                    for (int i = 0; i < strMncs.length; ++i) {
                        OPERATOR_MNC[i] = Integer.parseInt(strMncs[i]);
                    }
                } else {
                    // Single-MNC form, defaulting to 0 when operator_mnc is absent.
                    OPERATOR_MNC = new int[1];
                    OPERATOR_MNC[0] = readBundleInt(metaBundle, "operator_mnc", 0);
                }
            } catch (Exception e) {
                BralatroTools.logError("MccServiceSettings", e.toString());
            }


            BASE_URL = metaBundle.getString("base_url");
            HE_BASE_URL = metaBundle.getString("he_base_url");

            if (BASE_URL == null) {
                BASE_URL = "mcccollect.coverage.example";
            }

            if (HE_BASE_URL == null) {
                // HE_BASE_URL falls back to the already resolved BASE_URL, so this step must come
                // after the BASE_URL null check.
                HE_BASE_URL = BASE_URL;
            }

			// From here on, some defaults differ from the field initializers, for example
			// collect_dialled_numbers defaults to true here. After this method runs, the manifest
			// default is what counts.
			USE_HTTP_ONLY = readBundleBoolean(metaBundle, "use_http_only", false);
			USE_HTTPS_FOR_DEFAULT_SPEEDTEST = readBundleBoolean(metaBundle, "use_https_for_default_speedtest", false);
			REGISTRATION_REQUIRES_HE_MSISDN = readBundleBoolean(metaBundle, "registration_requires_he_msisdn", false);
			DISABLE_WITH_COMPETITOR_SIM = readBundleBoolean(metaBundle, "disable_with_competitor_sim", false);
			COLLECT_DIALLED_NUMBERS = readBundleBoolean(metaBundle, "collect_dialled_numbers", true);
			COLLECT_WHILE_ROAMING = readBundleBoolean(metaBundle, "collect_while_roaming", true);
			PERFORM_SILENT_REGISTRATION = readBundleBoolean(metaBundle, "perform_silent_registration", false);
			SILENT_REGISTRATION_REQUIRES_MSISDN = readBundleBoolean(metaBundle, "silent_registration_requires_msisdn", false);

			USE_AVRO_TO_SEND_DATA = readBundleBoolean(metaBundle, "use_avro_to_send_data", true);
			SEND_DATA_OVER_2G = readBundleBoolean(metaBundle, "send_data_over_2g", true);
			SEND_DATA_OVER_WIFI_ONLY = readBundleBoolean(metaBundle, "send_data_over_wifi_only", false);
			// The monitor_app_data preference can later override this in refreshSharedSettings.
			MONITOR_APP_DATA_USAGE = readBundleBoolean(metaBundle, "monitor_app_data_usage", false);

			COLLECT_ONLY_OPERATOR_CELLS = readBundleBoolean(metaBundle, "collect_only_operator_cells", true);
			SEND_DATA_OVER_MOBILE_DATA_WHILE_ROAMING = readBundleBoolean(metaBundle, "send_data_over_mobile_data_while_roaming", false);

			ENABLE_BATTERY_MONITOR = readBundleBoolean(metaBundle, "enable_battery_monitor", false);
			ENABLE_WIFI_MANAGER = readBundleBoolean(metaBundle, "enable_wifi_manager", false);
            ENABLE_REMOTE_SETTINGS = readBundleBoolean(metaBundle, "enable_remote_settings", true);
            ENABLE_ROAMING_MONITOR = readBundleBoolean(metaBundle, "enable_roaming_monitor", true);
            ENABLE_DATA_SESSION_MONITOR = readBundleBoolean(metaBundle, "enable_data_session_monitor", false);
			ENABLE_SMS_MONITOR = readBundleBoolean(metaBundle, "enable_sms_monitor", false);
			ENABLE_BROADCAST_MESSAGING = readBundleBoolean(metaBundle, "enable_broadcast_messaging", false);
            ENABLE_HTTP_SCHEDULER = readBundleBoolean(metaBundle, "enable_http_scheduler", true);
			ENABLE_HEARTBEAT_SCHEDULER = readBundleBoolean(metaBundle, "enable_heartbeat_scheduler", true);

			SMS_MONITOR_MESSAGE_TYPES = metaBundle.getString("sms_monitor_message_types");

			ROAMING_SMS_OPERATOR_NUMBERS = metaBundle.getString("roaming_sms_operator_numbers");

			if (ROAMING_SMS_OPERATOR_NUMBERS == null) {
				ROAMING_SMS_OPERATOR_NUMBERS = "";
			}

            ENABLE_CALL_SERVICE_TRACKING = readBundleBoolean(metaBundle, "enable_call_service_tracking", true);
            ENABLE_DROPPED_CALL_SERVICE_TRACKING = readBundleBoolean(metaBundle, "enable_dropped_call_service_tracking", true);

			COLLECT_WIFI_HOTSPOTS = readBundleBoolean(metaBundle, "collect_wifi_hotspots", false);
			OPERATOR_WIFI_NAME = metaBundle.getString("operator_wifi_name");

			if (OPERATOR_WIFI_NAME == null) {
				OPERATOR_WIFI_NAME = "";
			}
			
			CLASSIFY_CALL_SETUP_FAILURE = readBundleBoolean(metaBundle, "classify_call_setup_failure", true);
			CHECK_FOR_SELFCARE_MESSAGES = readBundleBoolean(metaBundle, "check_for_selfcare_messages", true);
			COLLECT_CELL_CHANGES = readBundleBoolean(metaBundle, "collect_cell_changes", false);
			
			USE_SIM_FOR_ROAMING_DETECTION = readBundleBoolean(metaBundle, "use_sim_for_roaming_detection", true);

			ENABLE_DATA_MONITOR = readBundleBoolean(metaBundle, "enable_data_monitor", true);
            // Passing the current value as the default means a missing key keeps whatever
            // DATA_REPORT_INTERVAL already holds, including a value from an earlier call.
            DATA_REPORT_INTERVAL = readBundleLong(metaBundle, "data_monitor_interval", DATA_REPORT_INTERVAL);

            COLLECT_AUTO_ALERTS = readBundleBoolean(metaBundle, "collect_auto_alerts", true);
            COLLECT_CALL_EVENTS = readBundleBoolean(metaBundle, "collect_call_events", true);

            USE_GPS_FOR_AUTO_ALERTS = readBundleBoolean(metaBundle, "use_gps_for_auto_alerts", false);

			SLEEP_AT_NIGHT = readBundleBoolean(metaBundle, "sleep_at_night", false);
            // The manifest keys are sleep_on_hour and sleep_off_hour. A missing key keeps the
            // current hour, which starts at 7 and 23.
            TURN_ON_HOUR = readBundleInt(metaBundle, "sleep_on_hour", TURN_ON_HOUR);
            TURN_OFF_HOUR = readBundleInt(metaBundle, "sleep_off_hour", TURN_OFF_HOUR);

            SLEEP_ON_LOW_BATTERY = readBundleBoolean(metaBundle, "sleep_on_low_battery", false);
            BATTERY_SLEEP_LEVEL = readBundleInt(metaBundle, "sleep_battery_level", BATTERY_SLEEP_LEVEL);

            BACKGROUND_MONITORING_DISABLED = readBundleBoolean(metaBundle, "disable_background_monitoring", false);
            USE_ALTERNATE_SPEEDTEST_CALCULATION = readBundleBoolean(metaBundle, "use_alternate_speedtest_calculation", true);

            CALL_MOS_TESTING_ENABLED = readBundleBoolean(metaBundle, "enable_call_mos_testing", false);

            // getString can still yield null when the value is not a String;
            // getExternalSettingsKeys checks for that.
            if (metaBundle.containsKey("external_settings_keys")) {
                EXTERNAL_SETTINGS_KEYS = metaBundle.getString("external_settings_keys");
            } else {
                EXTERNAL_SETTINGS_KEYS = "";
            }

            if (metaBundle.containsKey("device_blacklist_json")) {
                DEVICE_BLACKLIST_JSON = metaBundle.getString("device_blacklist_json");
            } else {
                DEVICE_BLACKLIST_JSON = null;
            }

            // Operator SIMs can use a different app operator
            if (metaBundle.containsKey("app_operator_for_operator_sims")) {
                // Bundle.getInt returns the default -1 when the value is missing or not an int, so
                // only a positive integer takes effect.
                int ownOperatorAppId = metaBundle.getInt("app_operator_for_operator_sims", -1);

                if (ownOperatorAppId > 0) {
                    // Relies on OPERATOR_MCC and OPERATOR_MNC being set earlier in this method;
                    // moving this block above them would compare against stale values.
                    boolean isOperatorSim = isUsingOperatorSim(context);

                    if (isOperatorSim) {
                        APP_OPERATOR = ownOperatorAppId;
                    }
                }
            }

            // With no operator MCC configured there is nothing to tell own SIMs from competitor
            // SIMs, so the option is forced off.
            if (OPERATOR_MCC == 0) {
                DISABLE_WITH_COMPETITOR_SIM = false;
            }

            // Intervals below 10 minutes are ignored
            long sendDataInterval = readBundleInt(metaBundle, "send_data_interval", 0);
            // 600000L ms is 10 minutes. A value of 300000 is ignored, 3600000 (one hour) is
            // applied, and the 0 from a missing key is ignored too.
            if (sendDataInterval >= 600000L) {
                SEND_DATA_INTERVAL = sendDataInterval;
            }

            // The settings check interval has the same 10-minute floor.
            long settingsCheckInterval = readBundleInt(metaBundle, "settings_check_interval", 0);
            if (settingsCheckInterval >= 600000L) {
                CHECK_SETTINGS_INTERVAL = settingsCheckInterval;
            }

		} catch (Exception e) {

        }

		// Only NameNotFoundException is caught here, which covers both a missing package and the
		// signature mismatch thrown below.
		try{
            PackageManager m = context.getPackageManager();
            // Throws NameNotFoundException unless the debugger package is installed and signed
            // with this app's own signature; only then is debug mode turned on. DEBUG_MODE_ENABLED
            // is never reset to false here, so it stays on until the process restarts.
            m.getPackageInfo("com.bralatro.debugger", PackageManager.GET_ACTIVITIES);
            if (m.checkSignatures(context.getPackageName(), "com.bralatro.debugger") != PackageManager.SIGNATURE_MATCH) {
                throw new PackageManager.NameNotFoundException("com.bralatro.debugger");
            }

            DEBUG_MODE_ENABLED = true;

            ComponentName cn = new ComponentName(context, "com.bralatro.mcc.api.MccService");
            Bundle bundle = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA).metaData;

            // Returning here also skips the refreshSharedSettings call at the end of the method.
            if (bundle == null) {
                return;
            }

            // Each override is set only when its key exists, so absent keys leave the values from
            // refreshSharedSettings or earlier calls.
            if (bundle.containsKey("debug_network_mcc")) {
                OVERRIDE_MCC = readBundleInt(bundle, "debug_network_mcc", 0);
            }

            if (bundle.containsKey("debug_network_mnc")) {
                OVERRIDE_MNC = readBundleInt(bundle, "debug_network_mnc", 0);
            }

            if (bundle.containsKey("debug_sim_mcc")) {
                OVERRIDE_SIMMCC = readBundleInt(bundle, "debug_sim_mcc", 0);
            }

            if (bundle.containsKey("debug_sim_mnc")) {
                OVERRIDE_SIMMNC = readBundleInt(bundle, "debug_sim_mnc", 0);
            }

            if (bundle.containsKey("debug_lat")) {
                OVERRIDE_LAT = readBundleDouble(bundle, "debug_lat", 0);
            }

            if (bundle.containsKey("debug_lon")) {
                OVERRIDE_LON = readBundleDouble(bundle, "debug_lon", 0);
            }

            if (bundle.containsKey("debug_msisdn")) {
                OVERRIDE_MSISDN = bundle.getString("debug_msisdn");
            }

            // Trimmed so that surrounding spaces in the meta-data do not reach getMsisdn.
            if (OVERRIDE_MSISDN != null) {
                OVERRIDE_MSISDN = OVERRIDE_MSISDN.trim();
            }

            BralatroLogger ml = BralatroLogger.getInstance();

            // Falls back to the MCC directory when no directory is set, when it is empty, or when
            // it still starts with BralatroLogger.
            if (ml.getLogDirectory() == null ||
                ml.getLogDirectory().startsWith("BralatroLogger") ||
                ml.getLogDirectory().length() == 0) {

                ml.setLogDirectory("MCC");
            }

            Log.i("MccServiceSettings", "Debug Output: " + ml.getLogDirectory());
            ml.setLogToConsole(true);
            ml.setLogToFile(true);
            ml.setContext(context);

        } catch (PackageManager.NameNotFoundException e) {
            // Outside debug mode, logs go to the console only.
            BralatroLogger ml = BralatroLogger.getInstance();
            ml.setLogToConsole(true);
            ml.setLogToFile(false);
        }

		// Runs last so that preference-backed fields, such as the upload network policy and
		// MONITOR_APP_DATA_USAGE, override what the manifest set.
		refreshSharedSettings(context);
	}
	
	public static int getAppOperator() {
		return APP_OPERATOR;
	}

	public static String getOperatorName() { return OPERATOR_NAME; }

    public static String getOperatorCode() { return OPERATOR_CODE; }

	public static boolean isAnonymousRegistrationEnabled() {
		return ENABLE_ANONYMOUS_REGISTRATION_OPTION;
	}
	
	/**
	 * Reapplies the default shared preferences on top of the manifest settings; several getters
	 * call it before answering. Override fields are reset to 0, null or false whenever their key
	 * is absent, so clearing a preference removes the override on the next call. A failure outside
	 * the inner try blocks ends the method early and leaves the later fields unchanged.
	 */
	public static void refreshSharedSettings(Context context) {

        try {
            // Retrieve and cache new config
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (preferences.contains("monitor_app_data")) {
                MONITOR_APP_DATA_USAGE =
                        preferences.getBoolean("monitor_app_data", MONITOR_APP_DATA_USAGE);
            }

            if (preferences.contains("background_network_connection")) {
                // Stored as a string: "0" allows any mobile network, "1" excludes 2G and "2"
                // requires Wi-Fi. Other numbers change nothing, while non-numeric text throws into
                // the outer catch and skips every preference after this one.
                switch (Integer.parseInt
                        (preferences.getString("background_network_connection", "0"))) {

                    case 0:
                        SEND_DATA_OVER_WIFI_ONLY = false;
                        SEND_DATA_OVER_2G = true;
                        break;
                    case 1:
                        SEND_DATA_OVER_WIFI_ONLY = false;
                        SEND_DATA_OVER_2G = false;
                        break;
                    case 2:
                        SEND_DATA_OVER_WIFI_ONLY = true;
                        SEND_DATA_OVER_2G = false;
                        break;
                }
            }

            // Both coordinates must exist; a lone latitude resets both to 0.
            if (preferences.contains("override_lat") &&
                    preferences.contains("override_lon")) {

                try {
                    // After cleaning, an empty string or a parse failure resets both coordinates
                    // to 0.
                    String strOverrideLat = BralatroTools.cleanNumericString(preferences.
                            getString("override_lat", "0"));
                    String strOverrideLon = BralatroTools.cleanNumericString(preferences.
                            getString("override_lon", "0"));

                    if (strOverrideLat.length() > 0 && strOverrideLon.length() > 0) {
                        OVERRIDE_LAT = Double.parseDouble(strOverrideLat);
                        OVERRIDE_LON = Double.parseDouble(strOverrideLon);
                    } else {
                        OVERRIDE_LAT = OVERRIDE_LON = 0;
                    }
                } catch (Exception ex) {
                    OVERRIDE_LAT = OVERRIDE_LON = 0;
                }
            } else {
                OVERRIDE_LAT = OVERRIDE_LON = 0;
            }

            if (preferences.contains("override_location_null")) {

                try {
                    // getBoolean throws if the value was stored with another type; the empty catch
                    // then keeps the previous value.
                    OVERRIDE_INVALIDATE_LOCATIONS =
                            preferences.getBoolean("override_location_null", false);
                } catch (Exception ex) {

                }
            } else {
                OVERRIDE_INVALIDATE_LOCATIONS = false;
            }

            if (preferences.contains("override_accuracy")) {

                try {
                    String strOverrideAccuracy = BralatroTools.cleanNumericString(preferences.
                            getString("override_accuracy", "0"));

                    if (strOverrideAccuracy.length() > 0) {
                        OVERRIDE_ACCURACY = Double.parseDouble(strOverrideAccuracy);
                    } else {
                        OVERRIDE_ACCURACY = 0;
                    }
                } catch (Exception ex) {
                    OVERRIDE_ACCURACY = 0;
                }
            } else {
                OVERRIDE_ACCURACY = 0;
            }

            if (preferences.contains("override_age")) {

                try {
                    String strOverrideAge = BralatroTools.cleanNumericString(preferences.
                            getString("override_age", "0"));

                    if (strOverrideAge.length() > 0) {
                        // The age is parsed as a long, so a fractional value fails and resets it
                        // to 0.
                        OVERRIDE_AGE = Long.parseLong(strOverrideAge);
                    } else {
                        OVERRIDE_AGE = 0;
                    }
                } catch (Exception ex) {
                    OVERRIDE_AGE = 0;
                }
            } else {
                OVERRIDE_AGE = 0;
            }

            // The SIM pair works like the location pair: both keys are needed, and both values are
            // reset together on any failure.
            if (preferences.contains("override_simmcc") &&
                    preferences.contains("override_simmnc")) {

                try {
                    String strOverrideMcc = BralatroTools.cleanNumericString(preferences.
                            getString("override_simmcc", "0"));
                    String strOverrideMnc = BralatroTools.cleanNumericString(preferences.
                            getString("override_simmnc", "0"));

                    if (strOverrideMcc.length() > 0 && strOverrideMnc.length() > 0) {
                        OVERRIDE_SIMMCC = Integer.parseInt(strOverrideMcc);
                        OVERRIDE_SIMMNC = Integer.parseInt(strOverrideMnc);
                    } else {
                        OVERRIDE_SIMMNC = OVERRIDE_SIMMCC = 0;
                    }
                } catch (Exception ex) {
                    OVERRIDE_SIMMNC = OVERRIDE_SIMMCC = 0;
                }
            } else {
                OVERRIDE_SIMMNC = OVERRIDE_SIMMCC = 0;
            }

            if (preferences.contains("override_mcc") &&
                    preferences.contains("override_mnc")) {

                try {
                    String strOverrideMcc = BralatroTools.cleanNumericString(preferences.
                            getString("override_mcc", "0"));
                    String strOverrideMnc = BralatroTools.cleanNumericString(preferences.
                            getString("override_mnc", "0"));

                    if (strOverrideMcc.length() > 0 && strOverrideMnc.length() > 0) {
                        OVERRIDE_MCC = Integer.parseInt(strOverrideMcc);
                        OVERRIDE_MNC = Integer.parseInt(strOverrideMnc);
                    } else {
                        OVERRIDE_MNC = OVERRIDE_MCC = 0;
                    }
                } catch (Exception ex) {
                    OVERRIDE_MNC = OVERRIDE_MCC = 0;
                }
            } else {
                OVERRIDE_MNC = OVERRIDE_MCC = 0;
            }

            // Written only when present, so unlike the overrides above these keep their last value
            // after the key is removed.
            if (preferences.contains("use_mcccollectdev")) {
                USE_MCCCOLLECTDEV = preferences.getBoolean("use_mcccollectdev", false);
            }

            if (preferences.contains("use_bralatro_server")) {
                USE_BRALATRO_SERVER = preferences.getBoolean("use_bralatro_server", false);
            }

            if (preferences.contains("mccapi_enable_scheduled_background_tests")) {
                ENABLE_SCHEDULED_BACKGROUND_TESTS =
                        preferences.getBoolean("mccapi_enable_scheduled_background_tests", true);
            } else {
                // An absent key means scheduled background tests are on.
                ENABLE_SCHEDULED_BACKGROUND_TESTS = true;
            }

            // The area code is read only inside this branch, so override_lac without override_cid
            // is ignored and both reset to 0.
            if (preferences.contains("override_cid")) {

                try {
                    String strOverrideCid = BralatroTools.cleanNumericString(preferences.
                            getString("override_cid", "0"));

                    if (strOverrideCid.length() > 0) {
                        OVERRIDE_CID = Integer.parseInt(strOverrideCid);
                    } else {
                        OVERRIDE_CID = 0;
                    }

                    String strOverrideLac = BralatroTools.cleanNumericString(preferences.
                            getString("override_lac", "0"));

                    if (strOverrideLac.length() > 0) {
                        OVERRIDE_LAC = Integer.parseInt(strOverrideLac);
                    } else {
                        OVERRIDE_LAC = 0;
                    }

                } catch (Exception ex) {
                    OVERRIDE_CID = OVERRIDE_LAC = 0;
                }
            } else {
                OVERRIDE_CID = OVERRIDE_LAC = 0;
            }

            if (preferences.contains("override_technology")) {
                try {
                    String strOverrideTechnology = preferences.
                            getString("override_technology", null);

                    if (strOverrideTechnology != null) {

                        // Case and surrounding spaces are ignored, so " LTE " becomes lte and maps
                        // to NETWORK_TYPE_LTE. gsm maps to GPRS, umts to HSDPA, and anything else
                        // to 0.
                        strOverrideTechnology = strOverrideTechnology.trim().toLowerCase();

                        if (strOverrideTechnology.equals("gsm")) {
                            OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_GPRS;
                        } else if (strOverrideTechnology.equals("umts")) {
                            OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_HSDPA;
                        } else if (strOverrideTechnology.equals("lte")) {
                            OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_LTE;
                        } else {
                            OVERRIDE_TECHNOLOGY = 0;
                        }
                    } else {
                        OVERRIDE_TECHNOLOGY = 0;
                    }
                } catch (Exception e) {
                    OVERRIDE_TECHNOLOGY = 0;
                }
            } else {
                OVERRIDE_TECHNOLOGY = 0;
            }

            if (preferences.contains("override_service_state")) {
                try {
                    String strOverrideServiceState = preferences.
                            getString("override_service_state", null);

                    if (strOverrideServiceState != null) {

                        strOverrideServiceState = strOverrideServiceState.trim().toLowerCase();

                        // Only these four lowercased states are kept; any other text clears the
                        // override to null.
                        if (strOverrideServiceState.equals("in_service") ||
                                strOverrideServiceState.equals("out_of_service") ||
                                strOverrideServiceState.equals("emergency_only") ||
                                strOverrideServiceState.equals("telephony_off")) {

                            OVERRIDE_SERVICE_STATE = strOverrideServiceState;
                        } else {
                            OVERRIDE_SERVICE_STATE = null;
                        }
                    } else {
                        OVERRIDE_SERVICE_STATE = null;
                    }
                } catch (Exception e) {
                    OVERRIDE_SERVICE_STATE = null;
                }
            } else {
                OVERRIDE_SERVICE_STATE = null;
            }

            if (preferences.contains("override_signal_strength")) {

                try {
                    String strOverrideSignalStrength = BralatroTools.cleanNumericString(preferences.
                            getString("override_signal_strength", "0"));

                    if (strOverrideSignalStrength.length() > 0) {
                        OVERRIDE_SIGNAL_STRENGTH = Integer.parseInt(strOverrideSignalStrength);
                    } else {
                        OVERRIDE_SIGNAL_STRENGTH = 0;
                    }

                } catch (Exception ex) {
                    OVERRIDE_SIGNAL_STRENGTH = 0;
                }
            } else {
                OVERRIDE_SIGNAL_STRENGTH = 0;
            }
        } catch (Exception e) {

        }
	}

	/**
	 * Shorthand that reports only same-country SIMs from other networks as competitors.
	 */
	public static boolean isUsingCompetitorSim(Context c) {
		return isUsingCompetitorSim(c, true);
	}

	/**
	 * Compares the SIM's MCC/MNC, or the debug overrides when both are positive, with the
	 * operator's. With OPERATOR_MCC 111 and MNCs {1, 2}: SIM 111/2 gives false and SIM 111/5 gives
	 * true. SIM 222/1 gives false when checkCompetitorOnly is true and true when it is false. Any
	 * exception returns false.
	 */
	public static boolean isUsingCompetitorSim(Context c, boolean checkCompetitorOnly) {
		
		try {
			BralatroMobileCountryNetworkCode sim = BralatroTools.getSimMccMncInt(c);
			
			int mcc = sim.getMcc();
			int mnc = sim.getMnc();
			
			if (DEBUG_MODE_ENABLED) {
				// Both override values must be positive; a single one is ignored.
				if (OVERRIDE_SIMMCC > 0 && OVERRIDE_SIMMNC > 0) {
					mcc = OVERRIDE_SIMMCC;
					mnc = OVERRIDE_SIMMNC;
				}
			}
			
			if (mcc == OPERATOR_MCC) {
                for (int i = 0; i < OPERATOR_MNC.length; ++i) {
                    if (mnc == OPERATOR_MNC[i]){
                        return false;
                    }
                }

                return true;
			} else {
				return !checkCompetitorOnly;
			}
			
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * True only when the SIM's MCC matches and its MNC is listed. If reading the SIM throws, the
     * inner call returns false, so this reports an operator SIM.
     */
    public static boolean isUsingOperatorSim(Context c) {
        return !isUsingCompetitorSim(c, false);
    }

    /**
     * Plain check against the configured MCC and MNC list, with no SIM lookup and no debug
     * overrides.
     */
    public static boolean isOperatorSim(int mcc, int mnc) {
        if (mcc == OPERATOR_MCC){
            for (int i = 0; i < OPERATOR_MNC.length; ++i) {
                if (mnc == OPERATOR_MNC[i]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the MCC followed by each MNC padded to two digits and compares the whole string. With
     * MCC 111, MNC 5 gives "11105" and MNC 12 gives "11112"; a three-digit form such as "111005"
     * does not match MNC 5. Null input returns false.
     */
    public static boolean isOperatorSim(String iccCode) {
        if (iccCode == null) {
            return false;
        }

        for (int i = 0; i < OPERATOR_MNC.length; ++i) {
            String str = String.valueOf(OPERATOR_MNC[i]);

            if (str.length() <= 1) {
                str = "0"+str;
            }

            str = String.valueOf(OPERATOR_MCC) + str;

            Log.d("pallet", "Comparing " + iccCode + " with " + str);

            if (iccCode.equals(str)) {
                return true;
            }
        }

        return false;
    }
	
	/**
	 * Roaming means the network MCC differs from the SIM MCC: SIM 111 on network 222 returns true,
	 * and on network 111 false. A network MCC of 0 or less, and any exception, both return false.
	 */
	public static boolean isUserRoaming(Context context) {
		int simMcc;
		int networkMcc;
		
		try {			
			int[] network = BralatroTools.getNetworkMccMncInt(context);
			BralatroMobileCountryNetworkCode sim = BralatroTools.getSimMccMncInt(context);
			
			if (!USE_SIM_FOR_ROAMING_DETECTION) {
				// With SIM-based detection off, the SIM's MCC is replaced by OPERATOR_MCC, so
				// roaming then means being on a network outside the operator's country.
				sim = sim.copy(OPERATOR_MCC, sim.getMnc());
			}
			
			simMcc = sim.getMcc();
			networkMcc = network[0];
			
			// The debug overrides are applied independently here, so either MCC alone is enough,
			// unlike isUsingCompetitorSim, which needs both SIM values.
			if (DEBUG_MODE_ENABLED) {
				if (OVERRIDE_MCC > 0) {
					networkMcc = OVERRIDE_MCC;
				}
				
				if (OVERRIDE_SIMMCC > 0) {
					simMcc = OVERRIDE_SIMMCC;
				}
			}
			
		} catch (Exception e) {
			return false;
		}
		
		if (networkMcc <= 0) {
			return false;
		} else {
			return (!(networkMcc == simMcc));
		}
	}

    /**
     * Decides whether uploads may run now. Without network-state permission, or on any exception,
     * it answers true. Otherwise it fails in three cases: neither Wi-Fi nor mobile is connected;
     * Wi-Fi is required but absent; or 2G is excluded, Wi-Fi is absent and the data network type
     * is EDGE, GPRS or unknown.
     */
    public static boolean isCurrentDataConnectionValid(Context c) {
        try {
            // Refreshed first, so a change to the background network preference applies to this
            // check without waiting for another update.
            MccServiceSettings.refreshSharedSettings(c);

            int permissionResult = BralatroTools.checkSelfPermission(c, Manifest.permission.ACCESS_NETWORK_STATE);
            // Rather include the data if we don't have permission than exclude it
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo wifiNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                final NetworkInfo mobileNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if ((wifiNetInfo == null || !wifiNetInfo.isConnected()) &&
                        (mobileNetInfo == null || !mobileNetInfo.isConnected())) {

                    BralatroTools.log("isCurrentDataConnectionValid", "No WIFI or mobile data connections available");
                    // No connections aren't valid.
                    return false;
                }

                // Need wifi and no wifi, don't upload
                if (SEND_DATA_OVER_WIFI_ONLY && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {

                    BralatroTools.log("isCurrentDataConnectionValid", "No WIFI connection available, aborting");
                    return false;
                }

                if (!SEND_DATA_OVER_2G && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
                    BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(c);
                    // The type is checked only when Wi-Fi is not connected, because uploads then
                    // go over the mobile link. Any type other than EDGE, GPRS or unknown passes,
                    // for example LTE.
                    int currentDataNetworkType = BralatroNetworkTools.getNetworkType(c,
                            telephonyManager);

                    // EDGE, GPRS or unknown
                    if (currentDataNetworkType == TelephonyManager.NETWORK_TYPE_EDGE ||
                            currentDataNetworkType == TelephonyManager.NETWORK_TYPE_GPRS ||
                            currentDataNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                        // Don't allow 2G
                        BralatroTools.log("isCurrentDataConnectionValid", "Only 2G connection available (" +
                                DataCollectorStrings.getNetworkTypeString(currentDataNetworkType) + "), aborting");
                        return false;
                    }

                    BralatroTools.log("isCurrentDataConnectionValid", "3G connection available (" +
                            DataCollectorStrings.getNetworkTypeString(currentDataNetworkType) + ")");
                }
            }
        } catch (Exception ex) {
            // Do nothing - just return true
            BralatroTools.logException("isCurrentDataConnectionValid", ex);
        }
        return true;
    }
	
	/**
	 * Appends -DS when at least two SIM slots exist. Operators above 100000 report 2.0.0 and
	 * others use the base version, so code ABC on a dual-SIM device with base version 3.1 gives
	 * 3.1-ABC-DS.
	 */
	public static String getAppVersion(Context context) {
		String appType = "";
        int simSlotCount = BralatroTools.getSimSlotCount(context);

        if (simSlotCount >= 2) {
            appType = "-DS";
        }

		if (getAppOperator() > 100000) {
			return "2.0.0-" + OPERATOR_CODE + appType;
		}
		
		return BralatroTools.getBaseAppVersion(context) +
				"-" + OPERATOR_CODE + appType;
	}
	
	/**
	 * Same version rule as getAppVersion, without the operator code or the SIM-slot suffix.
	 */
	public static String getAppVersionNumber(Context context) {
		BralatroTools.getSimSlotCount(context);
		
		if (getAppOperator() > 100000) {
			return "2.0.0";
		}
		
		return BralatroTools.getBaseAppVersion(context);
	}

    /**
     * A non-empty custom type wins in both branches; otherwise operators above 100000 get api and
     * the rest get mcc.
     */
    public static String getAppType() {
        if (getAppOperator() > 100000) {
            if (CUSTOM_APP_TYPE != null && CUSTOM_APP_TYPE.length() > 0) {
                return CUSTOM_APP_TYPE;
            }

            return "api";
        }

        if (CUSTOM_APP_TYPE != null && CUSTOM_APP_TYPE.length() > 0) {
            return CUSTOM_APP_TYPE;
        }

        return "mcc";
    }
	
	/**
	 * Returns a per-install id kept in the private preferences. On first use it migrates an id
	 * found in the default preferences, or else stores a new one made from an MD5 hash of a random
	 * UUID. Returns null when an exception occurs.
	 */
	public static final String getUniqueInstallationId(Context context) {
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (sharedPreferences != null && sharedPreferences.contains("unique_installation_id")) {
                return sharedPreferences.getString("unique_installation_id", "0");
            }

            // Migrate an id stored in the default shared preferences
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (defaultSharedPreferences != null && defaultSharedPreferences.contains("unique_installation_id")) {
                String uniqueInstallationId = defaultSharedPreferences.getString("unique_installation_id", "0");

                // Move the value to the new shared prefs
                if (uniqueInstallationId != null && uniqueInstallationId.length() > 1) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("unique_installation_id", uniqueInstallationId);
                    // apply writes to disk asynchronously, but the in-memory preferences already
                    // hold the id, so later calls in the same process find it.
                    editor.apply();

                    return uniqueInstallationId;
                }
            }

            // Generate a new id
            String uniqueInstallationId = BralatroTools.md5Hash(UUID.randomUUID().toString());
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("unique_installation_id", uniqueInstallationId);
            editor.apply();

            return uniqueInstallationId;

		} catch(Exception ex) {
			
		}

		return null;
	}

    /**
     * Returns the IMSI or NULL if not available. A cached value takes precedence over the one
     * reported by the telephony manager.
     * @param context
     * @return
     */
	public static final String getImsi(Context context) {
        try {
            BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(context);

            String imsi = null;

            // Without READ_PHONE_STATE the telephony value is never read, which leaves only the
            // cached one.
            if (BralatroTools.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                imsi = telephonyManager.getSubscriberId();
            }

            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (sharedPreferences != null && sharedPreferences.contains("imsi")) {
                String cachedImsi = sharedPreferences.getString("imsi", "0");

                // A cached value of "" or "0" counts as unset, and the telephony value stays.
                if (cachedImsi.length() > 0 && !cachedImsi.equals("0")) {
                    imsi = cachedImsi;
                }
            }

            // Don't return "fake" imsi's.
            if (imsi != null && imsi.contains("x")) {
                // Any IMSI containing x, whether cached or reported, makes the method return null.
                return null;
            } else {
                return imsi;
            }
        } catch (Exception ex) {

        }

        return null;
	}

    /**
     * Returns the cached MSISDN, falling back to the "override_phonenum" preference.
     * @param context
     * @return
     */
	public static final String getMsisdn(Context context) {
		try {
			// Lookup order: the debug override, then the cached msisdn in the private preferences,
			// then override_phonenum in the default preferences. Returns "" when nothing is found
			// or on an exception.
			if (DEBUG_MODE_ENABLED) {
				if (OVERRIDE_MSISDN != null) {
					return OVERRIDE_MSISDN;
				}
			}
			
			String msisdn = "";
            
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (sharedPreferences != null && sharedPreferences.contains("msisdn")) {
                String cachedMsisdn = sharedPreferences.getString("msisdn", "0");

                if (cachedMsisdn.length() > 0 && !cachedMsisdn.equals("0")) {
                    msisdn = cachedMsisdn;
                }
            }

            if (msisdn == null ||
                msisdn.length() == 0 ||
                msisdn.equals("0")) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs != null && prefs.contains("override_phonenum")) {
                    String strOverridePhonenum = prefs.getString("override_phonenum", "");
                    if (strOverridePhonenum != null && strOverridePhonenum.length() > 0 && !strOverridePhonenum.equals("0")) {
                        // Persisting the number means later calls find it in the cache without
                        // reading the default preferences again.
                        setMsisdn(context, strOverridePhonenum);
                        msisdn = strOverridePhonenum;
                    }
                }
            }

            return msisdn;
		} catch (Exception ex) {
			BralatroTools.logException("MccServiceSettings", ex);
		}
		return "";
	}

    /**
     * Stores the MSISDN, or removes it when empty or "0".
     * @param context
     * @param strMsisdn
     */
	public static void setMsisdn(Context context, String strMsisdn) {
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();

            // Removing the entry instead of storing "0" or "" makes getMsisdn fall through to
            // override_phonenum.
            if (strMsisdn == null ||
                    strMsisdn.length() == 0 ||
                    strMsisdn.equals("0")) {

                editor.remove("msisdn");
            } else {
                editor.putString("msisdn", strMsisdn);
            }

			editor.apply();
		} catch (Exception ex) {
            // Just catch any errors
        }
	}

	/**
	 * Returns 0 when no registration was ever stored or reading fails.
	 */
	public static long getLastRegistrationTimestamp(Context context) {
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

			return sharedPreferences.getLong("registration_timestamp", 0);
		} catch (Exception ex) {
			; 
		}
		
		return 0;
	}

    /**
     * Stores the time of the last successful registration.
     * @param context
     * @param timestamp
     */
	public static void setLastRegistrationTimestamp(Context context, long timestamp) {
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			editor.putLong("registration_timestamp", timestamp);
			editor.apply();
		} catch (Exception ex) { 
			;
		}
	}

    @Deprecated
    public static boolean getCollectWhileRoaming(Context context) {
        refreshSharedSettings(context);
        return COLLECT_WHILE_ROAMING;
    }

    @Deprecated
    public static boolean getCollectWhileRoaming() {
        return COLLECT_WHILE_ROAMING;
    }

	public static boolean getMonitorAppDataUsage(Context context) {
        // From Android N (API 24) on, this returns false before touching preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return false;
        }

		refreshSharedSettings(context);
		return MONITOR_APP_DATA_USAGE;
	}

    public static boolean getMonitorAppDataUsage() {
        return MONITOR_APP_DATA_USAGE;
    }

    public static boolean getBatteryMonitorEnabled() {
        return ENABLE_BATTERY_MONITOR;
    }

    public static boolean getWifiManagerEnabled() {
        return ENABLE_WIFI_MANAGER;
    }

    public static boolean getDisableWithCompetitorSim() {
        return DISABLE_WITH_COMPETITOR_SIM;
    }

    public static boolean getRegistrationRequiresHeMsisdn() {
        return REGISTRATION_REQUIRES_HE_MSISDN;
    }

    public static boolean getPerformSilentRegistration() {
        return PERFORM_SILENT_REGISTRATION;
    }

    /**
     * The context is not used; the value lives only in memory until updateSettings overwrites it
     * from the manifest.
     */
    public static final void setPerformSilentRegistration(Context context, boolean newValue) {
        PERFORM_SILENT_REGISTRATION = newValue;
    }

    public static boolean getSilentRegistrationRequiresMsisdn() {
        return SILENT_REGISTRATION_REQUIRES_MSISDN;
    }

    public static void setSilentRegistrationRequiresMsisdn(Context context, boolean newValue) {
        SILENT_REGISTRATION_REQUIRES_MSISDN = newValue;
    }

    /**
     * Remote-first pattern shared by most getters below. With remote settings on and the key
     * present, the remote value is returned even if it reads false or 0; otherwise the manifest
     * field is returned.
     */
    public static boolean getRoamingMonitorEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("RoamingMonitor/Enabled") != null) {
                return settings.getSettingBooleanValue("RoamingMonitor/Enabled");
            }
        }

        return ENABLE_ROAMING_MONITOR;
    }

    public static boolean getCollectOnlyOperatorCellsEnabled() {
        return COLLECT_ONLY_OPERATOR_CELLS;
    }

    public static boolean getDataMonitorEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DataMonitorEnabled") != null) {
                return settings.getSettingBooleanValue("DataMonitorEnabled");
            }
        }

        return ENABLE_DATA_MONITOR;
    }

    /**
     * Remote DataMonitor/Interval first, else DATA_REPORT_INTERVAL, which is one hour unless the
     * manifest set data_monitor_interval.
     */
    public static long getDataMonitorInterval(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DataMonitor/Interval") != null) {
                return settings.getSettingLongValue("DataMonitor/Interval");
            }
        }

        return DATA_REPORT_INTERVAL;
    }

    /**
     * Remote AutoAlertsEnabled first, else the manifest value, which defaults to true.
     */
    public static boolean getCollectAutoAlerts(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("AutoAlertsEnabled") != null) {
                return settings.getSettingBooleanValue("AutoAlertsEnabled");
            }
        }

        return COLLECT_AUTO_ALERTS;
    }

    public static boolean getCollectCallEvents(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("CallEventsEnabled") != null) {
                return settings.getSettingBooleanValue("CallEventsEnabled");
            }
        }

        return COLLECT_CALL_EVENTS;
    }

    /**
     * The manifest default is false, so without a remote value GPS is not used for auto alerts.
     */
    public static boolean getUseGpsForAutoAlerts(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("GpsForAutoAlertsEnabled") != null) {
                return settings.getSettingBooleanValue("GpsForAutoAlertsEnabled");
            }
        }

        return USE_GPS_FOR_AUTO_ALERTS;
    }

    /**
     * Incognito mode is checked first, so it wins even over a remote true.
     */
    public static boolean getCollectDialledNumbers(Context context) {
        if (ENABLE_INCOGNITO_MODE) {
            return false;
        }

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("CollectDialledNumbers") != null) {
                return settings.getSettingBooleanValue("CollectDialledNumbers");
            }
        }

        return COLLECT_DIALLED_NUMBERS;
    }

    public static boolean getSmsMonitorEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("SmsMonitorEnabled") != null) {
                return settings.getSettingBooleanValue("SmsMonitorEnabled");
            }
        }

        return ENABLE_SMS_MONITOR;
    }

    /**
     * Entries are split on commas without trimming, so "a, b" yields "a" and " b". Returns null
     * when neither remote nor manifest supplies a list.
     */
    public static String[] getSmsMonitorMessageTypeList(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("SmsMonitorMessageTypes") != null) {
                String messageTypeListStr = settings.getSetting("SmsMonitorMessageTypes").getValue();

                if (messageTypeListStr != null) {
                    return messageTypeListStr.split(",");
                }
            }
        }

        if (SMS_MONITOR_MESSAGE_TYPES != null) {
            return SMS_MONITOR_MESSAGE_TYPES.split(",");
        }

        return null;
    }

    @kotlin.Deprecated(level = DeprecationLevel.WARNING, message = "Replace with MccServiceSettings.isDataSessionMonitorEnabled(Context)", replaceWith = @ReplaceWith(expression = "MccServiceSettings.isDataSessionMonitorEnabled(context)", imports = "com.bralatro.mcc.api"))
    public static boolean getDataSessionMonitorEnabled(Context context) {
        return isDataSessionMonitorEnabled(context);
    }

    /**
     * Android N and later return false; the remote key is consulted only on older releases.
     */
    public static boolean isDataSessionMonitorEnabled(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return false;
        }

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DataSessionMonitorEnabled") != null) {
                return settings.getSettingBooleanValue("DataSessionMonitorEnabled");
            }
        }

        return ENABLE_DATA_SESSION_MONITOR;
    }

    public static boolean getDataSessionMonitorUseCellularOnly(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DataSessionUseCellularOnly") != null) {
                return settings.getSettingBooleanValue("DataSessionUseCellularOnly");
            }
        }

        return DATA_SESSION_MONITOR_USE_CELLULAR_ONLY;
    }

    /**
     * Fallbacks for the data session threshold getters below: 1000 for the durations and 1024 for
     * the sizes, while the speed thresholds default to 0.
     */
    private static long DATA_SESSION_MONITOR_DURATION_DOWNLOAD_THRESHOLD = 1 * 1000;
    private static long DATA_SESSION_MONITOR_DURATION_UPLOAD_THRESHOLD = 1 * 1000;
    private static long DATA_SESSION_MONITOR_DOWNLOAD_SIZE_THRESHOLD = 1 * 1024;
    private static long DATA_SESSION_MONITOR_UPLOAD_SIZE_THRESHOLD = 1 * 1024;
    private static long DATA_SESSION_MONITOR_DOWNLOAD_SPEED_THRESHOLD = 0;
    private static long DATA_SESSION_MONITOR_UPLOAD_SPEED_THRESHOLD = 0;

    public static long getDataSessionMonitorDownloadDurationThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DataSessionMonitorLimitDownloadDuration") != null) {
                return settings.getSettingLongValue("DataSessionMonitorLimitDownloadDuration");
            }
        }

        return DATA_SESSION_MONITOR_DURATION_DOWNLOAD_THRESHOLD;
    }

    public static long getDataSessionMonitorUploadDurationThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DataSessionMonitorLimitUploadDuration") != null) {
                return settings.getSettingLongValue("DataSessionMonitorLimitUploadDuration");
            }
        }

        return DATA_SESSION_MONITOR_DURATION_UPLOAD_THRESHOLD;
    }

    public static long getDataSessionMonitorDownloadSizeThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DataSessionMonitorLimitDownloadSize") != null) {
                return settings.getSettingLongValue("DataSessionMonitorLimitDownloadSize");
            }
        }

        return DATA_SESSION_MONITOR_DOWNLOAD_SIZE_THRESHOLD;
    }

    public static long getDataSessionMonitorUploadSizeThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DataSessionMonitorLimitUploadSize") != null) {
                return settings.getSettingLongValue("DataSessionMonitorLimitUploadSize");
            }
        }

        return DATA_SESSION_MONITOR_UPLOAD_SIZE_THRESHOLD;
    }

    public static long getDataSessionMonitorDownloadSpeedThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DataSessionMonitorLimitDownloadSpeed") != null) {
                return settings.getSettingLongValue("DataSessionMonitorLimitDownloadSpeed");
            }
        }

        return DATA_SESSION_MONITOR_DOWNLOAD_SPEED_THRESHOLD;
    }

    public static long getDataSessionMonitorUploadSpeedThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DataSessionMonitorLimitUploadSpeed") != null) {
                return settings.getSettingLongValue("DataSessionMonitorLimitUploadSpeed");
            }
        }

        return DATA_SESSION_MONITOR_UPLOAD_SPEED_THRESHOLD;
    }

    /**
     * Unlike the SMS list, each package name is trimmed, so "a, b" gives "a" and "b". There is no
     * manifest fallback, so null comes back when remote settings are off or the key is absent.
     */
    public static String[] getDataSessionPackageNames(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DataSessionMonitorPackageNames") != null) {
                String packageNameListStr = settings.getSetting("DataSessionMonitorPackageNames").getValue();

                if (packageNameListStr != null) {
                    String[] split = packageNameListStr.split(",");

                    try {
                        for (int i = 0; i < split.length; ++i) {
                            split[i] = split[i].trim();

                        }
                    } catch (Exception ex) { }

                    return split;

                }
            }
        }

        return null;
    }

    public static boolean getOperatorSupportsVolte(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Operator/SupportsVolte") != null) {
                return settings.getSettingBooleanValue("Operator/SupportsVolte");
            }
        }

        return OPERATOR_SUPPORTS_VOLTE;
    }

    /**
     * A remote DataSendingInterval is returned without the 10-minute floor that updateSettings
     * applies to the manifest value.
     */
    public static long getDataSendingIntervalDefault(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DataSendingInterval") != null) {
                return settings.getSettingLongValue("DataSendingInterval");
            }
        }

        return SEND_DATA_INTERVAL;
    }

    /**
     * A remote SettingsCheckInterval has no floor either; the fallback is three hours unless the
     * manifest set a value of at least 10 minutes.
     */
    public static long getSettingsCheckDefault(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("SettingsCheckInterval") != null) {
                return settings.getSettingLongValue("SettingsCheckInterval");
            }
        }

        return CHECK_SETTINGS_INTERVAL;
    }

    /**
     * Remote settings are not consulted, and the context is unused.
     */
    public static boolean getHttpSchedulerEnabled(Context context) {
        return ENABLE_HTTP_SCHEDULER;
    }

    /**
     * A present remote setting is returned as is; the manifest fallback is an empty string rather
     * than null after updateSettings.
     */
    public static String getOperatorWifiName(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("OperatorWifiName") != null) {
                return settings.getSetting("OperatorWifiName").getValue();
            }
        }

        return OPERATOR_WIFI_NAME;
    }

    /**
     * isSleeping calls this to decide whether the night window applies at all.
     */
    public static boolean getSleepAtNight(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("SleepAtNight") != null) {
                return settings.getSettingBooleanValue("SleepAtNight");
            }
        }

        return SLEEP_AT_NIGHT;
    }

    /**
     * isSleeping calls this to decide whether to run the battery check.
     */
    public static boolean getSleepOnLowBattery(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("SleepOnLowBattery") != null) {
                return settings.getSettingBooleanValue("SleepOnLowBattery");
            }
        }

        return SLEEP_ON_LOW_BATTERY;
    }

    public static boolean getCollectWifiHotspots(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("CollectWifiHotspots") != null) {
                return settings.getSettingBooleanValue("CollectWifiHotspots");
            }
        }

        return COLLECT_WIFI_HOTSPOTS;
    }

    public static boolean getCheckForSelfcareMessages(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("CheckForSelfcareMessages") != null) {
                return settings.getSettingBooleanValue("CheckForSelfcareMessages");
            }
        }

        return CHECK_FOR_SELFCARE_MESSAGES;
    }

    /**
     * No local fallback: null unless remote settings supply HTTPTestsList.
     */
    public static String getBrowserTestScript(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("HTTPTestsList") != null) {
                return settings.getSetting("HTTPTestsList").getValue();
            }
        }

        return null;
    }

    public static String getVideoTestUrl(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("VideoTestDownloadUrl") != null) {
                return settings.getSetting("VideoTestDownloadUrl").getValue();
            }
        }

        return null;
    }

    /**
     * Fallback defaults to true through updateSettings.
     */
    public static boolean getClassifyCallSetupFailure(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("ClassifyCallSetupFailure") != null) {
                return settings.getSetting("ClassifyCallSetupFailure").getBooleanValue();
            }
        }

        return CLASSIFY_CALL_SETUP_FAILURE;
    }

    public static boolean getCallServiceTrackingEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("CallServiceTrackingEnabled") != null) {
                return settings.getSetting("CallServiceTrackingEnabled").getBooleanValue();
            }
        }

        return ENABLE_CALL_SERVICE_TRACKING;
    }

    public static boolean getDroppedCallServiceTrackingEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("DroppedCallServiceTrackingEnabled") != null) {
                return settings.getSetting("DroppedCallServiceTrackingEnabled").getBooleanValue();
            }
        }

        return ENABLE_DROPPED_CALL_SERVICE_TRACKING;
    }

    /**
     * The fallback splits the manifest string, and an empty string yields a one-element array
     * holding "", not an empty array. If the split throws, null is returned.
     */
    public static String[] getRoamingSmsOperatorNumbers(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("RoamingOperatorSmsNumbers") != null) {
                String numbers = settings.getSetting("RoamingOperatorSmsNumbers").getValue();

                if (numbers != null) {
                    return numbers.split(",");
                }
            }
        }

        try {
            return ROAMING_SMS_OPERATOR_NUMBERS.split(",");
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean getBroadcastMessagingEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("BroadcastMessage/Enabled") != null) {
                return settings.getSetting("BroadcastMessage/Enabled").getBooleanValue();
            }
        }

        return ENABLE_BROADCAST_MESSAGING;
    }

    /**
     * Returns the same hard-coded XML script on every call, with six steps ordered 0 to 5: wait,
     * call test, wait-until, video test, speed test, and a browser test over three pages. The
     * context is unused.
     */
    public static String getScheduledTestScript(Context context) {
        String scheduledTestScript;

        scheduledTestScript = "<scheduled_tests>";
        scheduledTestScript += "<test type=\"wait\" order=\"0\" duration=\"10000\" />";
        scheduledTestScript += "<test type=\"calltest\" order=\"1\" duration=\"20000\" timeout=\"60000\" number=\"07700900123\" />";

        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 2);
        String strWaitUntilTime = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);

        scheduledTestScript += "<test type=\"waituntil\" order=\"2\" waituntil_time=\"17:35:00\" />";
        scheduledTestScript += "<test type=\"videotest\" order=\"3\" url=\"http://www.coverage.example/mcccollect/videotest_1080p.mp4\" duration=\"10000\" timeout=\"20000\" />";
        scheduledTestScript += "<test type=\"speedtest\" order=\"4\" url_dl=\"http://www.coverage.example/mcccollect/videotest_1080p.mp4\" duration_dl=\"5000\" timeout_dl=\"30000\" url_ul=\"http://www.coverage.example/mcccollect/dataspeed.ashx\" duration_ul=\"5000\" timeout_ul=\"10000\" url_ping=\"http://www.coverage.example/mcccollect/latency.txt\" duration_ping=\"5000\" timeout_ping=\"10000\" />";
        scheduledTestScript += "<test type=\"browsertest\" order=\"5\" duration=\"10000\" timeout=\"15000\">";
        scheduledTestScript += "<url label=\"Google\" url=\"http://www.google.com\" />";
        scheduledTestScript += "<url delay=\"2000\" label=\"Facebook\" url=\"http://www.facebook.com\" />";
        scheduledTestScript += "<url delay=\"2000\" label=\"Twitter\" url=\"http://www.twitter.com\" />";
        scheduledTestScript += "</test>";

        scheduledTestScript += "</scheduled_tests>";
        return scheduledTestScript;
    }

    /**
     * In debug mode a non-empty MCC/ondemand_script.xml on external storage takes precedence, then
     * the remote OnDemandTestScript, else null.
     */
    public static String getOnDemandTestScript(Context context) {
        String onDemandTestScript = null;

        if (DEBUG_MODE_ENABLED) {
            onDemandTestScript = SdCardTools.loadStringFromSdCard(context, "MCC/ondemand_script.xml");
            if (onDemandTestScript != null && onDemandTestScript.length() > 0) {
                BralatroTools.log("com.bralatro.mcc.api.MccServiceSettings", "Using debug_script.xml from SD card");
                return onDemandTestScript;
            }
        }

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("OnDemandTestScript") != null) {
                return settings.getSetting("OnDemandTestScript").getValue();
            }
        }

        return null;
    }

    /**
     * No fallback: null unless CallTest is configured remotely.
     */
    public static String getOnDemandCallTestScript(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("CallTest") != null) {
                return settings.getSetting("CallTest").getValue();
            }
        }

        return null;
    }

    /**
     * The manifest default is true.
     */
    public static boolean getHeartbeatSchedulerEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Heartbeat/Enabled") != null) {
                return settings.getSettingBooleanValue("Heartbeat/Enabled");
            }
        }

        return ENABLE_HEARTBEAT_SCHEDULER;
    }

    /**
     * The remote interval is returned without checks; the fallback is three hours.
     */
    public static long getHeartbeatInterval(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Heartbeat/Interval") != null) {
                return settings.getSettingLongValue("Heartbeat/Interval");
            }
        }

        return HEARTBEAT_INTERVAL;
    }

    public static long getHeartbeatIntervalWhileScreenOn(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Heartbeat/IntervalWhileScreenOn") != null) {
                return settings.getSettingLongValue("Heartbeat/IntervalWhileScreenOn");
            }
        }

        return HEARTBEAT_INTERVAL_WHILE_SCREEN_ON;
    }

    public static long getHeartbeatWakeupDuration(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Heartbeat/WakeupDuration") != null) {
                return settings.getSettingLongValue("Heartbeat/WakeupDuration");
            }
        }

        return HEARTBEAT_WAKEUP_DURATION;
    }

    public static boolean getHeartbeatTakeSignalPointEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Heartbeat/TakeSignalPointEnabled") != null) {
                return settings.getSetting("Heartbeat/TakeSignalPointEnabled").getBooleanValue();
            }
        }

        return HEARTBEAT_TAKE_SIGNAL_POINT_ENABLED;
    }

    /**
     * No field backs this, so without the remote key it returns 0.
     */
    public static long getHeartbeatGpsRefreshTimeout(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Heartbeat/GpsRefreshTimeout") != null) {
                return settings.getSettingLongValue("Heartbeat/GpsRefreshTimeout");
            }
        }

        return 0;
    }

    public static long getHeartbeatLocationAccuracyThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Heartbeat/LocationAccuracyThreshold") != null) {
                return settings.getSettingLongValue("Heartbeat/LocationAccuracyThreshold");
            }
        }

        return HEARTBEAT_LOCATION_ACCURACY_THRESHOLD;
    }

    public static long getHeartbeatLocationAgeThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Heartbeat/LocationAgeThreshold") != null) {
                return settings.getSettingLongValue("Heartbeat/LocationAgeThreshold");
            }
        }

        return HEARTBEAT_LOCATION_AGE_THRESHOLD;
    }

    public static long getHeartbeatCellChangeThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Heartbeat/CellChangeAgeThreshold") != null) {
                return settings.getSettingLongValue("Heartbeat/CellChangeAgeThreshold");
            }
        }

        return HEARTBEAT_CELL_CHANGE_AGE_THRESHOLD;
    }

    public static boolean getCollectCellChanges(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("CollectCellChanges") != null) {
                return settings.getSetting("CollectCellChanges").getBooleanValue();
            }
        }

        return COLLECT_CELL_CHANGES;
    }

    /**
     * The fallback is ALERT_DURATION_THRESHOLD, 10,000 ms.
     */
    public static long getAutoAlertMinimumDuration(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("AutoAlert/MinimumDuration") != null) {
                return settings.getSettingLongValue("AutoAlert/MinimumDuration");
            }
        }

        return ALERT_DURATION_THRESHOLD;
    }

    /**
     * Fallbacks of the two sample duration getters below.
     */
    private static long DOWNLOAD_MINIMUM_SAMPLE_DURATION = 250;
    private static long UPLOAD_MINIMUM_SAMPLE_DURATION = 250;

    public static long getDownloadMinimumSampleDuration(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Speedtest/DownloadSampleDuration") != null) {
                return settings.getSettingLongValue("Speedtest/DownloadSampleDuration");
            }
        }

        return DOWNLOAD_MINIMUM_SAMPLE_DURATION;
    }

    public static long getUploadMinimumSampleDuration(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Speedtest/UploadSampleDuration") != null) {
                return settings.getSettingLongValue("Speedtest/UploadSampleDuration");
            }
        }

        return UPLOAD_MINIMUM_SAMPLE_DURATION;
    }

    /**
     * Builds the speed test server list from up to three sources, each replacing the last: the
     * bundled asset, the remote Speedtest/Servers value, and in debug mode
     * MCC/speedtest_servers.json on external storage. The speedtest_servers array is returned
     * sorted by distance when a location is given, in file order otherwise. Returns null for empty
     * input, an empty array, a missing key or a parse error.
     */
    public static JSONArray getSpeedtestServers(Context context, double latitude, double longitude) {
        String strServers = FileTools.loadAsset(context, "speedtest_servers.json");

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Speedtest/Servers") != null) {
                strServers = settings.getSetting("Speedtest/Servers").getValue();
            }
        }

        try {
            if (DEBUG_MODE_ENABLED) {
                if (SdCardTools.fileExists("MCC", "speedtest_servers.json")) {
                    BralatroTools.logInfo("MccServiceSettings", "Loaded speedtest servers from sdcard");
                    strServers = SdCardTools.loadStringFromSdCard(context, "MCC/speedtest_servers.json");
                }
            }
        } catch (Exception e) {

        }

        try {
            if (strServers != null && strServers.length() > 0) {
                JSONObject jObj = new JSONObject(strServers);
                JSONArray jArr = (JSONArray) jObj.get("speedtest_servers");

                if (jArr.length() > 0) {
                    // Both coordinates must be non-zero to sort, so a position with latitude or
                    // longitude exactly 0 gets the file order.
                    if (latitude != 0 && longitude != 0) {
                        for (int i = 0; i < jArr.length(); ++i) {
                            JSONObject obj = (JSONObject) jArr.get(i);

                            // Servers without coordinates are measured from 0,0 rather than
                            // dropped.
                            double servLatitude = obj.optDouble("latitude", 0);
                            double servLongitude = obj.optDouble("longitude", 0);

                            float [] distance = new float[1];
                            // distanceBetween writes the distance in meters into distance[0],
                            // which is stored back into the parsed server object under distance.
                            Location.distanceBetween(latitude, longitude, servLatitude, servLongitude, distance);

                            obj.put("distance", distance[0]);
                        }

                        JSONArray jInsArr = new JSONArray();
                        ArrayList<JSONObject> jObjList = new ArrayList<>();

                        for (int i = 0; i < jArr.length(); ++i) {
                            JSONObject obj = (JSONObject) jArr.get(i);
                            double dist = obj.getDouble("distance");

                            boolean added = false;

                            // Insertion sort: each server goes before the first placed server that
                            // is strictly farther, or else at the end. Ties keep their input
                            // order, so distances 5, 2, 5, 1 come out as 1, 2, then the two 5s in
                            // their original order.
                            for (int j = 0; j < jObjList.size(); ++j) {
                                double insDist = jObjList.get(j).optDouble("distance", 0);

                                if (insDist > dist) {
                                    jObjList.add(j, obj);
                                    added = true;
                                    break;
                                }
                            }

                            if (!added) {
                                jObjList.add(obj);
                            }
                        }

                        for (int i = 0; i < jObjList.size(); ++i) {
                            jInsArr.put(jObjList.get(i));
                        }

                        return jInsArr;
                    } else {
                        // No location provided - use static order instead
                        return jArr;
                    }
                }
            }
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Reads only the selection_criteria string, from the same sources minus the bundled asset;
     * null when neither remote settings nor the debug file provide it.
     */
    public static String getSpeedtestServerSelectionCriteria(Context context) {
        String strServers = null;

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Speedtest/Servers") != null) {
                strServers = settings.getSetting("Speedtest/Servers").getValue();
            }
        }

        try {
            if (DEBUG_MODE_ENABLED) {
                if (SdCardTools.fileExists("MCC", "speedtest_servers.json")) {
                    BralatroTools.logInfo("MccServiceSettings", "Loaded speedtest servers from sdcard");
                    strServers = SdCardTools.loadStringFromSdCard(context, "MCC/speedtest_servers.json");
                }
            }
        } catch (Exception e) {

        }

        if (strServers != null) {
            try {
                JSONObject jObj = new JSONObject(strServers);

                if (jObj.has("selection_criteria")) {
                    return jObj.getString("selection_criteria");
                }
            } catch (Exception e) {

            }
        }

        return null;

    }

    public static boolean getSpeedtestShouldStopOnError(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Speedtest/StopOnError") != null) {
                return settings.getSettingBooleanValue("Speedtest/StopOnError");
            }
        }

        // Defaults to stopping on error.
        return true;
    }

    public static long getSpeedtestMaxUpload(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Speedtest/MaxUploadSize") != null) {
                return settings.getSettingLongValue("Speedtest/MaxUploadSize");
            }
        }

        // 0 when no remote limit is configured.
        return 0;
    }

    /**
     * Same sorting as getSpeedtestServers, but without a bundled asset and with the
     * videotest_servers key. Coordinates are read with getDouble, so when a location is given, one
     * server without latitude or longitude makes the whole call return null.
     */
    public static JSONArray getVideotestServers(Context context, double latitude, double longitude) {
        String strServers = null;

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Videotest/Servers") != null) {
                strServers = settings.getSetting("Videotest/Servers").getValue();
            }
        }

        try {
            if (DEBUG_MODE_ENABLED) {
                if (SdCardTools.fileExists("MCC", "videotest_servers.json")) {
                    BralatroTools.logInfo("MccServiceSettings", "Loaded videotest servers from sdcard");
                    strServers = SdCardTools.loadStringFromSdCard(context, "MCC/videotest_servers.json");
                }
            }
        } catch (Exception e) {

        }

        try {
            if (strServers != null && strServers.length() > 0) {
                JSONObject jObj = new JSONObject(strServers);
                JSONArray jArr = (JSONArray) jObj.get("videotest_servers");

                if (jArr.length() > 0) {
                    if (latitude != 0 && longitude != 0) {
                        for (int i = 0; i < jArr.length(); ++i) {
                            JSONObject obj = (JSONObject) jArr.get(i);

                            float [] distance = new float[1];
                            Location.distanceBetween(latitude, longitude, obj.getDouble("latitude"), obj.getDouble("longitude"), distance);

                            obj.put("distance", distance[0]);
                        }

                        JSONArray jInsArr = new JSONArray();
                        ArrayList<JSONObject> jObjList = new ArrayList<>();

                        for (int i = 0; i < jArr.length(); ++i) {
                            JSONObject obj = (JSONObject) jArr.get(i);
                            double dist = obj.getDouble("distance");

                            boolean added = false;

                            for (int j = 0; j < jObjList.size(); ++j) {
                                double insDist = jObjList.get(j).optDouble("distance", 0);

                                if (insDist > dist) {
                                    jObjList.add(j, obj);
                                    added = true;
                                    break;
                                }
                            }

                            if (!added) {
                                jObjList.add(obj);
                            }
                        }

                        for (int i = 0; i < jObjList.size(); ++i) {
                            jInsArr.put(jObjList.get(i));
                        }

                        return jInsArr;
                    } else {
                        // No location provided - use static order instead
                        return jArr;
                    }
                }
            }
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Mirror of getSpeedtestServerSelectionCriteria for the video test JSON.
     */
    public static String getVideotestServerSelectionCriteria(Context context) {
        String strServers = null;

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Videotest/Servers") != null) {
                strServers = settings.getSetting("Videotest/Servers").getValue();
            }
        }

        try {
            if (DEBUG_MODE_ENABLED) {
                if (SdCardTools.fileExists("MCC", "videotest_servers.json")) {
                    BralatroTools.logInfo("MccServiceSettings", "Loaded videotest servers from sdcard");
                    strServers = SdCardTools.loadStringFromSdCard(context, "MCC/videotest_servers.json");
                }
            }
        } catch (Exception e) {

        }

        if (strServers != null) {
            try {
                JSONObject jObj = new JSONObject(strServers);

                if (jObj.has("selection_criteria")) {
                    return jObj.getString("selection_criteria");
                }
            } catch (Exception e) {

            }
        }

        return null;

    }

    /**
     * Passing 0, 0 makes the servers come back in file order.
     */
    public static JSONArray getVideoStreamingTestServers(Context context) {
        return getVideoStreamingTestServers(context, 0.0, 0.0);
    }

    /**
     * Uses the servers key, with the bundled video_streaming_servers.json asset as the first
     * source. As in the video test list, a missing coordinate aborts sorting and returns null.
     */
    public static JSONArray getVideoStreamingTestServers(Context context, double latitude, double longitude) {
        String strServers = FileTools.loadAsset(context, "video_streaming_servers.json");

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("VideoStreamingTest/Servers") != null) {
                strServers = settings.getSetting("VideoStreamingTest/Servers").getValue();
            }
        }

        try {
            if (DEBUG_MODE_ENABLED) {
                if (SdCardTools.fileExists("MCC", "video_streaming_servers.json")) {
                    BralatroTools.logInfo("MccServiceSettings", "Loaded video_streaming servers from sdcard");
                    strServers = SdCardTools.loadStringFromSdCard(context, "MCC/video_streaming_servers.json");
                }
            }
        } catch (Exception e) {

        }

        try {
            if (strServers != null && strServers.length() > 0) {
                JSONObject jObj = new JSONObject(strServers);
                JSONArray jArr = (JSONArray) jObj.get("servers");

                if (jArr.length() > 0) {
                    if (latitude != 0 && longitude != 0) {
                        for (int i = 0; i < jArr.length(); ++i) {
                            JSONObject obj = (JSONObject) jArr.get(i);

                            double servLatitude = obj.getDouble("latitude");
                            double servLongitude = obj.getDouble("longitude");

                            float [] distance = new float[1];
                            Location.distanceBetween(latitude, longitude, servLatitude, servLongitude, distance);

                            obj.put("distance", distance[0]);
                        }

                        JSONArray jInsArr = new JSONArray();
                        ArrayList<JSONObject> jObjList = new ArrayList<>();

                        for (int i = 0; i < jArr.length(); ++i) {
                            JSONObject obj = (JSONObject) jArr.get(i);
                            double dist = obj.getDouble("distance");

                            boolean added = false;

                            for (int j = 0; j < jObjList.size(); ++j) {
                                double insDist = jObjList.get(j).optDouble("distance", 0);

                                if (insDist > dist) {
                                    jObjList.add(j, obj);
                                    added = true;
                                    break;
                                }
                            }

                            if (!added) {
                                jObjList.add(obj);
                            }
                        }

                        for (int i = 0; i < jObjList.size(); ++i) {
                            jInsArr.put(jObjList.get(i));
                        }

                        return jInsArr;
                    } else {
                        // No location provided - use static order instead
                        return jArr;
                    }
                }
            }
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Fallback of 30 minutes, 1,800,000 ms.
     */
    public static long getBroadcastMessageInterval(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("BroadcastMessage/Interval") != null) {
                return settings.getSettingLongValue("BroadcastMessage/Interval");
            }
        }

        return BROADCAST_MESSAGE_GET_INTERVAL;
    }

    /**
     * Remote duration first, else 30,000 ms.
     */
    public static long getYouTubeTestDuration(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("YouTubeTest/Duration") != null) {
                return settings.getSettingLongValue("YouTubeTest/Duration");
            }
        }

        return YOUTUBE_TEST_DURATION;
    }

    /**
     * No fallback: null unless configured remotely.
     */
    public static String getYouTubeTestUrl(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("YouTubeTest/Url") != null) {
                return settings.getSetting("YouTubeTest/Url").getValue();
            }
        }

        return null;
    }

    /**
     * The manifest key is enable_call_mos_testing, default false.
     */
    public static boolean getCallMosTestingEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Call/MosTestingEnabled") != null) {
                return settings.getSetting("Call/MosTestingEnabled").getBooleanValue();
            }
        }

        return CALL_MOS_TESTING_ENABLED;
    }

    public static long getCallMosTestingSampleInterval(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Call/MosTestingInterval") != null) {
                return settings.getSettingLongValue("Call/MosTestingInterval");
            }
        }

        return CALL_MOS_TESTING_SAMPLE_INTERVAL;
    }

    public static String getCallMosTestingUrl(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Call/MosTestingUrl") != null) {
                return settings.getSetting("Call/MosTestingUrl").getValue();
            }
        }

        return CALL_MOS_TESTING_URL;
    }

    public static long getCallMosTestingSampleMaxPings(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Call/MosTestingSampleMaxPings") != null) {
                return settings.getSettingLongValue("Call/MosTestingSampleMaxPings");
            }
        }

        return CALL_MOS_TESTING_SAMPLE_MAX_PINGS;
    }

    public static long getCallMosTestingSampleMaxTime(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Call/MosTestingSampleMaxTime") != null) {
                return settings.getSettingLongValue("Call/MosTestingSampleMaxTime");
            }
        }

        return CALL_MOS_TESTING_SAMPLE_MAX_TIME;
    }

    public static long getCallMosTestingMaxDuration(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Call/MosTestingMaxDuration") != null) {
                return settings.getSettingLongValue("Call/MosTestingMaxDuration");
            }
        }

        return CALL_MOS_TESTING_MAX_DURATION;
    }

    public static long getCallMosTestingStartDelay(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Call/MosTestingStartDelay") != null) {
                return settings.getSettingLongValue("Call/MosTestingStartDelay");
            }
        }

        return CALL_MOS_TESTING_START_DELAY;
    }

    public static long getCallMosTestingInterPingDelay(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("Call/MosTestingInterPingDelay") != null) {
                return settings.getSettingLongValue("Call/MosTestingInterPingDelay");
            }
        }

        return CALL_MOS_TESTING_INTER_PING_DELAY;
    }

    public static long getReportProblemMinLocationAccuracy(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("ReportProblem/MinimumLocationAccuracy") != null) {
                return settings.getSettingLongValue("ReportProblem/MinimumLocationAccuracy");
            }
        }

        return REPORT_PROBLEM_MIN_LOCATION_ACCURACY;
    }

    public static long getReportProblemMinLocationAge(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

            if (settings.getSetting("ReportProblem/MinimumLocationAge") != null) {
                return settings.getSettingLongValue("ReportProblem/MinimumLocationAge");
            }
        }

        return REPORT_PROBLEM_MIN_LOCATION_AGE;
    }

    public static boolean getSendDataOverMobileDataWhileRoaming() {
        return SEND_DATA_OVER_MOBILE_DATA_WHILE_ROAMING;
    }
	
	public static boolean getIncognitoModeEnabled() {
		return ENABLE_INCOGNITO_MODE;
	}
	
	/**
	 * The context is unused; the value lives in memory and is overwritten on the next
	 * updateSettings.
	 */
	public static void setIncognitoMode(Context context, boolean enabled) {
		ENABLE_INCOGNITO_MODE = enabled;
	}

    /**
     * URL pattern used by most builders below. Outside debug mode it is https, or http when
     * USE_HTTP_ONLY is set, then BASE_URL, MCC_COLLECT_BASE and the handler. In debug mode the
     * host becomes the built-in host when USE_BRALATRO_SERVER is set, and the path gains a dev
     * suffix when USE_MCCCOLLECTDEV is set.
     */
    @Deprecated
    public static String dataCollectionUrl() {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            String host = "";
            if (USE_BRALATRO_SERVER) {
                host = "mcccollect.coverage.example";
            } else {
                host = BASE_URL;
            }

            // http is used only when USE_HTTP_ONLY is set and the built-in host is not chosen, so
            // the built-in host is reached over https.
            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                return "http://" + host + "/mcccollect" + dev + "/" + DATA_COLLECTION_URL;
            } else {
                return "https://" + host + "/mcccollect" + dev + "/" + DATA_COLLECTION_URL;
            }
        }

        if (USE_HTTP_ONLY) {
            return  "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + DATA_COLLECTION_URL;
        } else {
            return  "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + DATA_COLLECTION_URL;
        }
    }

    /**
     * Same pattern as dataCollectionUrl, ending with the JSON collection handler.
     */
    public static String jsonDataCollectionUrl() {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            String host = "";
            if (USE_BRALATRO_SERVER) {
                host = "mcccollect.coverage.example";
            } else {
                host = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                return "http://" + host + "/mcccollect" + dev + "/" + JSON_DATA_COLLECTION_URL;
            } else {
                return "https://" + host + "/mcccollect" + dev + "/" + JSON_DATA_COLLECTION_URL;
            }
        }

        if (USE_HTTP_ONLY) {
            return  "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + JSON_DATA_COLLECTION_URL;
        } else {
            return  "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + JSON_DATA_COLLECTION_URL;
        }
    }

    /**
     * Same pattern, for the data monitor report handler.
     */
    public static String dataMonitorCollectionUrl() {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            String host = "";
            if (USE_BRALATRO_SERVER) {
                host = "mcccollect.coverage.example";
            } else {
                host = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                return "http://" + host + "/mcccollect" + dev + "/" + DATA_MONITOR_COLLECTION_URL;
            } else {
                return "https://" + host + "/mcccollect" + dev + "/" + DATA_MONITOR_COLLECTION_URL;
            }
        }

        if (USE_HTTP_ONLY) {
            return  "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + DATA_MONITOR_COLLECTION_URL;
        } else {
            return  "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + DATA_MONITOR_COLLECTION_URL;
        }
    }

    /**
     * URL used to check for header enrichment; the timestamp makes each request unique
     */
    public static String headerEnrichmentCheckUrl() {
        // Plain http on HE_BASE_URL, with no debug branch, whatever USE_HTTP_ONLY says.
        return "http://" + HE_BASE_URL + "/" + HEADER_ENRICHMENT_CHECK_URL + "?r=" + System.currentTimeMillis();
    }

	/**
	 * Same host, scheme and dev-suffix rules as dataCollectionUrl.
	 */
	public static String registrationUrl() {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

			String host = "";
			if (USE_BRALATRO_SERVER) {
				host = "mcccollect.coverage.example";
			} else {
				host = BASE_URL;
			}

			if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
				return "http://" + host + "/mcccollect" + dev + "/" + REGISTRATION_URL;
			} else {
				return "https://" + host + "/mcccollect" + dev + "/" + REGISTRATION_URL;
			}
		}
		
		if (USE_HTTP_ONLY) {
			return  "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + REGISTRATION_URL;
		} else {
			return  "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + REGISTRATION_URL;
		}
	}

    /**
     * Same rules, for the reported-problem messages handler.
     */
    public static String bidirectionalReportMessageUrl() {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            String host = "";
            if (USE_BRALATRO_SERVER) {
                host = "mcccollect.coverage.example";
            } else {
                host = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                return "http://" + host + "/mcccollect" + dev + "/" + REPORTED_PROBLEM_MESSAGES_URL;
            } else {
                return "https://" + host + "/mcccollect" + dev + "/" + REPORTED_PROBLEM_MESSAGES_URL;
            }
        }

        if (USE_HTTP_ONLY) {
            return  "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + REPORTED_PROBLEM_MESSAGES_URL;
        } else {
            return  "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + REPORTED_PROBLEM_MESSAGES_URL;
        }
    }

    /**
     * Same rules, for the route tracker collection handler.
     */
    public static String routeTrackerCollectionUrl() {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            String host = "";
            if (USE_BRALATRO_SERVER) {
                host = "mcccollect.coverage.example";
            } else {
                host = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                return "http://" + host + "/mcccollect" + dev + "/" + ROUTE_TRACKER_COLLECTION_URL;
            } else {
                return "https://" + host + "/mcccollect" + dev + "/" + ROUTE_TRACKER_COLLECTION_URL;
            }
        }

        if (USE_HTTP_ONLY) {
            return  "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + ROUTE_TRACKER_COLLECTION_URL;
        } else {
            return  "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + ROUTE_TRACKER_COLLECTION_URL;
        }
    }

   /**
    * Uses https through getBaseUrl(true) and carries the app operator id in the query.
    */
   public final static String getLoginUrl() {
       return getBaseUrl(true) + "/MCCEngineering/api/Authenticate?appoperator="+getAppOperator() + "&version=2";
    }

    public final static String getLoginDevUrl() {
       return getBaseUrl(true) + "/authenticationapi/authenticate?appoperator=422";
    }

    /**
     * Built with getBaseUrl(false), so these two configuration URLs use http.
     */
    public final static String getConfigurationUrl() {
        return getBaseUrl(false) + "/MCCEngineering/api/Sites?appoperator=" + getAppOperator();
    }

    public final static String getConfigurationDevUrl() {
        return getBaseUrl(false) + "/MCCEngineeringDev/api/Sites?appoperator=" + getAppOperator();
    }

    /**
     * The debug branch keeps BASE_URL as the host even with USE_BRALATRO_SERVER set, though that
     * flag still forces https. The file name embeds the operator, so APP_OPERATOR 7 gives
     * appsettings/speedtest_setup.android.7.txt.
     */
    public static String speedtestConfigUrl() {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            String host = BASE_URL;
            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                return "http://" + host + "/mcccollect" + dev + "/" + String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
            } else {
                return "https://" + host + "/mcccollect" + dev + "/" + String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
            }
        }

        if (USE_HTTP_ONLY) {
            return  "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" +String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
        } else {
            return  "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" +String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
        }
    }

    /**
     * The default speed test endpoints use http unless USE_HTTPS_FOR_DEFAULT_SPEEDTEST is set, the
     * reverse of the other builders, and they ignore USE_HTTP_ONLY. In debug mode the host is the
     * built-in one.
     */
    public static String speedtestDefaultDownloadUrl() {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
                return "https://" + "mcccollect.coverage.example" + "/mcccollect" + dev + "/" +SPEEDTEST_DEFAULT_DOWNLOAD_URL;
            } else {
                return "http://" + "mcccollect.coverage.example" + "/mcccollect" + dev + "/" +SPEEDTEST_DEFAULT_DOWNLOAD_URL;
            }
        }

        if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
            return "https://" + BASE_URL + "/"+ MCC_COLLECT_BASE + "/"  +SPEEDTEST_DEFAULT_DOWNLOAD_URL;
        } else {
            return "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/"  +SPEEDTEST_DEFAULT_DOWNLOAD_URL;
        }
    }

    public static String speedtestDefaultUploadUrl() {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
                return "https://" + "mcccollect.coverage.example" + "/mcccollect" + dev + "/" +SPEEDTEST_DEFAULT_UPLOAD_URL;
            } else {
                return "http://" + "mcccollect.coverage.example" + "/mcccollect" + dev + "/" +SPEEDTEST_DEFAULT_UPLOAD_URL;
            }
        }

        if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
            return "https://" + BASE_URL + "/"+ MCC_COLLECT_BASE + "/"  +SPEEDTEST_DEFAULT_UPLOAD_URL;
        } else {
            return "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/"  +SPEEDTEST_DEFAULT_UPLOAD_URL;
        }
    }

    public static String speedtestDefaultPingUrl() {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
                return "https://" + "mcccollect.coverage.example" + "/mcccollect" + dev + "/" +SPEEDTEST_DEFAULT_PING_URL;
            } else {
                return "http://" + "mcccollect.coverage.example" + "/mcccollect" + dev + "/" +SPEEDTEST_DEFAULT_PING_URL;
            }
        }

        if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
            return "https://" + BASE_URL + "/"+ MCC_COLLECT_BASE + "/"  +SPEEDTEST_DEFAULT_PING_URL;
        } else {
            return "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/"  +SPEEDTEST_DEFAULT_PING_URL;
        }
    }
    /**
     * When USE_BRALATRO_SERVER is set, the debug branch uses a second built-in host, different
     * from the collection host.
     */
    public static String timeSyncUrl() {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

			String host = "";
			if (USE_BRALATRO_SERVER) {
				host = "statusgateway.vendor.example";
			} else {
				host = BASE_URL;
			}

			if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
				return "http://" + host + "/mcccollect" + dev + "/" + TIME_SYNC_URL;
			} else {
				return "https://" + host + "/mcccollect" + dev + "/" + TIME_SYNC_URL;
			}
		}
		
		if (USE_HTTP_ONLY) {
			return  "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + TIME_SYNC_URL;
		} else {
			return  "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + TIME_SYNC_URL;
		}
	}
	
	/**
	 * Same rules as timeSyncUrl.
	 */
	public static String updateCheckUrl() {
		if (DEBUG_MODE_ENABLED) {
			String dev = "";
			if (USE_MCCCOLLECTDEV)
				dev = "dev";

			String host = "";
			if (USE_BRALATRO_SERVER) {
				host = "statusgateway.vendor.example";
			} else {
				host = BASE_URL;
			}

			if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
				return "http://" + host + "/mcccollect" + dev + "/" + UPDATE_CHECK_URL;
			} else {
				return "https://" + host + "/mcccollect" + dev + "/" + UPDATE_CHECK_URL;
			}
		}
		
		if (USE_HTTP_ONLY) {
			return  "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + UPDATE_CHECK_URL;
		} else {
			return  "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + UPDATE_CHECK_URL; 
		}
	}

    /**
     * Starts from the non-debug URL and replaces it in debug mode, then adds the operator, the uid
     * as given, the time offset and the language. The offset is in seconds, so a UTC+2 zone gives
     * 7,200,000 ms / 1000 = 7200.
     */
    public static String routeSummaryUrl(String uid) {
        String http;

        if (USE_HTTP_ONLY) {
            http = "http://";
        } else {
            http = "https://";
        }

        String routeSummaryUrl = http + BASE_URL + "/mcccollect/" + ROUTE_TRACKER_ROUTE_SUMMARY_URL;

        String host = "";
        String dev = "";

        if (DEBUG_MODE_ENABLED) {
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            if (USE_BRALATRO_SERVER) {
                host = "mcccollect.coverage.example";
            } else {
                host = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                routeSummaryUrl = "http://" + host + "/mcccollect" + dev + "/" + ROUTE_TRACKER_ROUTE_SUMMARY_URL;
            } else {
                routeSummaryUrl = "https://" + host + "/mcccollect" + dev + "/" + ROUTE_TRACKER_ROUTE_SUMMARY_URL;
            }
        }

        String url = routeSummaryUrl + "?operatorid=" + APP_OPERATOR + "&uid=" + uid;
        url += "&timeoffset=" + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

        Locale locale = Locale.getDefault();

        // For the operator checked here only en and ru pass through, and every other device
        // language is sent as uk.
        if (Operators.isCurrentOperator(Operators.OPERATOR_KYIVSTAR_UA)) {
            if (locale.getLanguage().equalsIgnoreCase("en"))
                url +="&language=en";
            else if (locale.getLanguage().equalsIgnoreCase("ru"))
                url +="&language=ru";
            else
                url +="&language=uk";

        } else {
            url +="&language=" + locale.getLanguage();
        }

        return url;
    }

    /**
     * Same construction as routeSummaryUrl, but the device language is passed as is.
     */
    public static String buildingSummaryUrl(String uid) {
        String http;

        if (USE_HTTP_ONLY) {
            http = "http://";
        } else {
            http = "https://";
        }

        String buildingSummaryUrl = http + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + ROUTE_TRACKER_BUILDING_SUMMARY_URL;

        String host = "";
        String dev = "";

        if (DEBUG_MODE_ENABLED) {
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            if (USE_BRALATRO_SERVER) {
                host = "mcccollect.coverage.example";
            } else {
                host = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                buildingSummaryUrl = "http://" + host + "/mcccollect" + dev + "/" + ROUTE_TRACKER_BUILDING_SUMMARY_URL;
            } else {
                buildingSummaryUrl = "https://" + host + "/mcccollect" + dev + "/" + ROUTE_TRACKER_BUILDING_SUMMARY_URL;
            }
        }

        String url = buildingSummaryUrl + "?operatorid=" + APP_OPERATOR + "&uid=" + uid;
        url += "&timeoffset=" + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        url += "&language=" + Locale.getDefault().getLanguage();

        return url;
    }

    /**
     * With preferCollectToOperatorTileServer the tile comes from the collect tile path, using http
     * only when USE_HTTP_ONLY is set. Otherwise the tileserver.ashx handler is used under the
     * usual debug and non-debug rules.
     */
    public static String coverageCheckerTileServerUrl(String quadkey, String tileKey, boolean preferCollectToOperatorTileServer) {
        String http = "https://";

        if (USE_HTTP_ONLY) {
            http = "http://";
        }

        if (preferCollectToOperatorTileServer) {
            String mccServer = BASE_URL;

            if (DEBUG_MODE_ENABLED) {
                if (USE_BRALATRO_SERVER) {
                    mccServer = "mcccollect.coverage.example";
                }
            }

            // Arguments are taken by position, so operator 7, quadkey 0231 and tile key lte give
            // MCCCollectTileServer/tiles/7/lte_MCC/0231.
            return http + mccServer + "/" + String.format(Locale.US, "MCCCollectTileServer/tiles/%1$s/%3$s_MCC/%2$s",
                    APP_OPERATOR, quadkey, tileKey);
        }

        if (DEBUG_MODE_ENABLED){
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                    dev = "dev";

            String host;
            if (USE_BRALATRO_SERVER) {
                host = "mcccollect.coverage.example";
            } else {
                host = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                return "http://" + host + "/mcccollect" + dev + "/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL,
                        APP_OPERATOR, quadkey, tileKey);
            } else {
                return "https://" + host + "/mcccollect" + dev + "/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL,
                        APP_OPERATOR, quadkey, tileKey);
            }
        }

        return http + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL,
                APP_OPERATOR, quadkey, tileKey);
    }

    /**
     * Defaults to the tileserver.ashx handler.
     */
    public static String coverageCheckerTileServerUrl(String quadkey, String tileKey) {
        return coverageCheckerTileServerUrl(quadkey, tileKey, false);
    }

    /**
     * Latitude and longitude become text through Double.toString, so the output does not depend on
     * the device locale; 12.5 stays "12.5".
     */
    public static String coverageCheckerUrl(double latitude, double longitude) {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

	        String host = "";
	        if (USE_BRALATRO_SERVER) {
	        	host = "statusgateway.vendor.example";
            } else {
				host = BASE_URL;
			}

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
    	 		return "http://" + host + "/mcccollect" + dev + "/" + String.format(Locale.US,COVERAGE_CHECKER_URL,
                    "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + latitude, "" + longitude);
            } else {
            	return "https://" + host + "/mcccollect" + dev + "/" + String.format(Locale.US,COVERAGE_CHECKER_URL,
                    "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + latitude, "" + longitude);
            }
        }

        if (USE_HTTP_ONLY) {
            return  "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US,COVERAGE_CHECKER_URL,
                    "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + latitude, "" + longitude);
        } else {
            return  "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US,COVERAGE_CHECKER_URL,
                    "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + latitude, "" + longitude);
         }
    }

    /**
     * The remote long is cast to int; returns 0 when remote settings are off or the key is absent.
     */
    public static int coverageTileServerTransparency(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            return (int) MccServiceRemoteSettings.getInstance(context).getSettingLongValue("CoverageChecker/Transparency", 0);
        }
        return 0;
    }

    /**
     * Parses a comma list such as "1, 4" into {1, 4}. A parse error is logged and an empty array
     * returned, so the result is never null.
     */
    public static int[] coverageTileServerSupportedTechnologies(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            String tech = MccServiceRemoteSettings.getInstance(context).getStringSetting("CoverageChecker/Technologies");

            if (tech != null) {
                try {
                    String[] techSplit = tech.trim().split(",");
                    int[] supportedTech = new int[techSplit.length];
                    int c = 0;
                    for (String techValue : techSplit) {
                        supportedTech[c++] = Integer.parseInt(techValue.trim());
                    }
                    return supportedTech;
                } catch (Exception e) {
                    BralatroTools.logException("MccServiceSettings", e);
                }
            }
        }

        return new int[0];
    }

    /**
     * Picks a remote URL template by technology and fills its placeholders: {o} operator, {x},
     * {y}, {z} zoom and {q} quadkey. Template t/{z}/{x}/{y} with x 3, y 5 and zoom 4 gives
     * t/4/3/5. Returns null when remote settings are off, the technology is not one of the three
     * constants, or no template exists.
     */
    public static String coverageTileServerUrl(Context context, int x, int y, int zoom, int technology) {
        String tileUrl = null;
        String quadKey = BralatroTools.tileXYToQuadKey(x, y, zoom);

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);

            switch (technology) {
                case COVERAGE_2G:
                    tileUrl = remoteSettings.getStringSetting("CoverageChecker/2g/Url");
                    break;

                case COVERAGE_3G:
                    tileUrl = remoteSettings.getStringSetting("CoverageChecker/3g/Url");
                    break;

                case COVERAGE_4G:
                    tileUrl = remoteSettings.getStringSetting("CoverageChecker/4g/Url");
                    break;
            }
        }

        if (tileUrl != null) {
            tileUrl = tileUrl.replace("{o}", "" + APP_OPERATOR);
            tileUrl = tileUrl.replace("{x}", "" + x);
            tileUrl = tileUrl.replace("{y}", "" + y);
            tileUrl = tileUrl.replace("{z}", "" + zoom);
            tileUrl = tileUrl.replace("{q}", "" + quadKey);
        }

        return tileUrl;
    }

    /**
     * Same host and scheme rules as coverageCheckerUrl; the type string is inserted as given.
     */
    public static String poiUrl(double latitude, double longitude, String type) {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            String host = "";
	        if (USE_BRALATRO_SERVER) {
	        	host = "statusgateway.vendor.example";
            } else {
				host = BASE_URL;
			}

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
    	 		return "http://" + host + "/mcccollect" + dev + "/" + String.format(Locale.US,POI_URL,
                    "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + latitude, "" + longitude, type);
            } else {
            	return "https://" + host + "/mcccollect" + dev + "/" + String.format(Locale.US,POI_URL,
                    "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + latitude, "" + longitude, type);
            }
        }

        if (USE_HTTP_ONLY) {
        	return  "http://" + BASE_URL + "/mcccollect/" + String.format(Locale.US,POI_URL,
                    "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + latitude, "" + longitude, type);
        } else {
        	return  "https://" + BASE_URL + "/mcccollect/" + String.format(Locale.US,POI_URL,
                    "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + latitude, "" + longitude, type);
         }
    }
    
    /**
     * Fixed external host, independent of BASE_URL, debug mode and the scheme flags; the search
     * term is appended as given.
     */
    public static String serviceCheckerUrl(double latitude, double longitude, String searchTerm) {
        return "https://statusgateway.vendor.example/external/status?&latitude=" + latitude + "&longitude=" + longitude
                        + "&searchTerm=" + searchTerm + "&entryChannel=4";
    }
    
    /**
     * Uses the configured APP_OPERATOR.
     */
    public static String questionnaireUrl(String registrationId, int w, int h) {
    	return questionnaireUrl(registrationId, APP_OPERATOR, w, h); 
    }
    
    public static String questionnaireUrl(String registrationId, int operatorId, int w, int h) {
    	if (DEBUG_MODE_ENABLED) {        
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

    		String host = "";

			if (USE_BRALATRO_SERVER) {
	        	host = "statusgateway.vendor.example";
            } else {
				host = BASE_URL;
			}

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
    	 		return "http://" + host + "/mcccollect" + dev + "/" + String.format(Locale.US,QUESTIONNAIRE_URL,
                    registrationId, "" + operatorId, BralatroTools.getDeviceLanguage(), "" + w, "" + h);
            } else {
            	return "https://" + host + "/mcccollect" + dev + "/" + String.format(Locale.US,QUESTIONNAIRE_URL,
                    registrationId, "" + operatorId, BralatroTools.getDeviceLanguage(), "" + w, "" + h);
            }
        }

        if (USE_HTTP_ONLY) {
        	return  "http://" + BASE_URL + "/mcccollect/" + String.format(Locale.US,QUESTIONNAIRE_URL,
                    registrationId, "" + operatorId, BralatroTools.getDeviceLanguage(), "" + w, "" + h);
        } else {
        	return  "https://" + BASE_URL + "/mcccollect/" + String.format(Locale.US,QUESTIONNAIRE_URL,
                    registrationId, "" + operatorId, BralatroTools.getDeviceLanguage(), "" + w, "" + h);
         }
    }
    
    /**
     * The UTC time and the zone offset are both in milliseconds here, unlike the summary URLs,
     * which divide the offset by 1000; UTC+1 gives 3600000.
     */
    public static String liveStatusUrl(String registrationId, double latitude, double longitude, int accuracy, String cid, String lac) {
    	long utcTime = System.currentTimeMillis();
        int timeZoneOffset = TimeZone.getDefault().getOffset(utcTime);
    	
    	if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

    		String host = "";
    		
			if (USE_BRALATRO_SERVER) {
	        	host = "statusgateway.vendor.example";
            } else {
				host = BASE_URL;
			}

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
    	 		return "http://" + host + "/mcccollect" + dev + "/" + String.format(Locale.US,LIVE_STATUS_URL,
                    "" + APP_OPERATOR, registrationId, "" + utcTime, "" + timeZoneOffset, "" + latitude, "" + longitude,
                    "" + accuracy, cid, lac);
            } else {
            	return "https://" + host + "/mcccollect" + dev + "/" + String.format(Locale.US,LIVE_STATUS_URL,
                    "" + APP_OPERATOR, registrationId, "" + utcTime, "" + timeZoneOffset, "" + latitude, "" + longitude,
                    "" + accuracy, cid, lac);
            }
        }

        if (USE_HTTP_ONLY) {
        	return  "http://" + BASE_URL + "/mcccollect/" + String.format(Locale.US,LIVE_STATUS_URL,
                    "" + APP_OPERATOR, registrationId, "" + utcTime, "" + timeZoneOffset, "" + latitude, "" + longitude,
                    "" + accuracy, cid, lac);
        } else {
        	return  "https://" + BASE_URL + "/mcccollect/" + String.format(Locale.US,LIVE_STATUS_URL,
                    "" + APP_OPERATOR, registrationId, "" + utcTime, "" + timeZoneOffset, "" + latitude, "" + longitude,
                    "" + accuracy, cid, lac);
         }
    }

    /**
     * Adds the operator, the offset in seconds, the language, the registration id, the screen
     * width, the IMEI, the IMSI and the encoded MSISDN.
     */
    public static String batterySummaryUrl(Context context, String registrationId, String screenSize) {
        String batterySummaryUrl;

        if (USE_HTTP_ONLY) {
            batterySummaryUrl = "http://" + BASE_URL + "/MCCCollect/" + BATTERY_SUMMARY_URL;
        } else {
            batterySummaryUrl = "https://" + BASE_URL + "/MccCollect/" + BATTERY_SUMMARY_URL;
        }

        String host = "";
        String dev = "";

        if (DEBUG_MODE_ENABLED) {
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            if (USE_BRALATRO_SERVER) {
                host = "statusgateway.vendor.example";
            } else {
                host = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                batterySummaryUrl = "http://" + host + "/mcccollect" + dev + "/" + BATTERY_SUMMARY_URL;
            } else {
                batterySummaryUrl = "https://" + host + "/mcccollect" + dev + "/" + BATTERY_SUMMARY_URL;
            }
        }

        String url = batterySummaryUrl + "?operator_id=" + APP_OPERATOR;
        url += "&timeoffset=" + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        url += "&language=" + Locale.getDefault().getLanguage();
        url += "&registration_id=" + registrationId;
        url += "&screen_width=" + screenSize;
        String imei = null;
        try {
            imei = BralatroNetworkTools.getTelephonyManager(context).getImei();
        } catch (Exception e) {
            //nothing to do
        }
        String imsi = MccServiceSettings.getImsi(context);

        /*
        Phone number can literally be ANYTHING, so we don't want this to break half way through our URL, define it as a UTF-8 string
         */
        String msisdn = "";
        try {
            msisdn = URLEncoder.encode(MccServiceSettings.getMsisdn(context), "UTF-8");
        } catch (Exception e) {
            //nothing to do
        }
        // String concatenation turns a null imei or imsi into the text null.
        url += "&imei=" + imei;
        url += "&imsi=" + imsi;
        url += "&msisdn=" + msisdn;
        return url;
    }

    /**
     * No dev suffix here; getRemoteSettingsDevUrl provides the dev path.
     */
    public static String getRemoteSettingsUrl() {
        if (DEBUG_MODE_ENABLED) {
            String host = "";

            if (USE_BRALATRO_SERVER) {
                host = "mcccollect.coverage.example";
            } else {
                host = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                return "http://" + host + "/mcccollect/" + REMOTE_SETTINGS_URL;
            } else {
                return "https://" + host + "/mcccollect/" + REMOTE_SETTINGS_URL;
            }
        }

        if (USE_HTTP_ONLY) {
            return "http://" + BASE_URL + "/mcccollect/" + REMOTE_SETTINGS_URL;
        } else {
            return "https://" + BASE_URL + "/mcccollect/" + REMOTE_SETTINGS_URL;
        }
    }

    /**
     * Dev variant: /mcccollectdev/ in debug mode and /MCCCollectDev/ otherwise.
     */
    public static String getRemoteSettingsDevUrl() {
        if (DEBUG_MODE_ENABLED) {
            String host = "";

            if (USE_BRALATRO_SERVER) {
                host = "mcccollect.coverage.example";
            } else {
                host = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                return "http://" + host + "/mcccollectdev/" + REMOTE_SETTINGS_URL;
            } else {
                return "https://" + host + "/mcccollectdev/" + REMOTE_SETTINGS_URL;
            }
        }

        if (USE_HTTP_ONLY) {
            return "http://" + BASE_URL + "/MCCCollectDev/" + REMOTE_SETTINGS_URL;
        } else {
            return "https://" + BASE_URL + "/MCCCollectDev/" + REMOTE_SETTINGS_URL;
        }
    }

    public static String getBroadcastMessageUrl() {
        if (DEBUG_MODE_ENABLED) {
            String dev = "";
            if (USE_MCCCOLLECTDEV)
                dev = "dev";

            String host = "";
            if (USE_BRALATRO_SERVER) {
                host = "mcccollect.coverage.example";
            } else {
                host = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                return "http://" + host + "/mcccollect" + dev + "/" + BROADCAST_MESSAGE_URL;
            } else {
                return "https://" + host + "/mcccollect" + dev + "/" + BROADCAST_MESSAGE_URL;
            }
        }

        if (USE_HTTP_ONLY) {
            return  "http://" + BASE_URL + "/mcccollect/" + BROADCAST_MESSAGE_URL;
        } else {
            return  "https://" + BASE_URL + "/mcccollect/" + BROADCAST_MESSAGE_URL;
        }
    }

    /**
     * The scheme comes only from the argument; USE_HTTP_ONLY is not consulted.
     */
    public static String getBaseUrl(boolean useHttps) {
        if (!useHttps) {
            return "http://" + BASE_URL;
        }

        return "https://" + BASE_URL;
    }

	/**
	 * A manifest disable_background_monitoring of true wins. Otherwise the
	 * mccapi_disable_background_monitoring preference decides when present, else the result is
	 * false. On an exception the manifest flag is returned.
	 */
	public static boolean isMonitoringDisabled(Context context) {
        try {
            if (!BACKGROUND_MONITORING_DISABLED) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                if (sharedPreferences.contains("mccapi_disable_background_monitoring")) {
                    return sharedPreferences.getBoolean("mccapi_disable_background_monitoring", false);
                }
            }
        } catch (Exception ex) {

        }

        return BACKGROUND_MONITORING_DISABLED;
    }

    public static void setMonitoringDisabled(Context context, boolean disabled) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean("mccapi_disable_background_monitoring", disabled);

            // The timestamp records the first time monitoring was disabled and is not refreshed by
            // repeated disables; enabling clears it.
            if (disabled && !sharedPreferences.contains("mccapi_disable_background_monitoring_timestamp")) {
                editor.putLong("mccapi_disable_background_monitoring_timestamp", System.currentTimeMillis());
            } else if (!disabled) {
                editor.remove("mccapi_disable_background_monitoring_timestamp");
            }

            editor.apply();

            // The broadcast carries the package name, so receivers can tell which app changed the
            // setting and re-read it.
            Intent intentRemoteSettingsUpdated = new Intent("com.bralatro.mcc.api.REMOTE_SETTINGS_UPDATED_ACTION");
            intentRemoteSettingsUpdated.putExtra("package_name", context.getPackageName());
            context.sendBroadcast(intentRemoteSettingsUpdated);

        } catch (Exception ex) {

        }
    }

    /**
     * Returns 0 when monitoring was never disabled or reading fails.
     */
    public static long getMonitoringDisabledTime(Context context) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (sharedPreferences.contains("mccapi_disable_background_monitoring_timestamp")) {
                return sharedPreferences.getLong("mccapi_disable_background_monitoring_timestamp", 0);
            }
        } catch (Exception ex) {

        }

        return 0;
    }


    // -------------------
    // -- SLEEP SETTING --
    // -------------------

    public static int TURN_ON_HOUR = 7;
    /**
     * Neither the manifest nor remote settings set the minutes, so both stay 0 unless changed in
     * code.
     */
    public static int TURN_ON_MINUTE = 0;

    // 23 = 11pm
    public static int TURN_OFF_HOUR = 23;
    public static int TURN_OFF_MINUTE = 0;


    /**
     * Next turn-off time: today at TURN_OFF_HOUR:TURN_OFF_MINUTE, moved a day forward if already
     * past, plus one minute. At 23:30 with an off hour of 23 it returns 23:01 tomorrow. It reads
     * the fields, not the remote Sleep/OffHour used by isSleeping.
     */
    public static long getNextSleepTimestamp() {
        long currentTimeMillis = BralatroTools.currentTimeMillis();
        Calendar c = Calendar.getInstance();

        c.set(Calendar.HOUR_OF_DAY, MccServiceSettings.TURN_OFF_HOUR);
        c.set(Calendar.MINUTE, MccServiceSettings.TURN_OFF_MINUTE);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long sleepTime = c.getTimeInMillis();

        if (sleepTime < currentTimeMillis) {
            sleepTime = sleepTime + 24 * 60 * 60 * 1000L; // Next day
        }

        sleepTime += 1 * 60 * 1000; // minute after

        return sleepTime;
    }

    /**
     * Same rule for waking: with an on hour of 7, at 06:00 it returns 07:01 today and at 08:00 it
     * returns 07:01 tomorrow.
     */
    public static long getNextWakeTimestamp() {
        long currentTimeMillis = BralatroTools.currentTimeMillis();
        Calendar c = Calendar.getInstance();

        c.set(Calendar.HOUR_OF_DAY, MccServiceSettings.TURN_ON_HOUR);
        c.set(Calendar.MINUTE, MccServiceSettings.TURN_ON_MINUTE);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long wakeTime = c.getTimeInMillis(); // Enable monitoring at set time every day

        if (wakeTime < currentTimeMillis) {
            wakeTime = wakeTime + 24 * 60 * 60 * 1000L; // Next day
        }

        wakeTime += 1 * 60 * 1000; // minute after

        return wakeTime;
    }

    /**
     * Night sleep applies only when getSleepAtNight is true and no plugged-in state is reported.
     * When getSleepOnLowBattery is true and the result is still false, the battery check runs
     * afterwards, even with night sleep off.
     */
    public static boolean isSleeping(Context context) {
        boolean isSleeping = false;

        if (getSleepAtNight(context) == true) {
            int turnOffHour = TURN_OFF_HOUR;
            int turnOnHour = TURN_ON_HOUR;

            if (ENABLE_REMOTE_SETTINGS) {
                MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

                turnOffHour = (int) settings.getSettingLongValue("Sleep/OffHour", TURN_OFF_HOUR);
                turnOnHour = (int) settings.getSettingLongValue("Sleep/OnHour", TURN_ON_HOUR);
            }

            Calendar c = Calendar.getInstance();
            // Times are seconds since midnight at minute resolution, so 23:30 is 84600.
            long secondsNow = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60;
            long secondsOff = turnOffHour * 3600 + TURN_OFF_MINUTE * 60;
            long secondsOn = turnOnHour * 3600 + TURN_ON_MINUTE * 60;

            // With on 7:00 (25200) and off 23:00 (82800), the device is awake for 25200 <= now <
            // 82800, so 23:30 counts as asleep. With on 6:00 and off 1:00, the else branch keeps
            // it awake before 1:00 or from 6:00, so 3:00 counts as asleep. Equal on and off times
            // mean it is always awake.
            if (secondsOn < secondsOff) {
                // Sleep period spans midnight

                if ((secondsNow < secondsOff) && (secondsNow >= secondsOn)) {
                    // Within awake time range
                    isSleeping = false;
                } else {
                    // Not within awake time range
                    isSleeping = true;
                }
            } else {
                // Sleep period within the same day

                if ((secondsNow < secondsOff) || (secondsNow >= secondsOn)) {
                    // Within awake time range
                    isSleeping = false;
                } else {
                    // Not within awake time range
                    isSleeping = true;
                }
            }

            // Passing a null receiver returns the sticky battery intent without registering
            // anything.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (batteryIntent != null) {
                // 1 for wall, 2 for USB, 4 for wireless
                int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                // A missing extra gives -1, which also counts as plugged in and keeps the device
                // awake.
                if (plugged != 0) {
                    isSleeping = false;
                }
            }
        }

        if (getSleepOnLowBattery(context) && !isSleeping) {
            isSleeping = isSleepingDueToBattery(context);
        }

        return isSleeping;
    }

    /**
     * True when the device is unplugged and the raw EXTRA_LEVEL is at or below the threshold: with
     * threshold 20, level 18 on battery sleeps and level 21 does not. The remote
     * Sleep/BatteryLevel replaces the threshold, and errors return false.
     */
    public static boolean isSleepingDueToBattery(Context context) {
        boolean sleepingBattery = false;

        try {
            int batterySleepLevel = BATTERY_SLEEP_LEVEL;

            if (ENABLE_REMOTE_SETTINGS) {
                MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

                batterySleepLevel = (int) settings.getSettingLongValue("Sleep/BatteryLevel", BATTERY_SLEEP_LEVEL);
            }

            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                // 1 for wall, 2 for USB, 4 for wireless
                int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                if (plugged == 0 && level <= batterySleepLevel) {
                    sleepingBattery = true;
                }
            }
        } catch (Exception ex) {

        }

        return sleepingBattery;
    }

    /**
     * Splits EXTERNAL_SETTINGS_KEYS on commas without trimming; returns null when the value is
     * null or empty.
     */
    public static ArrayList<String> getExternalSettingsKeys() {
        try {
            if (EXTERNAL_SETTINGS_KEYS != null && EXTERNAL_SETTINGS_KEYS.length() > 0) {

                String keys[] = EXTERNAL_SETTINGS_KEYS.split(",");
                ArrayList<String> keyList = new ArrayList<String>();

                if (keys != null) {
                    for (int i = 0; i < keys.length ; ++i) {
                        keyList.add(keys[i]);
                    }

                    return keyList;
                }
            }
        } catch(Exception e) {
            // Just catch all exceptions
        }

        return null;
    }

    /**
     * A remote Blacklist/Devices value wins over the manifest JSON. Returns its devices array, or
     * null when absent or unparseable.
     */
    public static JSONArray getDeviceBlacklist(Context context) {
        try {
            String blacklistJson = null;

            if (ENABLE_REMOTE_SETTINGS) {
                MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);

                if (settings.getSetting("Blacklist/Devices") != null) {
                    blacklistJson = settings.getSetting("Blacklist/Devices").getValue();

                }
            }

            if (blacklistJson == null) {
                blacklistJson = DEVICE_BLACKLIST_JSON;
            }

            if (blacklistJson != null) {
                 return new JSONObject(blacklistJson).optJSONArray("devices");
            }
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * A device matches when the manufacturer equals Build.MANUFACTURER ignoring case and the
     * lowercased Build.MODEL starts with the lowercased listed model, so model SM-G9 matches
     * SM-G950F. optString gives "" for a missing model, which matches every model of that
     * manufacturer. Errors return false.
     */
    public static boolean isHandsetBlacklisted(Context context) {
        try {
            JSONArray deviceBlacklist = getDeviceBlacklist(context);

            if (deviceBlacklist != null) {
                for (int i = 0; i < deviceBlacklist.length(); ++i) {
                    JSONObject device = deviceBlacklist.optJSONObject(i);

                    if (device != null) {
                        String manufacturer = device.optString("manufacturer");
                        String model = device.optString("model");

                        if (manufacturer != null && model != null) {
                            model = model.toLowerCase();


                            if (Build.MANUFACTURER.equalsIgnoreCase(manufacturer) &&
                                Build.MODEL.toLowerCase().startsWith(model)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Debug-only dump of a request: writes the URL, body and response as one text file into the
     * logger directory, or MCC, and prefixes the file name with dev_ when the dev path is active.
     * It is skipped without storage-write permission, and errors are ignored.
     */
    public static final void logRequest(Context context, String filename, String urlRequest, String bodyContent, String response) {
        if (DEBUG_MODE_ENABLED && urlRequest != null && urlRequest.length() > 0) {
            try {
                if (USE_MCCCOLLECTDEV)
                    filename = "dev_" + filename;

                if (BralatroTools.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String directory = BralatroLogger.getInstance().getLogDirectory();
                    if (directory == null || directory.length() == 0) {
                        directory = "MCC";
                    }

                    SdCardTools.registerFile(context, SdCardTools.saveBytesToFile(directory, filename, ("Request:\n" + urlRequest +
                            "\n\nBody:\n" + bodyContent + "\n\nResponse:\n" +
                            response).getBytes()));
                }
            } catch (Exception e) {
                //
            }
        }
    }

    /**
     * Debug override values, where 0, null or false means no override. refreshSharedSettings
     * rewrites them from preferences and updateSettings from debug meta-data; the SIM, network and
     * MSISDN checks here read them only while DEBUG_MODE_ENABLED is true.
     */
    public static int OVERRIDE_MCC;
    public static int OVERRIDE_MNC;
    public static int OVERRIDE_SIMMCC;
    public static int OVERRIDE_SIMMNC;
    public static double OVERRIDE_LAT;
    public static double OVERRIDE_LON;
    /**
     * Changed only by the debug meta-data in updateSettings, which refreshSharedSettings leaves
     * alone; getMsisdn returns it in debug mode when it is non-null.
     */
    public static String OVERRIDE_MSISDN;
    public static double OVERRIDE_ACCURACY;
    public static long OVERRIDE_AGE;
    public static int OVERRIDE_CID;
    public static int OVERRIDE_LAC;
    public static int OVERRIDE_TECHNOLOGY;
    public static String OVERRIDE_SERVICE_STATE;
    public static int OVERRIDE_SIGNAL_STRENGTH;
    public static boolean OVERRIDE_INVALIDATE_LOCATIONS;
    /**
     * Debug URL switches: USE_MCCCOLLECTDEV adds a dev suffix to collection paths, and
     * USE_BRALATRO_SERVER redirects to the built-in hosts.
     */
    public static boolean USE_MCCCOLLECTDEV;
    public static boolean USE_BRALATRO_SERVER;

    /**
     * Private preferences file holding the installation id, the cached IMSI and MSISDN and the
     * registration timestamp, separate from the default preferences used for user settings.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.bralatro.mcc.sdk.SHARED_PREFERNCES";

    /**
     * Set by updateSettings from use_http_only and use_https_for_default_speedtest; they are
     * declared after their first use, which static fields allow.
     */
    private static boolean USE_HTTP_ONLY = false;
    private static boolean USE_HTTPS_FOR_DEFAULT_SPEEDTEST = false;

    @Deprecated
    public static boolean getBiDirectionalMessagingEnabled(Context context) {
        return true;
    }

    @Deprecated
    public static boolean getJsonMarkedEventCollectionEnabled() {
        return true;
    }
}
