/*
 * Picks the server with the lowest average round-trip time from a JSON list and passes its
 * download, upload and ping URLs to the parent. doInBackground first sets the result to the first
 * entry and returns at once if the list has one entry. Otherwise it arms a main-looper timeout,
 * then pings each of the first maxServers entries through pingServer. Whichever of onPostExecute
 * and taskTimedOut runs first reports the current best URLs, and mServerSelected stops a second
 * report.
 */
package com.bralatro.mcc.api.speedtest;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AsyncTask that fetches the fastest server to download from
 *
 */
public class FindFastestServerTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Created only when there is more than one server, so it is null on the single-server path;
	 * killTimeout swallows the resulting exception.
	 */
	public Handler mTimeoutHandler;

	/**
	 * Each server gets up to MAX_PINGS successful pings or PING_TEST_DURATION ms of trying,
	 * whichever ends first.
	 */
	private static final int MAX_PINGS = 3;
	/**
	 * Milliseconds after which the timeout reports whatever server is best so far.
	 */
	private static final long TASK_TIMEOUT = 5000;
	private static final long PING_TEST_DURATION = 2000;
	
	private FindFastestServerTaskInterface mParent;
	
	private String mDownloadUrl;
	private String mUploadUrl;
	private String mPingUrl;
	
	private boolean mServerSelected;
	
	private JSONArray mServers;
	/**
	 * Count of entries to test; indices past the array's end make getJSONObject throw, and the
	 * inner catch skips them.
	 */
	private int mMaxServers;

	public FindFastestServerTask(FindFastestServerTaskInterface parent, JSONArray servers, int maxServers) {

		this.mDownloadUrl = null;
		this.mUploadUrl = null;
		this.mPingUrl = null;
		
		this.mServerSelected = false;
		
		this.mParent = parent;
		this.mServers = servers;
		this.mMaxServers = maxServers;

	}

	public void killTimeout() {
		try {
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		} catch (Exception e) { }
	}

	public Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			taskTimedOut();
		}
	};

	/**
	 * Posted to the main looper. cancel(false) lets the current ping finish, but the loops exit at
	 * their next isCancelled check and onPostExecute will not report again.
	 */
	public void taskTimedOut() {
		if (!isCancelled() && !mServerSelected) {
			mServerSelected = true;
			cancel(false);
			synchronized (this) {
				BralatroTools.log(this.getClass().getName(), "Timedout, fastest Server: " + mDownloadUrl);
				mParent.findFastestServerTaskFinished(mDownloadUrl, mUploadUrl, mPingUrl);
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {

		try {
			mServerSelected = false;
			// Stays -1 until a server answers at least once; if none answer, the first entry's
			// URLs remain the result.
			int bestServer = -1;

			// Add this as an initializer - if only one server configured, use it
			JSONObject jsonObject = mServers.getJSONObject(0);
			mPingUrl = jsonObject.optString("ping_url");
			mDownloadUrl = jsonObject.optString("download_url");
			mUploadUrl = jsonObject.optString("upload_url");
			
			// With one server no timer is armed, so onPostExecute reports the first entry
			// directly.
			if (mServers.length() == 1) {
				return null;
			} else {
				// Initialize the timeout timer
				mTimeoutHandler = new Handler(Looper.getMainLooper());
				mTimeoutHandler.postDelayed(mTimeoutRunnable, TASK_TIMEOUT);
			}
			
			long bestServerRTT = -1;
			
			// Loop through the available servers to determine the fastest server
			for (int nServer = 0; nServer < mMaxServers; ++nServer){
				if (isCancelled()){
					break;
				}

				try {
					jsonObject = mServers.getJSONObject(nServer); 

					String hostPath = jsonObject.optString("ping_url");
					
					// optString gives an empty string for a missing key, so an entry without a
					// ping URL is pinged at its download URL.
					if (hostPath.length() == 0) {
						hostPath = jsonObject.optString("download_url");
					}
					
					ArrayList<Long> pingTimes = new ArrayList<Long>();
					long timeSent = SystemClock.elapsedRealtime();
					
					// Failed pings return -1 and are not counted, so an unreachable server is
					// retried until 2000 ms pass.
					while (!isCancelled() 
							&& ((SystemClock.elapsedRealtime()-timeSent) < PING_TEST_DURATION)
							&& (pingTimes.size() < MAX_PINGS)) {
						long rtt = pingServer(hostPath);
						if (rtt != -1) {
							BralatroTools.log(this.getClass().getName(),hostPath + " (" + rtt + " ms)");
							pingTimes.add(rtt);
						}
					}
					
					long averageRtt = -1;
					if (pingTimes.size() > 0) {
						averageRtt = 0;
						for (int nPing = 0; nPing < pingTimes.size(); ++nPing){
							averageRtt += pingTimes.get(nPing);
						}
						// Integer average: 40, 45 and 52 ms give 137 / 3 = 45 ms.
						averageRtt /= pingTimes.size();
					}
					
					// The strict less-than keeps the earlier server on ties.
					if ((averageRtt != -1) && ((bestServer == -1) || (averageRtt < bestServerRTT))) {
						bestServerRTT = averageRtt;
						bestServer = nServer;
						// Under the lock the timeout reports them with, so all three come from one server
						synchronized (this) {
							mPingUrl = jsonObject.optString("ping_url");
							mDownloadUrl = jsonObject.optString("download_url");
							mUploadUrl = jsonObject.optString("upload_url");
						}
					}
				} catch (Exception e) {
					// if for some reason anything fails 
					// just ignore and continue with the other servers.
				}
			}
		} catch (Exception e) {
			// if for some reason anything crashed at the top level just return
			// we'll fallback to whatever we can
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Skipped if the timeout already reported; killTimeout removes the pending timeout so it
		// cannot report a second time.
		if (!isCancelled() && !mServerSelected) {
			mServerSelected = true;
			killTimeout();
			BralatroTools.log(this.getClass().getName(), "Fastest Server: " + mDownloadUrl);
			mParent.findFastestServerTaskFinished(mDownloadUrl, mUploadUrl, mPingUrl);
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		killTimeout();
	}

	/**
	 * Sends a bare HTTP/1.0 GET to port 80 of the URL's host and times from just before the write
	 * until the first read returns, so connection setup is excluded. Returns -1 if connecting or
	 * any IO throws, including the 1000 ms read timeout.
	 */
	private long pingServer(String url) {
		Socket httpSocket = null;
		long rtt = -1;

		InputStream in = null;
		OutputStream out = null;

		try {
			
			String fileName = "";
			String host = "";
			
			// Try getting the host and filename from the URL
			try {
				URL urlURL = new URL(url);	
				host = urlURL.getHost();
				fileName = urlURL.getPath();
			} catch (Exception e) {}
			
			byte[] recvBuffer = new byte[128];
			String request;
			byte[] sendBuffer;

			// If URL parsing failed, host and fileName are still empty strings.
			request = new String("GET " + fileName + " HTTP/1.0\r\n\r\n");
			sendBuffer = request.getBytes();
			
			httpSocket = new Socket(host, 80);
			httpSocket.setSoTimeout(1000);
			
			long sendTime = SystemClock.elapsedRealtime();
			long recvTime = 0;

			out = httpSocket.getOutputStream();
			in = httpSocket.getInputStream();

			if (httpSocket.isConnected()) {
				out.write(sendBuffer);
				out.flush();

				// Reads until the server closes the stream; only the first read's time is kept,
				// and later reads just drain the reply.
				while (in.read(recvBuffer) != -1) {
					if (recvTime == 0) {
						recvTime = SystemClock.elapsedRealtime();
					}
				}

				// With an empty reply, the time the stream ended counts as the answer.
				if (recvTime == 0) {
					recvTime = SystemClock.elapsedRealtime();
				}

				rtt = (recvTime-sendTime);
			}
		} catch (Exception e) {
			// Do nothing
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {}
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {}

			try {
				if (httpSocket != null) {
					httpSocket.close();
				}
			} catch (Exception e) {}
		}

		return rtt;
	}

}
