package com.bralatro.megafon.ui.ratings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubs.backend.QuestionnaireEndpoints;
import stubs.backend.StubBackend;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class RatingsReceiverTest {

	/** When a send finishes, the queued rating, and only it, is posted, then dropped from the queue. */
	@Test
	public void queuedRatingReachesTheQuestionnaireAndLeavesTheQueue() {
		StubBackend.start();
		Host host = new Host();
		host.app.getSharedPreferences(MccServiceSettings.SHARED_PREFERENCES_NAME, 0).edit()
				.putString("registration_id", "1001").putString("device_id", "ratings-device").commit();
		RatingsQueue queue = RatingsQueue.getInstance(host.app);
		queue.addRating(3);
		queue.saveQueue(host.app);
		int received = QuestionnaireEndpoints.received().size();

		// What MccService.sendData broadcasts when it has sent the queued data.
		host.app.sendBroadcast(new Intent(MccService.HTTP_SENDER_FINISHED));

		assertTrue(host.waitUntil(10000, () -> QuestionnaireEndpoints.received().size() > received && queue.isEmpty()));
		List<Map<String, String>> questionnaires = QuestionnaireEndpoints.received().subList(received, QuestionnaireEndpoints.received().size());
		// No rating that the user did not give is added.
		assertEquals(1, questionnaires.size());
		assertEquals("3", questionnaires.get(0).get("rating"));
		assertEquals("ratings-device", questionnaires.get(0).get("deviceID"));
		assertEquals("136", questionnaires.get(0).get("operator"));
		assertFalse(RatingsQueue.queueExists(host.app));
	}
}
