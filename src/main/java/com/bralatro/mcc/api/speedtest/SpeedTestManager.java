package com.bralatro.mcc.api.speedtest;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a speed test (setup, ping, download, upload) and reports each stage to its
 * {@link SpeedTestManagerListener}. The stages run on a worker thread and are timed there; the
 * listener is called on the main thread, in order, and not at all once the test is stopped.
 */
public class SpeedTestManager {

	/**
	 * The error code names reported for each stage, indexed by the stage result's error code:
	 * [0] no error, [5] the stage never ran. The same table as {@link TestTask#ERROR_CODES}.
	 */
	public static final String[] ERROR_CODES = TestTask.ERROR_CODES;

	/**
	 * At most this many pings are timed within the ping stage's duration.
	 */
	private static final int MAX_PINGS = 10;
	/**
	 * Connections used at once by a multithreaded download or upload.
	 */
	private static final int CONNECTIONS = 3;
	/**
	 * Servers pinged at most when choosing the fastest.
	 */
	private static final int MAX_SERVERS = 5;
	private static final int TIMEOUT = 10000;
	private static final int BUFFER_SIZE = 64 * 1024;

	private MccService mService;
	private SpeedTestManagerListener mListener;
	private volatile boolean mIsRunning = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SpeedTestRun mRun = null;

	/**
	 * @param service the bound service; may be null when it is not bound yet
	 * @param listener receives the stages
	 */
	public SpeedTestManager(MccService service, SpeedTestManagerListener listener) {
		this.mService = service;
		this.mListener = listener;
	}

	public boolean isSpeedTestRunning() {
		return mIsRunning;
	}

	/**
	 * Starts the test unless one is running.
	 * @param duration the length of each transfer stage in milliseconds
	 * @param multithreaded true to use several connections at once
	 * @param pingDuration the length of the ping stage in milliseconds
	 * @param downloadUrl the file to download
	 * @param uploadUrl where to post the upload
	 * @param pingUrl the file fetched to time the round trip
	 */
	public synchronized void startSpeedTest(int duration, boolean multithreaded, int pingDuration, String downloadUrl, String uploadUrl, String pingUrl) {
		if (mIsRunning) {
			return;
		}
		mIsRunning = true;
		mRun = new SpeedTestRun(duration, multithreaded ? CONNECTIONS : 1, pingDuration, downloadUrl, uploadUrl, pingUrl);
		mRun.start();
	}

	/**
	 * Stops the running stage; the listener hears nothing more of this test.
	 */
	public synchronized void stopSpeedTest() {
		mIsRunning = false;
		if (mRun != null) {
			mRun.cancel();
		}
	}

	private static double elapsedMillis(long startNanos) {
		return (System.nanoTime() - startNanos) / 1000000d;
	}

	/**
	 * One test, on its own thread.
	 */
	private class SpeedTestRun extends Thread {

		private final int mDuration;
		private final int mConnections;
		private final int mPingDuration;
		private String mDownloadUrl;
		private String mUploadUrl;
		private String mPingUrl;
		private volatile boolean mIsCancelled = false;
		private final ArrayList<HttpURLConnection> mOpenConnections = new ArrayList<HttpURLConnection>();

		SpeedTestRun(int duration, int connections, int pingDuration, String downloadUrl, String uploadUrl, String pingUrl) {
			this.mDuration = duration;
			this.mConnections = connections;
			this.mPingDuration = pingDuration;
			this.mDownloadUrl = downloadUrl;
			this.mUploadUrl = uploadUrl;
			this.mPingUrl = pingUrl;
		}

		void cancel() {
			mIsCancelled = true;
			interrupt();
			synchronized (mOpenConnections) {
				for (HttpURLConnection connection : mOpenConnections) {
					connection.disconnect();
				}
			}
		}

