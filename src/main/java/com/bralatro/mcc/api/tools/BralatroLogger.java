package com.bralatro.mcc.api.tools;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BralatroLogger {
    private static BralatroLogger mInstance;

    private WeakReference<Context> mContext;

    private LogFile mLogFile = null;
    private boolean mLogToConsole = false;
    private boolean mLogToFile = false;
    private String mLogFilenameExtension = ".log";
    private String mLogDirectory = "BralatroLogger/"; // Never start with a '/'. end with a '/'
    /**
     * Computed in int arithmetic. Both defaults (14,400,000 and 432,000,000) fit, but any product
     * above Integer.MAX_VALUE (about 24.8 days in ms) wraps before widening unless a long literal
     * is used.
     */
    private long mLogInterval = 1000 * 60 * 60 * 4; // the method checkLogTimeStamp will start a new log file if the current one is over this age (milliseconds)
    private long mLogMaximumAge = 1000 * 60 * 60 * 24 * 5; // any log file more than this age (milliseconds) will be deleted

    /*
     * Tells us whether or not we can write to external storage and so whether we should
     * continue writes or not.
     */
    private boolean mHasWriteExternalStoragePermissions = true;

    // Hidden constructor as part of the singleton design pattern
    protected BralatroLogger() {
        // Logging to file and to console stays off until the app switches it on
        mLogToFile = false;
        mLogToConsole = false;
    }

    // Return a singleton instance of the class
    public static synchronized BralatroLogger getInstance() {
        // Creation is lazy and, because the method is synchronized, happens once even with
        // concurrent first calls.
        if (mInstance == null)
            mInstance = new BralatroLogger();

        return mInstance;
    }

    /*
     * **************************************************************************************************************
     * Static functions providing access to the singleton methods
     * For convenience
     */
    public static void d(String stringTag, String stringMessage) {
        // Static shortcut for debug level, routed through the singleton.
        BralatroLogger.getInstance().log(stringTag, stringMessage);
    }

    public static void e(String stringTag, String stringMessage) {
        // Static shortcut for error level, routed through the singleton.
        BralatroLogger.getInstance().logError(stringTag, stringMessage);
    }

    // **************************************************************************************************************

    /*
     * return true if there is an SD card available, otherwise false
     */
    public static boolean isSdPresent() {
        try {
            // Only MEDIA_MOUNTED counts; a read-only mount or any exception is treated as no
            // storage.
            return android.os.Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            return false;
        }
    }

    public void setContext(Context context) {
        // Held weakly so the singleton does not keep the context alive. Once it is collected,
        // media scans become no-ops and the per-write permission checks are skipped.
        mContext = new WeakReference<Context>(context);
        if (context != null) {
            // Recorded here so setLogToFile can refuse to enable file logging later; file logging
            // already on is switched off.
            mHasWriteExternalStoragePermissions = BralatroTools.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!mHasWriteExternalStoragePermissions && mLogToFile) {
                // This will protect us during a run where we know we can't write but we've previously set log to file
                mLogToFile = false;
            }
        }
    }

    public void scanFile(String absoluteFilename) {
        try {
            if (mContext != null) {
                Context context = mContext.get();
                if (context != null) {
                    // Broadcasting a media-scanner request makes the file visible to other apps
                    // and USB file browsing; it needs a live context and otherwise does nothing.
                    Uri uri = Uri.fromFile(new File(absoluteFilename));
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(uri);
                    context.sendBroadcast(intent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens or rotates the current log file. Does nothing when a live context lacks write
     * permission or external storage is not mounted. Purging old logs happens only when a rotation
     * creates a new file.
     */
    public void checkLogTimeStamp() {
        // This will protect us during a run where we know we can't write but we've previously set log to file
        if (mContext != null && mContext.get() != null
                && BralatroTools.checkSelfPermission(mContext.get(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // If we have an SD card ...
        if (isSdPresent()) {
            // If we do not have a log file ...
            if (mLogFile == null) {
                try {
                    // Make a path to the external storage location
                    File fileExternalDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
                    // Add the app/company dir
                    File fileDirectory = new File(fileExternalDirectory.getAbsolutePath() + "/" + mLogDirectory);
                    // If the directory does not exist, create it
                    if (!fileDirectory.exists())
                        fileDirectory.mkdirs();

                    // Array to hold files in the dir
                    ArrayList<File> arrayFiles = new ArrayList<File>();

                    // listFiles returns null if the directory could not be read, which is treated
                    // as empty.
                    File[] files = fileDirectory.listFiles();
                    if (files != null) {
                        for (File file : files)
                            arrayFiles.add(file);
                    }

                    // If there are no files in the dir, create one using the system current time as filename
                    if (arrayFiles.isEmpty()) {
                        // With no existing files, a fresh file is named after the current time.
                        long timestamp = BralatroTools.currentTimeMillis();
                        mLogFile = new LogFile(mLogDirectory, timestamp + mLogFilenameExtension, timestamp);
                        scanFile(mLogFile.getFullFilename());
                    } else {
                        // There are some files. Work out the timestamp of the most recent.
                        int sizeArrayFiles = arrayFiles.size();
                        long largestTimeStamp = 0;
                        for (int i = 0; i < sizeArrayFiles; i++) {
                            File file = arrayFiles.get(i);
                            try {
                                long timestamp = parseLogTimestamp(file.getName());
                                // Zero means no timestamp has been seen yet; names that did not
                                // parse (-1) are skipped.
                                if (timestamp > largestTimeStamp) {
                                    largestTimeStamp = timestamp;
                                }
                            } catch (Exception ex) {
                            }
                        }

                        // Use the most recent or use current time if we couldn't work out any timestamps
                        if (largestTimeStamp == 0)
                            largestTimeStamp = System.currentTimeMillis();

                        // If there is an open old version - flush it
                        if (mLogFile != null)
                            mLogFile.flush();

                        // Reopens the newest existing file by its own timestamp, so after a
                        // restart logging resumes in that file. Its creation time is the parsed
                        // value, so its rotation age counts from when it was first named, not from
                        // now.
                        mLogFile = new LogFile(mLogDirectory, largestTimeStamp + mLogFilenameExtension, largestTimeStamp);
                        scanFile(mLogFile.getFullFilename());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    long fileCreationTimestamp = mLogFile.getCreationTime();
                    long timeNow = BralatroTools.currentTimeMillis();
                    // If the current file is older than the interval then create a new log file
                    if (timeNow - fileCreationTimestamp > mLogInterval) {
                        // If there is an open old version - flush it
                        if (mLogFile != null)
                            mLogFile.flush();

                        // New files are named after the current epoch milliseconds, which are 13
                        // digits and so match what parseLogTimestamp keeps.
                        mLogFile = new LogFile(mLogDirectory, timeNow + mLogFilenameExtension, timeNow);
                        scanFile(mLogFile.getFullFilename());

                        // Only run the purge routine when someone starts a new log file
                        purgeOldLogs();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes files in the log directory whose name timestamp is more than mLogMaximumAge old.
     * With the default of five days, that is 432,000,000 ms.
     */
    public void purgeOldLogs() {
        try {
            if (!isSdPresent())
                return;

            // Make a path to the external storage location
            File fileExternalDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Add the app/company dir
            File fileDirectory = new File(fileExternalDirectory.getAbsolutePath() + "/" + mLogDirectory);
            // If the directory does not exist, create it
            if (!fileDirectory.exists())
                fileDirectory.mkdirs();

            // Array to hold files in the dir
            ArrayList<File> arrayFiles = new ArrayList<File>();

            File[] files = fileDirectory.listFiles();
            if (files != null) {
                for (File file : files)
                    arrayFiles.add(file);
            }

            // Delete every file older than the maximum age
            int sizeArrayFiles = arrayFiles.size();
            for (int i = 0; i < sizeArrayFiles; i++) {
                File file = arrayFiles.get(i);
                long timestamp = parseLogTimestamp(file.getName());
                long now = BralatroTools.currentTimeMillis();
                // Skips names that did not parse (-1), so unrelated files in the directory are
                // never aged out.
                if (timestamp > 0)
                    if (now - timestamp > mLogMaximumAge) {
                        String name = file.getAbsolutePath();
                        file.delete();
                        // Scanning the deleted path lets the media store drop its entry for the
                        // file.
                        scanFile(name);
                    }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recovers the millisecond timestamp a log file was named with. ".log" is stripped (always
     * ".log", whatever mLogFilenameExtension holds), then only the last 13 characters are kept,
     * e.g. "x1234567890123.log" gives 1234567890123. A name shorter than 13 characters is parsed
     * whole ("42.log" gives 42). Any name that does not parse returns -1 rather than throwing.
     */
    private long parseLogTimestamp(String filename) {
        try {
            // remove suffix
            if (filename.endsWith(".log")) {
                filename = filename.substring(0, filename.length() - 4); // 4 => ".log".length
            }

            // keep only the trailing 13-digit timestamp
            if (filename.length() >= 13) {
                filename = filename.substring(filename.length() - 13, filename.length()); // 13 => "0123456789abc".length
            }

            return Long.parseLong(filename);
        } catch (Exception ex) {
            return -1;
        }
    }

    public final void appendToLogFile(String tag, String message) {
        try {
            if (mLogToFile) {
                // This will protect us during a run where we know we can't write but we've previously set log to file
                if (mContext != null && mContext.get() != null
                        && BralatroTools.checkSelfPermission(mContext.get(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                if (mLogFile == null)
                    checkLogTimeStamp();
                if (mLogFile != null) {
                    // append returning true triggers a media scan, then a rotation check, so
                    // rotation is evaluated after every successful write.
                    if (mLogFile.append(tag, message, -1)) {
                        scanFile(mLogFile.getFullFilename());
                        checkLogTimeStamp();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /*
     *
     * Begin Public API
     *
     * *******************************************************************************************************************
     */

    public final String getLogDirectory() {
        return mLogDirectory;
    }

    public final void setLogDirectory(String _mLogDirectory) {
        if (_mLogDirectory == null) {
            // A null directory becomes "", which places log files directly in the external storage
            // root, since paths are built as root + "/" + directory.
            _mLogDirectory = "";
        }
        mLogDirectory = _mLogDirectory;
    }

    public final String getLogFilename() {
        // Null until checkLogTimeStamp has opened a file.
        if (mLogFile == null)
            return null;
        return mLogFile.getFullFilename();
    }

    public final boolean getLogToFile() {
        return mLogToFile;
    }

    public final void setLogToFile(boolean logToFile) {
        // Before setContext the flag is still at its default of true, so enabling is allowed until
        // a denial has been recorded.
        if (!mHasWriteExternalStoragePermissions) {
            // This will protect us during a run where we know we can't write but we've previously set log to file.
            logToFile = false;
        }
        mLogToFile = logToFile;
    }

    public final boolean getLogToConsole() {
        return mLogToConsole;
    }

    public final void setLogToConsole(boolean logToConsole) {
        mLogToConsole = logToConsole;
    }

    public final void log(String tag, List<String> message) {
        if (message == null)
            return;

        try {
            if (mLogToConsole) {
                int size = message.size();

                for (int i = 0; i < size; i++) {
                    String line = message.get(i);
                    if (line == null) {
                        line = "null";
                    }
                    Log.d(tag, line);
                }
            }

            if (mLogToFile) {
                if (mLogFile != null) {
                    // This will protect us during a run where we know we can't write but we've previously set log to file
                    if (mContext != null && mContext.get() != null
                            && BralatroTools.checkSelfPermission(mContext.get(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    if (mLogFile == null)
                        checkLogTimeStamp();
                    if (mLogFile != null) {
                        // Level codes passed to append in this class: 0 for log, 1 for errors and
                        // exceptions, 2 for info, 3 for warnings, and -1 from appendToLogFile.
                        if (mLogFile.append(tag, message, 0)) {
                            scanFile(mLogFile.getFullFilename());
                            checkLogTimeStamp();
                        }
                    }
                } else {
                    checkLogTimeStamp();
                    // The file just opened takes this call's lines as well.
                    if (mLogFile != null && mLogFile.append(tag, message, 0))
                        scanFile(mLogFile.getFullFilename());
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void log(String tag, String message) {
        try {
            if (message == null)
                message = "null";

            if (mLogToConsole) {
                Log.d(tag, message);
            }

            if (mLogToFile) {
                // This will protect us during a run where we know we can't write but we've previously set log to file
                if (mContext != null && mContext.get() != null
                        && BralatroTools.checkSelfPermission(mContext.get(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                if (mLogFile == null)
                    checkLogTimeStamp();
                if (mLogFile != null) {
                    if (mLogFile.append(tag, message, 0)) {
                        scanFile(mLogFile.getFullFilename());
                        checkLogTimeStamp();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void logLonger(String tag, String message) {
        int increment = 2000;
        // Splits the message into 2000-character chunks, each logged separately, e.g. 4500
        // characters give 0-2000, 2000-4000 and 4000-4500. message must not be null.
        for (int i = 0; i <= (message.length() - 1) / increment; i++) {
            int start = i * increment;
            int end = (i + 1) * increment;
            end = end > message.length() ? message.length() : end;
            log(tag, message.substring(start, end));
        }
    }

    public final void logError(String tag, String message) {
        try {
            if (message == null)
                message = "null";

            if (mLogToConsole) {
                Log.e(tag, message);
            }

            if (mLogToFile) {
                // This will protect us during a run where we know we can't write but we've previously set log to file
                if (mContext != null && mContext.get() != null
                        && BralatroTools.checkSelfPermission(mContext.get(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                if (mLogFile == null)
                    checkLogTimeStamp();
                if (mLogFile != null) {
                    if (mLogFile.append(tag, message, 1)) {
                        scanFile(mLogFile.getFullFilename());
                        checkLogTimeStamp();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void logError(String tag, ArrayList<String> message) {
        if (message == null)
            return;

        try {
            if (mLogToConsole) {
                int size = message.size();

                for (int i = 0; i < size; i++) {
                    String line = message.get(i);
                    if (line == null) {
                        line = "null";
                    }
                    Log.e(tag, line);
                }
            }

            if (mLogToFile) {
                if (mLogFile == null)
                    checkLogTimeStamp();
                if (mLogFile != null) {
                    if (mLogFile.append(tag, message, 1)) {
                        scanFile(mLogFile.getFullFilename());
                        checkLogTimeStamp();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void logInfo(String tag, String message) {
        try {
            if (message == null)
                message = "null";
            if (mLogToConsole) {
                Log.i(tag, message);
            }

            if (mLogToFile) {

                if (mLogFile == null)
                    checkLogTimeStamp();
                if (mLogFile != null) {
                    if (mLogFile.append(tag, message, 2)) {
                        scanFile(mLogFile.getFullFilename());
                        checkLogTimeStamp();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void logWarning(String tag, String message) {
        try {
            if (message == null)
                message = "null";

            if (mLogToConsole) {
                Log.w(tag, message);
            }

            if (mLogToFile) {

                if (mLogFile == null)
                    checkLogTimeStamp();
                if (mLogFile != null) {
                    if (mLogFile.append(tag, message, 3)) {
                        scanFile(mLogFile.getFullFilename());
                        checkLogTimeStamp();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void logException(String tag, Throwable e) {
        if (e == null)
            return;

        try {
            if (mLogToConsole) {
                Log.e(tag, e.toString());
            }

            // The first line is the throwable's toString, followed by one line per stack frame, so
            // the file gets the same lines the console does.
            ArrayList<String> path = new ArrayList<String>();
            path.add(e.toString());
            StackTraceElement[] elements = e.getStackTrace();
            if (elements != null)
                for (StackTraceElement element : elements) {
                    path.add(element.toString());

                    if (mLogToConsole) {
                        Log.e(tag, element.toString());
                    }
                }

            if (mLogToFile) {
                // This will protect us during a run where we know we can't write but we've previously set log to file
                if (mContext != null && mContext.get() != null
                        && BralatroTools.checkSelfPermission(mContext.get(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                if (mLogFile == null)
                    checkLogTimeStamp();
                if (mLogFile != null) {
                    if (mLogFile.append(tag, path, 1)) {
                        scanFile(mLogFile.getFullFilename());
                        checkLogTimeStamp();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public final String loadLogContents() {
        // Requires a log file to have been opened already.
        return mLogFile.load();
    }

    public final void flush() {
        if (mLogFile != null) {
            // This will protect us during a run where we know we can't write but we've previously set log to file
            if (mContext != null && mContext.get() != null
                    && BralatroTools.checkSelfPermission(mContext.get(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Skipped when a live context lacks write permission, so buffered lines stay unflushed
            // in that case.
            mLogFile.flush();
        }
    }

}
