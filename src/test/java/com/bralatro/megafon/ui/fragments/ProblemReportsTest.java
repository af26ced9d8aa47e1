/*
 * Robolectric tests that drive problem reporting through taps on Home and the screens behind it,
 * with location and network set through Host. The backend is started by StubBackend, and its
 * endpoint classes both show what reached the operator's side and inject the operator's replies.
 * Each test starts from openHome and ends with closeApp, and reads stored problems through
 * ReportedProblems. The report helper goes through the kind list, waits out the sent tick and
 * returns the new problem's uid once the operator's side holds messages for it. sendUntil makes
 * the service send, then waits for the app to take in the replies. Reflection sets private alert
 * timestamps on the service's collectors, and some fragment callbacks are called directly in
 * tests.
 */
package com.bralatro.megafon.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.HomeActivity;
import com.bralatro.megafon.ui.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.EventCollectionEndpoints;
import stubs.backend.ProblemMessageEndpoints;
import stubs.backend.StubBackend;
import stubs.host.Host;

/**
 * Problem reports through the app's screens against the stub backend: reporting from Home, the
 * recent problem, the location check, My reported problems and the discussion with the operator.
 */
@RunWith(RobolectricTestRunner.class)
public class ProblemReportsTest {

	/**
	 * Set in openHome before each test and closed in closeApp after it.
	 */
	private Host host;

	/** A registered user who has seen the EULA opens the app at Home, with a good GPS fix. */
	@Before
	public void openHome() throws Exception {
		StubBackend.start();
		host = new Host();
		host.markRegisteredPastEula();
		host.launch(LaunchActivity.class);
		// The first fix after Home has started its location updates.
		host.moveTo(Host.LATITUDE, Host.LONGITUDE, 5f);
	}

	@After
	public void closeApp() throws Exception {
		host.close();
	}

	/**
	 * Looked up again through getInstance on each call, for the app held by host.
	 */
	private ReportedProblems problems() {
		return ReportedProblems.getInstance(host.app);
	}

	private String newestProblem() {
		// Index 0 of getSortedUids(true) is taken as the newest problem, and it is read right
		// after a report, when the new problem is expected first.
		return problems().getSortedUids(true).get(0);
	}

	/**
	 * Reports the kind from Home: the tick shows, Home shows again, and the report's send reaches
	 * the operator's side.
	 */
	private String report(String kind) {
		// With openHome's 5 m fix, tapping the kind's text shows the sent tick directly, unlike
		// the 400 m fix of the map tests. The 1600 ms wait lets the tick go so Home's report
		// button can be found again.
		host.tap("home_report_a_problem_layout");
		host.tap(kind);
		assertNotNull(host.find(host.app.getString(R.string.report_a_problem_message_sent_text)));
		host.waitFor(1600);
		assertNotNull(host.find("home_report_a_problem_layout"));
		return sentToOperator(newestProblem());
	}

	private String sentToOperator(String uid) {
		// Polls for up to 5 s until the operator's side holds messages for the uid. Returning the
		// uid lets callers chain it into lookups.
		assertTrue(host.waitUntil(5000, () -> ProblemMessageEndpoints.messages(uid) != null));
		return uid;
	}

	/** The service sends (as its flush does), and the app takes in the operator's answer. */
	private void sendUntil(BooleanSupplier answered) {
		// Sending is started directly on the service, then the supplier is polled for up to 5 s.
		// It must turn true from what the send brings back.
		host.service(MccService.class).sendData();
		assertTrue(host.waitUntil(5000, answered));
	}

	private Fragment fragment(String tag) {
		// Looks the tag up in the current activity's support fragment manager. The cast fails
		// unless the current activity is a FragmentActivity.
		return ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag(tag);
	}

	private void openDiscussion(String kind) {
		// The path is Home, My reported problems, the problems list and then the row showing the
		// kind's text, after which the discussion fragment must be present.
		host.tap("home_my_reported_problems_layout");
		host.tap("my_reported_problems_layout");
		host.tap(kind);
		assertNotNull(fragment(HomeActivity.FRAGMENT_PROBLEM_DISCUSSION));
	}

	private static void setTimestamp(Object collector, String field, long time) throws Exception {
		// getDeclaredField searches only the collector's own runtime class, not its superclasses,
		// and throws NoSuchFieldException for a missing name. setLong needs a long field.
		Field timestamp = collector.getClass().getDeclaredField(field);
		timestamp.setAccessible(true);
		timestamp.setLong(collector, time);
	}