		/**
		 * Calls the listener on the main thread, unless the test has been stopped by then.
		 */
		private void report(final Runnable call, final boolean last) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mIsCancelled) {
						if (last) {
							mIsRunning = false;
						}
						call.run();
					}
				}
			});
		}

		private void fail(final TestResult result, final Exception e) {
			BralatroTools.logException(SpeedTestManager.class.getName(), e);
			result.setErrorCode(TestTask.errorCode(e));
			report(new Runnable() {
				@Override
				public void run() {
					mListener.testError(result, "Speed test failed: " + e);
				}
			}, true);
		}

		@Override
		public void run() {
			final long startTime = System.currentTimeMillis();
			final String setupUrl = mDownloadUrl;
			report(new Runnable() {
				@Override
				public void run() {
					mListener.setupStarted(setupUrl);
				}
			}, false);
			TestResult stage = new PingTestResult();
			try {
				chooseServer();
				final String serverLabel = host(mDownloadUrl);
				report(new Runnable() {
					@Override
					public void run() {
						mListener.setupFinished(setupUrl, serverLabel, mDownloadUrl, mUploadUrl, mPingUrl, mPingUrl);
					}
				}, false);

				final double[] ping = ping();
				stage = new DownloadTestResult();
				final SpeedTestStats download = transfer(false, mDownloadUrl, 0);
				stage = new UploadTestResult();
				long maxUpload = mService == null ? 0 : MccServiceSettings.getSpeedtestMaxUpload(mService);
				// Without a maximum, the upload moves as much as the download received.
				final SpeedTestStats upload = transfer(true, mUploadUrl, maxUpload > 0 ? maxUpload : download.size);
				report(new Runnable() {
					@Override
					public void run() {
						mListener.speedTestFinished(download, upload, (long) ping[0], startTime, serverUrl(mDownloadUrl));
					}
				}, true);
			} catch (Exception e) {
				if (!mIsCancelled) {
					fail(stage, e);
				}
			}
		}

		/**
		 * The setup stage: the servers of the Speedtest/Servers setting, nearest first, replace the
		 * URLs given: the first with the "distance_only" criteria, else the one that
		 * FindFastestServerTask finds fastest. Without servers the URLs given stay.
		 */
		private void chooseServer() throws InterruptedException {
			if (mService == null) {
				return;
			}
			Location location = mService.getLocation();
			final JSONArray servers = MccServiceSettings.getSpeedtestServers(mService,
					location != null ? location.getLatitude() : 0d, location != null ? location.getLongitude() : 0d);
			if (servers == null || servers.length() == 0) {
				return;
			}
			if ("distance_only".equalsIgnoreCase(MccServiceSettings.getSpeedtestServerSelectionCriteria(mService))) {
				JSONObject server = servers.optJSONObject(0);
				useServer(server.optString("download_url", null), server.optString("upload_url", null), server.optString("ping_url", null));
				return;
			}
			final CountDownLatch found = new CountDownLatch(1);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					new FindFastestServerTask(new FindFastestServerTaskInterface() {
						@Override
						public void findFastestServerTaskFinished(String downloadUrl, String uploadUrl, String pingUrl) {
							useServer(downloadUrl, uploadUrl, pingUrl);
							found.countDown();
						}
					}, servers, MAX_SERVERS).execute();
				}
			});
			found.await();
		}

		private void useServer(String downloadUrl, String uploadUrl, String pingUrl) {
			if (downloadUrl != null && downloadUrl.length() > 0) {
				mDownloadUrl = downloadUrl;
			}
			if (uploadUrl != null && uploadUrl.length() > 0) {
				mUploadUrl = uploadUrl;
			}
			if (pingUrl != null && pingUrl.length() > 0) {
				mPingUrl = pingUrl;
			}
		}

		/**
		 * Times GETs of the ping URL, one after another, until the ping duration has passed or
		 * MAX_PINGS were timed.
		 * @return the average and the jitter (the mean change between pings) in milliseconds
		 */
		private double[] ping() throws IOException {
			report(new Runnable() {
				@Override
				public void run() {
					mListener.pingTestStarted(mPingUrl);
				}
			}, false);
			long start = System.nanoTime();
			ArrayList<Double> pings = new ArrayList<Double>();
			byte[] buffer = new byte[BUFFER_SIZE];
			do {
				long sent = System.nanoTime();
				HttpURLConnection connection = open(mPingUrl);
				try {
					InputStream in = connected(connection).getInputStream();
					while (in.read(buffer) != -1) {
					}
					in.close();
				} finally {
					close(connection);
				}
				final double ping = elapsedMillis(sent);
				pings.add(ping);
				report(new Runnable() {
					@Override
					public void run() {
						mListener.pingTestUpdate(ping);
					}
				}, false);
			} while (!mIsCancelled && pings.size() < MAX_PINGS && elapsedMillis(start) < mPingDuration);

			double sum = 0;
			double changes = 0;
			for (int i = 0; i < pings.size(); i++) {
				sum += pings.get(i);
				if (i > 0) {
					changes += Math.abs(pings.get(i) - pings.get(i - 1));
				}
			}
			final double average = sum / pings.size();
			final double jitter = pings.size() > 1 ? changes / (pings.size() - 1) : 0;
			report(new Runnable() {
				@Override
				public void run() {
					mListener.pingTestFinished(average, jitter, mPingUrl);
				}
			}, false);
			return new double[] {average, jitter};
		}

		/**
		 * A download (GET of the URL until it ends) or an upload (POST of size generated bytes) on
		 * the run's connections at once, for at most the stage duration. A sample (elapsed ms, size
		 * so far, rate in bytes per second since the previous sample) is taken at each sample
		 * duration and once at the end, and reported as an update.
		 */
		private SpeedTestStats transfer(final boolean isUpload, final String url, long size) throws Exception {
			report(new Runnable() {
				@Override
				public void run() {
					if (isUpload) {
						mListener.uploadTestStarted(url);
					} else {
						mListener.downloadTestStarted(url);
					}
				}
			}, false);
			long sampleDuration = mService == null ? 250 : (isUpload ? MccServiceSettings.getUploadMinimumSampleDuration(mService)
					: MccServiceSettings.getDownloadMinimumSampleDuration(mService));
			int technologyType = mService == null ? 0 : BralatroNetworkTools.getNetworkType(mService, null);

			long start = System.nanoTime();
			Transfer[] transfers = new Transfer[mConnections];
			for (int i = 0; i < transfers.length; i++) {
				transfers[i] = new Transfer(isUpload, url, size / mConnections, start + mDuration * 1000000L);
				transfers[i].start();
			}

			JSONArray samples = new JSONArray();
			long speedMax = 0;
			long previousBytes = 0;
			long previousElapsed = 0;
			for (Transfer transfer : transfers) {
				while (transfer.isAlive()) {
					transfer.join(Math.max(10, sampleDuration));
					long elapsed = (long) elapsedMillis(start);
					if (transfer.isAlive() && elapsed - previousElapsed >= sampleDuration) {
						long bytes = bytes(transfers);
						speedMax = Math.max(speedMax, sample(samples, elapsed, bytes, previousElapsed, previousBytes));
						previousBytes = bytes;
						previousElapsed = elapsed;
						final SpeedTestStats update = stats(technologyType, url, bytes, elapsed, speedMax, samples);
						report(new Runnable() {
							@Override
							public void run() {
								if (isUpload) {
									mListener.uploadTestUpdate(update);
								} else {
									mListener.downloadTestUpdate(update);
								}
							}
						}, false);
					}
				}
			}
			long end = start;
			for (Transfer transfer : transfers) {
				if (transfer.mError != null) {
					throw transfer.mError;
				}
				end = Math.max(end, transfer.mEndTime);
			}
			if (mIsCancelled) {
				throw new InterruptedException();
			}

			long bytes = bytes(transfers);
			long duration = Math.max(1, (end - start) / 1000000L);
			speedMax = Math.max(speedMax, sample(samples, duration, bytes, previousElapsed, previousBytes));
			final SpeedTestStats stats = stats(technologyType, url, bytes, duration, speedMax, samples);
			report(new Runnable() {
				@Override
				public void run() {
					if (isUpload) {
						mListener.uploadTestFinished(stats);
					} else {
						mListener.downloadTestFinished(stats);
					}
				}
			}, false);
			return stats;
		}

		private long bytes(Transfer[] transfers) {
			long bytes = 0;
			for (Transfer transfer : transfers) {
				bytes += transfer.mBytes;
			}
			return bytes;
		}

		/**
		 * Adds a sample and returns its rate.
		 */
		private long sample(JSONArray samples, long elapsed, long bytes, long previousElapsed, long previousBytes) throws JSONException {
			long rate = elapsed > previousElapsed ? (bytes - previousBytes) * 1000 / (elapsed - previousElapsed) : 0;
			JSONObject sample = new JSONObject();
			sample.put("elapsed", elapsed);
			sample.put("size", bytes);
			sample.put("rate", rate);
			samples.put(sample);
			return rate;
		}

		private SpeedTestStats stats(int technologyType, String url, long bytes, long duration, long speedMax, JSONArray samples) throws JSONException {
			SpeedTestStats stats = new SpeedTestStats();
			stats.technologyType = technologyType;
			stats.url = url;
			stats.multithreaded = mConnections > 1;
			stats.size = bytes;
			stats.duration = duration;
			stats.speedAvg = duration > 0 ? bytes * 1000 / duration : 0;
			stats.speedMax = Math.max(speedMax, stats.speedAvg);
			stats.speedSamples = new JSONArray(samples.toString());
			return stats;
		}

		private HttpURLConnection open(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setUseCaches(false);
			synchronized (mOpenConnections) {
				mOpenConnections.add(connection);
			}
			if (mIsCancelled) {
				connection.disconnect();
			}
			return connection;
		}

		/**
		 * Checks the response status: 404 throws FileNotFoundException, any other outside 2xx
		 * IOException.
		 */
		private HttpURLConnection connected(HttpURLConnection connection) throws IOException {
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new FileNotFoundException(connection.getURL().toString());
			} else if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " from " + connection.getURL());
			}
			return connection;
		}

		private void close(HttpURLConnection connection) {
			synchronized (mOpenConnections) {
				mOpenConnections.remove(connection);
			}
		}

		/**
		 * One connection of a download or upload, counting its bytes as they move.
		 */
		private class Transfer extends Thread {

			private final boolean mIsUpload;
			private final String mUrl;
			private final long mSize;
			private final long mDeadline;
			volatile long mBytes = 0;
			volatile long mEndTime = 0;
			volatile Exception mError = null;

			Transfer(boolean isUpload, String url, long size, long deadline) {
				this.mIsUpload = isUpload;
				this.mUrl = url;
				this.mSize = size;
				this.mDeadline = deadline;
			}

			private boolean isOver() {
				return mIsCancelled || System.nanoTime() >= mDeadline;
			}

			@Override
			public void run() {
				byte[] buffer = new byte[BUFFER_SIZE];
				HttpURLConnection connection = null;
				try {
					connection = open(mUrl);
					if (mIsUpload) {
						new Random().nextBytes(buffer);
						connection.setDoOutput(true);
						connection.setRequestMethod("POST");
						connection.setRequestProperty("Content-Type", "application/octet-stream");
						connection.setChunkedStreamingMode(BUFFER_SIZE);
						OutputStream out = connection.getOutputStream();
						while (mBytes < mSize && !isOver()) {
							int n = (int) Math.min(BUFFER_SIZE, mSize - mBytes);
							out.write(buffer, 0, n);
							mBytes += n;
						}
						out.close();
						// The upload ends when the server has read it all and answers.
						InputStream in = connected(connection).getInputStream();
						while (in.read(buffer) != -1) {
						}
						in.close();
					} else {
						InputStream in = connected(connection).getInputStream();
						int n;
						while (!isOver() && (n = in.read(buffer)) != -1) {
							mBytes += n;
						}
						in.close();
					}
					mEndTime = System.nanoTime();
				} catch (Exception e) {
					mError = e;
				} finally {
					if (connection != null) {
						close(connection);
						connection.disconnect();
					}
				}
			}
		}
	}

	private static String host(String url) {
		try {
			return new URL(url).getHost();
		} catch (Exception e) {
			return url;
		}
	}

	private static String serverUrl(String url) {
		try {
			URL server = new URL(url);
			return server.getProtocol() + "://" + server.getAuthority() + "/";
		} catch (Exception e) {
			return url;
		}
	}
}
