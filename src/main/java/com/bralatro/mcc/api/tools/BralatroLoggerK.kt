/*
 * Sends log messages to Logcat and, when file logging is enabled and storage permission allows,
 * appends them to a timestamp-named file under a directory on external storage. The file is opened
 * lazily by checkLogTimeStamp, which also rotates to a new file after four hours and then purges
 * files older than five days. Each logging method follows the same order: optional console output,
 * a permission gate when a Context is still held, opening a file if none is open, appending, then
 * rescanning and rechecking rotation when append returns true. The open LogFile, the weakly held
 * Context and the permission flag are shared by every method, so setContext should be called
 * before enabling file output.
 */
package com.bralatro.mcc.api.tools

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.util.Log
import java.io.File
import java.lang.ref.WeakReference

/**
 * Holds one open LogFile at a time; every write path, flush and loadLogContents go through that
 * single reference.
 */
class BralatroLoggerK protected constructor() {

    private val mLogFilenameExtension = ".log"
    /**
     * Relative to the external storage root and appended directly after a "/", so the default
     * keeps a trailing separator; assigning null stores an empty string, which puts logs in the
     * storage root itself.
     */
    var logDirectory: String? = "BralatroLogger/"
        set(dir) {
            field = dir ?: ""
        }
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms; a file older than this is replaced on the next
     * checkLogTimeStamp.
     */
    private val mLogInterval: Long = 4 * 60 * 60 * 1000 // Four hours
    /**
     * The multiplication becomes Long at the last factor: 5 × 24 × 60 × 60 = 432,000 as Int, times
     * 1000L gives 432,000,000 ms, with no overflow.
     */
    private val mLogMaximumAge = 5 * 24 * 60 * 60 * 1000.toLong() // Five days
    /**
     * Starts true, so before setContext runs, logToFile accepts true without any permission check.
     */
    private var mHasWriteExternalStoragePermissions = true
    var logToFile: Boolean = false
        set(value) {
            // Any attempt to enable file logging is forced to false while the last permission
            // check failed.
            field = if (!mHasWriteExternalStoragePermissions) false else value
        }
    var logToConsole = false
    private var mLogFile: LogFile? = null
    /**
     * Held weakly so the logger does not keep the Context alive; once it is collected, the
     * per-call permission checks are skipped and writing proceeds.
     */
    private var mContext: WeakReference<Context>? = null

    val logFilename: String?
        get() = mLogFile?.fullFilename

