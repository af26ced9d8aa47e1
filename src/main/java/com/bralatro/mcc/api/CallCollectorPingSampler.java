/*
 * Measures round-trip latency to one host on a background thread and turns each round of
 * measurements into a call-quality score. run() drives performIcmpPingSample, which repeatedly
 * launches the system ping command, parses its reply times into CallPingSample entries in
 * mPingTimes, and then calls calculateProgress. calculateProgress averages those entries, derives
 * jitter and a MOS value through calculateMos, and passes all three to the listener.
 * performHttpPingSample fills the same list by timing TCP connects to port 80 instead. cancel()
 * can be called from another thread: it clears isRunning and tears down the process and socket
 * that the sampling loop keeps in fields.
 */
package com.bralatro.mcc.api;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

/**
 * Because this extends Thread, start() runs the ICMP loop once, and an instance cannot be started
 * a second time after run() returns.
 */
public class CallCollectorPingSampler extends Thread {
    private Context mContext;

    // Member variables
    private CallCollectorListener mListener;
    /**
     * Volatile so that the false written by cancel() on another thread is seen by the sampling
     * loops, which check it before every round and, in the HTTP variant, before every connect.
     */
    private volatile boolean isRunning = false;
    /**
     * All durations are milliseconds: mPingInterval is the pause between rounds, mStartDelay the
     * wait before the first round, mMaxDuration the whole run, mMaxSampleDuration one round and
     * mInterPingDelay the gap between pings within a round.
     */
    private long mPingInterval = 0;
    private long mStartDelay = 0;
    private long mMaxDuration = 0;
    private long mMaxSampleDuration = 0;
    private long mMaxPings = 0;
    private long mInterPingDelay = 0;
    /**
     * Replaced with a fresh list at the start of each round, so calculateProgress only ever scores
     * the latest round's samples.
     */
    private ArrayList<CallPingSample> mPingTimes;

    // System
    private String mPath;
    /**
     * Kept in a field so cancel() can destroy the running ping, which ends the blocking readLine
     * in the ICMP loop.
     */
    private Process mPingProcess;
    /**
     * Payload size in bytes for each echo request, passed as the ping -s argument.
     */
    private static final int PING_PACKET_SIZE = 32;

    private Socket mSocket;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    private String mHost;

    /**
     * Only stores settings; nothing is measured until start(). path must be a full URL, and only
     * its host is pinged; a malformed URL leaves mHost and mPath null.
     */
    public CallCollectorPingSampler(Context context, long startDelay, long pingInterval, String path, long interPingDelay, long maxPings, long maxSampleDuration, long maxDuration) {
        mPingTimes = new ArrayList<CallPingSample>();

        mSocket = null;

        mStartDelay = startDelay;
        mPingInterval = pingInterval;
        mMaxSampleDuration = maxSampleDuration;
        mMaxDuration = maxDuration;

        mInterPingDelay = interPingDelay;
        mMaxPings = maxPings;
        mContext = context;

        try {
            URL url = new URL(path);
            mHost = url.getHost();
            mPath = url.getPath();
        } catch (Exception ex) {
            // Invalid URL, host and path stay unset
        }
    }

    public void setListener(CallCollectorListener listener) {
        mListener = listener;
    }

    /**
     * The run flag is cleared first so that a loop woken by the interrupt does not start another
     * round. interrupt() cuts short a sleep, while closing the socket or destroying the process
     * unblocks a pending connect or readLine. Each close is wrapped separately so that one failure
     * does not skip the rest.
     */
    public void cancel() {
        isRunning = false;

        this.interrupt();

        // Try to interrupt anything that is running
        try {
            if (mOutputStream != null)
                mOutputStream.close();
        } catch (Exception ex) {
            // Not much we can do here
        }

        try {
            if (mInputStream != null)
                mInputStream.close();
        } catch (Exception ex) {
            // Not much we can do here
        }

        try {
            if (mSocket != null)
                mSocket.close();
        } catch (Exception ex) {
            // Not much we can do here
        }

        try {
            if (mPingProcess != null)
                mPingProcess.destroy();
        } catch (Exception ex) {
            // Not much we can do here
        }
    }

    @Override
    public void run() {
        performIcmpPingSample();
    }

