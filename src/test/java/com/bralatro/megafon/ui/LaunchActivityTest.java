package com.bralatro.megafon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.bralatro.megafon.R;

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
}
