package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import android.content.Context;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a video file once and feeds its progress to each {@link VirtualVideoDownload} added,
 * reporting through its {@link VideoDownloadThreadListener}. The download ends with the file, or
 * when its time is up; times are milliseconds since the request was sent.
 */
public class VideoDownloadThread extends Thread {

	/**
	 * Milliseconds between recorded progress points.
	 */
	private static final long PROGRESS_INTERVAL = 100;
	private static final int BUFFER_SIZE = 16 * 1024;

	/**
	 * How much had been downloaded at a point of the download.
	 */
	public static class DownloadProgress {

		/**
		 * Bytes received so far.
		 */
		public long bytes = 0;
		/**
		 * Milliseconds into the download.
		 */
		public long time = 0;

		public DownloadProgress() {
		}
	}

	private int mTimeout;
	private String mUrl;
	private VideoDownloadThreadListener mListener;
	private ArrayList<VirtualVideoDownload> mVirtualVideoDownloads = new ArrayList<VirtualVideoDownload>();
	private volatile VideoDownloadTestResult mResults = null;
	private volatile long mTotalDataTransferred = 0;
	private volatile boolean mIsCancelled = false;
	private final ArrayList<DownloadProgress> mProgress = new ArrayList<DownloadProgress>();
	private volatile HttpURLConnection mConnection;

	/**
	 * @param timeout milliseconds allowed for the download
	 */
	public VideoDownloadThread(Context context, int timeout, String url, VideoDownloadThreadListener listener) {
		this.mTimeout = timeout;
		this.mUrl = url;
		this.mListener = listener;
	}

	public void addVirtualVideoDownload(VirtualVideoDownload download) {
		mVirtualVideoDownloads.add(download);
	}

	/**
	 * GETs the URL, recording the progress every PROGRESS_INTERVAL and at the end, feeding each
	 * point to the virtual downloads and then to the listener. A cancelled download reports nothing.
	 */
	@Override
	public void run() {
		long start = System.nanoTime();
		VideoDownloadTestResult result = new VideoDownloadTestResult();
		result.setUrl(mUrl);
		mListener.videoDownloadThreadStarted(this, mUrl);
		try {
			mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
			if (mIsCancelled) {
				return;
			}
			mConnection.setConnectTimeout(mTimeout);
			mConnection.setReadTimeout(mTimeout);
			mConnection.setUseCaches(false);
			int status = mConnection.getResponseCode();
			long responseTime = millisSince(start);
			if (status == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new FileNotFoundException(mUrl);
			} else if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " from " + mUrl);
			}
			result.setPingTime(responseTime);
			mListener.videoDownloadThreadReceivedResponse(this, mUrl, responseTime);

			InputStream in = mConnection.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			long lastProgress = -PROGRESS_INTERVAL;
			long time = responseTime;
			int n;
			while (!mIsCancelled && time < mTimeout && (n = in.read(buffer)) != -1) {
				mTotalDataTransferred += n;
				time = millisSince(start);
				if (time - lastProgress >= PROGRESS_INTERVAL) {
					lastProgress = time;
					progress(time, false);
				}
			}
			in.close();
			if (mIsCancelled) {
				return;
			}
			time = millisSince(start);
			progress(time, true);

			result.setSize(mTotalDataTransferred);
			result.setDuration(time);
			speeds(result);
			mResults = result;
			mListener.videoDownloadThreadFinished(this, mUrl, 0, mTotalDataTransferred, time, new ArrayList<TimedDataChunk>(), mProgress);
		} catch (Exception e) {
			if (!mIsCancelled) {
				BralatroTools.logException(getClass().getName(), e);
				result.setErrorCode(TestTask.errorCode(e));
				mResults = result;
				mListener.videoDownloadThreadFinishedWithError(this, mUrl, e);
			}
		} finally {
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
	}

	private static long millisSince(long startNanos) {
		return (System.nanoTime() - startNanos) / 1000000L;
	}

	/**
	 * Records the bytes received by this time and hands them on.
	 * @param finished true once no more bytes will come
	 */
	private void progress(long time, boolean finished) {
		DownloadProgress progress = new DownloadProgress();
		progress.bytes = mTotalDataTransferred;
		progress.time = time;
		synchronized (mProgress) {
			mProgress.add(progress);
		}
		for (VirtualVideoDownload download : mVirtualVideoDownloads) {
			download.downloadProgressed(time, progress.bytes, finished);
		}
		mListener.videoDownloadThreadDownloadProgressUpdated(this, progress.bytes, time);
	}

	/**
	 * The average speed over the whole download, and the lowest and highest between progress
	 * points, in bytes per second.
	 */
	private void speeds(VideoDownloadTestResult result) {
		long average = result.getSize() * 1000 / Math.max(1, result.getDuration());
		long min = -1;
		long max = 0;
		for (int i = 1; i < mProgress.size(); i++) {
			DownloadProgress from = mProgress.get(i - 1);
			DownloadProgress to = mProgress.get(i);
			if (to.time > from.time) {
				long speed = (to.bytes - from.bytes) * 1000 / (to.time - from.time);
				min = min < 0 ? speed : Math.min(min, speed);
				max = Math.max(max, speed);
			}
		}
		result.setAvgSpeed(average);
		result.setMinSpeed(min < 0 ? average : min);
		result.setMaxSpeed(Math.max(max, average));
	}

	public void cancel() {
		mIsCancelled = true;
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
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
		DownloadProgress found = null;
		synchronized (mProgress) {
			for (DownloadProgress progress : mProgress) {
				if (progress.time > time) {
					break;
				}
				found = progress;
			}
		}
		return found;
	}

	/**
	 * @return bytes received so far
	 */
	public long getTotalDataTransferred() {
		return mTotalDataTransferred;
	}
}
