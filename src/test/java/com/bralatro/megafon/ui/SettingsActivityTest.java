/*
 * Tests SettingsActivity reached from the home screen of a registered user past the EULA. It
 * covers the version summary, preferences hidden outside debug mode, the status bar icon switch,
 * the background network choice, and the debug preferences reached by a long press. The icon
 * switch shows up as the priority of the service's last foreground notification: MIN when hidden,
 * DEFAULT when shown. leaveDebugMode resets the static debug flag after each test.
 */
package com.bralatro.megafon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.megafon.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * JUnit builds a new instance per test, so each test gets its own Host.
	 */
	private final Host host = new Host();

	@After
	public void leaveDebugMode() {
		MccServiceSettings.DEBUG_MODE_ENABLED = false;
	}

	private void openHome() {
		host.markRegisteredPastEula();
		host.launch(HomeActivity.class);
	}

	/** The home screen's settings button opens the settings; the icon and network choices apply on leaving. */
	@Test
	public void settingsHideTheStatusBarIconAndKeepSendingToWifi() {
		openHome();
		host.tap("navigation_bar_settings_button");
		SettingsActivity settings = (SettingsActivity) host.current();
		assertEquals(MccServiceSettings.getAppVersion(host.app) + " (Build 9309234)", settings.findPreference("appversion").getSummary());
		assertNull(settings.findPreference("mf_registrationid"));
		assertNull(settings.findPreference("override_lat"));

		host.tap(host.app.getString(R.string.pref_show_status_bar_icon));
		host.tap(host.app.getString(R.string.pref_background_network_connection));
		host.tap("Wi-Fi only");
		host.back();
		assertTrue(host.current() instanceof HomeActivity);
		// The choices apply once settings are left: the notification drops to minimum priority,
		// and with Wi-Fi only, mobile data is not a valid connection until the host switches to
		// Wi-Fi.
		assertEquals(Notification.PRIORITY_MIN, shadowOf(host.service(MccService.class)).getLastForegroundNotification().priority);
		assertFalse(MccServiceSettings.isCurrentDataConnectionValid(host.app));
		host.useWifi();
		assertTrue(MccServiceSettings.isCurrentDataConnectionValid(host.app));
	}

	/** With the debugger package installed, a long press on the settings button shows the debug preferences and the registration. */
	@Test
	public void debugModeShowsTheDebugPreferencesAndTheRegistration() {
		host.installDebugger();
		MccServiceSettings.setMsisdn(host.app, "79261234567");
		openHome();
		host.find("navigation_bar_settings_button").performLongClick();
		// Idles so the activity the long press starts is current before it is read.
		host.idle();
		SettingsActivity settings = (SettingsActivity) host.current();
		assertNotNull(settings.findPreference("override_lat"));
		// The summary puts the registration ID and the MSISDN set above on two lines.
		assertEquals("ID: 4711\nMSISDN: 79261234567", settings.findPreference("mf_registrationid").getSummary());
	}

	/** The icon hidden, the settings left and returned to, and the icon shown again: the notification shows it. */
	@Test
	public void iconShownAgainOnReturningToTheSameSettings() {
		openHome();
		host.tap("navigation_bar_settings_button");
		SettingsActivity settings = (SettingsActivity) host.current();
		host.tap(host.app.getString(R.string.pref_show_status_bar_icon));
		// Home is launched on top of settings, leaving settings in the back stack, and the hidden
		// icon already applies.
		host.launch(HomeActivity.class);
		assertEquals(Notification.PRIORITY_MIN, shadowOf(host.service(MccService.class)).getLastForegroundNotification().priority);
		host.back();
		// Back must return to the very same settings instance, not a new one.
		assertTrue(host.current() == settings);
		host.tap(host.app.getString(R.string.pref_show_status_bar_icon));
		host.back();
		assertEquals(Notification.PRIORITY_DEFAULT, shadowOf(host.service(MccService.class)).getLastForegroundNotification().priority);
	}
}
