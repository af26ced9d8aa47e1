package com.bralatro.mcc.api.registration;

/**
 * The registration server refused the registration.
 */
public class RegistrationException extends Exception {

	private static final long serialVersionUID = -2381766306112427503L;

	public RegistrationException(String message) {
		super(message);
	}
}
