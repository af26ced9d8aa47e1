package com.bralatro.mcc.api.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.tools.FileTools;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.host.Host;

/**
 * Heartbeat/Enabled is on here through the manifest's default (no enable_heartbeat_scheduler
 * meta-data), as no remote value is set; the intervals are the stored values MccServiceSettings
 * falls back to, shortened to a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatSchedulerTest {

	private final long mInterval = MccServiceSettings.HEARTBEAT_INTERVAL;
	private final long mIntervalWhileScreenOn = MccServiceSettings.HEARTBEAT_INTERVAL_WHILE_SCREEN_ON;
	private Host mHost;

	@Before
	public void setUp() {
		MccServiceSettings.HEARTBEAT_INTERVAL = 60000;
		MccServiceSettings.HEARTBEAT_INTERVAL_WHILE_SCREEN_ON = 60000;
		mHost = new Host();
	}

	@After
	public void tearDown() {
		mHost.close();
		MccServiceSettings.HEARTBEAT_INTERVAL = mInterval;
		MccServiceSettings.HEARTBEAT_INTERVAL_WHILE_SCREEN_ON = mIntervalWhileScreenOn;
	}

	/** The alarm fires after the interval and a signal point (9, 24) is queued and posted. */
	@Test
	public void registeredUserGetsSignalPoints() throws Exception {
		mHost.app.getSharedPreferences(MccServiceSettings.SHARED_PREFERENCES_NAME, 0).edit()
				.putString("registration_id", "1001").putString("device_id", "device-1").commit();
		MccService service = mHost.service(MccService.class);

		mHost.waitFor(64000);

		String uid = HeartbeatViewModel.getLatestHeartbeat().getValue().getUid();
		assertTrue(EventQueue.getInstance(service).uidsSet().contains(uid));
		@SuppressWarnings("unchecked")
		Map<String, String> saved = (Map<String, String>) FileTools.loadObjectFromPrivateFile(service, EventQueue.getJsonEventQueueFilename());
		JSONObject point = new JSONObject(saved.get(uid));
		assertEquals(9, point.getInt("event_type"));
		assertEquals(24, point.getInt("event_subtype"));
	}

	/** Without a registration the alarm still fires but takes no point. */
	@Test
	public void unregisteredUserGetsNone() {
		MccService service = mHost.service(MccService.class);
		HeartbeatViewModel.getLatestHeartbeat();
		mHost.idle();
		HeartbeatLiveDataObject before = HeartbeatViewModel.getLatestHeartbeat().getValue();
		int queued = EventQueue.getInstance(service).size();

		mHost.waitFor(64000);

		assertEquals(before, HeartbeatViewModel.getLatestHeartbeat().getValue());
		assertEquals(queued, EventQueue.getInstance(service).size());
	}
}
