package com.bralatro.mcc.api.videotest;

import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Base of the video player monitors: holds the playback measurements a monitor collects
 * (buffering times and size, rebuffers, error) and routes its logging to BralatroTools.
 */
public abstract class PlayerMonitor {

    private String mErrorCode = null;
    private String mErrorReason = null;
    private int mRebufferCount = 0;
    private long mInitialBufferingTime = 0;
    private long mInitialBufferSize = 0;
    private long mTotalBufferingTime = 0;

    /**
     * Clears the measurements for a new playback.
     */
    public void reset() {
        mErrorCode = null;
        mErrorReason = null;
        mRebufferCount = 0;
        mInitialBufferingTime = 0;
        mInitialBufferSize = 0;
        mTotalBufferingTime = 0;
    }

    /**
     * Height in pixels of the video being played.
     */
    public abstract int getResolution();

    public abstract void setResolution(int resolutionHeight);

    protected void logDebug(String tag, String message) {
        BralatroTools.log(tag, message);
    }

    protected void logError(String tag, String message) {
        BralatroTools.logError(tag, message);
    }

    protected void logInfo(String tag, String message) {
        BralatroTools.logInfo(tag, message);
    }

    public void setErrorCode(String errorCode) {
        mErrorCode = errorCode;
    }

    public void setErrorReason(String errorReason) {
        mErrorReason = errorReason;
    }

    public int getRebufferCount() {
        return mRebufferCount;
    }

    public void setRebufferCount(int rebufferCount) {
        mRebufferCount = rebufferCount;
    }

    /**
     * Milliseconds spent buffering before playback started.
     */
    public long getInitialBufferingTime() {
        return mInitialBufferingTime;
    }

    public void setInitialBufferingTime(long initialBufferingTime) {
        mInitialBufferingTime = initialBufferingTime;
    }

    /**
     * Bytes received while buffering before playback started.
     */
    public long getInitialBufferSize() {
        return mInitialBufferSize;
    }

    public void setInitialBufferSize(long initialBufferSize) {
        mInitialBufferSize = initialBufferSize;
    }

    /**
     * Milliseconds spent buffering in all, initial buffering and rebuffers.
     */
    public long getTotalBufferingTime() {
        return mTotalBufferingTime;
    }

    public void setTotalBufferingTime(long totalBufferingTime) {
        mTotalBufferingTime = totalBufferingTime;
    }
}
