package com.bralatro.megafon.ui.fragments.browsertest;

/**
 * Created for type "wait". Its duration is the sleep length in milliseconds.
 */
public class WaitTest extends BaseTest {
	// Everything you need is in the BaseTest class

	// Everything you do in the test is handled in the WaitTestTask class.
	
	public WaitTest() {
	}
}
