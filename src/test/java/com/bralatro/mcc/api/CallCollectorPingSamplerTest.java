package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.queue.AlertQueue;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpThread;
import com.bralatro.mcc.api.types.DataCollection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.backend.RemoteSettingsEndpoints;
import stubs.backend.StubBackend;
import stubs.host.Host;

/**
 * Call quality (MOS): while a call is up, the service's CallCollector starts the sampler, which
 * runs the phone's ping (on this machine the stand-in in stubs/ping) to the host of the remote
 * settings' MOS URL; the MOS of the round trips goes on the call's event.
 */
@RunWith(RobolectricTestRunner.class)
public class CallCollectorPingSamplerTest {

	/** The simulated mobile link's round trip that the ping stand-in adds. */
	private static final Path LINK_DELAY = Paths.get("stubs/link-delay.txt");

	/** MOS testing on, one sample of five pings (the first two dropped) 200 ms apart, at once. */
	private static final String[][] SETTINGS = {{"Call/MosTestingEnabled", "true"}, {"Call/MosTestingStartDelay", "0"},
			{"Call/MosTestingInterPingDelay", "200"}, {"Call/MosTestingSampleMaxPings", "5"},
			{"Call/MosTestingSampleMaxTime", "5000"}, {"Call/MosTestingInterval", "100"}, {"Call/MosTestingMaxDuration", "1"}};

	private final byte[] mLinkDelay;
	private final Host mHost = new Host();

	public CallCollectorPingSamplerTest() throws IOException {
		mLinkDelay = Files.readAllBytes(LINK_DELAY);
	}

	@Before
	public void setUp() {
		StubBackend.start();
		for (String[] setting : SETTINGS) {
			RemoteSettingsEndpoints.setSetting(setting[0], setting[1]);
		}
	}

	@After
	public void tearDown() throws IOException {
		mHost.close();
		Files.write(LINK_DELAY, mLinkDelay);
		for (String[] setting : SETTINGS) {
			RemoteSettingsEndpoints.setSetting(setting[0], null);
		}
	}

	/** A dropped call's event reaches the queue with the MOS of its pings, which a slower link lowers. */
	@Test
	public void droppedCallsEventCarriesTheMosOfItsPings() throws IOException {
		mHost.service(MccService.class);
		MccServiceRemoteSettingsHttpThread.performSettingsCheck(mHost.app, true);

		DataCollection call = droppedCall(50);
		DataCollection slowerCall = droppedCall(400);
		assertTrue(call.toJsonString(), call.getLong("json_call_mos_ping") >= 50 && call.getLong("json_call_mos_ping") < 100);
		assertTrue(slowerCall.toJsonString(), slowerCall.getLong("json_call_mos_ping") >= 400);
		assertTrue(call.toJsonString() + slowerCall.toJsonString(),
				Double.parseDouble(slowerCall.getString("json_call_mos")) < Double.parseDouble(call.getString("json_call_mos")));
	}

	/** Samples that take less than the MOS testing's maximum duration: the sampler still stops once it is up. */
	@Test
	public void samplerStopsAtItsMaximumDuration() {
		RemoteSettingsEndpoints.setSetting("Call/MosTestingMaxDuration", "10000");
		mHost.service(MccService.class);
		MccServiceRemoteSettingsHttpThread.performSettingsCheck(mHost.app, true);

		setServiceState(ServiceState.STATE_IN_SERVICE);
		mHost.callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(samplerRunning());
		assertTrue(mHost.waitUntil(60000, () -> !samplerRunning()));
		mHost.callState(TelephonyManager.CALL_STATE_IDLE);
	}

	private static boolean samplerRunning() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof CallCollectorPingSampler);
	}

	/**
	 * A call on the LTE network over a link of this round trip (ms) that ends out of service once
	 * the sampler is done: the end of its event as it reaches the AlertQueue.
	 */
	private DataCollection droppedCall(int linkDelay) throws IOException {
		Files.write(LINK_DELAY, (linkDelay + "\n").getBytes(StandardCharsets.UTF_8));
		AlertQueue queue = AlertQueue.getInstance(mHost.app);
		queue.clear();
		setServiceState(ServiceState.STATE_IN_SERVICE);
		mHost.callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(mHost.waitUntil(60000, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread instanceof CallCollectorPingSampler)));
		setServiceState(ServiceState.STATE_OUT_OF_SERVICE);
		mHost.callState(TelephonyManager.CALL_STATE_IDLE);
		mHost.waitFor(MccServiceSettings.ALERT_END_DELAY + 100);
		assertEquals(1, queue.size());
		return queue.getAlert(queue.uids().nextElement()).getEndDataCollection();
	}

	private void setServiceState(int state) {
		ServiceState serviceState = new ServiceState();
		serviceState.setState(state);
		shadowOf((TelephonyManager) mHost.app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(serviceState);
	}
}
