package com.bralatro.mcc.api.heartbeat

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.preference.PreferenceManager

import com.bralatro.mcc.api.MccService
import com.bralatro.mcc.api.MccServiceSettings
import com.bralatro.mcc.api.extensionfunctions.withAMaxOf
import com.bralatro.mcc.api.queue.EventQueue
import com.bralatro.mcc.api.registration.RegistrationManager
import com.bralatro.mcc.api.tools.BralatroLocationManager
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener
import com.bralatro.mcc.api.tools.BralatroTools

/**
 * Receives its own heartbeat alarm plus screen on/off broadcasts, and listens to both refresh
 * location managers. Registration happens in init, so shutdown() must be called to cancel the
 * alarm and unregister.
 */
class HeartbeatScheduler(private val mService: MccService) : BroadcastReceiver(), BralatroLocationManagerListener {

    /**
     * Wall-clock milliseconds of the last point attempt, persisted under
     * "last_signal_point_timestamp" so the spacing check survives restarts. A value of 0 means no
     * point yet.
     */
    private var mLastSignalPointTimestamp: Long = 0
    /**
     * Holds the interval last passed to rescheduleHeartbeat, and stays 0 until the first
     * reschedule.
     */
    private var mCurrentHeartbeatInterval: Long = 0

    /* This PendingIntent fires a broadcast after the current heartbeat interval
    * Each broadcast handler may perform a gps refresh, waits 3 seconds, and then takes a heartbeat data point
    * The alarm is rescheduled on every broadcast
    * */
    private val mHeartbeatPendingIntent: PendingIntent

    /* This GPS refresh is performed for heartbeat data points
    * */
    private var mGpsRefreshLocationManager: BralatroLocationManager? = null
    /**
     * Created once in init and never null. It is stopped once a fix is under 1500 m and younger
     * than 30 min.
     */
    private val mNetworkRefreshLocationManager: BralatroLocationManager
    /**
     * Measured on SystemClock.elapsedRealtime(), not wall clock, so compare it only with
     * elapsedRealtime(). A value of 0 means never refreshed.
     */
    private var mLastLocationRefreshTimestamp: Long = 0

    /**
     * Both are reset to 0 when out of service. A change timestamp of 0 disables the cell-age skip.
     */
    private var mLastCid = 0L
    private var mLastCidChangeTimestamp: Long = 0

    //Indicates the last time the services was pinged
    //The ping is used to keep mobile network states up to date.
    private var mLastServicePingTime = 0L

