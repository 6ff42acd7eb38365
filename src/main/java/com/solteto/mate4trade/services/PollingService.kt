package com.solteto.mate4trade.services

import android.app.IntentService
import android.content.Context
import android.content.Intent

import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests

import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.Timer
import java.util.TimerTask

private const val ACTION_GET_ACTIVE_JOBS = "GET_ACTIVE_JOBS"

private const val EXTRA_POLLING_INTERVAL = "polling_interval"

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class PollingService : IntentService("PollingService") {

    companion object {
        /**
         * One Timer for the process; its thread keeps firing after onHandleIntent returns and the
         * IntentService stops itself. Starting polling again replaces it.
         */
        private var timer: Timer? = null

        // Shared across instances: false stops network calls on every tick until a response with
        // no jobs or an error resets it.
        var running = true
        var activeJobId = ""

        /**
         * Starts this service to poll for active jobs at the given interval.
         *
         * @see IntentService
         */
        @JvmStatic
        fun startActiveJobPolling(context: Context, polling_interval: Long) {
            val intent = Intent(context, PollingService::class.java).apply {
                action = ACTION_GET_ACTIVE_JOBS
                putExtra(EXTRA_POLLING_INTERVAL, polling_interval)
            }
            context.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_GET_ACTIVE_JOBS -> {
                // Falls back to polling every 5000 ms when the caller gave no interval.
                val polling_interval = intent.getLongExtra(EXTRA_POLLING_INTERVAL, 5000)
                handleActiveJobPolling(polling_interval)
            }
        }
    }


    /**
     * Polls every x amount of ms specifed with the polling_interval parameter.
     * Makes a network call for the job listing and reads the first job.
     * A broadcast is then sent to any observers whenever the response contains jobs.
     */
    private fun handleActiveJobPolling(polling_interval: Long) {
        // First run is immediate (delay 0), then repeats every polling_interval ms; a response may
        // arrive after the next tick, so overlapping requests are possible while running is still
        // true.
        timer?.cancel()
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                if(running) {
                    val req1 = APIRequests.makeJobListingRequest(this@PollingService, 1, { response ->
                        if(response.has("jobs")){
                            //Check if any jobs exist
                            if(response.getJSONArray("jobs").length() != 0) {
                                // Polling pauses once a job is found, so only the first job in the
                                // array is ever reported until it is cleared.
                                running = false
                                val request_status = response.getJSONArray("jobs").getJSONObject(0).optString("request_status")
                                val jobId = response.getJSONArray("jobs").getJSONObject(0).optString("id")
                                // Reads jobs[0] and its first address; a missing key or address
                                // gives an empty extra.
                                val intent = Intent("PollingServiceData")

                                intent.putExtra("id", jobId)
                                activeJobId = jobId

                                //PickUp Details
                                intent.putExtra("service_type", response.getJSONArray("jobs").getJSONObject(0).optString("service_type"))
                                intent.putExtra("approx_job_time", response.getJSONArray("jobs").getJSONObject(0).optString("approx_job_time"))
                                intent.putExtra("pick_up", response.getJSONArray("jobs").getJSONObject(0).optJSONArray("addresses")?.optJSONObject(0)?.optString("pick_up") ?: "")
                                intent.putExtra("pick_up_subrub", response.getJSONArray("jobs").getJSONObject(0).optJSONArray("addresses")?.optJSONObject(0)?.optString("pick_up_subrub") ?: "")
                                intent.putExtra("request_status", request_status)
                                LocalBroadcastManager.getInstance(this@PollingService).sendBroadcast(intent)
                            } else {
                                // An empty job list resumes polling and sends an extra-less
                                // broadcast, which listeners can take as "no active job".
                                running = true
                                activeJobId = ""
                                val intent = Intent("PollingServiceData")
                                LocalBroadcastManager.getInstance(this@PollingService).sendBroadcast(intent)
                            }

                        }
                    }, { error ->
                        running = true
                        // Errors clear the active job and resume polling but send no broadcast, so
                        // listeners keep their last state.
                        activeJobId = ""
                        Log.i("Active Jobs Error", error.toString())
                    })
                    APIConnect.getInstance(this@PollingService).addToRequestQueue(req1)
                }
            }
        }, 0, polling_interval)
    }
}