    /**
     * Runs rounds until cancelled or until mMaxDuration has passed since this call, and the start
     * delay counts toward that window. Each round launches one ping process, reads its output to
     * the end, then scores the round and sleeps for mPingInterval. A failure to start the process
     * or to read its output lands in the outer catch and ends the whole run, not just the round.
     */
    public void performIcmpPingSample() {
        try {
            long startTime = SystemClock.elapsedRealtime();
            this.isRunning = true;

            boolean isFirstTime = true;
            // Declared outside the rounds, so only the first two replies of the whole run are
            // discarded and later rounds keep every reply.
            int ignoredSetupPings = 0;
            while (isRunning && ((SystemClock.elapsedRealtime() - startTime) < mMaxDuration)) {
                if (isFirstTime) {
                    try {
                        Thread.sleep(mStartDelay);
                    } catch (Exception ex) {
                        // Not much we can do here
                    }
                    isFirstTime = false;
                }

                mPingTimes = new ArrayList<CallPingSample>();

                // Only sample when wifi is connected or the mobile data
                // connection type is not 0, 1 or 2
                int dataConnectionType = BralatroNetworkTools.getMobileDataConnectionType(mContext);
                // The excluded types are the TelephonyManager constants for unknown, GPRS and
                // EDGE; when wifi is up, the mobile type does not matter. In a skipped round
                // mPingTimes stays empty, so calculateProgress reports nothing.
                boolean slowOrNoMobileData = (dataConnectionType == TelephonyManager.NETWORK_TYPE_UNKNOWN)
                        || (dataConnectionType == TelephonyManager.NETWORK_TYPE_GPRS)
                        || (dataConnectionType == TelephonyManager.NETWORK_TYPE_EDGE);
                if (BralatroNetworkTools.isWifiConnected(mContext) || !slowOrNoMobileData) {

                    Runtime runtime = Runtime.getRuntime();

                    // Seconds are passed as decimals. With mInterPingDelay 1000, mMaxPings 10 and
                    // mMaxSampleDuration 5000, the command is "ping -i 1.0 -c 10 -w 5.0 -s 32
                    // host", so ping itself ends the round after 10 replies or 5 seconds.
                    mPingProcess = runtime.exec("ping -i " + (((double) mInterPingDelay) / 1000.0) + " -c " + mMaxPings +
                            " -w " + (((double) mMaxSampleDuration) / 1000.0) + " -s " + PING_PACKET_SIZE + " " + mHost);

                    if (mPingProcess != null) {

                        final BufferedReader reader = new BufferedReader(
                                new InputStreamReader(mPingProcess.getInputStream()));

                        // The samples' elapsed times count from the latest ping process start; the
                        // outer loop's mMaxDuration window still counts from the first.
                        long sampleStartTime = SystemClock.elapsedRealtime();
                        String line = "";
                        // readLine blocks until ping prints a line and returns null once the
                        // process exits, so the round lasts exactly as long as the ping command.
                        while ((line = reader.readLine()) != null) {
                            long endTime = SystemClock.elapsedRealtime();

                            // A reply line such as "icmp_seq=1 ttl=55 time=23.4 ms" yields "23.4",
                            // which is parsed and stored truncated to 23; lines lacking either
                            // time= or ms are skipped.
                            int pos = line.indexOf("time=");
                            if (pos != -1) {
                                String timeString = line.substring(pos + 5);
                                int mspos = timeString.indexOf("ms");
                                if (mspos > -1) {
                                    timeString = timeString.substring(0, mspos).trim();

                                    try {
                                        double result = Double.parseDouble(timeString.trim());

                                        // Collect a proper ICMP ping
                                        if (ignoredSetupPings < 2) {
                                            ignoredSetupPings++;
                                            BralatroTools.log(getClass().getName(), "MOS Ignoring setup ICMP ping: " + ((int) result) + " ms");
                                        } else {
                                            BralatroTools.log(getClass().getName(), "MOS ICMP Ping performed: " + ((int) result) + " ms");
                                            // A reply under 1 ms truncates to 0 and is later left
                                            // out of the average, because calculateProgress only
                                            // counts positive times.
                                            mPingTimes.add(new CallPingSample((int) (endTime - sampleStartTime), (int) result));
                                        }
                                    } catch (Exception ex) {
                                        // Ignore any problems here
                                    }
                                }
                            }
                        }

                        // The process has ended; this releases it and its streams
                        mPingProcess.destroy();
                    }
                }

                // If we're still running, wait for the next request
                if (isRunning) {
                    calculateProgress();

                    // Wait for next iteration
                    try {
                        BralatroTools.log(getClass().getName(), "MOS ICMP Ping sample finished: sleeping");
                        Thread.sleep(mPingInterval);
                    } catch (Exception ex) {
                        // Not much we can do here
                    }
                }
            }

            if (mPingProcess != null) {
                mPingProcess.destroy();
            }
        } catch (Exception ex) {
            try {
                if (mPingProcess != null) {
                    mPingProcess.destroy();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses the same round structure as the ICMP variant, but each ping is the time taken to open a
     * TCP connection to mHost on port 80, with a 5 second connect timeout. Here the two discarded
     * setup pings reset every round, failed connects after setup are recorded as -1, and an
     * interrupt during the gap between pings ends the method through the outer catch. run() calls
     * only the ICMP variant, so this method executes on whichever thread calls it.
     */
    public void performHttpPingSample() {
        try {
            long startTime = SystemClock.elapsedRealtime();
            this.isRunning = true;

            boolean isFirstTime = true;
            while (isRunning && ((SystemClock.elapsedRealtime() - startTime) < mMaxDuration)) {
                if (isFirstTime) {
                    try {
                        Thread.sleep(mStartDelay);
                    } catch (Exception ex) {
                        // Not much we can do here
                    }
                    isFirstTime = false;
                }

                mPingTimes = new ArrayList<CallPingSample>();

                // Only sample when wifi is connected or the mobile data
                // connection type is not 0, 1 or 2
                int dataConnectionType = BralatroNetworkTools.getMobileDataConnectionType(mContext);
                boolean slowOrNoMobileData = (dataConnectionType == TelephonyManager.NETWORK_TYPE_UNKNOWN) || (dataConnectionType == TelephonyManager.NETWORK_TYPE_GPRS)
                        || (dataConnectionType == TelephonyManager.NETWORK_TYPE_EDGE);
                if (BralatroNetworkTools.isWifiConnected(mContext) || !slowOrNoMobileData) {
                    long pingStartTime = SystemClock.elapsedRealtime();
                    boolean timeToDie = false;
                    int pingCount = 0;
                    int ignoredSetupPings = 0;
                    while (!timeToDie && isRunning) {
                        try {

                            // A new socket is opened for each ping and stored in the field, so
                            // cancel() can close it and abort a pending connect.
                            mSocket = new Socket();

                            long nStartTime = SystemClock.elapsedRealtime();

                            mSocket.connect(new InetSocketAddress(mHost, 80), 5000);

                            long nEndTime = SystemClock.elapsedRealtime();

                            // Only the connect handshake is timed and no HTTP request is sent, so
                            // the value is one TCP round trip plus local setup.
                            int pingTime = (int) (nEndTime - nStartTime);
                            if (ignoredSetupPings < 2) {
                                ignoredSetupPings++;
                                BralatroTools.log(getClass().getName(), "MOS Ignoring setup ping: " + pingTime + " ms");
                            } else {
                                BralatroTools.log(getClass().getName(), "MOS Ping performed: " + pingTime + " ms");
                                // elapsed counts from the run start, so unlike ICMP samples these
                                // values keep growing across rounds.
                                mPingTimes.add(new CallPingSample((int) (nEndTime - startTime), pingTime));

                                pingCount++;
                            }
                        } catch (Exception ex) {
                            if (ignoredSetupPings < 2) {
                                ignoredSetupPings++;
                                BralatroTools.log(getClass().getName(), "MOS Ignored setup ping: " + ex.toString());
                            } else {
                                BralatroTools.log(getClass().getName(), "MOS Ping performed: " + ex.toString());
                                // A failed or timed-out connect after setup is stored as -1.
                                // calculateProgress skips non-positive times, so failures change
                                // neither the average nor the jitter.
                                mPingTimes.add(new CallPingSample((int)(SystemClock.elapsedRealtime() - startTime), -1));
                                pingCount++;
                            }
                        } finally {
                            try {
                                mSocket.close();
                            } catch (Exception ex) {
                                // Not much we can do here
                            }
                        }

                        // Stop after enough pings or when the sample time is up
                        if (pingCount == mMaxPings || ((SystemClock.elapsedRealtime() - pingStartTime) > mMaxSampleDuration)) {
                            // Setup pings do not raise pingCount, so with mMaxPings 10 a round
                            // makes up to 12 attempts, unless mMaxSampleDuration, measured from
                            // the round's first attempt, runs out first.
                            timeToDie = true;
                        } else {
                            // Wait before the next request
                            Thread.sleep(mInterPingDelay);
                        }
                    }
                }

                // If we're still running, wait for the next request
                if (isRunning) {
                    calculateProgress();

                    // Wait for next iteration
                    try {
                        BralatroTools.log(getClass().getName(), "MOS Ping sample finished: sleeping");
                        Thread.sleep(mPingInterval);
                    } catch (Exception ex) {
                        // Not much we can do here
                    }
                }
            }
        } catch (Exception ex) {
            // Ping possibly interrupted
        }
    }

    /**
     * Averages the positive ping times, takes jitter as the mean absolute change between
     * consecutive counted pings, and reports both with their MOS. For example, pings 40, 50, -1,
     * 45 give a total of 135 over 3, so an average of 45, and jitter (10 + 5) / 2 = 7 after
     * integer division; the -1 is skipped, so 45 is compared with 50.
     */
    private void calculateProgress() {
        long avgPing = 0;
        long pingTotal = 0;
        long jitter = 0;
        long jitterTotal = 0;
        // Long.MAX_VALUE marks that no earlier ping exists yet, so the first counted ping adds no
        // jitter.
        long prevPing = Long.MAX_VALUE;
        // Never changed here, so the score carries no loss penalty.
        long packetLoss = 0;

        int pingCount = 0;
        for (int i = 0; i < mPingTimes.size(); i++) {
            CallPingSample sample = mPingTimes.get(i);
            if (sample != null) {
                if (sample.pingTime > 0) {
                    if (prevPing != Long.MAX_VALUE) {
                        jitterTotal += Math.abs((sample.pingTime - prevPing));
                    }

                    pingTotal += sample.pingTime;
                    pingCount++;
                    prevPing = sample.pingTime;
                }
            }
        }

        // If there were any pings collected
        if (pingCount > 0) {
            // With a single ping there is no difference to average, so jitter stays 0.
            if (pingCount > 1) {
                jitter = jitterTotal / (pingCount - 1);
            }

            avgPing = pingTotal / pingCount;

            double mos = calculateMos(avgPing, jitter, packetLoss);
            BralatroTools.log(getClass().getName(), "Avg. Ping " + avgPing + " ms, Jitter " + jitter + " ms, MOS " + mos);

            // Runs on the sampling thread, and only when at least one ping counted; an empty or
            // all-failed round notifies nobody.
            if (mListener != null) {
                mListener.callEventMosScoreCalculated(mos, (int)avgPing, (int)jitter);
            }
        }
    }

    /**
     * Maps latency to an R value, then R to a MOS between 1 and about 4.4. Jitter counts double
     * and 10 ms is added. Below 160 ms of delay R falls by 1 per 40 ms, and above that by 1 per 10
     * ms. For example, an average of 45 and jitter of 7 give a delay of 69, R = 93.2 - 1.725 =
     * 91.475, and a MOS of about 4.37.
     */
    private double calculateMos(long avgPing, long jitter, long packetLoss) {
        double r, mos = 0;

        double delay = avgPing + (2 * jitter) + 10;

        if (delay < 160) {
            r = 93.2 - (delay / 40.0);
        } else {
            r = 93.2 - ((delay - 120) / 10.0);
        }
        r = r - (packetLoss * 2.5);

        // Very long delays drive R negative, for example a delay of 1100 gives -4.8; clamping to 0
        // pins the MOS at its floor of 1.
        if (r < 0) {
            r = 0;
        }

        mos = 1 + (0.035) * r + (.000007) * r * (r - 60) * (100 - r);
        return mos;
    }

    /**
     * elapsed is milliseconds since the round start (ICMP) or the run start (HTTP); pingTime is
     * the round trip in ms, or -1 for a failed HTTP connect.
     */
    private class CallPingSample {
        public int pingTime = 0;
        public int elapsed = 0;

        public CallPingSample(int elapsed, int pingTime) {
            this.elapsed = elapsed;
            this.pingTime = pingTime;
        }

        @Override
        public String toString() {
            // Produces a comma-separated pair such as "1520,45".
            return elapsed + "," + pingTime;
        }
    }
}