    //Companion
    companion object {
        /**
         * Exposed as a static field for Java callers. Changing it after a scheduler is built
         * leaves that scheduler's filter and PendingIntent on the old action.
         */
        @JvmField
        var HEARTBEAT_ACTION = "com.bralatro.mcc.api.heartbeat.HeartbeatScheduler.HEART_BEAT"

        @JvmStatic
        fun beatOnceNow(context: Context) {
            // No "package_name" extra is set, so onReceive accepts this broadcast. As
            // HEARTBEAT_ACTION it also bypasses the spacing check.
            val i = Intent()
            i.action = HEARTBEAT_ACTION
            context.sendBroadcast(i)
            BralatroTools.log(HeartbeatScheduler::class.java.simpleName, "Firing $HEARTBEAT_ACTION broadcast")
        }

        /**
         * Requires coarse or fine location, and in either case network state.
         */
        fun hasRequiredPermissions(c: Context): Boolean {
            return ((BralatroTools.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    || BralatroTools.checkSelfPermission(c,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && BralatroTools.checkSelfPermission(c,
                    Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Only the GPS manager's timeout matters here. The heartbeat still runs with whatever location
     * is current, even if no fix got under 200 m.
     */
    override fun locationManagerTimedOut(manager: BralatroLocationManager) {
        try {
            if (manager == mGpsRefreshLocationManager) {
                BralatroTools.log(javaClass.name, "GPS refresh timed-out")
                mGpsRefreshLocationManager!!.stopLocationRefresh()
                doHeartbeat()
            }
        } catch (_: Exception) {
        }
    }

    override fun locationManagerProviderStateChanged(manager: BralatroLocationManager, provider: String,
                                                     enabled: Boolean) {
    }

    override fun locationManagerLocationUpdated(manager: BralatroLocationManager, l: Location) {
        //Check if this is a refresh location manager
        try {
            val locationTimeAge = System.currentTimeMillis() - l.time //Age in milliseconds
            // A fix without accuracy counts as 1000 m. It never ends a GPS refresh (needs < 200 m)
            // but can end a network refresh if fresh.
            val locationAccuracy = if (l.hasAccuracy()) l.accuracy.toDouble() else 1000.0 //Accuracy estimate in meters
            if (manager == mGpsRefreshLocationManager) {
                mService.dataCollector.callbackLocationChanged(l)
                if (locationAccuracy < 200)  //Refresh location is accurate enough, don't need to continue refresh attempts
                {
                    mGpsRefreshLocationManager!!.stopLocationRefresh()
                    doHeartbeat()
                }
            } else if (manager == mNetworkRefreshLocationManager) {
                mService.dataCollector.callbackLocationChanged(l)
                // 1000 * 60 * 30 = 1,800,000 ms, i.e. 30 minutes.
                if (locationAccuracy < 1500 && locationTimeAge < 1000 * 60 * 30) {
                    mNetworkRefreshLocationManager.stopLocationRefresh()
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Init only cancels any existing alarm; nothing fires until rescheduleHeartbeat() is called or
     * a screen or heartbeat broadcast arrives.
     */
    init {
        mLastSignalPointTimestamp = PreferenceManager.getDefaultSharedPreferences(mService)
                .getLong("last_signal_point_timestamp", 0)

        //Register for new heartbeat alarms, from senders holding the app's own signature permission only
        mService.registerReceiver(this, IntentFilter(HEARTBEAT_ACTION),
                mService.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)

        //Register for screen on and off messages
        mService.registerReceiver(this, IntentFilter(Intent.ACTION_SCREEN_ON))
        mService.registerReceiver(this, IntentFilter(Intent.ACTION_SCREEN_OFF))

        //Schedule next heartbeat alarm
        val gpsHeartbeatBroadcastIntent = Intent(HEARTBEAT_ACTION)

        //Tag the intent with our package name so that only our receiver acts upon it
        //Context sending this intent is responsible for setting the package name
        gpsHeartbeatBroadcastIntent.putExtra("package_name", mService.packageName)
        // PendingIntent matching ignores extras, so action plus request code 0 identify this
        // alarm. The cancel calls in init, reschedule and shutdown all hit the same one.
        mHeartbeatPendingIntent = PendingIntent.getBroadcast(mService, 0, gpsHeartbeatBroadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        //Allocate location refresh manager
        mNetworkRefreshLocationManager = BralatroLocationManager(mService)
        mNetworkRefreshLocationManager.setListener(this)
        val am = mService.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(mHeartbeatPendingIntent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            val now = System.currentTimeMillis()	//UTC
            // checkNotNull throws on a null action. The outer catch swallows it, so such intents
            // are silently dropped.
            BralatroTools.log(javaClass.name, "onReceive:${checkNotNull(intent.action)}")
            // Screen-off only switches to the screen-off interval, without taking a point.
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                //If the screen has been turned off, reschedule the next heartbeat
                rescheduleHeartbeat()
            } else if (intent.action == Intent.ACTION_SCREEN_ON || intent.action == HEARTBEAT_ACTION) {
                //Only respond to broadcasts from our own package
                val senderPackage = intent.getStringExtra("package_name")
                // Intents without the extra, such as system screen broadcasts and beatOnceNow, are
                // accepted; only a mismatching package is rejected.
                if (senderPackage != null && context.packageName != senderPackage) {
                    BralatroTools.logWarning(this.javaClass.name,
                            "Received " + intent.action + " from foreign package " + senderPackage + ", ignoring")
                    return
                }

                //Always reschedule the next heartbeat
                rescheduleHeartbeat()

                // Rescheduling happens before this check so the alarm chain keeps running while
                // unregistered.
                if (!RegistrationManager.getInstance(mService).isRegistered) {
                    BralatroTools.log(javaClass.name, "Skipping heartbeat, user not registered")
                    return
                }

                //Skip this point if too little of the current interval has elapsed since the last point,
                //unless the intent is the heartbeat alarm itself
                val minDelta: Long = 60000
                // The margin is half the current interval, bounded by withAMaxOf(minDelta). For
                // example, a 600,000 ms interval with a 60,000 ms margin skips screen-on points
                // closer than 540,000 ms.
                val safeInterval = (mCurrentHeartbeatInterval / 2).withAMaxOf(minDelta)
                val differenceBetweenHeartbeats = now - mLastSignalPointTimestamp
                if (differenceBetweenHeartbeats < mCurrentHeartbeatInterval - safeInterval && intent.action != HEARTBEAT_ACTION) {
                    BralatroTools.log(javaClass.name,
                        "Skipping signal point, time between points too short, last point taken @ " +
                                "${BralatroTools.utcToTimestamp(mLastSignalPointTimestamp)} (elapsed ${differenceBetweenHeartbeats} ms" +
                                ", interval ${mCurrentHeartbeatInterval - safeInterval} ms)")
                    return
                }

                //If enabled, trigger a location update
                var performLocationRefresh = false
                // A timeout of 0 or less disables the GPS refresh; doHeartbeat then runs straight
                // away.
                val gpsHeartbeatRefreshDuration = MccServiceSettings.getHeartbeatGpsRefreshTimeout(mService)
                if (gpsHeartbeatRefreshDuration > 0) {
                    pingMccService() //Keep network state updated
                    val lastKnownLocation = mService.location
                    // Refresh when there is no location, accuracy is 100 m or worse, or the fix is
                    // 2 minutes (120,000 ms) or older.
                    performLocationRefresh = lastKnownLocation == null || lastKnownLocation.accuracy >= 100 || System.currentTimeMillis() - lastKnownLocation.time >= 1000 * 60 * 2
                    if (performLocationRefresh) {
                        BralatroTools.log(javaClass.name, "Current location is no good, performing GPS refresh")
                    }
                    if (!BralatroTools.isGpsEnabled(mService)) {
                        performLocationRefresh = false
                    }

                    //If we recently did a location refresh, don't wastefully do another one
                    if (performLocationRefresh && mLastLocationRefreshTimestamp > 0 && SystemClock.elapsedRealtime() - mLastLocationRefreshTimestamp <= MccServiceSettings.getHeartbeatInterval(
                                    mService) + 5000) {
                        // The window is the screen-off interval plus 5 s on elapsedRealtime. For
                        // example, 900,000 ms means no new GPS refresh within 905 s of the last
                        // start.
                        BralatroTools.log(javaClass.name, "Already did a GPS refresh recently, skipping this one")
                        performLocationRefresh = false
                    }
                }
                if (performLocationRefresh) {
                    // Created lazily; an existing manager is stopped first so only one refresh
                    // runs.
                    if (mGpsRefreshLocationManager == null) {
                        mGpsRefreshLocationManager = BralatroLocationManager(mService)
                        mGpsRefreshLocationManager!!.setListener(this)
                    } else {
                        mGpsRefreshLocationManager!!.stopLocationRefresh()
                    }
                    // Stamped when the refresh starts, not when it completes.
                    mLastLocationRefreshTimestamp = SystemClock.elapsedRealtime()
                    // doHeartbeat then runs from locationManagerLocationUpdated (fix under 200 m)
                    // or locationManagerTimedOut.
                    mGpsRefreshLocationManager!!.refreshLocation(gpsHeartbeatRefreshDuration, 1)
                } else {
                    //No GPS refresh necessary, do the heartbeat immediately
                    doHeartbeat()
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Reschedules the heartbeat job based on user settings
     */
    fun rescheduleHeartbeat() {
        val pm = mService.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        if (pm.isScreenOn) {
            rescheduleHeartbeat(MccServiceSettings.getHeartbeatIntervalWhileScreenOn(mService))
        } else {
            rescheduleHeartbeat(MccServiceSettings.getHeartbeatInterval(mService))
        }
    }

    /**
     * Reschedules the heartbeat job
     * @param milliseconds The interval of the heartbeat job, in milliseconds
     */
    private fun rescheduleHeartbeat(milliseconds: Long) {
        try {
            val am = mService.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Cancel before set, so at most one heartbeat alarm is pending.
            am.cancel(mHeartbeatPendingIntent)
            val now = System.currentTimeMillis()
            mCurrentHeartbeatInterval = milliseconds
            // Intervals under 10,000 ms leave the alarm cancelled, but are still stored for the
            // spacing check.
            if (mCurrentHeartbeatInterval >= 10 * 1000) {
                // A wall-clock alarm that wakes the device. set() is inexact from API 19, so
                // delivery may be deferred.
                am.set(AlarmManager.RTC_WAKEUP, now + mCurrentHeartbeatInterval, mHeartbeatPendingIntent)
                val nextAlarmTimestamp = BralatroTools.utcToTimestamp(now + mCurrentHeartbeatInterval)
                BralatroTools.log(javaClass.name, "Scheduling HEARTBEAT_ACTION alarm to fire @ $nextAlarmTimestamp (interval "
                        + mCurrentHeartbeatInterval / 1000 + "s)")
            } else {
                BralatroTools.log(javaClass.name,
                        "Un-scheduling HEARTBEAT_ACTION (interval ${mCurrentHeartbeatInterval / 1000}s)")
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Executes the Heartbeat job
     * I.e. requests the network state from the phone and creates a measurement point
     */
    private fun doHeartbeat() {
        try {
            //If the heartbeat is run when flight mode is enabled, it is considered to be a non successful one.
            //We should not run the heartbeat at all
            val airplaneMode = BralatroTools.isFlightModeEnabled(mService)
            // Returns before the wakelock and the service ping.
            if (airplaneMode) {
                BralatroTools.logWarning(javaClass.name, "Flight mode enabled, skipping heartbeat")
                return
            }

            //Acquire a wakelock for x ms
            if (BralatroTools.checkSelfPermission(mService, Manifest.permission.WAKE_LOCK)
                    == PackageManager.PERMISSION_GRANTED) {
                // acquire(timeout) releases automatically after this many milliseconds; there is
                // no explicit release.
                val wakelockDuration = MccServiceSettings.getHeartbeatWakeupDuration(mService)
                if (wakelockDuration > 0) {
                    val pm = mService.getSystemService(Context.POWER_SERVICE) as PowerManager
                    @Suppress("DEPRECATION")
                    val wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "mcc:heartbeatWakelock")
                    wl.acquire(wakelockDuration)
                }
            }

            // Get the latest network state and scan results from the MCC service
            pingMccService()

            //Only refresh the location and take a point while the screen is on
            val pm = mService.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Read after the wakelock, so a wakelock that woke the screen lets the point proceed.
            @Suppress("DEPRECATION")
            val updateServiceData = pm.isScreenOn
            if (updateServiceData) {
                mNetworkRefreshLocationManager.refreshLocation(MccServiceSettings.LOCATION_REFRESH_DURATION, 2)

                //Wait until the data collector has had time to refresh the state of the phone
                if (MccServiceSettings.getHeartbeatTakeSignalPointEnabled(mService)) {
                    // The 3000 ms delay lets the collector refresh. takeHeartbeatPoint re-checks
                    // the screen because it may turn off meanwhile.
                    Handler(Looper.getMainLooper()).postDelayed({ takeHeartbeatPoint() }, 3000)
                }
            }
        } catch (e: Exception) {
            //Nothing to do here
        }
    }

    /**
     * Takes a heartbeat data point
     */
    private fun takeHeartbeatPoint() {
        try {
            val now = System.currentTimeMillis()
            val screenOn: Boolean
            // isInteractive exists from API 20; older versions fall back to the deprecated
            // isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                val pm = mService.getSystemService(Context.POWER_SERVICE) as PowerManager
                screenOn = pm.isInteractive
            } else {
                val pm = mService.getSystemService(Context.POWER_SERVICE) as PowerManager
                @Suppress("DEPRECATION")
                screenOn = pm.isScreenOn
            }
            if (screenOn) {
                val lastKnownLocation = mService.location
                val locationAccuracyThreshold = MccServiceSettings.getHeartbeatLocationAccuracyThreshold(mService)
                val locationAgeThreshold = MccServiceSettings.getHeartbeatLocationAgeThreshold(mService)
                val cellChangeThreshold = MccServiceSettings.getHeartbeatCellChangeThreshold(mService)
                var shouldRecordMeasurement = true

                //Ignore this heartbeat if the phone's location isn't accurate enough or is too old
                if (locationAccuracyThreshold > 0 || locationAgeThreshold > 0) {
                    // With either threshold enabled, a missing location rejects the point.
                    // Thresholds of 0 disable both checks.
                    if (lastKnownLocation == null) {
                        shouldRecordMeasurement = false
                        BralatroTools.logWarning(javaClass.name,
                                "Heartbeat location invalid, skipping signal point")
                    } else {
                        val age = BralatroTools.currentTimeMillis() - lastKnownLocation.time //Age in milliseconds
                        if (locationAccuracyThreshold > 0 && lastKnownLocation.accuracy > locationAccuracyThreshold) {
                            shouldRecordMeasurement = false
                            BralatroTools.logWarning(javaClass.name, "Heartbeat location inaccurate (${lastKnownLocation.accuracy} > " +
                                        "$locationAccuracyThreshold) , skipping signal point")
                        } else if (locationAgeThreshold > 0 && age > locationAgeThreshold) {
                            shouldRecordMeasurement = false
                            BralatroTools.logWarning(javaClass.name, "Heartbeat location too old ($age > " +
                                        "$locationAgeThreshold) , skipping signal point")
                        }
                    }
                }
                if (shouldRecordMeasurement) {
                    val eventQueue = EventQueue.getInstance(mService)
                    val currentState = mService.currentStateSnapshot

                    //Set the MCC event type (for heartbeat points)
                    currentState.setEventType(9, 24)
                    if (!currentState.isInService) {
                        BralatroTools.log(javaClass.name, "Taking signal point (out of service), last point taken at ${BralatroTools.utcToTimestamp(mLastSignalPointTimestamp)}")
                        // Out-of-service points drop cell location and reset cell tracking. They
                        // are written regardless of cellChangeThreshold.
                        currentState.clearCellLocation()

                        //Write the heartbeat point to the event queue
                        mLastCid = 0
                        mLastCidChangeTimestamp = 0
                        eventQueue.add(mService, currentState)
                        eventQueue.saveQueue(mService)
                    } else {
                        BralatroTools.log(javaClass.name, "Taking signal point, last point taken at ${BralatroTools.utcToTimestamp(mLastSignalPointTimestamp)}")
                        var writePointToQueue = true

                        //Only accept the heartbeat if the CID hasn't changed within the last HEARTBEAT_CELL_CHANGE_THRESHOLD milliseconds
                        //This prevents attributing a lot of locations to one cell
                        if (cellChangeThreshold > 0) {
                            //First check if the cell has changed
                            val cid = currentState.cid
                            // A new CID restarts the acceptance window from now.
                            if (cid != mLastCid) {
                                //If the cell has changed then we will record the timestamp
                                mLastCid = cid
                                mLastCidChangeTimestamp = now
                            }

                            //Check CID last change age
                            val cidChangedAge = now - mLastCidChangeTimestamp
                            // Points are written only within cellChangeThreshold ms of the last
                            // CID change. For example, with 300,000 ms, a cell unchanged for 6
                            // minutes is skipped.
                            if (mLastCidChangeTimestamp > 0 && cidChangedAge > cellChangeThreshold) {
                                BralatroTools.log(javaClass.name, "Last cell change expired, age = $cidChangedAge, skipping point")
                                writePointToQueue = false
                            }
                        }

                        //Write the heartbeat point to the event queue
                        if (writePointToQueue) {
                            eventQueue.add(mService, currentState)
                            eventQueue.saveQueue(mService)
                        }
                    }

                    // Update ViewModel to show new data in app
                    var viewModelObject = HeartbeatLiveDataObject(currentState.uid, mLastSignalPointTimestamp)
                    // postValue may be called off the main thread. The object carries
                    // mLastSignalPointTimestamp before it is updated below.
                    HeartbeatViewModel.latestHeartbeat.postValue(viewModelObject)
                }
                // Updated on every screen-on attempt, even when the location or cell checks
                // skipped the point. apply() writes asynchronously.
                mLastSignalPointTimestamp = now
                PreferenceManager.getDefaultSharedPreferences(mService)
                        .edit()
                        .putLong("last_signal_point_timestamp", mLastSignalPointTimestamp)
                        .apply()
            } else {
                BralatroTools.log(javaClass.name, "Skipping signal point, screen off")
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The GPS manager is nulled so a later onReceive recreates it.
     */
    fun shutdown() {
        try {
            BralatroTools.log(javaClass.name, "Un-scheduling heartbeat alarms")
            val am = mService.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(mHeartbeatPendingIntent)
            if (mGpsRefreshLocationManager != null) {
                mGpsRefreshLocationManager!!.stopLocationRefresh()
                mGpsRefreshLocationManager = null
            }
            mNetworkRefreshLocationManager.stopLocationRefresh()
        } catch (e: Exception) {
            BralatroTools.logException(javaClass.name, e)
        }

        // A separate try ensures unregistering still happens if the cleanup above throws.
        try {
            // One call removes all three filter registrations of this receiver. A second call
            // throws, which is swallowed here.
            mService.unregisterReceiver(this)
        } catch (_: Exception) {
        }
    }

    /**
     * A full ping happens at most every 10 minutes (600,000 ms on elapsedRealtime); otherwise the
     * collector only refreshes. A value of 0 means never pinged.
     */
    private fun pingMccService() {
        //Determine if we need to start the service/update its state
        if (mLastServicePingTime == 0L || SystemClock.elapsedRealtime() - mLastServicePingTime > 10 * 60 * 1000) {
            mLastServicePingTime = SystemClock.elapsedRealtime()
            mService.pingService()
        } else {
            try {
                mService.dataCollector.refresh() //Try to update state
            } catch (_: Exception) {
            }
        }
    }
}
