/*
 * Runs one SMTP send on a background thread and times it for the email test task. run reads the
 * host, port, size, addresses and secure flag from the task's EmailTest, then opens a plain or TLS
 * socket. It sends HELO and times the first reply line as the ping. It then writes optional AUTH
 * LOGIN, the envelope, random Base64 body chunks, the end-of-data dot and QUIT, and waits for a
 * success reply. The EmailTestResult goes to emailThreadComplete, from inside the try on success
 * or after the finally block with an error code on failure; once cancel has set its flag, neither
 * report is sent.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Base64;

import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class EmailThread extends Thread {
	/**
	 * Volatile because cancel, called from another thread, closes it to interrupt a blocked read.
	 */
	private volatile Socket mSocket = null;
	private EmailTestTask mTestTask = null;
	/**
	 * Set by cancel from another thread and checked by the upload loop and by both report points;
	 * once it is set, no result is reported.
	 */
	private volatile boolean mIsCancelled = false;
	/**
	 * run resets this to -1, and it stays -1 when the run fails before the first reply line
	 * arrives; getPingTime exposes it.
	 */
	private long mPingTime = 0;
	/**
	 * Only set after the final reply loop, so a run that fails earlier reports its initial 0.
	 */
	private long mTotalTime = 0;
	private DataOutputStream mOutputStream;
	private DataInputStream mInputStream;

	/**
	 * Raw bytes per body chunk before Base64; the upload loop counts emailSize in these units.
	 */
	public static final int CHUNK_SIZE = 1024;
	
	public EmailThread(EmailTestTask parent) {
		this.mTestTask = parent;
	}

	@SuppressLint("InlinedApi")
	public void run() {

		int errorCode = 0;
		boolean isSendEmailComplete = false;
		String hostName = ((EmailTest)mTestTask.getTest()).getHostName();
		int port = ((EmailTest)mTestTask.getTest()).getPort();
		int emailSize = ((EmailTest)mTestTask.getTest()).getEmailSize();
		String emailAddressFrom = ((EmailTest)mTestTask.getTest()).getEmailAddressFrom();
		String emailAddressTo = ((EmailTest)mTestTask.getTest()).getEmailAddressTo();
		boolean isSecureConnection = ((EmailTest)mTestTask.getTest()).isSecure();

		try {
			mIsCancelled = false;
			mPingTime = -1;
			int chunkSize = CHUNK_SIZE;

			String clientHostName = hostName;
			// One random chunk, filled once and sent repeatedly, makes up the whole body.
			byte[] data = new byte[chunkSize];
			new Random().nextBytes(data);


			long startTime = 0;
			long pingTime = 0;

			// A secure test talks to the server over TLS (SMTPS), so its login is not sent in the clear
			mSocket = isSecureConnection ? SSLSocketFactory.getDefault().createSocket(hostName, port) : new Socket(hostName, port);
			if (isSecureConnection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// The server's certificate must name this host, as for HTTPS
				SSLParameters sslParameters = ((SSLSocket) mSocket).getSSLParameters();
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) mSocket).setSSLParameters(sslParameters);
			}

			// Timing starts after the socket constructor has connected, so connection setup falls
			// outside both the ping and the total time.
			startTime = BralatroTools.currentTimeMillis();

			mOutputStream = new DataOutputStream(mSocket.getOutputStream());
			mInputStream = new DataInputStream(mSocket.getInputStream());
			if (mSocket != null && mSocket.isConnected()) {

				mOutputStream.writeBytes("HELO " + clientHostName + "\r\n");
				mOutputStream.flush();

				BufferedReader br = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"));

				// Either branch ends with pingTime set to now, so the ping is the time from before
				// HELO until readLine returns a line or reports end of stream.
				if (br.readLine() != null) {
					pingTime = BralatroTools.currentTimeMillis();
				} else {
					pingTime = 0;
				}
				if (pingTime == 0) {
					pingTime = BralatroTools.currentTimeMillis();
				}
				mPingTime = pingTime - startTime;
				BralatroTools.log(getClass().getName(), "Email ping time " + mPingTime + "ms");

				// AUTH LOGIN takes the username and password as separate Base64 lines; only secure
				// tests log in.
				if (isSecureConnection) {
					mOutputStream.writeBytes("AUTH LOGIN\r\n");
					String username = ((EmailTest)mTestTask.getTest()).getUsername();
					mOutputStream.writeBytes(BralatroTools.stringToBase64(username) + "\r\n");
					String password = ((EmailTest)mTestTask.getTest()).getPassword();
					mOutputStream.writeBytes(BralatroTools.stringToBase64(password) + "\r\n");
				}

				// Commands are written without reading the replies in between; those replies are
				// read together in the loop below.
				mOutputStream.writeBytes("MAIL FROM:<" + emailAddressFrom + ">\r\n");
				mOutputStream.writeBytes("RCPT TO:<" + emailAddressTo + ">\r\n");

				mOutputStream.writeBytes("DATA\r\n");

				mOutputStream.writeBytes("From: Sender <" + emailAddressFrom + ">\r\n");
				mOutputStream.writeBytes("To:  Receiver <" + emailAddressTo  + ">\r\n");

				int uploadedData = 0;
				// Example: emailSize 2500 sends three chunks (counted at 0, 1024 and 2048), 3072
				// raw bytes, each growing by about a third as CRLF-wrapped Base64. A size of zero
				// or less sends no chunks, and a cancel stops the loop between chunks.
				while (uploadedData < emailSize && !mIsCancelled) {
					if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
						mOutputStream.writeBytes("\r\n"+Base64.encodeToString(data, Base64.CRLF)); //transmit the chunk
					}
					else {
						mOutputStream.writeBytes("\r\n"+Base64.encodeToString(data, Base64.CRLF)); //transmit the chunk
					}
					uploadedData += chunkSize;
				}

				// A line holding only a dot ends the DATA section; QUIT asks the server to close,
				// so the reply loop ends at end of stream at the latest.
				mOutputStream.writeBytes("\r\n.\r\n");
				mOutputStream.writeBytes("QUIT\r\n");
				mOutputStream.flush();

				br = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"));

				// Wait for the server's "Ok" reply or the end of the stream; a 4xx or 5xx reply means
				// the server refused a command (login, sender, recipient or message)
				String line = null;
				while ((line = br.readLine()) != null) {
					if (line.startsWith("4") || line.startsWith("5")) {
						throw new IOException("SMTP server replied " + line);
					}
					// A reply such as "250 Ok: queued" ends the wait; the match is case-sensitive.
					if (line.indexOf("Ok") != -1) {
						break;
					}
				}

				// Total time covers everything from just before HELO to the success reply,
				// including the upload.
				mTotalTime = BralatroTools.currentTimeMillis() - startTime;

				// A cancel during the wait closes the socket and goes through the IOException path
				// instead; this check covers a cancel that came after the reply.
				if (!mIsCancelled) {
					EmailTestResult result = new EmailTestResult();
					result.setHostName(hostName);
					result.setPort(port);
					result.setEmailSize(emailSize);
					result.setIsSecure(isSecureConnection);
					result.setEmailAddressFrom(emailAddressFrom);
					result.setEmailAddressTo(emailAddressTo);
					result.setPingTime(mPingTime);
					result.setTotalTime(mTotalTime);
					result.setErrorCode(0);
					mTestTask.emailThreadComplete(this, result);
				}
			} else {
				errorCode = 4;   //Error attempting to connect
				isSendEmailComplete = true;
			}
		} catch (UnknownHostException e) {
			BralatroTools.logException(getClass().getName(), e);
			errorCode = 1;
			isSendEmailComplete = true;
		} catch (ConnectException e) {
			BralatroTools.logException(getClass().getName(), e);
			errorCode = 4;   //Error attempting to connect
			isSendEmailComplete = true;
		} catch (IOException e) {
			BralatroTools.logException(getClass().getName(), e);
			errorCode = 2;
			isSendEmailComplete = true;
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			errorCode = 3;
			isSendEmailComplete = true;
		} finally {
			// Each close has its own try, so one failing close does not skip the others.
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

		// isSendEmailComplete is set only by failure paths, so this sends the failure result with
		// the code chosen above.
		if (isSendEmailComplete && !mIsCancelled) {
			EmailTestResult result = new EmailTestResult();
			result.setHostName(hostName);
			result.setPort(port);
			result.setEmailSize(emailSize);
			result.setIsSecure(isSecureConnection);
			result.setEmailAddressFrom(emailAddressFrom);
			result.setEmailAddressTo(emailAddressTo);
			result.setPingTime(mPingTime);
			result.setTotalTime(mTotalTime);
			result.setErrorCode(errorCode);
			mTestTask.emailThreadComplete(this, result);
		}
	}

	public long getPingTime() {
		return mPingTime;
	}

	/**
	 * Closing the socket ends a read that waits for the server.
	 */
	public void cancel() {
		// The flag is set before closing, so the failing read that follows is not reported as an
		// error.
		mIsCancelled = true;
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (Exception e) {}
	}
}