    /**
     * A null Context clears the reference but leaves the previous permission flag unchanged.
     */
    fun setContext(c: Context?) {
        mContext = WeakReference(c)
        if (c != null) {
            mHasWriteExternalStoragePermissions = BralatroTools.checkSelfPermission(
                c,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            // Turns file output off when permission is missing, because the logToFile setter alone
            // only reacts to new assignments.
            if (!mHasWriteExternalStoragePermissions && logToFile) {
                logToFile = false
            }
        }
    }

    /**
     * Broadcasts a media-scanner request for the path so the file (or its removal) becomes visible
     * to other apps; without a live Context nothing is sent, and any failure is only printed.
     */
    fun scanFile(path: String) {
        try {
            val c = mContext?.get()
            if (c != null) {
                val uri = Uri.fromFile(File(path))
                val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                scanFileIntent.data = uri
                c.sendBroadcast(scanFileIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the current log file if none is open, otherwise rotates it when it is too old; does
     * nothing without mounted storage or when a held Context lacks write permission.
     */
    fun checkLogTimeStamp() {
        val c = mContext?.get()
        if (c != null) {
            if (BralatroTools.checkSelfPermission(
                    c, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        if (isSdPresent()) {
            if (mLogFile == null) {
                // No log file opened yet
                try {
                    // Directory listing here uses the same path construction as purgeOldLogs, so
                    // both look at the same folder.
                    val storageDir = Environment.getExternalStorageDirectory().absolutePath
                    val logRoot = File(storageDir).absolutePath + "/" + logDirectory
                    val logDir = File(logRoot)
                    if (!logDir.exists()) {
                        logDir.mkdirs()
                    }
                    val files = ArrayList<File>()
                    val logFiles = logDir.listFiles()
                    if (logFiles != null) {
                        for (file in logFiles) {
                            files.add(file)
                        }
                    }
                    // An empty directory gets a new file named after the current time, e.g. now =
                    // 12345 gives "12345.log".
                    if (files.isEmpty()) {
                        // No log files have been created
                        val now = BralatroTools.currentTimeMillis()
                        mLogFile = LogFile(logDirectory, now.toString() + mLogFilenameExtension, now)
                        val fn = mLogFile!!.fullFilename
                        scanFile(fn)
                    } else {
                        // A logfile has been created previously
                        // Find the most recent
                        var latestTimeStamp: Long = 0
                        // Resumes the newest existing file instead of starting a new one; files
                        // whose names do not parse return -1 and never beat the starting value of
                        // 0.
                        for (logFile in files) {
                            try {
                                val timeStamp = parseLogTimestamp(logFile.name)
                                // Failed parses come back as -1 instead of throwing, and are
                                // skipped here.
                                if (timeStamp > latestTimeStamp) {
                                    latestTimeStamp = timeStamp
                                }
                            } catch (e: Exception) {
                            }
                        }
                        // Reached when no name parsed to a positive number, so a fresh file named
                        // after the current time is used.
                        if (latestTimeStamp == 0L) {
                            // No timestamps could be found
                            latestTimeStamp = System.currentTimeMillis()
                        }
                        if (mLogFile != null) {
                            mLogFile!!.flush()
                        }
                        // Passing the parsed timestamp as the creation time means rotation age is
                        // measured from when that file was first named, not from this call.
                        mLogFile = LogFile(
                            logDirectory, latestTimeStamp.toString() + mLogFilenameExtension,
                            latestTimeStamp
                        )
                        val fn = mLogFile!!.fullFilename
                        scanFile(fn)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // We have created a log file previously
                // Check its age
                try {
                    val creationTime = mLogFile!!.creationTime
                    val currentTime = BralatroTools.currentTimeMillis()
                    // Example: creationTime 0 and currentTime 14,400,001 exceed the interval by 1
                    // ms, so a new file "14400001.log" is opened; at exactly 14,400,000 nothing
                    // changes.
                    if ((currentTime - creationTime) > mLogInterval) {
                        // The time interval is longer than the logging interval
                        if (mLogFile != null) {
                            // Flush and reset the logfile
                            mLogFile!!.flush()
                        }
                        mLogFile = LogFile(
                            logDirectory,
                            currentTime.toString() + mLogFilenameExtension, currentTime
                        )
                        val fullFilename = mLogFile!!.fullFilename
                        scanFile(fullFilename)
                        // Old files are only purged at rotation, not when the first file is
                        // opened.
                        purgeOldLogs()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Searches the log directory for outdated log files and removes them from the file
     * system.
     */
    fun purgeOldLogs() {
        try {
            if (isSdPresent()) {
                val storageDir = Environment.getExternalStorageDirectory().absolutePath
                val logRoot = File(storageDir).absolutePath + "/" + logDirectory
                val logDir = File(logRoot)
                if (!logDir.exists()) {
                    logDir.mkdirs()
                }
                val files = ArrayList<File>()
                val logFiles = logDir.listFiles()
                if (logFiles != null) {
                    for (file in logFiles) {
                        files.add(file)
                    }
                }
                // Deletes a file only when its name yields a positive timestamp more than
                // 432,000,000 ms before now; names that fail to parse return -1 and are kept.
                for (i in files.indices) {
                    val f = files[i]
                    val timeStamp = parseLogTimestamp(f.name)
                    val now = BralatroTools.currentTimeMillis()
                    if (timeStamp > 0) {
                        if (now - timeStamp > mLogMaximumAge) {
                            val absolutePath = f.absolutePath
                            f.delete()
                            // Scans the path after deletion so the media index drops the file too.
                            scanFile(absolutePath)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Strips a ".log" suffix, keeps at most the last 13 characters and parses them. Example:
     * "abc0000000012345.log" becomes "abc0000000012345", then "0000000012345", giving 12345;
     * "42.log" gives 42; "notes.txt" fails to parse and gives -1.
     */
    private fun parseLogTimestamp(fn: String): Long {
        var fn = fn
        try {
            if (fn.endsWith(".log")) {
                fn = fn.substring(0, fn.length - 4)
            }
            if (fn.length >= 13) {
                fn = fn.substring(fn.length - 13, fn.length)
            }
            return fn.toLong()
        } catch (e: Exception) {
            return -1
        }
    }

    /**
     * Writes with an empty tag and -1 as the level argument, unlike the tagged logging methods; it
     * returns early unless logToFile is set.
     */
    fun appendToLogFile(message: String, fn: String) {
        try {
            if (!logToFile) {
                return
            }
            val c = mContext?.get()
            if (c != null) {
                if (BralatroTools.checkSelfPermission(
                        c, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
            }
            if (mLogFile == null) {
                // No opened log file
                checkLogTimeStamp()
            }
            if (mLogFile != null) {
                // There is an open log file
                if (mLogFile!!.append("", message, -1)) {
                    val fullFilename = mLogFile!!.fullFilename
                    scanFile(fullFilename)
                    checkLogTimeStamp()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A null list is ignored entirely; null entries are printed to the console as "null".
     */
    fun log(tag: String, messages: List<String?>?) {
        if (messages == null) {
            return
        }
        try {
            if (logToConsole) {
                for (i in messages.indices) {
                    Log.d(tag, messages[i] ?: "null")
                }
            }
            if (logToFile) {
                // The permission gate sits only on this branch, when a file is already open.
                if (mLogFile != null) {
                    // There is an open log file
                    val c = mContext?.get()
                    if (c != null) {
                        if (BralatroTools.checkSelfPermission(
                                c, Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Returning here drops the file write, but console output above has
                            // already happened.
                            return
                        }
                    }
                    if (mLogFile == null) {
                        // No opened log file
                        checkLogTimeStamp()
                    }
                    if (mLogFile != null) {
                        if (mLogFile!!.append(tag, messages, 0)) {
                            val fullFilename = mLogFile!!.fullFilename
                            scanFile(fullFilename)
                            checkLogTimeStamp()
                        }
                    }
                } else {
                    checkLogTimeStamp()
                    // The file just opened takes this call's messages as well.
                    if (mLogFile != null && mLogFile!!.append(tag, messages, 0)) {
                        scanFile(mLogFile!!.fullFilename)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A null message is logged as the text "null" both to the console and to the file.
     */
    fun log(tag: String, message: String?) {
        try {
            var message = message
            if (message == null) {
                message = "null"
            }
            if (logToConsole) {
                Log.d(tag, message)
            }
            if (logToFile) {
                val c = mContext?.get()
                if (c != null) {
                    if (BralatroTools.checkSelfPermission(
                            c, Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return
                    }
                }
                if (mLogFile == null) {
                    // No opened log file
                    checkLogTimeStamp()
                }
                if (mLogFile != null) {
                    // There is an open log file
                    if (mLogFile!!.append(tag, message, 0)) {
                        val fullFilename = mLogFile!!.fullFilename
                        scanFile(fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Uses Log.e and passes 1 as the level argument to append, the same value logException and the
     * list form of logError pass.
     */
    fun logError(tag: String, message: String?) {
        try {
            var message = message
            if (message == null) {
                message = "null"
            }
            if (logToConsole) {
                Log.e(tag, message)
            }
            if (logToFile) {
                val c = mContext?.get()
                if (c != null) {
                    if (BralatroTools.checkSelfPermission(
                            c, Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return
                    }
                }
                if (mLogFile == null) {
                    // No opened log file
                    checkLogTimeStamp()
                }
                if (mLogFile != null) {
                    // There is an open log file
                    if (mLogFile!!.append(tag, message, 1)) {
                        val fullFilename = mLogFile!!.fullFilename
                        scanFile(fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Goes straight from console output to opening or appending the file, with no permission check
     * before the write.
     */
    fun logError(tag: String, messages: ArrayList<String?>?) {
        if (messages == null) {
            return
        }
        try {
            if (logToConsole) {
                for (i in messages.indices) {
                    Log.e(tag, messages[i] ?: "null")
                }
            }
            if (logToFile) {
                if (mLogFile == null) {
                    // No opened log file
                    checkLogTimeStamp()
                }
                if (mLogFile != null) {
                    // There is an open log file
                    if (mLogFile!!.append(tag, messages, 1)) {
                        val fullFilename = mLogFile!!.fullFilename
                        scanFile(fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Passes 2 as the level argument; like logWarning, it has no permission gate before writing.
     */
    fun logInfo(tag: String, message: String?) {
        try {
            var message = message
            if (message == null) {
                message = "null"
            }
            if (logToConsole) {
                Log.i(tag, message)
            }
            if (logToFile) {
                if (mLogFile == null) {
                    // No opened log file
                    checkLogTimeStamp()
                }
                if (mLogFile != null) {
                    // There is an open log file
                    if (mLogFile!!.append(tag, message, 2)) {
                        val fullFilename = mLogFile!!.fullFilename
                        scanFile(fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Passes 3 as the level argument to append.
     */
    fun logWarning(tag: String, message: String?) {
        try {
            var message = message
            if (message == null) {
                message = "null"
            }
            if (logToConsole) {
                Log.w(tag, message)
            }
            if (logToFile) {
                if (mLogFile == null) {
                    // No opened log file
                    checkLogTimeStamp()
                }
                if (mLogFile != null) {
                    // There is an open log file
                    if (mLogFile!!.append(tag, message, 3)) {
                        val fullFilename = mLogFile!!.fullFilename
                        scanFile(fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Builds the file entry as the exception's toString followed by one line per stack frame, and
     * prints each line with Log.e when console logging is on; a null Throwable does nothing.
     */
    fun logException(tag: String, e: Throwable?) {
        if (e == null) {
            return
        }
        try {
            if (logToConsole) {
                Log.e(tag, e.toString())
            }
            val messages = ArrayList<String?>()
            messages.add(e.toString())
            val stackTraceElements = e.stackTrace
            if (stackTraceElements != null) {
                for (sElement in stackTraceElements) {
                    messages.add(sElement.toString())
                    if (logToConsole) {
                        Log.e(tag, sElement.toString())
                    }
                }
            }
            if (logToFile) {
                val c = mContext?.get()
                if (c != null) {
                    if (BralatroTools.checkSelfPermission(
                            c, Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return
                    }
                }
                if (mLogFile == null) {
                    // No opened log file
                    checkLogTimeStamp()
                }
                if (mLogFile != null) {
                    // There is an open log file
                    if (mLogFile!!.append(tag, messages, 1)) {
                        val fullFilename = mLogFile!!.fullFilename
                        scanFile(fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Requires an open log file; if nothing has opened one yet, the !! throws
     * NullPointerException.
     */
    fun loadLogContents(): String {
        return mLogFile!!.load()
    }

    /**
     * Does nothing when no file is open or when a held Context lacks write permission.
     */
    fun flush() {
        if (mLogFile != null) {
            val c = mContext?.get()
            if (c != null) {
                if (BralatroTools.checkSelfPermission(
                        c, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
            }
            mLogFile!!.flush()
        }
    }

    companion object {

        /**
         * Created lazily by getInstance and shared by every caller of the log extension.
         */
        private var mInstance: BralatroLogger? = null

        /**
         * Uses the receiver's toString as the tag, so any object can log under its own
         * description.
         */
        fun Any.log(message: String) = getInstance().log(this.toString(), message)

        /**
         * Synchronized so concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstance(): BralatroLogger {
            if (mInstance == null) {
                mInstance = BralatroLogger()
            }
            return mInstance as BralatroLogger
        }

        /**
         * True only when the external storage state equals MEDIA_MOUNTED; any exception while
         * reading the state counts as not present.
         */
        fun isSdPresent(): Boolean {
            return try {
                Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
            } catch (e: Exception) {
                false
            }
        }
    }
}
