package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;

import java.util.ArrayList;

/**
 * Receives the progress of a {@link VideoDownloadThread}, on its thread.
 */
public interface VideoDownloadThreadListener {

	public void videoDownloadThreadStarted(VideoDownloadThread thread, String url);

	/**
	 * @param duration milliseconds from the request to the response
	 */
	public void videoDownloadThreadReceivedResponse(VideoDownloadThread thread, String url, long duration);

	/**
	 * @param size bytes received so far
	 * @param duration milliseconds since the download began
	 */
	public void videoDownloadThreadDownloadProgressUpdated(VideoDownloadThread thread, long size, long duration);

	public void videoDownloadThreadFinished(VideoDownloadThread thread, String resultUrl, int errorCode, long fileSize,
			long fileDuration, ArrayList<TimedDataChunk> chunks, ArrayList<VideoDownloadThread.DownloadProgress> progress);

	public void videoDownloadThreadFinishedWithError(VideoDownloadThread thread, String resultUrl, Throwable t);
}
