/*
 * Robolectric tests that drive the network-quality check screens through the Host harness against
 * the stub backend, then check what the run left behind: events in the on-disk event queue,
 * results in NetworkTestResults, and the texts on screen. setUp starts the backend and marks the
 * simulated device registered past the EULA. tearDown resets the registration singleton and puts
 * the stub's answering, its endpoint delays and the debug flag back to their defaults, so each
 * test starts from the same stub behaviour. The event and awaitEvent helpers read the persisted
 * queue file, and runOutdoorTest drives a whole outdoor run up to the results screen.
 */
package com.bralatro.megafon.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.networktestresults.NetworkTestResult;
import com.bralatro.mcc.api.networktestresults.NetworkTestResults;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.HomeActivity;
import com.bralatro.megafon.ui.UITools;
import com.bralatro.megafon.ui.seekbar.VerticalSeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import stubs.backend.SpeedTestEndpoints;
import stubs.backend.StubBackend;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestFragmentTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		StubBackend.start();
		host = new Host();
		host.markRegisteredPastEula();
	}

	@After
	public void tearDown() {
		host.close();
		RegistrationManager.getInstance(host.app).reset(host.app);
		SpeedTestEndpoints.setAnswering(true);
		SpeedTestEndpoints.delay("/web/slow", 0);
		SpeedTestEndpoints.delay("/videotest/far.mp4", 0);
		MccServiceSettings.DEBUG_MODE_ENABLED = false;
	}

	/**
	 * Looks the tag up in the current activity's support fragment manager, so it is null when no
	 * such fragment is added; the cast assumes the current activity is a FragmentActivity.
	 */
	private Fragment fragment(String tag) {
		return ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag(tag);
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	/** The queued event of this type, as the event queue stores it, or null. */
	@SuppressWarnings("unchecked")
	private JSONObject event(int type, int subtype) {
		try {
			// The queue file holds a Hashtable of JSON strings, and a null load (nothing queued
			// yet) counts as empty. The first match in the Hashtable's order is returned, so if
			// two events share a type and subtype, which one comes back is not fixed.
			Object stored = FileTools.loadObjectFromPrivateFile(host.app, EventQueue.getJsonEventQueueFilename());
			for (String json : stored == null ? new ArrayList<String>() : ((Hashtable<String, String>) stored).values()) {
				JSONObject event = new JSONObject(json);
				if (event.getInt("event_type") == type && event.getInt("event_subtype") == subtype) {
					return event;
				}
			}
		} catch (Exception e) {
			// Wrapping the checked exception lets callers, including the waitUntil lambdas, use
			// this without a throws clause.
			throw new IllegalStateException(e);
		}
		return null;
	}

	private JSONObject awaitEvent(int type, int subtype) {
		// Polls the queue file for up to 30000 and fails with a message such as "event 14,0"; the
		// event is then read once more to return it.
		assertTrue("event " + type + "," + subtype, host.waitUntil(30000, () -> event(type, subtype) != null));
		return event(type, subtype);
	}

	private void openNetworkQuality() {
		host.launch(HomeActivity.class);
		host.tap("home_check_network_quality_layout");
	}

	/** Runs a whole outdoor test, up to the results screen. */
	private void runOutdoorTest() {
		openNetworkQuality();
		host.tap("check_network_quality_layout");
		host.tap("speedtest_outdoors_layout");
		// The 14,0 event holds the video results, so the 61000 wait below counts from a point when
		// the video stage has already been reached.
		awaitEvent(14, 0);
		// The clip plays on until the video stage's 60 s timeout leads to the results.
		host.waitFor(61000);
		assertNotNull(fragment("speedtest_results"));
	}

	/** No data: the prompt. Wi-Fi: the warning first. Then indoors (floor), outdoors or metro. */
	@Test
	public void entryChecksTheConnectionThenOffersTheTestTypes() {
		// With no data connection the check stops at the prompt, and Cancel leaves the entry
		// screen in place for the next tap.
		host.useNoData();
		openNetworkQuality();
		host.tap("check_network_quality_layout");
		assertNotNull(host.find(host.app.getString(R.string.error_no_data_connection_title)));
		host.tap(host.app.getString(R.string.command_cancel));

		// On Wi-Fi the warning appears first, and only OK leads on to the test types.
		host.useWifi();
		host.tap("check_network_quality_layout");
		assertNotNull(host.find(host.app.getString(R.string.speedtest_wifi_warning_title)));
		host.tap(host.app.getString(R.string.command_ok));
		assertNotNull(host.find("speedtest_outdoors_layout"));
		assertNotNull(host.find("speedtest_metro_layout"));

		host.tap("speedtest_indoors_layout");
		assertNotNull(host.find("floor_selector_seekbar"));
		host.tap("begin_test_button");
		// The indoor choice reaches the progress fragment as test_type 1.
		assertEquals(1, fragment("speedtest_progress").getArguments().getInt("test_type"));
	}

	/** Ping, download, upload, browser and video tests against the stub, their events, the stored result and its screen. */
	@Test
	public void fullTestMeasuresQueuesStoresAndShowsTheResult() throws Exception {
		runOutdoorTest();

		// Event 5,10 holds the ping, download and upload results, with 12,000,000 bytes sent each
		// way.
		JSONObject speed = event(5, 10);
		assertEquals(12000000, speed.getInt("download_size"));
		assertEquals(12000000, speed.getInt("upload_size"));
		long downloadAvg = speed.getLong("download_avg");
		// The stub's link moves 8,000,000 bytes/s on each of the three connections.
		assertTrue(String.valueOf(downloadAvg), downloadAvg > 1000000 && downloadAvg < 30000000);
		assertTrue(speed.getInt("download_max") >= downloadAvg);
		assertTrue(speed.getInt("data_ping_time") >= 0);
		assertEquals("NO_ERROR", speed.getString("ping_error_code"));
		assertEquals(false, speed.getBoolean("is_indoors"));
		assertTrue(new JSONArray(speed.getString("json_data_download_points")).length() > 1);

		// Event 5,18 holds the browser results, and its first entry is the stub's /web/ page.
		JSONObject browser = new JSONArray(event(5, 18).getString("json_browser_test_results")).getJSONObject(0);
		assertEquals("http://speedtest.carrier.example/web/", browser.getString("url"));
		assertEquals(false, browser.getBoolean("error"));
		assertTrue(browser.getLong("data_downloaded") > 10000);

		JSONObject video = event(14, 0);
		assertEquals("NO_ERROR", video.getString("json_video_test_error_code"));
		// 3,000,000 is the total across all five resolutions of the clip.
		assertEquals(3000000, video.getLong("json_video_test_total_downloaded"));
		JSONArray resolutions = new JSONArray(video.getString("json_video_test_tests"));
		assertEquals(5, resolutions.length());
		// The 1080p clip needs more bytes buffered than the 240p one before it plays.
		assertTrue(resolutions.getJSONObject(4).getLong("buffer_size") > resolutions.getJSONObject(0).getLong("buffer_size"));

		NetworkTestResults stored = NetworkTestResults.getInstance(host.app);
		assertEquals(1, stored.size());
		// With a single stored result, the newest-first key order picks that one result.
		JSONObject result = new JSONObject(stored.getNetworkTestResult(stored.getSortedKeys(true).get(0)).toJsonString());
		assertEquals(downloadAvg, result.getJSONObject("speedtest").getLong("download_speed"));
		assertEquals(5, result.getJSONArray("videotest").length());

		// The results screen shows the same average that was queued, formatted by
		// UITools.formatSpeed.
		assertEquals(UITools.formatSpeed(downloadAvg, 1), text("speedtest_results_dl_speed_label"));
		assertEquals(String.valueOf(speed.getInt("data_ping_time")), text("speedtest_results_ping_speed_label"));
		assertNotNull(host.find("speedtest_results_network_quality"));
	}

	/** With Videotest/Servers, the server that answers the pings soonest serves the video. */
	@Test
	public void videoTestUsesTheFastestServer() throws Exception {
		// Debug mode and a mounted external storage are what make the app take its video server
		// list from the file that writeVideoServers writes.
		MccServiceSettings.DEBUG_MODE_ENABLED = true;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The far server is pinged at the undelayed /web/ while the near one is pinged at
		// /web/slow, delayed by 300, so the far server answers first and serves the video.
		writeVideoServers(",\"ping_url\":\"http://mcccollect.coverage.example/web/\"");
		SpeedTestEndpoints.delay("/web/slow", 300);

		openNetworkQuality();
		host.tap("check_network_quality_layout");
		host.tap("speedtest_outdoors_layout");
		assertEquals("http://mcccollect.coverage.example/videotest/far.mp4", awaitEvent(14, 0).getString("json_video_test_url"));
	}

	/** A server with no ping_url is timed at its download_url: there a slower one loses. */
	@Test
	public void videoTestTimesAServerWithoutPingUrlAtItsDownloadUrl() throws Exception {
		MccServiceSettings.DEBUG_MODE_ENABLED = true;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without a ping_url, the far server is timed at far.mp4, delayed by 500, against the near
		// server's ping delayed by 100, so the near server wins.
		writeVideoServers("");
		SpeedTestEndpoints.delay("/web/slow", 100);
		SpeedTestEndpoints.delay("/videotest/far.mp4", 500);

		openNetworkQuality();
		host.tap("check_network_quality_layout");
		host.tap("speedtest_outdoors_layout");
		assertEquals("http://speedtest.carrier.example/videotest/near.mp4", awaitEvent(14, 0).getString("json_video_test_url"));
	}

	/** Leaving while the fastest video server is looked up: the run ends there, no video test starts later. */
	@Test
	public void leavingDuringTheServerSearchEndsTheRun() throws Exception {
		MccServiceSettings.DEBUG_MODE_ENABLED = true;
		writeVideoServers(",\"ping_url\":\"http://mcccollect.coverage.example/web/\"");
		SpeedTestEndpoints.delay("/web/slow", 300);

		openNetworkQuality();
		host.tap("check_network_quality_layout");
		host.tap("speedtest_outdoors_layout");
		Fragment test = fragment("speedtest_progress");
		// The private field becomes non-null once the server lookup starts, and the 300 delay on
		// /web/slow keeps the lookup running while the test goes back.
		assertTrue(host.waitUntil(60000, () -> ReflectionHelpers.getField(test, "mFindFastestServerTask") != null));
		host.back();
		// 8000 is long enough for a lookup that outlived the fragment to finish, so a missing 14,0
		// event shows that no video test followed.
		host.waitFor(8000);
		assertNull(event(14, 0));
		assertNotNull(host.find("check_network_quality_layout"));
	}

	/** The floor screen's seek bar: its thumb texts are black where the layout names no colour, and disabled it is dimmed, not gone. */
	@Test
	public void floorSeekBarDefaultsToBlackTextAndDimsWhenDisabled() {
		openNetworkQuality();
		host.tap("check_network_quality_layout");
		host.tap("speedtest_indoors_layout");
		VerticalSeekBar bar = (VerticalSeekBar) host.find("floor_selector_seekbar");
		// The layout names no colour here, so both thumb text paints keep the black default.
		assertEquals(Color.BLACK, bar.getThumbTextPaint().getColor());
		assertEquals(Color.BLACK, bar.getSecondaryThumbTextPaint().getColor());

		bar.setEnabled(false);
		// An alpha strictly between 0 and 255 means the bar is dimmed, but neither fully hidden
		// nor left at full strength.
		int alpha = bar.getProgressDrawable().getAlpha();
		assertTrue(String.valueOf(alpha), alpha > 0 && alpha < 255);
	}

	/**
	 * The debug file on the SD card that gives Videotest/Servers as remote settings would: a near
	 * server pinged at /web/slow and a far one, whose entry ends with farEntryEnd.
	 */
	private static void writeVideoServers(String farEntryEnd) throws java.io.IOException {
		// mkdirs creates the MCC folder under the external storage directory before the file is
		// written.
		File servers = new File(Environment.getExternalStorageDirectory(), "MCC/videotest_servers.json");
		servers.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(servers)) {
			// farEntryEnd is put inside the far server's object just before its closing brace, so
			// it must be empty or begin with a comma.
			writer.write("{\"videotest_servers\":["
					+ "{\"latitude\":55.75,\"longitude\":37.61,\"download_url\":\"http://speedtest.carrier.example/videotest/near.mp4\",\"ping_url\":\"http://speedtest.carrier.example/web/slow\"},"
					+ "{\"latitude\":59.93,\"longitude\":30.33,\"download_url\":\"http://mcccollect.coverage.example/videotest/far.mp4\"" + farEntryEnd + "}]}");
		}
	}

	/** A stub that does not answer: the connection error alert, and the stages' error codes queued. */
	@Test
	public void failingServerShowsTheConnectionErrorAndQueuesTheCodes() throws Exception {
		// With the stub silent, the ping fails with NETWORK_ERROR, download and upload report
		// NOT_RUN, and OK on the alert returns to the entry screen.
		SpeedTestEndpoints.setAnswering(false);
		openNetworkQuality();
		host.tap("check_network_quality_layout");
		host.tap("speedtest_outdoors_layout");

		JSONObject speed = awaitEvent(5, 10);
		assertEquals("NETWORK_ERROR", speed.getString("ping_error_code"));
		assertEquals("NOT_RUN", speed.getString("download_error_code"));
		assertEquals("NOT_RUN", speed.getString("upload_error_code"));
		assertNotNull(host.find(host.app.getString(R.string.error_connection_error_title)));
		host.tap(host.app.getString(R.string.command_ok));
		assertNotNull(host.find("check_network_quality_layout"));
	}

	/** More results shows the browser and video details; Report a problem opens the report flow. */
	@Test
	public void resultsScreenShowsDetailsAndReportsAProblem() {
		runOutdoorTest();

		host.tap("results_button");
		String details = text("results_text");
		// The details must name both the browser test's page and the largest video resolution.
		assertTrue(details, details.contains("http://speedtest.carrier.example/web/") && details.contains("1080p"));
		host.back();

		// A fresh fix, as the service takes it from the phone.
		host.moveTo(Host.LATITUDE, Host.LONGITUDE, 5f);
		// moveTo sets the simulated GPS fix with accuracy 5, and that last known location is
		// handed straight to the service's data collector. The report flow may then open either
		// the report screen or the recent-problems list, and both are accepted.
		host.service(MccService.class).getDataCollector().callbackLocationChanged(host.locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER));
		host.tap("report_a_problem_button");
		assertTrue(fragment("report_problem") != null || fragment("recent_problems") != null);
	}

	/** The stored checks, newest first; one opens without the report button; a swipe and Yes deletes it. */
	@Test
	public void historyListsOpensAndDeletesStoredResults() {
		NetworkTestResults stored = NetworkTestResults.getInstance(host.app);
		// Results are keyed by their timestamp, so 1800000000000 is the newer of the two.
		stored.addNetworkTestResult(new NetworkTestResult(1700000000000L));
		stored.addNetworkTestResult(new NetworkTestResult(1800000000000L));
		stored.save(host.app);

		host.launch(HomeActivity.class);
		host.tap("home_my_reported_problems_layout");
		host.tap("network_quality_checks_layout");
		// Two getParent steps go from the item's label up to the row, whose tag is its
		// GeneralListItem; the newest result is the one labelled 2.
		View newest = (View) host.find(String.format(host.app.getString(R.string.network_quality_checks_item), "2")).getParent().getParent();
		assertEquals("1800000000000", ((GeneralListItem) newest.getTag()).getTag());

		host.tap(String.format(host.app.getString(R.string.network_quality_checks_item), "2"));
		assertNotNull(host.find("results_button"));
		// A result opened from the history shows its details but not the report button.
		assertEquals(null, host.find("report_a_problem_button"));
		host.back();

		// Row 1 is the older result, 1700000000000, so deleting it leaves only 1800000000000, and
		// no row is labelled 2 any more.
		View row = (View) host.find(String.format(host.app.getString(R.string.network_quality_checks_item), "1")).getParent().getParent();
		swipeLeft(row);
		host.tap("list_item_delete_button");
		host.tap(host.app.getString(R.string.command_yes));
		assertEquals(1, NetworkTestResults.getInstance(host.app).size());
		assertNotNull(NetworkTestResults.getInstance(host.app).getNetworkTestResult("1800000000000"));
		assertEquals(null, host.find(String.format(host.app.getString(R.string.network_quality_checks_item), "2")));
	}

	/**
	 * Sends down, move and up events at the row's vertical middle, going from x 400 to 100 within
	 * 20 after the down. It then waits 300 before the caller taps the delete button.
	 */
	private void swipeLeft(View row) {
		long down = SystemClock.uptimeMillis();
		float y = row.getHeight() / 2f;
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 400, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 300, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 100, y, 0));
		host.waitFor(300);
	}
}
