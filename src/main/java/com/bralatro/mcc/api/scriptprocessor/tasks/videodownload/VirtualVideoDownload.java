package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

/**
 * Plays a video of one resolution and bitrate, in simulation, from the bytes of a shared
 * {@link VideoDownloadThread}: it tracks the initial buffering and each rebuffer. Times are in
 * milliseconds.
 */
public class VirtualVideoDownload {

	private int mResolution;
	/**
	 * Bits per second.
	 */
	private long mBitrate;

	private boolean mIsRebuffering = true;
	private long mMinimumBufferTime = 0;
	private long mPlayStartTime = 0;
	private int mRebufferCount = 0;
	private long mRebufferingDuration = 0;

	/**
	 * @param resolution the video height in lines, e.g. 720
	 * @param bitrate bits per second
	 */
	public VirtualVideoDownload(int resolution, long bitrate) {
		this.mResolution = resolution;
		this.mBitrate = bitrate;
		// TODO(speedtest): follow the download's progress, playing once enough is buffered and
		// counting each rebuffer.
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
	public long getMinimumBufferTime() {
		return mMinimumBufferTime;
	}

	/**
	 * @return the time into the download at which playback started
	 */
	public long getPlayStartTime() {
		return mPlayStartTime;
	}

	public int getRebufferCount() {
		return mRebufferCount;
	}

	/**
	 * @return the total time spent rebuffering after playback started
	 */
	public long getRebufferingDuration() {
		return mRebufferingDuration;
	}
}
