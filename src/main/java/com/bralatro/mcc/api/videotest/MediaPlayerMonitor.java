/*
 * Measures video playback by listening to Android MediaPlayer callbacks and recording initial
 * buffering time and bytes, total buffering time, rebuffer count and error codes through the
 * inherited PlayerMonitor setters. Calling init opens the initial buffering window and onPrepared
 * closes it. Later BUFFERING_START and BUFFERING_END info events open and close rebuffering
 * windows, and completion or error closes any window still open. All of these go through
 * onBuffering, which keeps its state in mStartBufferingTime and mIsInitialBuffer, so reset is
 * needed before the monitor is reused for another playback.
 */
package com.bralatro.mcc.api.videotest;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.widget.VideoView;

import com.bralatro.mcc.api.tools.BralatroTrafficStats;

import java.lang.reflect.Field;

public class MediaPlayerMonitor extends PlayerMonitor implements
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * True while buffering still counts as initial; it is cleared when the first buffering window
     * closes and set again when buffering restarts at position 0.
     */
    private boolean mIsInitialBuffer = true;
    /**
     * The elapsedRealtime in ms at which the open buffering window began; 0 means no window is
     * open, which is what isBuffering tests.
     */
    private long mStartBufferingTime = 0;
    /**
     * The device-wide received byte count taken when an initial buffering window opens, subtracted
     * at its close to get the bytes downloaded.
     */
    private long mDownloadStartAmount = 0;

    private int[] mVideoResolution = new int[2];
    private int mResolution = 0;

    /**
     * Reads VideoView's private mMediaPlayer field by reflection; returns null if the field is
     * missing, inaccessible or not a MediaPlayer, logging any exception.
     */
    public static final MediaPlayer getMediaPlayer(VideoView videoView) {
        try {
            Field f = videoView.getClass().getDeclaredField("mMediaPlayer");
            f.setAccessible(true);
            Object vp = f.get(videoView);
            if (vp instanceof MediaPlayer) {
                return (MediaPlayer) vp;
            }
        } catch (Exception e) {
            Log.e("MediaPlayerMonitor", e.toString(), e);
        }

        return null;
    }

    @Override
    public void reset() {
        super.reset();
        mIsInitialBuffer = true;
        mStartBufferingTime = 0;
        mDownloadStartAmount = 0;
        mResolution = 0;
    }

    @Override
    public int getResolution() {
        return mResolution;
    }

    @Override
    public void setResolution(int resolutionHeight) {
        mResolution = resolutionHeight;
    }

    public void init() {
        onBuffering(true);
    }

    public void playbackStopped() {
        onBuffering(false);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        logDebug(this.getClass().getName(), "onCompletion");

        playbackStopped();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        logError(this.getClass().getName(), "onError: " + what + " extra=" + extra);

        String errorCode = "videostreamv2_unknown_error";
        String errorReason = "Unknown Error";
        // The extra code is checked before what, so an I/O extra reports a network error even when
        // what is SERVER_DIED.
        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            errorCode = "videostreamv2_network_error";
            errorReason = "Network error";
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            errorCode = "videostreamv2_unsupported_format";
            errorReason = "Unsupported format";
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            errorCode = "videostreamv2_stream_corrupt";
            errorReason = "Stream corrupt";
        } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            errorCode = "videostreamv2_connection_timeout";
            errorReason = "Connection timeout";
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            errorCode = "videostreamv2_server_died";
            errorReason = "Server died";
        } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            errorCode = "videostreamv2_invalid_video";
            errorReason = "Invalid video";
        }

        setErrorCode(errorCode);
        setErrorReason(errorReason);

        playbackStopped();

        // Returning false tells MediaPlayer the error was not handled, so it also calls
        // onCompletion; that second playbackStopped does nothing because the window is already
        // closed.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        logDebug(this.getClass().getName(), "onInfo: " + what + " extra=" + extra);

        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                logInfo(this.getClass().getName(), "MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: " + extra);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                logInfo(this.getClass().getName(), "MediaPlayer.MEDIA_INFO_BUFFERING_START: " + extra);
                if (mp.getCurrentPosition() == 0) {
                    // Playback is still at the start, so this counts as additional initial buffering
                    mIsInitialBuffer = true;
                    logInfo(this.getClass().getName(), "Additional initial buffer");
                }
                onBuffering(true);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                logInfo(this.getClass().getName(), "MediaPlayer.MEDIA_INFO_BUFFERING_END: " + extra);
                onBuffering(false);
                break;
        }

        return false;
    }

    private void onBuffering(boolean isOn) {
        // Record when buffering starts and add its duration to the totals when it ends
        long nowTime = SystemClock.elapsedRealtime();
        // A start while a window is already open, or an end with none open, is ignored. A rebuffer
        // is counted when its window opens, not when it closes.
        if ((mStartBufferingTime == 0) && isOn) {
            logInfo(this.getClass().getName(), "onBuffering:" + isOn);
            if (mIsInitialBuffer) {
                long downloadAmount[] = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
                // Element 0 is replaced by getTotalRxBytes, so the counter covers all received
                // traffic rather than the uid figures.
                downloadAmount[0] = BralatroTrafficStats.getTotalRxBytes();

                mDownloadStartAmount = downloadAmount[0];
                logInfo(this.getClass().getName(), "StartDataCounter (" + android.os.Process.myUid() + "):" + mDownloadStartAmount);
            } else {
                setRebufferCount(getRebufferCount() + 1);
            }

            mStartBufferingTime = nowTime;
        } else if ((mStartBufferingTime > 0) && !isOn) {
            logInfo(this.getClass().getName(), "onBuffering:" + isOn);
            if (mIsInitialBuffer) {
                mIsInitialBuffer = false;
                // Initial time and size are added to their earlier values, so an extra initial
                // buffer at position 0 extends them. A window opening at 10,000 ms and closing at
                // 12,500 ms adds 2,500 ms here and to the total below.
                setInitialBufferingTime(getInitialBufferingTime() + (nowTime - mStartBufferingTime));

                long downloadAmount[] = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
                downloadAmount[0] = BralatroTrafficStats.getTotalRxBytes();

                setInitialBufferSize(getInitialBufferSize() + (downloadAmount[0] - mDownloadStartAmount));

                logInfo(this.getClass().getName(), "EndDataCounter (" + android.os.Process.myUid() + "):" + downloadAmount[0]);

                logInfo(this.getClass().getName(), "Initial Buffer: " + this.getInitialBufferSize() + " bytes in " + this.getInitialBufferingTime() + " ms");
            }
            // Every closed window, initial or not, counts toward total buffering time.
            setTotalBufferingTime(getTotalBufferingTime() + (nowTime - mStartBufferingTime));

            mStartBufferingTime = 0;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparing ends the initial window opened by init; if init was never called, no window is
        // open and this call is ignored.
        onBuffering(false);

        // The width and height feed the log line; getResolution reports the height passed to
        // setResolution instead.
        mVideoResolution[0] = mp.getVideoWidth();
        mVideoResolution[1] = mp.getVideoHeight();

        logInfo(this.getClass().getName(), "onPrepared: " + mVideoResolution[0] + "x" + mVideoResolution[1]);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // At full buffering this only logs the bytes received since the initial window opened and
        // changes no measurement.
        if (percent >= 100) {
            long downloadAmount[] = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
            downloadAmount[0] = BralatroTrafficStats.getTotalRxBytes();

            long finalDataCounter = downloadAmount[0];
            logInfo(this.getClass().getName(), "FinalDataCounter:" + finalDataCounter);
            logInfo(this.getClass().getName(), "onBufferingUpdate: buffer 100% (" + (finalDataCounter - mDownloadStartAmount) + "bytes)");
        }
    }

    public boolean isBuffering() {
        return mStartBufferingTime > 0;
    }
}
