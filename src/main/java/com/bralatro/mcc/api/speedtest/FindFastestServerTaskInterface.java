package com.bralatro.mcc.api.speedtest;

/**
 * Receives the outcome of a {@link FindFastestServerTask}, once, on the main thread.
 */
public interface FindFastestServerTaskInterface {

	/**
	 * @param downloadUrl the fastest server's download URL; may be null when no server was read
	 * @param uploadUrl the same server's upload URL
	 * @param pingUrl the same server's ping URL
	 */
	public void findFastestServerTaskFinished(String downloadUrl, String uploadUrl, String pingUrl);
}
