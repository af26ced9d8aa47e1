package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * A test read from a test script; each task runs one (see TestTask.getTest()).
 */
public abstract class BaseTest {

	public BaseTest() {
	}
}
