package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VirtualVideoDownloadTest {

	/** Playback starts at 2 s buffered, stops where it catches up with the download, and resumes at 2 s buffered again. */
	@Test
	public void countsTheRebufferAndItsDuration() {
		// 800,000 bit/s: 100,000 bytes are a second of video.
		VirtualVideoDownload video = new VirtualVideoDownload(240, 800000);
		video.downloadProgressed(500, 100000, false);
		assertTrue(video.isRebuffering());
		video.downloadProgressed(1000, 200000, false);
		assertFalse(video.isRebuffering());
		assertEquals(1000, video.getPlayStartTime());

		// 2.5 s received, 1 s played: still playing.
		video.downloadProgressed(2000, 250000, false);
		assertFalse(video.isRebuffering());
		// 2.8 s received, but 3 s would have played by 4000: it ran dry at 3800.
		video.downloadProgressed(4000, 280000, false);
		assertTrue(video.isRebuffering());
		assertEquals(1, video.getRebufferCount());
		// 4 s received: 1.2 s ahead, still waiting; 5 s: 2.2 s ahead, playing again.
		video.downloadProgressed(5000, 400000, false);
		assertTrue(video.isRebuffering());
		video.downloadProgressed(6000, 500000, false);
		assertFalse(video.isRebuffering());
		assertEquals(2200, video.getRebufferingDuration());

		video.downloadProgressed(9000, 500000, true);
		assertFalse(video.isRebuffering());
		assertEquals(1, video.getRebufferCount());
	}
}
