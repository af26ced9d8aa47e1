/*
 * Reports which runtime permissions the app holds, keyed by short group labels, and offers fixed
 * groups of BralatroPermission values with grant checks. The permissionsState getter reads the
 * permissions requested in the manifest from PackageManager, checks each one with ContextCompat,
 * and adds the label of each granted group to one shared PermissionsList. It rescans only when
 * 3000 ms have passed since the last scan; the timestamp starts at 0, so the first call always
 * scans. The extension getters check grants against AppContext.context, or read arrays of
 * grant-result codes.
 */
package com.bralatro.mcc.api

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.bralatro.mcc.api.tools.BralatroTools
import com.bralatro.mcc.api.types.PermissionsList

class Permissions {

    companion object {

        /**
         * These labels are the strings added to permissionsStateList, and several manifest
         * permissions map to the same label.
         */
        private const val CALL_LOGS_PERMISSION_FOR_JSON_DISPLAY = "call_logs"

        private const val SMS_PERMISSION_FOR_JSON_DISPLAY = "sms"

        private const val LOCATION_PERMISSION_FOR_JSON_DISPLAY = "location"

        private const val TELEPHONY_PERMISSION_FOR_JSON_DISPLAY = "telephony"

        private const val STORAGE_PERMISSION_FOR_JSON_DISPLAY = "storage"

        // Coalescing permission interval (ms) for caching and updating the internal list of app granted
        // permissions.
        private const val MIN_PERMISSION_REQUEST_INTERVAL: Int = 3000

        // List of granted permissions (populated by permissionsState())
        private val permissionsStateList = PermissionsList()

        // Records the last time the internal cache of permission state was updated (0: never, so
        // the first request scans)
        private var PERMISSION_STATE_CACHE_TIMESTAMP = 0L

        /**
         * From Java this is called as permissionsState(context). Inside the interval it returns
         * the list untouched. For example, after a scan at t=10000, a call at 12000 sees
         * 10000+3000 > 12000 and skips the scan, while a call at 13000 rescans.
         */
        @get:JvmName("permissionsState")
        val Context.permissionsState: PermissionsList
            get() {

                // If the MIN_PERMISSION_REQUEST_INTERVAL threshold has been reached, then
                // update the permission state
                if (permissionThresholdReached) {

                    // Grab current time and use it to set the last time the cache was updated
                    val currentTime = System.currentTimeMillis()
                    // The stamp is taken when the scan starts, so the 3000 ms interval counts from
                    // the start of the scan.
                    PERMISSION_STATE_CACHE_TIMESTAMP = currentTime

                    // Check manifest permissions
                    val packageName = this.packageName
                    val pm = packageManager
                    // Without the GET_PERMISSIONS flag, requestedPermissions is not filled in. It
                    // is null when the manifest requests nothing, which is why orEmpty is used
                    // below.
                    val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                    val manifestPermissions = packageInfo.requestedPermissions

                    // Iterate through the manifest permissions
                    for (permission in manifestPermissions.orEmpty()) {

                        // Yields PERMISSION_GRANTED or PERMISSION_DENIED for this one permission.
                        val permissionState = ContextCompat.checkSelfPermission(this, permission)

                        // Permissions not named in any branch are skipped. One granted member of a
                        // group is enough to add its label: with COARSE granted and FINE denied,
                        // "location" is still added.
                        when (permission) {

                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                                    permissionsStateList.add(STORAGE_PERMISSION_FOR_JSON_DISPLAY)
                                }
                            }

                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION -> {
                                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                                    permissionsStateList.add(LOCATION_PERMISSION_FOR_JSON_DISPLAY)
                                }
                            }

                            Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS -> {
                                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                                    permissionsStateList.add(SMS_PERMISSION_FOR_JSON_DISPLAY)
                                }
                            }

                            Manifest.permission.READ_PHONE_STATE -> {
                                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                                    permissionsStateList.add(TELEPHONY_PERMISSION_FOR_JSON_DISPLAY)
                                }
                            }

