package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

/**
 * Plays a video of one resolution and bitrate, in simulation, from the bytes of a shared
 * {@link VideoDownloadThread}: it tracks the initial buffering and each rebuffer. Times are in
 * milliseconds into the download.
 */
public class VirtualVideoDownload {

	/**
	 * Playback starts, and resumes after a rebuffer, once this much video is buffered ahead.
	 */
	private static final long MINIMUM_BUFFER = 2000;

	/**
	 * Bits per second.
	 */
	private long mBitrate;

	private volatile boolean mIsRebuffering = true;
	private boolean mIsPlaying = false;
	private long mMinimumBufferTime = 0;
	private int mRebufferCount = 0;
	private long mRebufferingDuration = 0;
	/**
	 * The video played so far, the time it was played up to, and when the running rebuffer began.
	 */
	private long mPlayed = 0;
	private long mLastTime = 0;
	private long mRebufferStart = 0;

	/**
	 * @param resolution the video height in lines, e.g. 720
	 * @param bitrate bits per second
	 */
	public VirtualVideoDownload(int resolution, long bitrate) {
		this.mBitrate = bitrate;
	}

	/**
	 * Plays on to this time of the download, with this many bytes of the clip received. Playing
	 * starts once MINIMUM_BUFFER of video at this bitrate has arrived; it stops to rebuffer when it
	 * catches up with the download and goes on once MINIMUM_BUFFER is buffered again. Once the
	 * download is finished, what it received plays without waiting.
	 */
	synchronized void downloadProgressed(long time, long bytes, boolean finished) {
		long received = bytes * 8000 / mBitrate;
		if (!mIsPlaying) {
			if (received >= MINIMUM_BUFFER || finished) {
				mIsPlaying = true;
				mIsRebuffering = false;
				mMinimumBufferTime = time;
				mLastTime = time;
			}
			return;
		}
		if (!mIsRebuffering) {
			long played = mPlayed + time - mLastTime;
			if (played >= received && !finished) {
				// It ran dry when the played video reached the received video.
				mRebufferStart = mLastTime + received - mPlayed;
				mPlayed = received;
				mIsRebuffering = true;
				mRebufferCount++;
			} else {
				mPlayed = played;
			}
		} else if (received - mPlayed >= MINIMUM_BUFFER || finished) {
			mRebufferingDuration += time - mRebufferStart;
			mIsRebuffering = false;
		}
		mLastTime = time;
	}

	/**
	 * @return true while playback waits for data (also before it first starts)
	 */
	public boolean isRebuffering() {
		return mIsRebuffering;
	}

	/**
	 * @return the time into the download at which enough was buffered to start playing
	 */
	public synchronized long getMinimumBufferTime() {
		return mMinimumBufferTime;
	}

	/**
	 * @return the time into the download at which playback started; playback starts as soon as
	 * the minimum buffer is there, so this is the minimum buffer time
	 */
	public synchronized long getPlayStartTime() {
		return mMinimumBufferTime;
	}

	public synchronized int getRebufferCount() {
		return mRebufferCount;
	}

	/**
	 * @return the total time spent rebuffering after playback started
	 */
	public synchronized long getRebufferingDuration() {
		return mRebufferingDuration;
	}
}
