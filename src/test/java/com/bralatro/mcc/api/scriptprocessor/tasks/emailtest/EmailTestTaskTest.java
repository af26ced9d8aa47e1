/*
 * Drives EmailTestTask against a local SMTP server and checks the result's error code, size and
 * times. The cases are a plain send, a secure send with login, a refused recipient, an unknown
 * host and a closed port. Each case builds an EmailTest with test and runs it through run, which
 * starts the task and waits on a future completed by either listener callback. The server's
 * message count is then checked against the value read before the first send, because the server's
 * state outlives a single send.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.backend.SmtpServer;

@RunWith(RobolectricTestRunner.class)
public class EmailTestTaskTest {

	/**
	 * An e-mail of this size through the stub's SMTP server reaches it, with its times and error code
	 * 0; a secure one logs in first, over TLS; one the server refuses gives 2, an unknown host 1 and a
	 * closed port 4.
	 */
	@Test
	public void sendsTheEmailAndReportsItsTimesOrWhyItFailed() throws Exception {
		int port = SmtpServer.start();
		// Later counts are compared against this value, so mail the server already holds does not
		// matter; each successful send must add exactly one.
		int messages = SmtpServer.messages();
		EmailTestResult result = run("mcccollect.coverage.example", port);
		assertEquals(0, result.getErrorCode());
		assertEquals(20480, result.getEmailSize());
		// The times only need to be ordered: the ping time is non-negative and no greater than the
		// total.
		assertTrue(result.getPingTime() >= 0 && result.getTotalTime() >= result.getPingTime());
		assertEquals(messages + 1, SmtpServer.messages());
		// A secure test logs in first, on the server's TLS port.
		EmailTest secure = test("mcccollect.coverage.example", SmtpServer.startSecure());
		secure.setIsSecure(true);
		secure.setUsername("tester");
		secure.setPassword("secret");
		assertEquals(0, run(secure).getErrorCode());
		assertEquals("tester", SmtpServer.login());
		assertEquals(messages + 2, SmtpServer.messages());
		// The server takes no mail for a recipient outside its domain.
		EmailTest refused = test("mcccollect.coverage.example", port);
		refused.setEmailAddressTo("inbox@elsewhere.example");
		assertEquals(2, run(refused).getErrorCode());
		// The count is still two above the start, so the refused mail was not stored.
		assertEquals(messages + 2, SmtpServer.messages());

		assertEquals(1, run("no-such-host.example", port).getErrorCode());
		int closedPort;
		// Port 0 lets the system pick a free port, and closing the socket at the end of the block
		// leaves a port nothing listens on; sending to it must give error code 4.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(4, run("mcccollect.coverage.example", closedPort).getErrorCode());
	}

	private static EmailTest test(String hostName, int port) {
		EmailTest test = new EmailTest();
		test.setHostName(hostName);
		test.setPort(port);
		test.setEmailSize(20480);
		test.setEmailAddressFrom("tester@mcccollect.coverage.example");
		test.setEmailAddressTo("inbox@mcccollect.coverage.example");
		return test;
	}

	private static EmailTestResult run(String hostName, int port) throws Exception {
		return run(test(hostName, port));
	}

	private static EmailTestResult run(EmailTest test) throws Exception {
		CompletableFuture<TestResult> outcome = new CompletableFuture<>();
		new EmailTestTask(test, new TestTaskListener() {
			@Override
			public void taskComplete(TestTask taskOwner, TestResult result) {
				outcome.complete(result);
			}

			@Override
			public void taskError(TestTask taskOwner, TestResult result) {
				outcome.complete(result);
			}
		}).start();
		// Waits at most 20 seconds, so a task that never calls back fails the test with a
		// TimeoutException instead of hanging.
		return (EmailTestResult) outcome.get(20, TimeUnit.SECONDS);
	}
}
