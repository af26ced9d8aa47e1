/*
 * Immutable value pairing a uid with a timestamp, posted to the heartbeat view model.
 */
package com.bralatro.mcc.api.heartbeat

/**
 * timestamp defaults to wall-clock milliseconds at construction when omitted.
 */
data class HeartbeatLiveDataObject(val uid: String, val timestamp: Long = System.currentTimeMillis())
