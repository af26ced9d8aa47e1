package com.bralatro.megafon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.megafon.R;
import com.bralatro.megafon.tools.MccPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StubBackend;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	/**
	 * The app starts at the EULA; Accept asks the background-testing question, and an answer is
	 * stored with the EULA's version and opens registration; the next launch skips the EULA.
	 */
	@Test
	public void startsAtEulaAndAcceptLeadsToRegistration() {
		StubBackend.start();
		Host host = new Host();
		assertTrue(host.launch(LaunchActivity.class) instanceof LaunchActivity);
		host.tap("accept_button");
		assertNotNull(host.find(host.app.getString(R.string.background_testing_title)));
		host.tap(host.app.getString(R.string.command_yes));
		assertNotNull(((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("registration"));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
		assertEquals(1, preferences.getInt("seen_eula", -1));
		assertTrue(preferences.getBoolean("mccapi_enable_scheduled_background_tests", false));

		host.close();
		host.launch(LaunchActivity.class);
		assertNull(host.find("accept_button"));
		assertNotNull(host.find("continue_button"));
	}

	/** Decline closes the app and stores nothing, so the next launch shows the EULA again. */
	@Test
	public void declineClosesTheApp() {
		StubBackend.start();
		Host host = new Host();
		host.launch(LaunchActivity.class);
		host.tap("decline_button");
		assertNull(host.current());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains("seen_eula"));

		host.launch(LaunchActivity.class);
		assertNotNull(host.find("accept_button"));
	}

	/** Core permissions refused on the registration screen: Yes on the alert asks for them again. */
	@Test
	public void noCorePermissionsAlertAsksForThemAgain() {
		StubBackend.start();
		Host host = new Host();
		host.launch(LaunchActivity.class);
		host.tap("accept_button");
		host.tap(host.app.getString(R.string.command_yes));
		Fragment registration = ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("registration");
		registration.onRequestPermissionsResult(2, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_DENIED});
		host.idle();
		assertNotNull(host.find(host.app.getString(R.string.background_testing_title)));
		// The tap alone: the system's permission screen that it asks for is no screen of the host's.
		host.find(host.app.getString(R.string.command_yes)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(host.current()).getLastRequestedPermission());
		assertEquals(MccPermissions.CORE_PERMISSIONS_REQUEST_CODE, shadowOf(host.current()).getLastRequestedPermission().requestCode);
	}

	/** Roaming: the launch screen recreated (e.g. on rotation) shows its own popup; the old one goes with the old screen. */
	@Test
	public void recreatedLaunchScreenShowsTheRoamingPopupAgain() {
		StubBackend.start();
		Host host = new Host();
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("24405");
		host.launch(LaunchActivity.class);
		Dialog popup = host.dialog();
		assertNotNull(popup);
		host.current().recreate();
		host.idle();
		assertFalse(popup.isShowing());
		assertNotNull(host.find(host.app.getString(R.string.roaming_popup_title)));
	}
}