	@Test
	public void eachKindOnTheListIsReportedStoredAndSent() {
		// kinds and subtypes pair by index, so Call setup failure must store type 19 and Slow data
		// type 6. Each round adds one problem, giving a count of i + 1.
		String[] kinds = {"Dropped call", "Call setup failure", "Bad call quality", "No service", "Slow data", "No data"};
		int[] subtypes = {1, 19, 5, 3, 6, 2};
		for (int i = 0; i < kinds.length; i++) {
			String uid = report(kinds[i]);
			assertEquals(kinds[i], subtypes[i], problems().get(uid).getProblemType());
			assertEquals(i + 1, problems().size());
		}
	}

	@Test
	public void dataProblemsOnWifiGpsOffAndRepeatedProblemsAreRefusedOrAsked() {
		// On Wi-Fi both data kinds are refused with the disable-Wi-Fi dialog and nothing is
		// stored. Back leaves the kind list before mobile data is restored.
		host.useWifi();
		host.tap("home_report_a_problem_layout");
		for (String kind : new String[] {"Slow data", "No data"}) {
			host.tap(kind);
			assertNotNull(host.find(host.app.getString(R.string.error_disable_wifi_for_data_problems_title)));
			host.tap(host.app.getString(R.string.command_ok));
		}
		assertEquals(0, problems().size());
		host.back();
		host.useMobileData();

		// With GPS off, the report button itself shows the no-GPS dialog. GPS is turned on again
		// before the next report.
		shadowOf(host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.tap("home_report_a_problem_layout");
		assertNotNull(host.find(host.app.getString(R.string.error_no_gps_title)));
		host.tap(host.app.getString(R.string.command_cancel));
		shadowOf(host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		String first = report("Dropped call");
		// 0.0005 degrees of latitude is about 55 m, so the new fix lies close to the first report.
		// The same kind there brings the repeated-problem prompt, and Yes still stores a second,
		// newer problem.
		host.moveTo(Host.LATITUDE + 0.0005, Host.LONGITUDE, 5f);
		host.tap("home_report_a_problem_layout");
		host.tap("Dropped call");
		assertNotNull(host.find(host.app.getString(R.string.report_a_problem_repeated_problem_title)));
		host.tap(host.app.getString(R.string.command_yes));
		host.waitFor(1600);
		assertEquals(2, problems().size());
		assertFalse(first.equals(newestProblem()));
	}

	/** A repeated problem declined with No leaves the next report, confirmed on the map, a new one. */
	@Test
	public void aDeclinedRepeatIsNotCarriedToTheNextReport() {
		String first = report("Dropped call");
		host.tap("home_report_a_problem_layout");
		host.tap("Dropped call");
		assertNotNull(host.find(host.app.getString(R.string.report_a_problem_repeated_problem_title)));
		host.tap(host.app.getString(R.string.command_no));

		// Home's location updates come at most every 10 s and 10 m.
		host.waitFor(10000);
		// A fix with 400 m accuracy makes No service open the location map instead of sending. OK
		// answers the map screen's dialog, and send_report_button sends the report.
		host.moveTo(Host.LATITUDE + 0.001, Host.LONGITUDE, 400f);
		host.tap("No service");
		assertNotNull(fragment(HomeActivity.FRAGMENT_REPORT_PROBLEM_LOCATION));
		host.tap(host.app.getString(R.string.command_ok));
		host.tap("send_report_button");
		host.waitFor(1600);
		String uid = newestProblem();
		assertFalse(first.equals(uid));
		// The event for the new uid may arrive later, so it is polled for up to 5 s. Its whole
		// JSON text must not contain REPEATED, and that text doubles as the failure message.
		assertTrue(host.waitUntil(5000, () -> event(uid) != null));
		assertFalse(event(uid).toString(), event(uid).toString().contains("REPEATED"));
	}

	private static JSONObject event(String uid) {
		// Returns the first collected event whose uid string equals the given one, or null when
		// none has arrived. optString gives an empty string for an event without a uid.
		for (JSONObject event : EventCollectionEndpoints.events()) {
			if (uid.equals(event.optString("uid"))) {
				return event;
			}
		}
		return null;
	}

	/** The user leaves the app while the sent tick shows: no crash, and the tick is gone on return. */
	@Test
	public void leavingWhileTheSentTickShowsKeepsTheApp() {
		host.tap("home_report_a_problem_layout");
		host.tap("Dropped call");
		String tick = host.app.getString(R.string.report_a_problem_message_sent_text);
		assertNotNull(host.find(tick));
		// Another app comes to the front.
		host.launch(Activity.class);
		// Launching a plain Activity puts it in front of Home. The 1600 ms wait passes while Home
		// is hidden, and back returns to it.
		host.waitFor(1600);
		host.back();
		assertTrue(host.current() instanceof HomeActivity);
		assertNull(host.find(tick));
		// Type 1 is what eachKindOnTheListIsReportedStoredAndSent expects for Dropped call, so the
		// report made before leaving was still stored and sent.
		assertEquals(1, problems().get(sentToOperator(newestProblem())).getProblemType());
	}

	@Test
	public void aRecentProblemIsSentFromItsOwnScreen() throws Exception {
		MccService service = host.service(MccService.class);
		// A dropped-call alert one minute before now makes the report button open the recent
		// problems screen instead of the kind list. The timestamp is set on the call collector's
		// private field.
		setTimestamp(service.getCallCollector(), "mLastDroppedCallAlertTimestamp", BralatroTools.currentTimeMillis() - 60000);
		host.tap("home_report_a_problem_layout");
		assertNotNull(fragment(HomeActivity.FRAGMENT_RECENT_PROBLEMS));
		host.tap("send_report_button");
		assertNotNull(host.find(host.app.getString(R.string.report_a_problem_message_sent_text)));
		host.waitFor(1600);
		assertNotNull(host.find("home_report_a_problem_layout"));
		assertEquals(1, problems().get(sentToOperator(newestProblem())).getProblemType());

		// A second recent alert, this time no service, opens the recent problems screen again.
		// another_problem_button leads to the full kind list, shown by its Call setup failure
		// entry.
		setTimestamp(service.getAlertCollector(), "mLastNoServiceAlertTimestamp", BralatroTools.currentTimeMillis() - 60000);
		host.tap("home_report_a_problem_layout");
		assertNotNull(fragment(HomeActivity.FRAGMENT_RECENT_PROBLEMS));
		host.tap("another_problem_button");
		assertNotNull(host.find("Call setup failure"));
	}

	@Test
	public void aPoorFixIsConfirmedOnTheMapAndTheReportTakesTheChosenPlace() {
		// Home's location updates come at most every 10 s and 10 m.
		host.waitFor(10000);
		host.moveTo(Host.LATITUDE + 0.001, Host.LONGITUDE, 400f);
		host.tap("home_report_a_problem_layout");
		host.tap("No service");
		// The cast to UserLocationMapFragment lets the test call its prompt method directly below.
		UserLocationMapFragment map = (UserLocationMapFragment) fragment(HomeActivity.FRAGMENT_REPORT_PROBLEM_LOCATION);
		assertNotNull(map);
		host.tap(host.app.getString(R.string.command_ok));
		// What the map does with a tap ([maps] dispatches the taps of its stand-in view).
		map.displayLocationChangePrompt(55.7600, 37.6200);
		host.idle();
		// The location override prompt must appear before Yes accepts the chosen coordinates.
		assertNotNull(host.find(host.app.getString(R.string.location_override_title)));
		host.tap(host.app.getString(R.string.command_yes));
		host.tap("send_report_button");
		host.waitFor(1600);
		assertNotNull(host.find("home_report_a_problem_layout"));

		// The stored problem's location must equal the chosen place to within 1e-9 degrees, not
		// the 400 m fix.
		Location reported = problems().get(sentToOperator(newestProblem())).getLocation();
		assertEquals(55.7600, reported.getLatitude(), 1e-9);
		assertEquals(37.6200, reported.getLongitude(), 1e-9);
	}

	@Test
	public void myReportedProblemsListsNewestFirstWithTheOperatorsUnreadMessages() {
		String older = report("Dropped call");
		report("No service");
		// Before any reply, Home shows no unread indicator.
		assertNull(host.find("home_my_reported_problems_indicator"));

		ProblemMessageEndpoints.reply(older, "We are looking into it", null);
		ProblemMessageEndpoints.reply(older, "Engineers are on site", null);
		// Both replies go to the older problem, and the indicator shows 2 once the service has
		// sent and taken them in.
		sendUntil(() -> host.find("home_my_reported_problems_indicator") != null);
		assertEquals("2", ((TextView) host.find("home_my_reported_problems_indicator")).getText().toString());

		host.tap("home_my_reported_problems_layout");
		host.tap("my_reported_problems_layout");
		List<String> rows = new ArrayList<String>();
		// describe() gives one line per view. Keeping only the text1 and indicator_text lines
		// reduces the screen to row titles and badges in display order: No service first, then
		// Dropped call with its badge of 2.
		for (String line : host.describe().split("\n")) {
			if (line.contains("#text1") || line.contains("#indicator_text")) {
				rows.add(line.trim());
			}
		}
		assertEquals("[TextView #text1 \"No service\", TextView #text1 \"Dropped call\", TextView #indicator_text \"2\"]", rows.toString());
	}

	@Test
	public void theDiscussionShowsTheOperatorsMessagesAndSendsRepliesAndARating() {
		String uid = report("Dropped call");
		ProblemMessageEndpoints.reply(uid, "We are looking into it", null);
		// Waits until the reply counts as unread, so that opening the discussion below can be seen
		// to bring the count to zero.
		sendUntil(() -> problems().get(uid).getUnreadMessages() == 1);

		openDiscussion("Dropped call");
		assertNotNull(host.find("We are looking into it"));
		assertEquals(0, problems().get(uid).getUnreadMessages());
		// The send button stays disabled while the message is empty or only spaces, and becomes
		// enabled with text.
		assertFalse(host.find("send_user_message_button").isEnabled());
		host.type("user_message", "  ");
		assertFalse(host.find("send_user_message_button").isEnabled());
		host.type("user_message", "Still no signal at home");
		host.tap("send_user_message_button");
		assertNotNull(host.find("Still no signal at home"));
		// The reply shows in the discussion at once, and is polled for on the operator's side for
		// up to 5 s.
		assertTrue(host.waitUntil(5000, () -> ProblemMessageEndpoints.messages(uid).contains("Still no signal at home")));

		ProblemMessageEndpoints.close(uid);
		sendUntil(() -> problems().get(uid).isClosed());
		host.back();
		host.tap("Dropped call");
		assertNull(host.find("user_message"));
		host.tap("quality_star1");
		host.waitFor(600);
		// After the operator closes the problem, the message field is gone. Tapping quality_star1
		// and waiting 600 ms must send the text #rating#2, after which the duplicate-problem
		// prompt appears.
		assertTrue(host.waitUntil(5000, () -> ProblemMessageEndpoints.messages(uid).contains("#rating#2")));
		assertNotNull(host.find(host.app.getString(R.string.report_a_problem_duplicate_problem_title)));
		// The time is taken before Yes so that the duplicate's timestamp can be checked as not
		// earlier than it.
		long duplicatedAt = BralatroTools.currentTimeMillis();
		host.tap(host.app.getString(R.string.command_yes));
		assertNotNull(host.find(host.app.getString(R.string.report_a_problem_message_sent_text)));
		// The user leaves the app while the tick shows, and comes back.
		host.launch(Activity.class);
		host.waitFor(1600);
		host.back();
		assertNull(host.find(host.app.getString(R.string.report_a_problem_message_sent_text)));
		// The duplicate is a new problem, reported now.
		List<String> uids = problems().getSortedUids(true);
		assertEquals(2, uids.size());
		// Removing the original uid from the two leaves the duplicate at index 0.
		uids.remove(uid);
		assertTrue(problems().get(sentToOperator(uids.get(0))).getTimestamp() >= duplicatedAt);
	}

	@Test
	public void theOperatorAsksForASpeedTestAndARouteRecording() {
		String uid = report("Slow data");
		// Each message carries speedtest or routetest as its last argument, and tapping each
		// message's text below opens the matching screen.
		ProblemMessageEndpoints.reply(uid, "Please run a speed test", "speedtest");
		ProblemMessageEndpoints.reply(uid, "Please record your route", "routetest");
		sendUntil(() -> problems().get(uid).getUnreadMessages() == 2);

		openDiscussion("Slow data");
		host.tap("Please run a speed test");
		SpeedTestFragment speedTest = (SpeedTestFragment) fragment("speedtest_progress");
		// The speed test screen gets this problem's uid as its uid argument, and the result
		// message is then expected among this problem's messages.
		assertEquals(uid, speedTest.getArguments().getString("uid"));
		// What the speed test's engine ([speedtest]) calls when it has measured.
		speedTest.speedTestFinished(null, null, 40, 10000, null);
		// The result message sent for the problem must start with Speed test on.
		sendUntil(() -> ProblemMessageEndpoints.messages(uid).stream().anyMatch(text -> text.startsWith("Speed test on")));

		host.back();
		// Back at the discussion, the route message opens the survey screen.
		host.tap("Please record your route");
		assertNotNull(fragment("record_route_survey"));
	}
}
