/*
 * Runs PingTestTask twice, recording which listener callback ended each run and the result it
 * passed. The first run targets a URL of the backend started by StubBackend and must complete with
 * error code 0 and a non-negative ping time. The second targets a closed loopback port and must
 * end in taskError with PingTestTask.ERROR_NETWORK.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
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

import stubs.backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class PingTestTaskTest {

	/** A ping of the stub backend completes with the time to the first byte; a closed port ends in an error. */
	@Test
	public void pingsTheUrlOrReportsTheError() throws Exception {
		StubBackend.start();
		// A one-element array lets the anonymous listener write to it; it holds which callback
		// ran, "complete" or "error".
		String[] ended = new String[1];
		TestResult result = run("http://speedtest.carrier.example/stub/ping", ended);
		assertEquals("complete", ended[0]);
		assertEquals(0, result.getErrorCode());
		assertTrue(((PingTestResult) result).getPingTime() >= 0);

		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		result = run("http://speedtest.carrier.example:" + closedPort + "/stub/ping", ended);
		assertEquals("error", ended[0]);
		assertEquals(PingTestTask.ERROR_NETWORK, result.getErrorCode());
	}

	private static TestResult run(String url, String[] ended) throws Exception {
		PingTest test = new PingTest();
		test.setUrl(url);
		CompletableFuture<TestResult> outcome = new CompletableFuture<>();
		new PingTestTask(test, new TestTaskListener() {
			@Override
			public void taskComplete(TestTask taskOwner, TestResult result) {
				ended[0] = "complete";
				outcome.complete(result);
			}

			@Override
			public void taskError(TestTask taskOwner, TestResult result) {
				ended[0] = "error";
				outcome.complete(result);
			}
		}).start();
		// Both callbacks complete the same future, and the 20-second limit turns a task that never
		// reports into a TimeoutException.
		return outcome.get(20, TimeUnit.SECONDS);
	}
}
