package com.bralatro.mcc.api.registration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.bralatro.mcc.api.MccServiceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stubs.backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class RegistrationManagerTest {

	/**
	 * A refusal is a RegistrationException (error 1002 on the screen), a server out of reach an
	 * IOException (1003); neither registers.
	 */
	@Test
	public void refusalAndUnreachableServerAreToldApart() {
		Context context = RuntimeEnvironment.getApplication();
		RegistrationManager registrationManager = RegistrationManager.getInstance(context);
		StubBackend.start();
		// the backend refuses a device without a number
		assertThrows(RegistrationException.class, () -> registrationManager.performRegistrationCheck(context));

		MccServiceSettings.setMsisdn(context, "79990000001");
		StubBackend.stop();
		try {
			assertThrows(IOException.class, () -> registrationManager.performRegistrationCheck(context));
		} finally {
			StubBackend.start();
		}
		assertFalse(registrationManager.isRegistered());
	}
}
