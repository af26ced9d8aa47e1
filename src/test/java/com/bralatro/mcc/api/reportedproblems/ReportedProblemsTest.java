/*
 * Tests the reported problems flow against the stub's problem message endpoints. A report is
 * queued and stored, SendReportRunnable posts it and pulls in the operator's replies, and both the
 * store and the queue of unsent messages must outlive a new process without sending or counting
 * anything twice.
 */
package com.bralatro.mcc.api.reportedproblems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.types.DataCollection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.backend.ProblemMessageEndpoints;
import stubs.backend.StubBackend;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ReportedProblemsTest {

	private Host host;

	@Before
	public void freshInstall() throws Exception {
		StubBackend.start();
		host = new Host();
	}

	@After
	public void endProcess() throws Exception {
		host.close();
	}

	/**
	 * Builds a message written by the user for the problem with the given event uid; the time also
	 * serves as the message id.
	 */
	private ReportedProblemMessage userMessage(String uid, String text, long time) {
		ReportedProblemMessage message = new ReportedProblemMessage("normal", text, time);
		message.setMessageId(time);
		message.setEventUid(uid);
		message.setIsUserMessage(true);
		return message;
	}

	/**
	 * Runs one send pass by calling run directly on the test thread.
	 */
	private void send() {
		new SendReportRunnable(host.app).run();
	}

	@Test
	public void reportFromCodeQueuesStoresAndSendsTheProblem() {
		// Send data over: Wi-Fi only, on mobile data: the report stays queued.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("background_network_connection", "2").commit();
		ProblemReport.report(4, host.service(MccService.class), "Pages load slowly");
		ReportedProblems problems = ReportedProblems.getInstance(host.app);
		assertEquals(1, problems.size());
		String uid = problems.getSortedUids(true).get(0);
		// Problem type 4 passed to report comes back stored as type 6.
		assertEquals(6, problems.get(uid).getProblemType());
		host.waitFor(1000);
		assertNull(ProblemMessageEndpoints.messages(uid));
		// Over any network, it goes at the next send.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("background_network_connection", "0").commit();
		send();
		assertTrue(host.waitUntil(5000, () -> ProblemMessageEndpoints.messages(uid) != null));
	}

	@Test
	public void theStoreAndTheUnsentMessagesOutliveTheProcessAndReachTheOperatorOnce() throws Exception {
		DataCollection report = new DataCollection();
		report.setEventType(3, 1);
		ReportedProblems.getInstance(host.app).add(report);
		String uid = report.getUid();
		send();
		// The stub answers with a tagged message and closes the ticket; the second send fetches
		// both into the store.
		ProblemMessageEndpoints.reply(uid, "Please run a speed test", "speedtest");
		ProblemMessageEndpoints.close(uid);
		send();
		ReportedProblems.getInstance(host.app).setMessagesRead(uid);
		// Saving after marking the message read puts the read state in storage for the new process
		// below.
		ReportedProblems.getInstance(host.app).saveReportedProblems(host.app);
		// A rating given while the server can't be reached stays queued.
		StubBackend.stop();
		// With the stub down, the rating is saved in the message queue, and the send that follows
		// cannot deliver it.
		ReportedProblemMessageQueue.getInstance(host.app).add(host.app, userMessage(uid, "#rating#4", 1000));
		ReportedProblemMessageQueue.getInstance(host.app).save(host.app);
		send();

		Host.newProcess();
		StubBackend.start();
		send();
		send();
		ReportedProblem problem = ReportedProblems.getInstance(host.app).get(uid);
		assertEquals(1, problem.getTicketState());
		assertEquals("speedtest", problem.getMessage(problem.getMessageUids().iterator().next()).getTag());
		// The operator's message, read before, is not taken in again as unread.
		assertEquals(0, problem.getUnreadMessages());
		// Each message appears once on the stub: the rating is posted once even though two sends
		// follow the restart.
		assertEquals(Arrays.asList("Please run a speed test", "#rating#4"), ProblemMessageEndpoints.messages(uid));
	}
}
