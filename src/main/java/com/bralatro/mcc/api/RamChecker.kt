package com.bralatro.mcc.api

import android.app.ActivityManager
import android.content.Context
import com.bralatro.mcc.api.extensionfunctions.debugToast
import com.bralatro.mcc.api.tools.BralatroLogger

class RamChecker {

    companion object {
        // Public functions handling RAM management and checking

        @JvmStatic
        fun isDeviceLessRamThan(compareValueInBytes: Long, context: Context): Boolean {
            // totalMem is the total memory accessible to the kernel, in bytes.
            val activityManager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            val totalRam: Long = memoryInfo.totalMem
            // The debug toast is best-effort. Any exception from it is swallowed so the comparison
            // still returns.
            try {
                context.debugToast("total RAM on device is: " + totalRam.toString())
            } catch (e: Exception) {
                //do nothing
            }
            // The comparison is strict, so RAM exactly equal to compareValueInBytes returns false.
            return totalRam < compareValueInBytes
        }

        /**
         * Function that logs how much RAM the device has and returns whether it has more than 1GB of RAM
         * @param context Android Context object required to read the device's RAM
         * @param ramSizeToCheckInBytes Long object, not used by the check. If not supplied, the default
         * argument 2GB (2147483648) is used
         * @return Boolean object, false if the device has 1GB of RAM or less, true otherwise
         */
        @JvmStatic
        @JvmOverloads
        fun isLowRamDevice(context: Context, ramSizeToCheckInBytes: Long = 1073741824L * 2): Boolean {
            // Branches are checked smallest first with fixed thresholds. Passing 1073741824 + 1
            // matches totalRam of at most 1 GiB (1073741824 bytes).
            return when {
                // If device has 1 GB of RAM or less, it should not be monitored.
                isDeviceLessRamThan(1073741824L + 1, context) -> {
                    BralatroLogger
                        .getInstance()
                        .log(
                            "MccService", "Device has 1GB of RAM or less. Service should not be started"
                        )
                    false
                }

                // This branch is reached only above 1 GiB. It matches up to 2 GiB (2147483648
                // bytes). Each branch queries memory again and may show another toast.
                isDeviceLessRamThan(1073741824L * 2 + 1, context) -> {

                    /*
                    * If device has 2 GB of RAM or less, the number of data points is limited
                    * */
                    BralatroLogger
                        .getInstance()
                        .log(
                            "MccService",
                            "Device has 2GB of RAM or less. Number of data points collected will be limited"
                        )
                    true
                }

                else -> {
                    BralatroLogger
                        .getInstance()
                        .log(
                            "MccService",
                            "Device has more than 2GB of RAM. Data points will be collected as normal"
                        )
                    true
                }
            }
        }

        /**
         * Returns the negation of isLowRamDevice
         * @param context Android context object
         * @param ramSizeToCheckInBytes Long object passed on to isLowRamDevice.
         * If not supplied, the default 2GB value is used
         * @return Boolean, the opposite of @see isLowRamDevice
         */
        @JvmStatic
        @JvmOverloads
        fun isNotLowRamDevice(context: Context, ramSizeToCheckInBytes: Long = 1073741824L * 2): Boolean {
            return !isLowRamDevice(context, ramSizeToCheckInBytes)
        }
    }
}
