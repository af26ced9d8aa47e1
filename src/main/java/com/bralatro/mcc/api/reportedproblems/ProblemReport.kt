/*
 * Files a user-reported problem. report turns a problem code into an event subtype, first clearing
 * the matching last-alert timestamps on the service's call and alert collectors. sendReport then
 * tags a current-state snapshot with that subtype and the user's comment, queues and saves it,
 * records it in ReportedProblems, and starts SendReportRunnable in the background.
 */
package com.bralatro.mcc.api.reportedproblems

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import com.bralatro.mcc.api.AlertCollector
import com.bralatro.mcc.api.CallCollector
import com.bralatro.mcc.api.MccService
import com.bralatro.mcc.api.queue.EventQueue
import com.bralatro.mcc.api.types.DataCollection

object ProblemReport {

    /**
     * Any Exception from the collectors, snapshot or queue is caught and logged under the class's
     * simple name, so it never reaches the caller.
     */
    @JvmStatic fun report(problem: Int, service: MccService, userComment: String = "") {
        val context = service.applicationContext

        try {
            val alertCollector: AlertCollector? = service.getAlertCollector()
            val callCollector: CallCollector? = service.getCallCollector()

            // map the reported problem to the event subtype sent with the report
            val eventType = when (problem) {
                // For example, code 1 clears four timestamps (call setup failure, no service,
                // emergency only and no data) and yields subtype 19.
                0 -> {
                    callCollector?.clearLastDroppedCallAlertTimestamp()
                    // Either collector may be null, in which case its clears are skipped.
                    alertCollector?.let {
                        it.clearLastNoServiceAlertTimestamp()
                        it.clearLastEmergencyOnlyAlertTimestamp()
                        it.clearLastNoDataAlertTimestamp()
                    }
                    1
                }
                1 -> {
                    callCollector?.clearLastCallSetupFailureAlertTimestamp()
                    alertCollector?.let {
                        it.clearLastNoServiceAlertTimestamp()
                        it.clearLastEmergencyOnlyAlertTimestamp()
                        it.clearLastNoDataAlertTimestamp()
                    }
                    19
                }
                2 -> {
                    alertCollector?.let {
                        it.clearLastNoServiceAlertTimestamp()
                        it.clearLastEmergencyOnlyAlertTimestamp()
                        it.clearLastNoDataAlertTimestamp()
                    }
                    3
                }
                3 -> {
                    alertCollector?.clearLastNoDataAlertTimestamp()
                    2
                }
                // Codes 4, 9 and 10 share subtype 6, and codes 8 and 11 share 7, as does any code
                // outside 0–11.
                4 -> 6
                5 -> 5
                6 -> 15
                7 -> 14
                8 -> 7
                9 -> 6
                10 -> 6
                11 -> 7
                else -> 7
            }

            sendReport(service, context, eventType, null, userComment)
        } catch (e: Exception) {
            Log.e(ProblemReport::class.java.simpleName, e.toString(), e)
        }
    }

    private fun sendReport(mccService: MccService, context: Context, reportedEventType: Int, reportedProblemUid: String?, userComment: String) {
        val currentStateSnapshot: DataCollection = mccService.getCurrentStateSnapshot()
        // The comment is set first and is replaced when a problem uid is given.
        currentStateSnapshot.setEventType(3, reportedEventType)
        currentStateSnapshot.setMessage(userComment)

        if (reportedProblemUid != null) {
            currentStateSnapshot.setMessage("*REPEATED,$reportedProblemUid*")
        }

        // save the report to the event queue
        val queue = EventQueue.getInstance(context)
        queue.add(context, currentStateSnapshot)
        // The queue is saved straight after the add, so the entry is persisted before sending
        // starts.
        queue.saveQueue(context)
        // "message" is removed before the snapshot goes to ReportedProblems.
        currentStateSnapshot.remove("message")
        val reported = ReportedProblems.getInstance(context)
        // The reported problems are saved only when add returns true.
        if (reported.add(currentStateSnapshot)) {
            reported.saveReportedProblems(context)
        }
        // Sending runs on AsyncTask's background executor, after both stores are saved.
        AsyncTask.execute(SendReportRunnable(context))
    }
}
