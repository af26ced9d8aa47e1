/*
 * Receives one task's outcome on the thread that detected it; WaitTestTask passes a null result.
 */
package com.bralatro.megafon.ui.fragments.browsertest;

public interface TestTaskListener {

	public void taskError(TestTask taskOwner, 
						  TestResult result,
	 					  Exception e);
	
	public void taskComplete(TestTask taskOwner,
							 TestResult result);
	
	public void taskTimedOut(TestTask taskOwner,
							 TestResult result);
}
