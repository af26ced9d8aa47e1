package com.bralatro.mcc.api;

/**
 * Receives the call quality estimates of a CallCollectorPingSampler.
 */
public interface CallCollectorListener {

	/**
	 * @param mos estimated mean opinion score
	 * @param avgPing average round trip time in ms
	 * @param jitter average jitter in ms
	 */
	void callEventMosScoreCalculated(double mos, int avgPing, int jitter);
}
