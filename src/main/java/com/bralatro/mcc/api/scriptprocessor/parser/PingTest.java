package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * An HTTP ping test: the time to the first byte of a GET of the URL.
 */
public class PingTest extends BaseTest {

	private String mUrl;

	public PingTest() {
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}
}
