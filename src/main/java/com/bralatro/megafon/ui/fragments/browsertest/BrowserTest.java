/*
 * Browser test settings plus the URL that the page load targets.
 */
package com.bralatro.megafon.ui.fragments.browsertest;

public class BrowserTest extends BaseTest {

	private String mUrl;

	public BrowserTest() {
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

}
