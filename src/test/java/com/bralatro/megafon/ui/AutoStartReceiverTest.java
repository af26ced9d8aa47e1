/*
 * Sends the boot broadcast three times to a host registered with the backend: with no EULA flag,
 * after storing seen_eula, and after the registration is reset. MccService must start only in the
 * second case.
 */
package com.bralatro.megafon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StubBackend;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class AutoStartReceiverTest {

	/** After boot MccService starts only for a user who is registered and has seen the EULA. */
	@Test
	public void bootStartsTheServiceForARegisteredUserWhoSawTheEula() throws Exception {
		StubBackend.start();
		Host host = new Host();
		RegistrationManager registrationManager = RegistrationManager.getInstance(host.app);
		MccServiceSettings.setMsisdn(host.app, "79990000001");
		registrationManager.performRegistrationCheck(host.app);

		boot(host);
		assertNull(shadowOf(host.app).getNextStartedService());

		// commit writes synchronously, so the next boot already reads the flag.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("seen_eula", 1).commit();
		boot(host);
		assertEquals(MccService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

		registrationManager.reset(host.app);
		boot(host);
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	private static void boot(Host host) {
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idles the main looper so the receiver has run, and any service start is queued, before
		// the caller checks getNextStartedService.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
