package com.bralatro.mcc.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.types.DataCollection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import stubs.backend.StubBackend;
import stubs.host.Host;

/**
 * MOS testing is turned on and pointed at the stub through MccServiceSettings' own values, which
 * its getters return while no remote value is set.
 */
@RunWith(RobolectricTestRunner.class)
public class CallCollectorPingSamplerTest {

	/** The round trip that the simulated phone's network adds, in simulated milliseconds. */
	private static final long NETWORK_ROUND_TRIP = 100;

	private final boolean mEnabled = MccServiceSettings.CALL_MOS_TESTING_ENABLED;
	private final String mUrl = MccServiceSettings.CALL_MOS_TESTING_URL;
	private final long mStartDelay = MccServiceSettings.CALL_MOS_TESTING_START_DELAY;
	private final long mInterval = MccServiceSettings.CALL_MOS_TESTING_SAMPLE_INTERVAL;
	private final long mInterPingDelay = MccServiceSettings.CALL_MOS_TESTING_INTER_PING_DELAY;
	private final long mMaxPings = MccServiceSettings.CALL_MOS_TESTING_SAMPLE_MAX_PINGS;
	private final long mMaxDuration = MccServiceSettings.CALL_MOS_TESTING_MAX_DURATION;
	private final ProxySelector mProxySelector = ProxySelector.getDefault();
	private Host mHost;
	private ServerSocket mNetwork;

	@After
	public void tearDown() throws IOException {
		mHost.close();
		ProxySelector.setDefault(mProxySelector);
		mNetwork.close();
		MccServiceSettings.CALL_MOS_TESTING_ENABLED = mEnabled;
		MccServiceSettings.CALL_MOS_TESTING_URL = mUrl;
		MccServiceSettings.CALL_MOS_TESTING_START_DELAY = mStartDelay;
		MccServiceSettings.CALL_MOS_TESTING_SAMPLE_INTERVAL = mInterval;
		MccServiceSettings.CALL_MOS_TESTING_INTER_PING_DELAY = mInterPingDelay;
		MccServiceSettings.CALL_MOS_TESTING_SAMPLE_MAX_PINGS = mMaxPings;
		MccServiceSettings.CALL_MOS_TESTING_MAX_DURATION = mMaxDuration;
	}

	/**
	 * During a call the sampler times connections to the stub's host and hands CallCollector the
	 * MOS score, which goes on the call's event. The sampler is started as CallCollector starts it,
	 * in its HTTP variant: the ICMP one needs a system ping, which this machine lacks.
	 */
	@Test
	public void callCollectorReceivesMosScoreDuringCall() throws Exception {
		StubBackend.start();
		mHost = new Host();
		MccService service = mHost.service(MccService.class);
		MccServiceSettings.CALL_MOS_TESTING_ENABLED = true;
		MccServiceSettings.CALL_MOS_TESTING_URL = "http://mcccollect.coverage.example/stub/ping";
		MccServiceSettings.CALL_MOS_TESTING_START_DELAY = 0;
		MccServiceSettings.CALL_MOS_TESTING_SAMPLE_INTERVAL = 10;
		MccServiceSettings.CALL_MOS_TESTING_INTER_PING_DELAY = 10;
		MccServiceSettings.CALL_MOS_TESTING_SAMPLE_MAX_PINGS = 3;
		// One sample: the run ends once a sample has taken longer than this.
		MccServiceSettings.CALL_MOS_TESTING_MAX_DURATION = 1;
		simulateNetworkRoundTrip();
		TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

		CallCollector callCollector = service.getCallCollector();
		assertTrue(MccServiceSettings.getCallMosTestingEnabled(service));
		CallCollectorPingSampler sampler = new CallCollectorPingSampler(service,
				MccServiceSettings.getCallMosTestingStartDelay(service),
				MccServiceSettings.getCallMosTestingSampleInterval(service),
				MccServiceSettings.getCallMosTestingUrl(service),
				MccServiceSettings.getCallMosTestingInterPingDelay(service),
				MccServiceSettings.getCallMosTestingSampleMaxPings(service),
				MccServiceSettings.getCallMosTestingSampleMaxTime(service),
				MccServiceSettings.getCallMosTestingMaxDuration(service));
		sampler.setListener(callCollector);
		Thread sampling = new Thread(sampler::performHttpPingSample);
		sampling.start();
		assertTrue(mHost.waitUntil(20000, () -> !sampling.isAlive()));

		DataCollection callEvent = new DataCollection();
		callCollector.putMosScore(callEvent);
		assertTrue(callEvent.toJsonString(), callEvent.containsKey("json_call_mos"));
		assertTrue(callEvent.toJsonString(), callEvent.getLong("json_call_mos_ping") >= NETWORK_ROUND_TRIP);
		shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	/**
	 * The phone and the stub share this machine, whose round trip is below the sampler's
	 * millisecond resolution. Plain socket connections to port 80 therefore go through a SOCKS
	 * relay here that connects on to the stub and answers once NETWORK_ROUND_TRIP has passed on
	 * the simulated clock.
	 */
	private void simulateNetworkRoundTrip() throws IOException {
		mNetwork = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		SocketAddress relay = mNetwork.getLocalSocketAddress();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if ("socket".equals(uri.getScheme()) && uri.getPort() == 80) {
					return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, relay));
				}
				return mProxySelector.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		Thread relaying = new Thread(() -> {
			while (!mNetwork.isClosed()) {
				try (Socket phone = mNetwork.accept()) {
					long sent = SystemClock.elapsedRealtime();
					DataInputStream in = new DataInputStream(phone.getInputStream());
					OutputStream out = phone.getOutputStream();
					in.readFully(new byte[in.readUnsignedShort() & 0xff]);
					out.write(new byte[] {5, 0});
					byte[] request = new byte[4];
					in.readFully(request);
					byte[] address = new byte[request[3] == 4 ? 16 : 4];
					in.readFully(address);
					int port = in.readUnsignedShort();
					try (Socket stub = new Socket(Proxy.NO_PROXY)) {
						stub.connect(new InetSocketAddress(InetAddress.getByAddress(address), port));
						while (SystemClock.elapsedRealtime() < sent + NETWORK_ROUND_TRIP) {
							Thread.sleep(1);
						}
						out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
						out.flush();
					}
				} catch (IOException | InterruptedException e) {
					// the relay was closed, or the phone gave up
				}
			}
		});
		relaying.setDaemon(true);
		relaying.start();
	}
}
