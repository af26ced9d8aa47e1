/*
 * Runs the remote settings check end to end against the stub backend: values set on the stub's
 * settings endpoint are fetched by the check and then returned by the MccServiceSettings getters.
 * The tests reach the check in three ways: through the alarm the home screen schedules, through
 * the queue flush alarm of a service started at boot, and through direct calls to
 * performSettingsCheck. Each test depends on the check's rules for when it may run, so the order
 * of timestamp writes, alarm firings and waits matters.
 */
package com.bralatro.mcc.api.remotesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.megafon.ui.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

import stubs.backend.RemoteSettingsEndpoints;
import stubs.backend.StubBackend;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsRefreshTest {

	/**
	 * Stored settings values that the check must hand back unchanged; the getters are later
	 * compared with them as whole strings.
	 */
	private static final String SERVERS = "{\"speedtest_servers\":[{\"latitude\":55.7,\"longitude\":37.6,\"download_url\":\"http://speedtest.carrier.example/mcc/random4000x4000.jpg\"}]}";
	private static final String TESTS = "<scheduled_tests><test order=\"1\" type=\"httptest\" url=\"http://speedtest.carrier.example/web/\" /></scheduled_tests>";

	/**
	 * JUnit creates a new instance for each test, so each test gets its own Host from this field.
	 */
	private final Host host = new Host();

	@After
	public void forgetSettings() {
		// Clears every setting the tests put on the stub, and resets the static debug flag, so
		// that the next test sees neither of them.
		for (String key : new String[] {"DataSendingInterval", "Heartbeat/Enabled", "Speedtest/Servers", "HTTPTestsList"}) {
			RemoteSettingsEndpoints.setSetting(key, null);
		}
		MccServiceSettings.DEBUG_MODE_ENABLED = false;
	}

	/** The home screen schedules the check; when it is due it fetches the stub's settings, which the getters then return. */
	@Test
	public void homeSchedulesTheCheckThatFetchesTheServersSettings() {
		StubBackend.start();
		// 1200000 is not the data sending interval the app has before a check (the other tests
		// assert as much), so reading it afterwards shows that a fetch happened.
		RemoteSettingsEndpoints.setSetting("DataSendingInterval", "1200000");
		RemoteSettingsEndpoints.setSetting("Heartbeat/Enabled", "false");
		RemoteSettingsEndpoints.setSetting("Speedtest/Servers", SERVERS);
		RemoteSettingsEndpoints.setSetting("HTTPTestsList", TESTS);
		host.markRegisteredPastEula();
		assertTrue(host.launch(HomeActivity.class) instanceof HomeActivity);
		// back from the settings screen, the home screen resumes bound to the service
		host.tap("navigation_bar_settings_button");
		host.back();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		// Picks the alarm whose saved intent names the settings intent service; the null check
		// skips intents without a component. get() fails the test if no such alarm was scheduled.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream()
				.filter(scheduled -> shadowOf(scheduled.operation).getSavedIntent().getComponent() != null && MccServiceRemoteSettingsHttpIntentService.class.getName()
						.equals(shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName()))
				.findFirst().get();
		Intent check = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(check.getBooleanExtra(MccServiceRemoteSettingsHttpIntentService.IS_SCHEDULED_SETTINGS_CHECK_EXTRA, false));
		// Allows up to 1000 ms between the alarm's trigger time and the next check time computed
		// now.
		assertEquals(MccServiceRemoteSettingsHttpIntentService.getNextScheduledCheckTime(host.app), alarm.getTriggerAtMs(), 1000);

		alarms.fireAlarm(alarm);
		// Waits for the reinitialise broadcast, taken here as the sign that the fetched settings
		// have been applied; the getters are read only after it.
		assertTrue(host.waitUntil(10000, () -> shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(intent -> "com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION".equals(intent.getAction()))));
		assertEquals(1200000, MccServiceSettings.getDataSendingIntervalDefault(host.app));
		assertEquals(false, MccServiceSettings.getHeartbeatSchedulerEnabled(host.app));
		assertEquals(SERVERS, MccServiceRemoteSettings.getInstance(host.app).getStringSetting("Speedtest/Servers"));
		assertEquals(TESTS, MccServiceSettings.getBrowserTestScript(host.app));
	}

	/**
	 * Fires the first scheduled alarm whose intent carries the queue flush action, then idles the
	 * host so the flush, and any settings check it starts, runs before the caller continues. get()
	 * fails if no flush alarm is scheduled.
	 */
	private void fireQueueFlush() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.getScheduledAlarms().stream()
				.filter(scheduled -> "com.bralatro.mcc.api.MccService.QUEUE_FLUSH_ACTION".equals(shadowOf(scheduled.operation).getSavedIntent().getAction()))
				.findFirst().get());
		host.idle();
	}

	/**
	 * The service started at boot, with no screen, checks the settings by itself: at the time its
	 * start scheduled, and with a queue flush once the check is due again, never before.
	 */
	@Test
	public void serviceStartedAtBootChecksTheSettingsWhenDueAndNotBefore() {
		StubBackend.start();
		host.markRegisteredPastEula();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
		// The last check is set to now minus the interval plus 5 s, so the check falls due 5 s
		// from now. The flush right after boot, 1 s later, is too early, while the check the start
		// scheduled a minute on is late enough.
		long interval = MccServiceSettings.getSettingsCheckDefault(host.app);
		// the last check was an interval less 5 seconds ago
		preferences.edit().putLong("last_settings_check_timestamp", System.currentTimeMillis() - interval + 5000).commit();
		RemoteSettingsEndpoints.setSetting("DataSendingInterval", "1200000");
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.idle();
		fireQueueFlush();
		host.waitFor(1000);
		assertNotEquals(1200000, MccServiceSettings.getDataSendingIntervalDefault(host.app));
		// the check the start scheduled (a minute on) fetches the settings
		host.waitFor(61000);
		assertTrue(host.waitUntil(10000, () -> MccServiceSettings.getDataSendingIntervalDefault(host.app) == 1200000));

		// The check has just run, so this flush must not fetch the new value. Only after the
		// timestamp is moved back by the interval plus 1 s is the check due again, and 2400000
		// then arrives.
		RemoteSettingsEndpoints.setSetting("DataSendingInterval", "2400000");
		fireQueueFlush();
		host.waitFor(1000);
		assertEquals(1200000, MccServiceSettings.getDataSendingIntervalDefault(host.app));
		preferences.edit().putLong("last_settings_check_timestamp", System.currentTimeMillis() - interval - 1000).commit();
		fireQueueFlush();
		assertTrue(host.waitUntil(10000, () -> MccServiceSettings.getDataSendingIntervalDefault(host.app) == 2400000));
	}

	/** A scheduled check is skipped with no data connection, when roaming off Wi-Fi, and when it is not yet due. */
	@Test
	public void scheduledCheckIsSkippedWithoutDataWhenRoamingOffWifiAndWhenNotDue() {
		StubBackend.start();
		RemoteSettingsEndpoints.setSetting("DataSendingInterval", "1200000");
		host.useNoData();
		// Passing true makes these scheduled checks, the kind the skip rules cover; with no data
		// connection the interval is not fetched.
		MccServiceRemoteSettingsHttpThread.performSettingsCheck(host.app, true);
		assertNotEquals(1200000, MccServiceSettings.getDataSendingIntervalDefault(host.app));

		host.useMobileData();
		TelephonyManager telephonyManager = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// On mobile data the check skips under this operator code and fetches under the one set
		// below.
		shadowOf(telephonyManager).setNetworkOperator("24405");
		MccServiceRemoteSettingsHttpThread.performSettingsCheck(host.app, true);
		assertNotEquals(1200000, MccServiceSettings.getDataSendingIntervalDefault(host.app));

		shadowOf(telephonyManager).setNetworkOperator("25002");
		MccServiceRemoteSettingsHttpThread.performSettingsCheck(host.app, true);
		assertEquals(1200000, MccServiceSettings.getDataSendingIntervalDefault(host.app));

		// Straight after a fetch the scheduled check is not yet due, so the new value stays on the
		// stub.
		RemoteSettingsEndpoints.setSetting("DataSendingInterval", "2400000");
		MccServiceRemoteSettingsHttpThread.performSettingsCheck(host.app, true);
		assertEquals(1200000, MccServiceSettings.getDataSendingIntervalDefault(host.app));
	}

	/** In debug mode the check's request is kept in the log directory; a copy that can't be written is not announced to the media scanner. */
	@Test
	public void debugCopyOfTheRequestIsAnnouncedOnlyOnceWritten() {
		StubBackend.start();
		MccServiceSettings.DEBUG_MODE_ENABLED = true;
		String directory = BralatroLogger.getInstance().getLogDirectory();
		// The path where the debug copy of the request goes on external storage.
		File copy = new File(new File(Environment.getExternalStorageDirectory(), directory.length() == 0 ? "MCC" : directory), "settings_POST_request.txt");
		// a folder where the copy would go
		assertTrue(copy.mkdirs());
		RemoteSettingsEndpoints.setSetting("DataSendingInterval", "1200000");
		// The check still fetches its settings although the copy can't be written, because a
		// directory already holds its path; no broadcast then carries the copy's Uri.
		MccServiceRemoteSettingsHttpThread.performSettingsCheck(host.app, false);
		assertEquals(1200000, MccServiceSettings.getDataSendingIntervalDefault(host.app));
		assertFalse(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> Uri.fromFile(copy).equals(intent.getData())));

		// With the folder gone, the next check writes the file and sends a broadcast whose data is
		// the file's Uri.
		assertTrue(copy.delete());
		MccServiceRemoteSettingsHttpThread.performSettingsCheck(host.app, false);
		assertTrue(copy.isFile());
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> Uri.fromFile(copy).equals(intent.getData())));
	}
}
