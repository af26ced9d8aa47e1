/*
 * Robolectric tests of the route survey screen, together with static helpers that
 * MyRoutesFragmentTest also uses. openHome launches to Home for a registered user, and startSurvey
 * adds a good fix and taps through to the survey fragment. tracker reaches the service's
 * RouteTrackerManager, whose recording state the tests check against the markers the screen draws.
 * map reads the GoogleMap held by the screen's SupportMapFragment. resultMarkers and the click
 * test reach the map's private markers and marker click listener by reflection, and the tests call
 * that listener directly.
 */
package com.bralatro.megafon.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.speedtest.SpeedTestManagerListener;
import com.bralatro.mcc.api.speedtest.SpeedTestStats;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.LaunchActivity;
import com.bralatro.megafon.ui.SettingsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.RouteEndpoints;
import stubs.backend.StubBackend;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class RouteSurveyMapFragmentTest {

	/** A fix about 110 m north of where the phone starts. */
	static final double NORTH = Host.LATITUDE + 0.001;

	/** The home screen of an accepted EULA and a registered user, as EulaFragment and RegistrationManager store them. */
	static Host openHome() {
		StubBackend.start();
		Host host = new Host();
		host.markRegisteredPastEula();
		host.launch(LaunchActivity.class);
		return host;
	}

	/** Home, Check network quality, Record network quality, with a good fix: the survey map. */
	static Fragment startSurvey(Host host) {
		// A 5 m fix at the start point comes first, so the record button goes straight to the
		// survey instead of the obtaining-location progress seen with a 500 m fix.
		host.moveTo(Host.LATITUDE, Host.LONGITUDE, 5f);
		host.tap("home_check_network_quality_layout");
		host.tap("record_network_quality_layout");
		return fragment(host, "record_route_survey");
	}

	static Fragment fragment(Host host, String tag) {
		return ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag(tag);
	}

	static RouteTrackerManager tracker(Host host) {
		return host.service(MccService.class).getRouteTrackerManager();
	}

	static GoogleMap map(Fragment screen) {
		// The one-element array lets the lambda store the map. It is read as soon as getMapAsync
		// returns, so the result is non-null only if the callback has run by then.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(ready -> map[0] = ready);
		return map[0];
	}

	/** The map's markers that carry results (the user's own marker has none). */
	@SuppressWarnings("unchecked")
	static List<Marker> resultMarkers(Fragment screen) throws ReflectiveOperationException {
		List<Marker> results = new ArrayList<>();
		// mMarkers is read from the map object by reflection, and the unchecked cast assumes it
		// holds Marker objects.
		for (Marker marker : (List<Marker>) field(map(screen), "mMarkers")) {
			if (marker.getSnippet() != null) {
				results.add(marker);
			}
		}
		return results;
	}

	static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField searches only the owner's runtime class, not its superclasses, and
		// throws NoSuchFieldException for a missing name. setAccessible lets private fields be
		// read.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static String text(Host host, int id) {
		return host.app.getString(id);
	}

	@Test
	public void recordNetworkQualityChecksDataAndFixThenStartsRecording() throws Exception {
		Host host = openHome();
		host.tap("home_check_network_quality_layout");

		// With no data connection, the record button shows the no-data dialog, which Cancel
		// closes.
		host.useNoData();
		host.tap("record_network_quality_layout");
		assertNotNull(host.find(text(host, R.string.error_no_data_connection_title)));
		host.tap(text(host, R.string.command_cancel));

		host.useMobileData();
		// With a 500 m fix, the record button shows the obtaining-location progress instead of
		// opening the survey, and Cancel leaves without a survey.
		host.moveTo(Host.LATITUDE, Host.LONGITUDE, 500f);
		host.tap("record_network_quality_layout");
		assertNotNull(host.find(text(host, R.string.progress_obtaining_location_title)));
		host.tap(text(host, R.string.command_cancel));
		assertNull(fragment(host, "record_route_survey"));

		// The 10 s wait lets Home's location updates take the new fix. The route's first point is
		// then the 5 m fix at NORTH, not the 500 m one.
		host.waitFor(10000);
		host.moveTo(NORTH, Host.LONGITUDE, 5f);
		host.idle();
		host.tap("record_network_quality_layout");
		assertNotNull(fragment(host, "record_route_survey"));
		assertTrue(tracker(host).isRecording());
		assertEquals(NORTH, tracker(host).getRoute().points().nextElement().getLatitude(), 1e-9);
	}

	@Test
	public void movingAddsPointsSpeedTestsComeAtTheirIntervalAndTheMaximumPauses() throws Exception {
		Host host = openHome();
		Fragment survey = startSurvey(host);
		RouteTrackerManager tracker = tracker(host);
		// The start fix makes the first result marker, and the move north gives a second within 10
		// s.
		assertEquals(1, resultMarkers(survey).size());

		host.moveTo(NORTH, Host.LONGITUDE, 5f);
		host.waitFor(10000);
		assertEquals(2, resultMarkers(survey).size());
		TextView elapsed = (TextView) host.find("route_elapsed_time_label");
		// The elapsed label is polled for up to 3 s until its text, compared as a string, is at
		// least 00:00:10. Fixed-width HH:MM:SS strings sort in the same order as the times.
		assertTrue(host.waitUntil(3000, () -> elapsed.getText().toString().compareTo("00:00:10") >= 0));

		// The slider at 2 % of an hour: 72 s at most.
		View slider = host.find("progress_seekbar");
		// x is paddingLeft plus 2.5 % of the width between the paddings, so the fraction is taken
		// of the track rather than the whole view. The down and up at the same x make a single tap
		// there.
		float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * 0.025f;
		long now = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 10, 0));
		assertEquals(72000, tracker.getRoute().getMaxDuration());

		// At 60 s the route's speed test starts; its results, as the engine reports them, make a
		// speed-test point.
		host.waitFor(50100);
		SpeedTestStats download = new SpeedTestStats();
		// A download maximum of 2500000 and an upload average of 625000 are passed in, and the
		// download value is then looked for in a snippet as "dl":2500000.
		download.speedMax = 2500000;
		SpeedTestStats upload = new SpeedTestStats();
		upload.speedAvg = 625000;
		((SpeedTestManagerListener) field(tracker, "mSpeedTestListener")).speedTestFinished(download, upload, 35, 0, "");
		host.waitFor(100);
		boolean speedTestMarker = false;
		for (Marker marker : resultMarkers(survey)) {
			// The flag becomes true if any result marker's snippet holds the download value.
			speedTestMarker |= marker.getSnippet().contains("\"dl\":2500000");
		}
		assertTrue(speedTestMarker);

		assertFalse(tracker.isPaused());
		// About 60.2 s have passed, so 12 s more takes the route past its 72 s maximum. The
		// tracker pauses and the save button shows.
		host.waitFor(12000);
		assertTrue(tracker.isPaused());
		assertNotNull(host.find("save_survey_button"));
	}

	@Test
	public void continueResumesAndSaveUploadsTheRouteAndKeepsIt() throws Exception {
		Host host = openHome();
		Fragment survey = startSurvey(host);
		RouteTrackerManager tracker = tracker(host);

		// Stop pauses the tracker, so the move north during the pause adds no marker in 10 s.
		host.tap("stop_test_button");
		assertTrue(tracker.isPaused());
		host.moveTo(NORTH, Host.LONGITUDE, 5f);
		host.waitFor(10000);
		assertEquals(1, resultMarkers(survey).size());

		host.tap("continue_survey_button");
		assertFalse(tracker.isPaused());
		host.waitFor(10000);
		// After Continue, a second result marker appears within 10 s.
		assertEquals(2, resultMarkers(survey).size());

		host.tap("stop_test_button");
		host.tap("save_survey_button");
		String uid = tracker.getRoute().getUid();
		assertTrue(host.waitUntil(10000, () -> RouteEndpoints.route(uid) != null));
		// Splitting the uploaded text on "<point " gives one more piece than there are
		// occurrences. Two points give three pieces, so length - 1 is 2.
		assertEquals(2, RouteEndpoints.route(uid).split("<point ").length - 1);
		assertFalse(tracker.isRecording());
		assertNotNull(RecordedRoutes.getInstance(host.app).getRecordedRoute(uid));
		// The 1600 ms wait lets the survey screen close after the save.
		host.waitFor(1600);
		assertNull(fragment(host, "record_route_survey"));
	}

	@Test
	public void discardDropsTheRoute() throws Exception {
		Host host = openHome();
		startSurvey(host);
		RouteTrackerManager tracker = tracker(host);
		String uid = tracker.getRoute().getUid();

		host.tap("stop_test_button");
		host.tap("discard_survey_button");
		host.waitFor(1600);
		assertFalse(tracker.isRecording());
		assertNull(fragment(host, "record_route_survey"));
		// Discard ends recording and keeps no local copy under the uid read while recording.
		assertNull(RecordedRoutes.getInstance(host.app).getRecordedRoute(uid));
	}

	@Test
	public void aMarkersResultsOfferReportAProblem() throws Exception {
		Host host = openHome();
		Fragment survey = startSurvey(host);

		// The map stand-in draws nothing, so the tap goes to the listener the screen registered.
		GoogleMap.OnMarkerClickListener listener = (GoogleMap.OnMarkerClickListener) field(map(survey), "mOnMarkerClickListener");
		// The first result marker belongs to the start fix. Its results offer the report button,
		// which pauses the tracker and opens the report screen.
		listener.onMarkerClick(resultMarkers(survey).get(0));
		host.idle();
		host.tap("report_a_problem_button");
		assertTrue(tracker(host).isPaused());
		assertNotNull(fragment(host, "report_problem"));
	}

	/** The screen left and shown again with its view kept: each new point still shows one marker. */
	@Test
	public void screenShownAgainAddsEachPointOnce() throws Exception {
		Host host = openHome();
		Fragment survey = startSurvey(host);
		host.launch(SettingsActivity.class);
		host.back();
		// The identity comparison shows that the survey fragment shown again is the same instance,
		// not a new one.
		assertTrue(fragment(host, "record_route_survey") == survey);
		// Continue is tapped before moving. The one move north must then give two result markers
		// in all, where a point drawn twice would give three.
		host.tap("continue_survey_button");
		host.moveTo(NORTH, Host.LONGITUDE, 5f);
		host.waitFor(10000);
		assertEquals(2, resultMarkers(survey).size());
	}
}
