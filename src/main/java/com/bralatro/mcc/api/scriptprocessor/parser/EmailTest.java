package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * An email (SMTP) test: sends an email of the given size through the host and times it.
 */
public class EmailTest extends BaseTest {

	private String mHostName;
	private int mPort = 25;
	private int mEmailSize = 0;
	private String mEmailAddressFrom;
	private String mEmailAddressTo;
	private boolean mIsSecure = false;
	private String mUsername;
	private String mPassword;

	public EmailTest() {
	}

	public String getHostName() {
		return mHostName;
	}

	public void setHostName(String hostName) {
		this.mHostName = hostName;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		this.mPort = port;
	}

	/**
	 * @return the size of the email body in bytes
	 */
	public int getEmailSize() {
		return mEmailSize;
	}

	public void setEmailSize(int emailSize) {
		this.mEmailSize = emailSize;
	}

	public String getEmailAddressFrom() {
		return mEmailAddressFrom;
	}

	public void setEmailAddressFrom(String emailAddressFrom) {
		this.mEmailAddressFrom = emailAddressFrom;
	}

	public String getEmailAddressTo() {
		return mEmailAddressTo;
	}

	public void setEmailAddressTo(String emailAddressTo) {
		this.mEmailAddressTo = emailAddressTo;
	}

	/**
	 * @return true when the test logs in with the username and password
	 */
	public boolean isSecure() {
		return mIsSecure;
	}

	public void setIsSecure(boolean isSecure) {
		this.mIsSecure = isSecure;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}
}
