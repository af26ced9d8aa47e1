package com.bralatro.mcc.api.tools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Logs an uncaught exception to logcat and appends its stack trace to a file under external
 * storage, then always hands the exception on to the wrapped handler.
 */
public class BralatroUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mDefaultHandler = null;
	private String mLogDir = "MCC";
	private String mLogFn = "MCC_UncaughtExceptions.log";
	private Context mContext = null;
	
	/**
	 * Any failure here, such as a null logDir or logFn, is swallowed, and fields not yet assigned
	 * keep their defaults. defaultHandler must not be null, as it is called on every exception.
	 */
	public BralatroUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, String logDir, String logFn) {
		mDefaultHandler = defaultHandler;
		try {
			mLogDir = logDir.trim();
			mLogFn = logFn.trim();
			// Tidy up path and filename so they have no slashes at either end	    	
	    	if (mLogFn.startsWith("/")) {
	    		mLogFn = mLogFn.substring(1);
	    	}
	    	if (mLogDir.startsWith("/")) {
	    		mLogDir = mLogDir.substring(1);
	    	}
	    	if (mLogDir.endsWith("/")) {
	    		mLogDir = mLogDir.substring(0, mLogDir.length() - 1);
	    	}
		} catch (Exception e) {} // do nothing
	}
	
	/**
	 * @param context to allow the file to be registered with the media scanner
	 */
	public BralatroUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, String logDir, String logFn, Context context) {
		mDefaultHandler = defaultHandler;
		try {
			mContext = context;
			mLogDir = logDir.trim();
			mLogFn = logFn.trim();
			// Tidy up path and filename so they have no slashes at either end	    	
	    	if (mLogFn.startsWith("/")) {
	    		mLogFn = mLogFn.substring(1);
	    	}
	    	if (mLogDir.startsWith("/")) {
	    		mLogDir = mLogDir.substring(1);
	    	}
	    	if (mLogDir.endsWith("/")) {
	    		mLogDir = mLogDir.substring(0, mLogDir.length() - 1);
	    	}
		} catch (Exception e) {} // do nothing
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Everything sits inside try so that no failure while logging can stop the finally block
		// from passing the exception to mDefaultHandler.
		try {
			ArrayList<String> reportLines = new ArrayList<String>(); 
	        StackTraceElement[] arr = ex.getStackTrace();
	        
	        reportLines.add("--- UncaughtException " + ex.toString() + " -----------------");
	        if (arr != null) {
		        for (StackTraceElement line : arr) { 
		               reportLines.add(line.toString());
		        }
	        }
	        // This is logged before the file write, so a record exists even when storage is
	        // unavailable.
	        Log.e(this.getClass().getName(), "Uncaught Exception", ex);
	        
	        String fn = writeToFile(reportLines, mLogDir, mLogFn);
	        // Without a context, or when writeToFile returned null, the media scan is skipped.
	        if (fn != null && mContext != null) {
				// Let the media scanner know about the file so it shows up in file browsers
				File file = new File(fn);
				Uri uri = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(uri);
				mContext.sendBroadcast(intent);
			}
		} catch (Exception e) {} // do nothing - exception thrown in exception handler, not much we can do here.
		finally {
			// always pass the exception to the previous exception handler
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
	
	/**
	 * Writes an ArrayList<String> to a file on the SD card. The file is appended to if it already exists.
	 * @param<br /><b>strings</b>ArrayList to write to the file, each entry on it's own line.
	 * @param<br /><b>path</b>The path to where this file exists or should be created. (Not including the filename). This is appended to the root of the SD card. E.g. "MCC/Logs/"
	 * @param<br /><b>filename</b>The name of the file to write to. If it does not exist it will be created.
	 * @return absolute path of the file | null (on error)
	 */
	private String writeToFile(ArrayList<String> strings, String path, String filename) {
		FileWriter writer = null;
		String logLineTimeStamp = null;

		try {
			if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				return null;
			}
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				
				// Append external storage path to file path
				File sdDir = Environment.getExternalStorageDirectory();
				File dir = new File(sdDir.getAbsolutePath() + "/" + path);
				// This is built once, so every line of one report shares the same prefix, e.g.
				// "52341 | <UTC time> | at Foo.bar(Foo.java:10)".
				logLineTimeStamp = SystemClock.elapsedRealtime() + " | " + BralatroTools.utcToTimestamp(System.currentTimeMillis()) + " | "; 
				if (dir.exists() == false) {
					dir.mkdirs();
				}
				File file = new File(dir, filename);
				
				try {
					// Append mode lets reports from successive crashes accumulate in one file.
					writer = new FileWriter(file, true);
					int len = strings.size();
					for (int i=0,n=len;i<n;i++) {
						writer.append(logLineTimeStamp + strings.get(i) + "\n");
					}
					writer.flush();
					
				} catch (IOException e) {
					Log.e(this.getClass().getName(), e.toString());
					e.printStackTrace();
				} catch (OutOfMemoryError e) { // just in case the file is huge!
					Log.e(this.getClass().getName(), e.getMessage());
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (Exception e) {
							// do nothing
						}
					}
				}
											
				// This is reached whenever storage is mounted, so the path is returned even if the
				// write above failed.
				try {
					return file.getAbsolutePath();
				} catch (Exception ex) {
					Log.e(this.getClass().getName(), "Error", ex);
					return null;
				}
			}
			else {
				
				Log.w(this.getClass().getName(),"Unable to append to log, no media mounted!");
				return null;
				
			}
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), "Error", ex);
			return null;
		}
	}	

}
