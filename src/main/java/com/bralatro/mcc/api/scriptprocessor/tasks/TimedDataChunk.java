package com.bralatro.mcc.api.scriptprocessor.tasks;

/**
 * A part of a download, handed to VideoDownloadThreadListener.videoDownloadThreadFinished.
 */
public class TimedDataChunk {

	public TimedDataChunk() {
	}
}
