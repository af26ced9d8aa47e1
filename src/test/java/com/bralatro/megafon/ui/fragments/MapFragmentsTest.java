package com.bralatro.megafon.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.routetracker.RoutePoint;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.HomeActivity;
import com.bralatro.megafon.ui.LaunchActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StubBackend;
import stubs.backend.TileEndpoints;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentsTest {

	/**
	 * Check network quality, then Coverage map (after the location-services and data checks) opens
	 * at the phone with the 2G, 3G and 4G tiles of its quadkey; a technology turned off fetches no
	 * tiles until turned on; zoom stops at 16; my-location centres the map again.
	 */
	@Test
	public void coverageMapShowsEachTechnologysTilesAtThePhone() {
		Host host = openHome(5f);
		host.tap("home_check_network_quality_layout");

		shadowOf(host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(host.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		host.tap("coverage_checker_layout");
		assertNotNull(host.find(host.app.getString(R.string.error_no_location_services_title)));
		host.dialog().dismiss();
		shadowOf(host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		host.useNoData();
		host.tap("coverage_checker_layout");
		assertNotNull(host.find(host.app.getString(R.string.error_no_data_connection_title)));
		host.dialog().dismiss();
		host.useMobileData();

		host.tap("coverage_checker_layout");
		GoogleMap map = map(host, "coverage_map");
		assertAt(map.getCameraPosition(), Host.LATITUDE, Host.LONGITUDE, 16);
		waitForTiles(host, 16, "2G", "3G", "4G");

		host.tap("coverage_checker_3g_button_selected");
		host.tap("zoom_minus_button");
		waitForTiles(host, 15, "2G", "4G");
		assertFalse(requested(15, "3G"));
		host.tap("coverage_checker_3g_button_selected");
		waitForTiles(host, 15, "3G");

		host.tap("zoom_plus_button");
		host.tap("zoom_plus_button");
		assertEquals(16f, map.getCameraPosition().zoom, 0f);

		// the user drags the map away
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Host.LATITUDE + 0.05, Host.LONGITUDE)));
		host.tap("my_location_button");
		assertAt(map.getCameraPosition(), Host.LATITUDE, Host.LONGITUDE, 16);
	}

	/**
	 * The problem report's map shows the phone and takes a tap elsewhere as the problem's place;
	 * the route recording's map shows each point the tracker adds, and a tap on one shows it.
	 */
	@Test
	public void problemAndRouteMapsShowTheirMarkersAndTakeTaps() {
		// a fix too coarse to send the report at once: the map asks where the problem is
		Host host = openHome(500f);
		host.tap("home_report_a_problem_layout");
		host.tap("Dropped call");
		host.tap(host.app.getString(R.string.command_ok));
		GoogleMap map = map(host, HomeActivity.FRAGMENT_REPORT_PROBLEM_LOCATION);
		assertEquals(1, map.getMarkers().size());
		assertTrue(shows(map, new LatLng(Host.LATITUDE, Host.LONGITUDE)));
		LatLng place = new LatLng(Host.LATITUDE + 0.01, Host.LONGITUDE);
		map.tap(place);
		assertNotNull(host.find(host.app.getString(R.string.location_override_title)));
		host.tap(host.app.getString(R.string.command_yes));
		assertEquals(1, map.getMarkers().size());
		assertTrue(shows(map, place));
		host.back();
		host.back();

		// the home screen's location refresh takes a new fix 10 s and 10 m from the last at the least
		host.waitFor(10000);
		host.moveTo(Host.LATITUDE + 0.001, Host.LONGITUDE, 5f);
		host.tap("home_check_network_quality_layout");
		host.tap("record_network_quality_layout");
		map = map(host, HomeActivity.FRAGMENT_RECORD_ROUTE_SURVEY);
		assertTrue(shows(map, new LatLng(Host.LATITUDE + 0.001, Host.LONGITUDE)));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(Host.LATITUDE + 0.003);
		fix.setLongitude(Host.LONGITUDE);
		RoutePoint point = new RoutePoint(System.currentTimeMillis(), 1, fix, -85, TelephonyManager.NETWORK_TYPE_LTE, false, null);
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(
				new Intent("com.bralatro.mcc.api.routetracker.ROUTE_POINT_ADDED").putExtra("point", point));
		host.idle();
		assertTrue(shows(map, new LatLng(fix.getLatitude(), fix.getLongitude())));
		assertNull(host.dialog());
		map.tap(new LatLng(fix.getLatitude(), fix.getLongitude()));
		assertNotNull(host.dialog());
	}

	/** The coverage map recreated with its activity, before the service is bound again, still toggles each technology. */
	@Test
	public void recreatedCoverageMapKeepsItsTechnologyButtons() {
		Host host = openHome(5f);
		host.tap("home_check_network_quality_layout");
		host.tap("coverage_checker_layout");
		host.current().recreate();
		host.idle();
		assertTrue(host.find("coverage_checker_2g_button_selected").hasOnClickListeners());
		assertTrue(host.find("coverage_checker_3g_button_selected").hasOnClickListeners());
		assertTrue(host.find("coverage_checker_4g_button_selected").hasOnClickListeners());
	}

	/** The activity recreated while the problem map's sent confirmation shows: the report stays sent and nothing fails. */
	@Test
	public void problemMapSentConfirmationOutlivesARecreation() {
		Host host = openHome(500f);
		host.tap("home_report_a_problem_layout");
		host.tap("Dropped call");
		host.tap(host.app.getString(R.string.command_ok));
		assertNotNull(map(host, HomeActivity.FRAGMENT_REPORT_PROBLEM_LOCATION));
		host.tap("send_report_button");
		assertNotNull(host.find(host.app.getString(R.string.report_a_problem_message_sent_text)));
		host.current().recreate();
		host.waitFor(2000);
		assertTrue(host.current() instanceof HomeActivity);
	}

	/** The home screen of a registered user who has seen the EULA, with a fix of this accuracy (metres) known to the service. */
	private static Host openHome(float accuracy) {
		StubBackend.start();
		Host host = new Host();
		host.markRegisteredPastEula();
		host.launch(LaunchActivity.class);
		// the home screen's location refresh hands the phone's next fix to the service
		host.moveTo(Host.LATITUDE, Host.LONGITUDE, accuracy);
		host.idle();
		return host;
	}

	/** The stand-in map of the screen shown under this fragment tag. */
	private static GoogleMap map(Host host, String tag) {
		Fragment screen = ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag(tag);
		SupportMapFragment mapFragment = (SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapview);
		GoogleMap[] map = new GoogleMap[1];
		mapFragment.getMapAsync(ready -> map[0] = ready);
		assertNotNull(map[0]);
		return map[0];
	}

	/** Whether the map shows a marker at this point. */
	private static boolean shows(GoogleMap map, LatLng at) {
		return map.getMarkers().stream().anyMatch(marker -> Math.abs(marker.getPosition().latitude - at.latitude) < 1e-6
				&& Math.abs(marker.getPosition().longitude - at.longitude) < 1e-6);
	}

	private static void assertAt(CameraPosition camera, double latitude, double longitude, float zoom) {
		assertEquals(latitude, camera.target.latitude, 1e-6);
		assertEquals(longitude, camera.target.longitude, 1e-6);
		assertEquals(zoom, camera.zoom, 0f);
	}

	private static void waitForTiles(Host host, int zoom, String... technologies) {
		assertTrue(host.waitUntil(5000, () -> {
			for (String technology : technologies) {
				if (!requested(zoom, technology)) {
					return false;
				}
			}
			return true;
		}));
	}

	/** Whether the stub's tile server was asked for this technology's tile under the phone at this zoom. */
	private static boolean requested(int zoom, String technology) {
		int tiles = 1 << zoom;
		double sin = Math.sin(Math.toRadians(Host.LATITUDE));
		int x = (int) ((Host.LONGITUDE + 180) / 360 * tiles);
		int y = (int) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * tiles);
		String quadKey = CoverageCheckerMapFragment.tileXYToQuadKey(x, y, zoom);
		return TileEndpoints.requested().stream().anyMatch(path -> path.endsWith("/" + technology + "_MCC/" + quadKey));
	}
}
