package com.bralatro.megafon.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.bralatro.megafon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StubBackend;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	/** The app starts at the EULA; Accept asks the background-testing question, and an answer opens registration. */
	@Test
	public void startsAtEulaAndAcceptLeadsToRegistration() {
		StubBackend.start();
		Host host = new Host();
		assertTrue(host.launch(LaunchActivity.class) instanceof LaunchActivity);
		host.tap("accept_button");
		assertNotNull(host.find(host.app.getString(R.string.background_testing_title)));
		host.tap(host.app.getString(R.string.command_yes));
		assertNotNull(((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("registration"));
	}
}
