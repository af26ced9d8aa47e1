package com.bralatro.megafon.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.HomeActivity;
import com.bralatro.megafon.ui.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.backend.RegistrationEndpoints;
import stubs.backend.StubBackend;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest {

	private static final String NUMBER_FIELD = "registration_manual_phonenumber_phone_number";

	private Host host;

	/** The first launch up to the registration screen: the EULA accepted and the permission request answered. */
	private void openRegistration() {
		StubBackend.start();
		host = new Host();
		host.launch(LaunchActivity.class);
		host.tap("accept_button");
		host.tap(host.app.getString(R.string.command_no));
		host.tap("continue_button");
	}

	private void registerThroughTheNetwork() {
		RegistrationEndpoints.setNetworkNumber("79990000001");
		openRegistration();
		host.tap("continue_button");
		assertTrue(host.waitUntil(10000, () -> host.current() instanceof HomeActivity));
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	/** With the number from the operator's network, Continue registers and opens Home; the backend holds the device. */
	@Test
	public void registersThroughTheOperatorsNetwork() {
		registerThroughTheNetwork();
		RegistrationDetails details = RegistrationManager.getInstance(host.app).getRegistrationDetails();
		Map<String, String> device = RegistrationEndpoints.device(MccServiceSettings.getUniqueInstallationId(host.app));
		assertEquals(details.getRegistrationId(), device.get("registrationid"));
		assertEquals(details.getDeviceId(), device.get("deviceid"));
		assertEquals("79990000001", device.get("msisdn"));
		assertEquals("250020000000001", device.get("imsi"));
	}

	/**
	 * Without a number from the network the number screen shows: a short number gets the
	 * invalid-number dialog, one the backend does not know error 6001, and a known one registers.
	 */
	@Test
	public void registersByTypedNumber() {
		RegistrationEndpoints.setNetworkNumber(null);
		openRegistration();
		host.tap("continue_button");
		assertTrue(host.waitUntil(10000, () -> host.find(NUMBER_FIELD) != null));
		host.type(NUMBER_FIELD, "99900000");
		host.tap("continue_button");
		assertNotNull(host.find(text(R.string.error_invalid_phone_number_title)));
		host.tap(text(R.string.command_ok));

		host.type(NUMBER_FIELD, "9990000009");
		host.tap("continue_button");
		String error6001 = text(R.string.error_registration_error_text) + " (6001)";
		assertTrue(host.waitUntil(10000, () -> host.find(error6001) != null));
		host.tap(text(R.string.command_ok));

		host.tap("continue_button");
		assertTrue(host.waitUntil(10000, () -> host.find(NUMBER_FIELD) != null));
		host.type(NUMBER_FIELD, "9990000002");
		host.tap("continue_button");
		assertTrue(host.waitUntil(10000, () -> host.current() instanceof HomeActivity));
		assertEquals("79990000002", RegistrationManager.getInstance(host.app).getRegistrationDetails().getMsisdn());
	}

	/** Another operator's SIM gets the invalid-SIM dialog, whose OK closes the app. */
	@Test
	public void anotherOperatorsSimCannotRegister() {
		openRegistration();
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("25001");
		host.tap("continue_button");
		assertNotNull(host.find(text(R.string.error_invalid_sim_title)));
		host.tap(text(R.string.command_ok));
		assertNull(host.current());
		assertFalse(RegistrationManager.getInstance(host.app).isRegistered());
	}

	/** On Wi-Fi without mobile data the user is asked to turn Wi-Fi off. */
	@Test
	public void wifiWithoutMobileDataAsksToDisableWifi() {
		openRegistration();
		host.useWifi();
		host.tap("continue_button");
		assertNotNull(host.find(text(R.string.error_disable_wifi_title)));
	}

	/** Roaming shows the roaming popup at launch; its OK closes the app. */
	@Test
	public void roamingShowsThePopup() {
		StubBackend.start();
		host = new Host();
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("24405");
		host.launch(LaunchActivity.class);
		assertNotNull(host.find(text(R.string.roaming_popup_title)));
		host.tap(text(R.string.command_ok));
		assertNull(host.current());
	}

	/**
	 * A registered user goes straight to Home; once the registration is reset (as HomeActivity
	 * does for a new SIM), Home sends the user back to registration, which registers again.
	 */
	@Test
	public void homeSendsTheUserBackAfterAReset() {
		registerThroughTheNetwork();
		host.close();
		host.launch(LaunchActivity.class);
		assertTrue(host.current() instanceof HomeActivity);

		RegistrationManager.getInstance(host.app).reset(host.app);
		host.tap("home_check_network_quality_layout");
		assertTrue(host.current() instanceof LaunchActivity);
		host.tap("continue_button");
		host.tap("continue_button");
		assertTrue(host.waitUntil(10000, () -> host.current() instanceof HomeActivity));
	}
}
