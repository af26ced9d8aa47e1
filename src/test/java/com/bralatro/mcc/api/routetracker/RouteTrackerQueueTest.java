/*
 * Checks that a route refused by the stub's route endpoint stays in RouteTrackerQueue and in its
 * saved file, and that it is sent once the endpoint accepts routes again.
 */
package com.bralatro.mcc.api.routetracker;

import static org.junit.Assert.assertTrue;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.FileTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.backend.RouteEndpoints;
import stubs.backend.StubBackend;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class RouteTrackerQueueTest {

	/**
	 * Refusal is switched off after every test, so later tests are not refused.
	 */
	@After
	public void accept() {
		RouteEndpoints.refuse(false);
	}

	/** A route the server refuses stays queued, in the queue's file too, and goes with the next send. */
	@Test
	public void refusedRouteStaysQueuedAndIsSentLater() throws Exception {
		StubBackend.start();
		Host host = new Host();
		MccService service = host.service(MccService.class);
		Route route = new Route(1, 3600000L);
		RouteTrackerQueue queue = RouteTrackerQueue.getInstance(host.app);
		queue.add(host.app, route);
		queue.save(host.app);

		RouteEndpoints.refuse(true);
		service.sendData();
		assertTrue(host.waitUntil(10000, () -> RouteEndpoints.refused(route.getUid())));
		// The refused route is still a key in the queue's saved map, read back from its private
		// file.
		assertTrue(((Map<?, ?>) FileTools.loadObjectFromPrivateFile(host.app, "route_tracker_queue.ser")).containsKey(route.getUid()));

		RouteEndpoints.refuse(false);
		service.sendData();
		assertTrue(host.waitUntil(10000, () -> RouteEndpoints.route(route.getUid()) != null));
	}
}
