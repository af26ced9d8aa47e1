package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import android.content.Context;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

/**
 * Downloads a video file once and feeds its progress to each {@link VirtualVideoDownload} added,
 * reporting through its {@link VideoDownloadThreadListener}.
 */
public class VideoDownloadThread extends Thread {

	/**
	 * How much had been downloaded at a point of the download.
	 */
	public static class DownloadProgress {

		/**
		 * Bytes received so far.
		 */
		public long bytes = 0;

		public DownloadProgress() {
		}
	}

	private Context mContext;
	private int mTimeout;
	private String mUrl;
	private VideoDownloadThreadListener mListener;
	private ArrayList<VirtualVideoDownload> mVirtualVideoDownloads = new ArrayList<VirtualVideoDownload>();
	private VideoDownloadTestResult mResults = null;
	private long mTotalDataTransferred = 0;
	private boolean mIsCancelled = false;

	/**
	 * @param timeout milliseconds allowed for the download
	 */
	public VideoDownloadThread(Context context, int timeout, String url, VideoDownloadThreadListener listener) {
		this.mContext = context;
		this.mTimeout = timeout;
		this.mUrl = url;
		this.mListener = listener;
	}

	public void addVirtualVideoDownload(VirtualVideoDownload download) {
		mVirtualVideoDownloads.add(download);
	}

	@Override
	public void run() {
		// TODO(speedtest): GET mUrl within mTimeout, feed the virtual downloads, keep the progress,
		// set mResults and report to mListener.
		BralatroTools.log(getClass().getName(), "Video download not run: " + mUrl);
	}

	public void cancel() {
		mIsCancelled = true;
	}

	/**
	 * @return the result once the download has finished, else null
	 */
	public VideoDownloadTestResult getResults() {
		return mResults;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * @param time milliseconds into the download
	 * @return the progress at that time, or null if none was recorded
	 */
	public DownloadProgress downloadProgressAtTime(long time) {
		// TODO(speedtest): look up the recorded progress.
		return null;
	}

	/**
	 * @return bytes received so far
	 */
	public long getTotalDataTransferred() {
		return mTotalDataTransferred;
	}
}
