/*
 * Measures one HTTP round trip on a background thread for the ping test task. run parses the
 * task's PingTest URL into host, port and path, connects, and sends an HTTP/1.0 GET. It records
 * the time until the first response bytes arrive, then drains the response until the server closes
 * it. Success calls pingThreadComplete and an exception calls pingThreadError; cancel marks the
 * thread and closes its streams and socket, and a thread cancelled from outside reports neither.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import android.os.SystemClock;

import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class PingThread extends Thread {

	private Socket mSocket = null;
	private PingTestTask mTestTask = null;
	private boolean mIsCancelled = false;
	private long mPingTime = 0;

	private OutputStream mOutputStream;

	private InputStream mInputStream;
	
	public PingThread (PingTestTask parent) {
		this.mTestTask = parent;
	}

	public void run() {

		try {
			String host = "";
			int port = 80;
			String path = "";

			// If the URL does not parse, the defaults (empty host and path, port 80) are kept and
			// the connect below decides the outcome.
			try {
				URL url = new URL(((PingTest)mTestTask.getTest()).getUrl());
				host = url.getHost();
				path = url.getPath();
				// getPort returns -1 when the URL names no port, so 80 applies then.
				if (url.getPort() != -1) {
					port = url.getPort();
				}
			} catch (Exception e){}

			byte[] buffer;
			mPingTime = -1;

			int bufferSize = 128;
			buffer = new byte[bufferSize];

			String request = "GET "+path+" HTTP/1.0\r\n\r\n";

			byte[] requestBytes = request.getBytes();

			long startTime = 0;
			long pingTime = 0;

			mSocket = new Socket(host, port);
			// A read that stalls for 5 seconds throws and ends the run through the error path.
			mSocket.setSoTimeout(5000);
			// Timing starts after the connect, so only the request and response exchange is
			// measured.
			startTime = SystemClock.elapsedRealtime(); //start timing the ping

			mOutputStream = mSocket.getOutputStream();
			mInputStream = mSocket.getInputStream();

			if (mSocket.isConnected()) {
				mOutputStream.write(requestBytes);
				mOutputStream.flush();
				pingTime = 0;

				// Reads until the server closes the connection, which HTTP/1.0 does after the
				// response; only the first successful read sets pingTime.
				while (mInputStream.read(buffer) != -1) {

					if (pingTime == 0) {
						pingTime = SystemClock.elapsedRealtime();
					}
				}
				// If the stream ends with no data, the ping is the time until end of stream.
				if (pingTime == 0) {
					pingTime = SystemClock.elapsedRealtime();
				}
				mPingTime = pingTime - startTime;
			}

			Thread.sleep(250);

		} catch (Exception e) {
			// Calling cancel before pingThreadError sets the flag, so the completion report below
			// is skipped and only the error is reported.
			if (!isCancelled()) {
				BralatroTools.logException(getClass().getName(), e);
				cancel();
				mTestTask.pingThreadError(this);
			}
		} finally {
			try {
				if (mOutputStream != null) {
					mOutputStream.close();
				}
			} catch (Exception e) {}

			try {
				if (mInputStream != null) {
					mInputStream.close();
				}
			} catch (Exception e) {}

			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (Exception e) {}
		}

		// Reached on success; calling cancel here also makes any later cancel call return at once.
		if (!isCancelled()) {
			cancel();
			mTestTask.pingThreadComplete(this);
		}
	}

	public boolean isCancelled() {
		return mIsCancelled;
	}

	public void cancel() {
		// Returning early makes repeated calls do nothing.
		if (isCancelled()) {
			return;
		}
		mIsCancelled = true;

		try {
			if (mOutputStream != null) {
				mOutputStream.close();
			}
		} catch (Exception e) {}

		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
		} catch (Exception e) {}

		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (Exception e) {}
	}

	public long getPingTime() {
		return mPingTime;
	}

}
