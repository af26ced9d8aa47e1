/*
 * Robolectric tests of the list of recorded routes, reached from Home through My reported problems
 * and Network quality recordings. Routes are recorded straight through the service's
 * RouteTrackerManager and stored in RecordedRoutes before the list is opened, so the screens show
 * what the tests saved. The static helpers of RouteSurveyMapFragmentTest supply the Home host, the
 * tracker, fragment lookup by tag, the map and its result markers. row finds a list row by route
 * uid and returns null once the row is gone, which the deletion check relies on.
 */
package com.bralatro.megafon.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.Route;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.speedtest.SpeedTestManagerListener;
import com.bralatro.mcc.api.speedtest.SpeedTestStats;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.LaunchActivity;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.backend.StubBackend;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MyRoutesFragmentTest {

	/** Records and keeps a route as the survey screen does, moving north once if asked. */
	private static Route recordRoute(Host host, boolean move) {
		RouteTrackerManager tracker = RouteSurveyMapFragmentTest.tracker(host);
		// The tracker is driven without the survey screen, and the Route object exists only once
		// stopRecording returns after the 10 s wait.
		tracker.startRecording("route", new RouteTrackerSetup(1, 10000L, 60000L, 15000L, 33L), "", 3600000L, true);
		if (move) {
			host.moveTo(RouteSurveyMapFragmentTest.NORTH, Host.LONGITUDE, 5f);
		}
		host.waitFor(10000);
		Route route = tracker.stopRecording();
		// Both add and save are needed, because the list is built from RecordedRoutes and the
		// first test later reads recorded_routes.ser to check that a deletion reached storage.
		RecordedRoutes.getInstance(host.app).add(host.app, route);
		RecordedRoutes.getInstance(host.app).save(host.app);
		return route;
	}

	/**
	 * Looks among the touchable views of list_container for one tagged with a GeneralListItem
	 * whose tag equals the uid, and gives null when no row matches so callers can assert that a
	 * row is gone.
	 */
	private static View row(Host host, String uid) {
		View list = host.find("list_container");
		for (View row : list.getTouchables()) {
			if (row.getTag() instanceof GeneralListItem && uid.equals(((GeneralListItem) row.getTag()).tag)) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void recordingsListNewestFirstOpensARouteAndDeletesOneBySwipe() throws Exception {
		Host host = RouteSurveyMapFragmentTest.openHome();
		Route older = recordRoute(host, true);
		Route newer = recordRoute(host, false);

		host.tap("home_my_reported_problems_layout");
		host.tap("network_quality_recordings_layout");
		// The newest row's title is the item format filled with the number of stored routes, so
		// with two routes saved it is the title numbered 2.
		String newest = String.format(host.app.getString(R.string.network_quality_recordings_item), RecordedRoutes.getInstance(host.app).size() + "");
		View top = host.find(newest);
		assertNotNull(top);
		// find returns the view showing the title, so the loop walks up its parents to the row
		// view that carries the GeneralListItem tag.
		while (!(top.getTag() instanceof GeneralListItem)) {
			top = (View) top.getParent();
		}
		assertEquals(newer.getUid(), ((GeneralListItem) top.getTag()).tag);

		row(host, older.getUid()).performClick();
		host.idle();
		Fragment summary = RouteSurveyMapFragmentTest.fragment(host, "route_summary");
		// The older route was recorded with one move north, so its summary map shows two result
		// markers.
		assertEquals(2, RouteSurveyMapFragmentTest.resultMarkers(summary).size());
		// A point's results offer a problem report; back from it, the route's new map shows the points again.
		RouteSurveyMapFragmentTest.map(summary).tap(RouteSurveyMapFragmentTest.resultMarkers(summary).get(0).getPosition());
		host.tap("report_a_problem_button");
		assertNotNull(RouteSurveyMapFragmentTest.fragment(host, "report_problem"));
		host.back();
		// After going back from the report screen, the count is read again from the same summary
		// fragment's map and must still be two.
		assertEquals(2, RouteSurveyMapFragmentTest.resultMarkers(summary).size());
		host.back();

		View row = row(host, older.getUid());
		long now = SystemClock.uptimeMillis();
		// A leftward swipe across the row: down at x 300, a move to 200 after 20 ms and up at 100
		// after 40 ms, all at y 20. It reveals the delete button that is tapped next.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 20, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 20, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 20, 0));
		host.tap("list_item_delete_button");
		host.tap(host.app.getString(R.string.command_yes));

		assertNull(row(host, older.getUid()));
		assertNotNull(row(host, newer.getUid()));
		// The stored file is read back as a map keyed by route uid, so the deleted route must be
		// gone from storage as well as from the list.
		Map<?, ?> stored = (Map<?, ?>) FileTools.loadObjectFromPrivateFile(host.app, "recorded_routes.ser");
		assertFalse(stored.containsKey(older.getUid()));
	}

	/** A speed test before the route's first fix makes a point without one; the route's map still opens at its fixes. */
	@Test
	public void routeMapLeavesOutAPointWithoutAFix() throws Exception {
		StubBackend.start();
		Host host = new Host();
		// no fix known yet
		for (String provider : host.locationManager().getAllProviders()) {
			shadowOf(host.locationManager()).setLastKnownLocation(provider, null);
		}
		host.markRegisteredPastEula();
		host.launch(LaunchActivity.class);
		assertNull(host.service(MccService.class).getLocation());

		RouteTrackerManager tracker = RouteSurveyMapFragmentTest.tracker(host);
		tracker.startRecording("route", new RouteTrackerSetup(1, 1000L, 1000L, 15000L, 33L), "", 3600000L, true);
		// The wait of 1100 ms passes the 1000 ms setup values. The speed test's results are then
		// handed directly to the tracker's private listener before any fix exists. Two fixes 0.001
		// degrees apart follow, each with a 1 s wait.
		host.waitFor(1100);
		((SpeedTestManagerListener) RouteSurveyMapFragmentTest.field(tracker, "mSpeedTestListener")).speedTestFinished(new SpeedTestStats(), new SpeedTestStats(), 35, 0, "");
		host.moveTo(Host.LATITUDE, Host.LONGITUDE, 5f);
		host.waitFor(1000);
		host.moveTo(RouteSurveyMapFragmentTest.NORTH, Host.LONGITUDE, 5f);
		host.waitFor(1000);
		Route route = tracker.stopRecording();
		// The route's first point is the speed-test point made without a fix.
		assertFalse(route.points().nextElement().hasLocation());
		RecordedRoutes.getInstance(host.app).add(host.app, route);
		RecordedRoutes.getInstance(host.app).save(host.app);

		host.tap("home_my_reported_problems_layout");
		host.tap("network_quality_recordings_layout");
		row(host, route.getUid()).performClick();
		host.idle();
		// The 0.01 degree tolerance covers both fixes, which lie 0.001 apart, so the check is that
		// the camera opens near the recorded fixes.
		CameraPosition camera = RouteSurveyMapFragmentTest.map(RouteSurveyMapFragmentTest.fragment(host, "route_summary")).getCameraPosition();
		assertEquals(Host.LATITUDE, camera.target.latitude, 0.01);
		assertEquals(Host.LONGITUDE, camera.target.longitude, 0.01);
	}
}
