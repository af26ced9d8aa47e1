package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.fragment.app.FragmentActivity;

import com.bralatro.mcc.api.queue.AlertQueue;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.HomeActivity;
import com.bralatro.megafon.ui.LocationHelper;
import com.bralatro.megafon.ui.LocationHelperListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.EventCollectionEndpoints;
import stubs.backend.StubBackend;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MccServiceTest {

	/** The phone of a user who has seen the EULA and is registered (as RegistrationManager keeps it), with the stub backend up. */
	private static Host registeredUser() {
		StubBackend.start();
		Host host = new Host();
		host.markRegisteredPastEula();
		return host;
	}

	/** The home screen of a registered user. */
	public static Host homeOfRegisteredUser() {
		Host host = registeredUser();
		host.launch(HomeActivity.class);
		return host;
	}

	/** After a boot the service of a registered user starts with the ongoing notification the receiver gives it. */
	@Test
	public void bootStartsTheServiceWithItsOngoingNotification() {
		Host host = registeredUser();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.idle();
		Notification notification = shadowOf(host.service(MccService.class)).getLastForegroundNotification();
		assertEquals(host.app.getString(R.string.ongoing_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.megafon_notification_icon, notification.getSmallIcon().getResId());
	}

	private static boolean senderFinished(Host host) {
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (MccService.HTTP_SENDER_FINISHED.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject receivedEvent(String key, String value) {
		for (JSONObject event : EventCollectionEndpoints.events()) {
			if (value.equals(event.optString(key))) {
				return event;
			}
		}
		return null;
	}

	/** A report queued by the report screen reaches the stub through sendData and leaves the queue; the sender then says it finished. */
	@Test
	public void reportQueuedByAScreenIsSentAndLeavesTheQueue() {
		Host host = homeOfRegisteredUser();
		host.tap("home_report_a_problem_layout");
		host.tap("Slow data");
		assertTrue(host.waitUntil(10000, () -> senderFinished(host)));
		JSONObject event = receivedEvent("event_subtype", "6");
		assertEquals(3, event.optInt("event_type"));
		assertFalse(EventQueue.getInstance(host.app).uidsSet().contains(event.optString("uid")));
	}

	/** With the stub down the event stays queued, and the next send after it is back delivers it. */
	@Test
	public void eventStaysQueuedWhileTheServerIsDown() {
		Host host = homeOfRegisteredUser();
		MccService service = host.service(MccService.class);
		DataCollection event = service.getCurrentStateSnapshot();
		event.setEventType(3, 7);
		EventQueue.getInstance(host.app).add(host.app, event);
		StubBackend.stop();
		try {
			service.sendData();
			assertTrue(host.waitUntil(10000, () -> senderFinished(host)));
			assertTrue(EventQueue.getInstance(host.app).uidsSet().contains(event.getUid()));
		} finally {
			StubBackend.start();
		}
		service.sendData();
		assertTrue(host.waitUntil(10000, () -> receivedEvent("uid", event.getUid()) != null
				&& !EventQueue.getInstance(host.app).uidsSet().contains(event.getUid())));
	}

	/** A snapshot is an independent event carrying the phone's network, signal, cell and location. */
	@Test
	public void snapshotCarriesThePhonesState() {
		Host host = homeOfRegisteredUser();
		MccService service = host.service(MccService.class);
		DataCollection snapshot = service.getCurrentStateSnapshot();
		assertNotEquals(service.getCurrentState().getUid(), snapshot.getUid());
		assertNotEquals(service.getCurrentStateSnapshot().getUid(), snapshot.getUid());
		assertEquals(TelephonyManager.NETWORK_TYPE_LTE, snapshot.getInt("technology", 0));
		assertEquals("LTE", snapshot.getString("network_type"));
		assertEquals("in_service", snapshot.getString(DataCollection.KEY_SERVICE_STATE));
		assertEquals(-95, snapshot.getInt("signal_strength", 0));
		assertEquals(12345, snapshot.getCid());
		assertEquals(678, snapshot.getLong(DataCollection.KEY_LAC));
		assertEquals(Host.LATITUDE, (Double) snapshot.get(DataCollection.KEY_LATITUDE), 1e-6);
		assertTrue(snapshot.toJsonString().contains("\"utc_timestamp\""));
	}

	/** The override settings stand in for the phone's cell and location in the state once the debugger is installed, and not before. */
	@Test
	public void debugOverridesReplaceTheCellAndLocationOnlyInDebugMode() {
		Host host = registeredUser();
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("override_cid", "999").putString("override_lac", "77")
				.putString("override_lat", "59.93").putString("override_lon", "30.31").commit();
		try {
			host.launch(HomeActivity.class);
			DataCollection snapshot = host.service(MccService.class).getCurrentStateSnapshot();
			assertEquals(12345, snapshot.getCid());
			assertEquals(Host.LATITUDE, (Double) snapshot.get(DataCollection.KEY_LATITUDE), 1e-6);

			host.installDebugger();
			host.close();
			host.launch(HomeActivity.class);
			snapshot = host.service(MccService.class).getCurrentStateSnapshot();
			assertEquals(999, snapshot.getCid());
			assertEquals(77, snapshot.getLong(DataCollection.KEY_LAC));
			assertEquals(59.93, (Double) snapshot.get(DataCollection.KEY_LATITUDE), 1e-6);
			assertEquals(30.31, (Double) snapshot.get(DataCollection.KEY_LONGITUDE), 1e-6);
		} finally {
			MccServiceSettings.DEBUG_MODE_ENABLED = false;
		}
	}

	private static void setServiceState(Host host, int state) {
		ServiceState serviceState = new ServiceState();
		serviceState.setState(state);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(serviceState);
	}

	private static void setCallState(Host host, int state) {
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
	}

	/**
	 * A spell without service and a dropped call set the times the report screens read (Report a
	 * problem then offers the recent problems), and reach the event queue through the AlertQueue.
	 */
	@Test
	public void noServiceAndDroppedCallBecomeAlerts() {
		Host host = homeOfRegisteredUser();
		MccService service = host.service(MccService.class);
		setServiceState(host, ServiceState.STATE_OUT_OF_SERVICE);
		host.waitFor(12000);
		setServiceState(host, ServiceState.STATE_IN_SERVICE);
		setCallState(host, TelephonyManager.CALL_STATE_OFFHOOK);
		host.waitFor(30000);
		setServiceState(host, ServiceState.STATE_OUT_OF_SERVICE);
		setCallState(host, TelephonyManager.CALL_STATE_IDLE);
		host.waitFor(6000);
		setServiceState(host, ServiceState.STATE_IN_SERVICE);

		assertTrue(service.getAlertCollector().getLastNoServiceAlertTimestamp() > 0);
		assertTrue(service.getCallCollector().getLastDroppedCallAlertTimestamp() > 0);
		host.tap("home_report_a_problem_layout");
		assertNotNull(((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("recent_problems"));

		// Alerts wait in the AlertQueue for late fixes until they are twice this (wall-clock) age.
		long ageThreshold = MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD;
		MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD = 1;
		try {
			host.waitFor(100);
			service.sendData();
			assertTrue(host.waitUntil(10000, () -> receivedEvent("json_auto_event_type", "no_service") != null
					&& receivedEvent("json_call_type", "dropped_call") != null));
		} finally {
			MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD = ageThreshold;
		}
	}

	/** A fix during a location search reports it; a search with no fix times out. */
	@Test
	public void locationSearchReportsAFixOrTimesOut() {
		Host host = homeOfRegisteredUser();
		final List<String> results = new ArrayList<>();
		LocationHelper helper = new LocationHelper((BoundFragmentActivity) host.current(), new LocationHelperListener() {
			@Override
			public void locationSearchSuccessful(LocationHelper locationHelper, Location location) {
				results.add("fix " + location.getLatitude());
			}

			@Override
			public void locationSearchTimedOut(LocationHelper locationHelper) {
				results.add("timed out");
			}
		});
		helper.startSearchingForLocation(LocationHelper.SETUP_STOP_AFTER_ANY_FIX, 30000);
		host.moveTo(55.0, 37.0, 10f);
		host.waitFor(100);
		assertEquals("[fix 55.0]", results.toString());
		assertEquals(55.0, host.service(MccService.class).getLocation().getLatitude(), 1e-6);

		results.clear();
		helper.startSearchingForLocation(LocationHelper.SETUP_STOP_AFTER_ANY_FIX, 2000);
		host.waitFor(2500);
		assertEquals("[timed out]", results.toString());

		// A search for a good fix passes over one 300 m off and ends at one 10 m off.
		results.clear();
		helper.startSearchingForLocation(LocationHelper.SETUP_STOP_AFTER_GOOD_FIX, 30000);
		host.moveTo(56.0, 37.0, 300f);
		host.waitFor(1100);
		assertEquals("[]", results.toString());
		host.moveTo(57.0, 37.0, 10f);
		host.waitFor(100);
		assertEquals("[fix 57.0]", results.toString());
	}

	/** Service lost for less than the minimum alert duration is no alert. */
	@Test
	public void shortSpellWithoutServiceIsNoAlert() {
		Host host = homeOfRegisteredUser();
		setServiceState(host, ServiceState.STATE_OUT_OF_SERVICE);
		host.waitFor(MccServiceSettings.getAutoAlertMinimumDuration(host.app) / 2);
		setServiceState(host, ServiceState.STATE_IN_SERVICE);
		assertEquals(0, host.service(MccService.class).getAlertCollector().getLastNoServiceAlertTimestamp());
		assertEquals(0, AlertQueue.getInstance(host.app).size());
	}

	/** A short outgoing call dialled again at once failed to set up; it did not drop. */
	@Test
	public void shortCallDialledAgainIsACallSetupFailure() {
		Host host = homeOfRegisteredUser();
		CallCollector callCollector = host.service(MccService.class).getCallCollector();
		setCallState(host, TelephonyManager.CALL_STATE_OFFHOOK);
		host.waitFor(3000);
		setCallState(host, TelephonyManager.CALL_STATE_IDLE);
		host.waitFor(MccServiceSettings.ALERT_END_DELAY + 1000);
		setCallState(host, TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(callCollector.getLastCallSetupFailureAlertTimestamp() > 0);
		assertEquals(0, callCollector.getLastDroppedCallAlertTimestamp());
		assertEquals(1, AlertQueue.getInstance(host.app).size());
	}
}
