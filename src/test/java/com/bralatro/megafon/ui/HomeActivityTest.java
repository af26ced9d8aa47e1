/*
 * Tests HomeActivity on the home screen of a registered user from
 * MccServiceTest.homeOfRegisteredUser. It covers binding to MccService, opening the three entries
 * and settings, reacting to a changed SIM, and keeping the shown fragment across recreation.
 * queueFlushInterval reads the repeating interval of the service's queue flush alarm from the
 * alarm manager's shadow, and assertShows looks up a fragment by tag in the current activity. The
 * flush checks expect 300000 ms while Home is in front and the data sending default while settings
 * is.
 */
package com.bralatro.megafon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.fragment.app.FragmentActivity;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.MccServiceTest;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/** The interval of the service's queue flush alarm. */
	private static long queueFlushInterval(Host host) {
		// Scans every scheduled alarm and matches by the action of the intent saved in its
		// PendingIntent; alarms without a PendingIntent are skipped.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (alarm.operation != null && "com.bralatro.mcc.api.MccService.QUEUE_FLUSH_ACTION".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm.getIntervalMs();
			}
		}
		// No flush alarm gives 0, which fails any interval assertion instead of throwing.
		return 0;
	}

	private static void assertShows(Host host, String fragmentTag) {
		// The tag doubles as the failure message.
		assertNotNull(fragmentTag, ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag(fragmentTag));
	}

	/** Home binds the service, opens its three entries and settings, and flushes often only while in front. */
	@Test
	public void homeBindsTheServiceAndOpensItsScreens() {
		Host host = MccServiceTest.homeOfRegisteredUser();
		HomeActivity home = (HomeActivity) host.current();
		assertSame(host.service(MccService.class), home.getService());
		assertEquals(300000L, queueFlushInterval(host));

		host.tap("home_report_a_problem_layout");
		assertShows(host, "report_problem");
		host.back();
		host.tap("home_my_reported_problems_layout");
		assertShows(host, "view_reports");
		host.back();
		host.tap("home_check_network_quality_layout");
		assertShows(host, "check_quality_list");
		host.back();

		host.tap("navigation_bar_settings_button");
		assertTrue(host.current() instanceof SettingsActivity);
		// Leaving Home for settings switches the flush alarm from 300000 ms to the data sending
		// default.
		assertEquals(MccServiceSettings.getDataSendingIntervalDefault(host.app), queueFlushInterval(host));
		host.back();
		assertSame(home, host.current());
		assertEquals(300000L, queueFlushInterval(host));
	}

	/** A new SIM is seen once, and Home then resets the registration. */
	@Test
	public void newSimResetsTheRegistration() {
		Host host = MccServiceTest.homeOfRegisteredUser();
		MccService service = host.service(MccService.class);
		assertTrue(RegistrationManager.getInstance(host.app).isRegistered());

		// Only the subscriber ID changes; relaunching Home makes it notice the change.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("250020000000002");
		host.back();
		host.launch(HomeActivity.class);
		assertFalse(RegistrationManager.getInstance(host.app).isRegistered());
		// The change is reported once: after Home has reset the registration, the service no
		// longer sees the SIM as changed.
		assertFalse(service.hasSimChanged());
	}

	/** A new SIM of another operator is no longer taken for the operator's SIM. */
	@Test
	public void newSimOfAnotherOperatorIsNotTheOperatorsSim() {
		Host host = MccServiceTest.homeOfRegisteredUser();
		assertTrue(BralatroTelephonyManager.getInstance(host.app).hasOperatorSim());

		TelephonyManager telephonyManager = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephonyManager).setSubscriberId("250010000000001");
		// The SIM operator changes too, so the SIM no longer counts as the operator's.
		shadowOf(telephonyManager).setSimOperator("25001");
		host.back();
		host.launch(HomeActivity.class);
		assertFalse(RegistrationManager.getInstance(host.app).isRegistered());
		assertFalse(BralatroTelephonyManager.getInstance(host.app).hasOperatorSim());
	}

	/** Home recreated (e.g. on rotation) keeps the screen that was shown. */
	@Test
	public void recreatedHomeKeepsTheScreenShown() {
		Host host = MccServiceTest.homeOfRegisteredUser();
		host.tap("home_report_a_problem_layout");
		assertShows(host, "report_problem");
		host.current().recreate();
		// Lets the recreation finish before the new activity's fragment manager is searched.
		host.idle();
		assertTrue(((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("report_problem").isAdded());
	}
}
