package com.bralatro.mcc.api.tools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class SdCardTools {
	
	/**
	 * Returns the full path for a given path and filename on the SD card e.g. 
	 * /sdcard/MCC/Downloads/SpeedTestFile001
	 * @param path
	 * @param filename
	 * @param create if true the directory is created when it does not exist
	 * @return full path to path | null (on error)
	 */
	public static final String getAbsolutePath(String path, String filename, boolean create) {
		
		try {
			// A null path means the storage root, and a null filename gives null.
			if (path == null) {
				path = "";
			}
			if (filename == null) {
				return null;
			}
			
			path = path.trim();
			filename = filename.trim();
			
	    	// Only one leading slash is removed, so "//MCC" still starts with "/". For example,
	    	// path " /MCC/Downloads/ " with filename "SpeedTestFile001" gives "<storage
	    	// root>/MCC/Downloads/SpeedTestFile001".
	    	if (filename.startsWith("/")) {
	    		filename = filename.substring(1);
	    	}
	    	if (path.startsWith("/")) {
	    		path = path.substring(1);
	    	}
	    	if (path.endsWith("/")) {
	    		path = path.substring(0, path.length() - 1);
	    	}
			
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				
				File sdDir = Environment.getExternalStorageDirectory();
				File dir = new File(sdDir.getAbsolutePath() + "/" + path);
				
				if (create == true) {
					if (dir.exists() == false) {
						dir.mkdirs();
					}
				}
				File f = new File(dir, filename);
				return f.getAbsolutePath();
			}
		} catch (Exception ex) {
			BralatroTools.logException("SdCardTools.getAbsolutePath",ex);
		}
		// This is also reached when storage is not mounted.
		return null;
	}

	/**
	 * Saves the provided byte[] to a file on the SD card. Overwrites an existing file or creates a new one.
	 * @param<br /><b>path</b>The path to where this file exists or should be created. (Not including the filename). This is appended to the root of the SD card. E.g. "MCC/Logs/"
	 * @param<br /><b>filename</b>The name of the file to write to. If it does not exist it will be created.
	 * @param<br /><b>data</b>Byte[] to be saved
	 * @return absolute path where it was written | null (on error)
	 */
	public static final String saveBytesToFile(String path, String filename, byte[] data) {
		// Passing true creates the directory before the mounted check below.
		String absolutePath = getAbsolutePath(path, filename, true);
		
		if (absolutePath == null || data == null) {
			return null;
		}
		FileOutputStream fos = null;
		File file;
		
		try {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED) == true) {
				try {
					file = new File(absolutePath);
					// Without append mode, an existing file is overwritten.
					fos = new FileOutputStream(file);
					fos.write(data);
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {					
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception ex) {
							// do nothing
						}
					}
				}
			}
		} catch (Exception ex) {
			BralatroTools.logException("SdCardTools.saveBytesToFile",ex);
			return null;
		}
		// A failed write returned null above.
		return absolutePath;
	}

	/**
	 * Reports if a given file exists on the SD card
	 * @param path
	 * @param filename
	 * @return true if file exists
	 * @throws IOException
	 */
	public static final boolean fileExists(String path, String filename) throws IOException {
		try {
			String fn = getAbsolutePath(path, filename, false);
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED) == false) {
				// This is caught just below, so callers get false rather than an IOException. A
				// null filename also ends in false.
				throw new IOException();
			}
			File f = new File(fn);
			boolean e = f.exists();
			return e;
		} catch (Exception ex) {
			BralatroTools.logException("SdCardTools.fileExists",ex);
			return false;
		}
	}
	
	/**
	 * Causes the file to appear as soon as possible
	 * @param context
	 * @param path
	 * @param filename
	 */
	public static final void registerFile(Context context, String path, String filename) {
		try {
			String fn = getAbsolutePath(path, filename, false);
			if (fn == null) {
				return;
			}
			// Delegates to the absolute-path overload.
			registerFile(context, fn);
		} catch (Exception ex) {
			BralatroTools.logException("SdCardTools.registerFile",ex);
		}
	}
	
	/**
	 * Causes the file to appear as soon as possible
	 * @param context
	 * @param absolutePath
	 */
	public static final void registerFile(Context context, String absolutePath) {
		if (absolutePath == null) {
			return;
		}
		try {
			File f = new File(absolutePath);
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
		} catch (Exception ex) {
			BralatroTools.logException("SdCardTools.registerFile",ex);
		}
	}
	
	/**
	 * Get the number of files in a given directory
	 * @param path
	 * @return number of files in a directory | 0 (on exception)
	 */
	public static final int filesInDirectory(String path) {
		int retVal = 0;
		try {
			path = path.trim();
	    	if (path.startsWith("/")) {
	    		path = path.substring(1);
	    	}
			
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				
				File sdDir = Environment.getExternalStorageDirectory();
				File dir = new File(sdDir.getAbsolutePath() + "/" + path);
				if (dir.exists()) {
					// list() counts subdirectories as well as files. A null path ends in 0 through
					// the catch.
					String[] list = dir.list();
					if (list != null) {
						retVal = list.length;
					}
				}					
			}
				
		} catch (Exception ex) {
		}
		return retVal;
	}
	
	/** 
	 * Delete the oldest file in a given directory. Good for pruning the number of files
	 * @param path
	 * @return absolutePath to the deleted file | null (on error)
	 */
	public static final String deleteOldestFileInDirectory(String path) {
		String retVal = null;
		try {
			path = path.trim();
	    	if (path.startsWith("/")) {
	    		path = path.substring(1);
	    	}
	    	
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				
				File sdDir = Environment.getExternalStorageDirectory();
				File dir = new File(sdDir.getAbsolutePath() + "/" + path);
				if (dir.exists()) {
					String[] list = dir.list();
					if (list != null) {
						long oldest = 0;
						String fn = null;
						for (int i=0,n=list.length;i<n;i++) {
							File f = new File(dir, list[i]);
							if (f != null &&
								f.exists() &&
								f.isFile()) {
								// The fn == null test seeds oldest with the first file found. With
								// equal times, the first one listed is kept, and only regular
								// files are considered.
								if (fn == null || f.lastModified() < oldest) {
									oldest = f.lastModified();
									fn = list[i];
								}
							}
						}
						if (fn != null) {
							File f = new File(dir, fn);
							// The path is returned only when the file was removed.
							if (f.delete())
								retVal = f.getAbsolutePath();
						}
					}
				}
			}				
	    	   	
		} catch (Exception ex) {
		}
		return retVal;
	}

	/**
	 * Reads a file from the root of the SD card into a String
	 * @param ctx
	 * @param filename
	 * @return file contents | "" (on error or missing permission)
	 */
	public static final String loadStringFromSdCard(Context ctx, String filename) {
		if (BralatroTools.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			BralatroTools.logWarning("SdCardTools", "Insufficient permissions to read from external storage");
			return "";
		}
		StringBuffer sb = new StringBuffer();
		
		int n;
		char[] buffer;
		// The path is empty, so the file is read from the storage root itself.
		String path = "";
		FileReader fis = null;
		
		File file = null;
		
		try {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED) == true) {
				
				File sdDir = Environment.getExternalStorageDirectory();					
				File dir = new File(sdDir.getAbsolutePath() + "/" + path);
				if (dir.exists()) {
					file = new File(dir, filename);
					if (file.exists()) {

						buffer = new char[8096];
						fis = new FileReader(file);
					
						while((n=fis.read(buffer)) != -1) {
							sb.append(buffer, 0, n);
						}
					}
				}
			}
		} catch (Exception ex) {
			// What was read before the error is not the whole file.
			sb.setLength(0);
		} finally {					
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
					// do nothing
				}
			}
		}
		
		// An empty string is returned for a missing file, a read error and an empty file alike.
		return sb.toString();
	}
	
}