                            Manifest.permission.READ_CALL_LOG -> {
                                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                                    permissionsStateList.add(CALL_LOGS_PERMISSION_FOR_JSON_DISPLAY)
                                }
                            }
                        }
                    }
                }

                // The same shared list instance is returned on every call, whether or not a scan
                // ran.
                return permissionsStateList
            }

        /**
         * Java-callable form that uses the application-wide AppContext.context instead of a
         * caller-supplied Context.
         */
        @JvmStatic
        val permissionsState: PermissionsList get() = AppContext.context.permissionsState

        // Whether MIN_PERMISSION_REQUEST_INTERVAL has passed since the cache was last updated
        private val permissionThresholdReached: Boolean get() = System.currentTimeMillis() >= PERMISSION_STATE_CACHE_TIMESTAMP + MIN_PERMISSION_REQUEST_INTERVAL

        @JvmStatic
        val telephonyPermission: Array<BralatroPermission> = arrayOf(
            BralatroPermission.READ_PHONE_STATE
        )

        /**
         * Common permission collections
         */
        @JvmStatic
        val locationPermissions: Array<BralatroPermission> = arrayOf(
            BralatroPermission.ACCESS_COARSE_LOCATION,
            BralatroPermission.ACCESS_FINE_LOCATION
        )

        /**
         * hasPermissions stops at the first denial, so this order decides which permission gets
         * logged when several are denied.
         */
        @JvmStatic
        val smsPermissions: Array<BralatroPermission> = arrayOf(
            BralatroPermission.SEND_SMS,
            BralatroPermission.READ_SMS,
            BralatroPermission.RECEIVE_SMS
        )

        @JvmStatic
        val storagePermissions: Array<BralatroPermission> = arrayOf(
            BralatroPermission.READ_EXTERNAL_STORAGE,
            BralatroPermission.WRITE_EXTERNAL_STORAGE
        )

        @JvmStatic
        val callLogsPermission: Array<BralatroPermission> = arrayOf(
            BralatroPermission.READ_PHONE_STATE
        )

        /**
         * Core permissions
         */
        @JvmStatic
        val corePermissions: Array<BralatroPermission> = locationPermissions + telephonyPermission

        /**
         * Companion properties initialize top to bottom, so the two arrays used here must stay
         * declared above it. This builds a separate array with the same contents as
         * corePermissions.
         */
        @JvmStatic
        val problemReportPermissions: Array<BralatroPermission> = locationPermissions + telephonyPermission

        /**
         * Whether a permission has been granted
         */
        @JvmStatic
        @get:JvmName("hasPermission")
        val BralatroPermission.hasPermission: Boolean
            get() = ContextCompat.checkSelfPermission(AppContext.context, this.permission) == PackageManager.PERMISSION_GRANTED

        /**
         * Whether all permissions in the array have been granted
         */
        @JvmStatic
        @get:JvmName("hasPermissions")
        val Array<BralatroPermission>.hasPermissions: Boolean
            get() {
                // Checks in array order and logs the permission string of the first denial. An
                // empty array returns true.
                forEach {
                    if (ContextCompat.checkSelfPermission(
                            AppContext.context,
                            it.permission
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        BralatroTools.log("Permissions", "Permission denied: ${it.permission}")
                        // forEach is inline, so this return leaves the whole getter, not just the
                        // lambda.
                        return false
                    }
                }
                BralatroTools.log("Permissions", "All checked permissions granted")
                return true
            }

        /**
         * Whether all permission results in the array are granted
         */
        @JvmStatic
        @get:JvmName("hasPermissions")
        val IntArray.hasPermissions: Boolean
            get() {
                // as soon as one permission is denied return false
                forEach {
                    // The values are grant-result codes, so the log shows the number itself, for
                    // example -1 for PERMISSION_DENIED. An empty array counts as all granted.
                    if (it != PackageManager.PERMISSION_GRANTED) {
                        BralatroTools.log("Permissions", "Permission denied: $it")
                        return false
                    }
                }
                BralatroTools.log("Permissions", "All checked permissions granted")
                return true
            }

        /**
         * Since it runs hasPermissions, it writes the same log lines.
         */
        @JvmStatic
        @get:JvmName("doesNotHavePermissions")
        val Array<BralatroPermission>.doesNotHavePermissions: Boolean
            get() = !hasPermissions

        @JvmStatic
        val Array<BralatroPermission>.isNotEmpty: Boolean
            get() = this.size != 0

        @JvmStatic
        val Array<BralatroPermission>.isEmpty: Boolean
            get() = this.size == 0

        /**
         * Converts an array of [BralatroPermission] objects to an array of their enum names
         */
        @JvmStatic
        val Array<BralatroPermission>.asStringArray: Array<String>
            get() = this.map { it.name }.toTypedArray()

        /**
         * Same test as IntArray.hasPermissions but without logging. An empty array returns true.
         */
        @JvmStatic
        @JvmName("areAllPermissionsGranted")
        fun IntArray.areAllPermissionsGranted(): Boolean {
            forEach {
                if (it != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }
    }
}
