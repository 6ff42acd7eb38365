/*
 * Shows the driver's stats and turns job broadcasts from PollingService into the matching screen.
 * onCreateView loads the stats once through APIRequests and registers jobReceiver for the
 * "PollingServiceData" action; onDestroyView removes it. The receiving flag decides whether a
 * broadcast is acted on: onResume sets it, and onPause or setReceiving clear it. shownJobId
 * remembers the last job opened, and onResume compares it with PollingService.activeJobId to
 * decide whether polling restarts.
 */
package com.solteto.mate4trade.driverfragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.request.JsonObjectRequest
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.JobAcceptActivity
import com.solteto.mate4trade.activities.JobDetailActivity
import com.solteto.mate4trade.activities.MainActivity
import com.solteto.mate4trade.models.DriverStats
import com.solteto.mate4trade.services.PollingService
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import kotlin.math.roundToInt

/**
 * The driver's dashboard: their stats, and while it is shown it opens the job request that
 * PollingService reports.
 */
class DashboardFragment : Fragment() {
    private lateinit var todayJobsTV: TextView
    private lateinit var totalJobsCompletedTV: TextView
    private lateinit var hoursTV: TextView
    private lateinit var earningsTV: TextView
    private lateinit var totalExpenseTV: TextView

    /**
     * PollingService sends "PollingServiceData" with the first job's extras, or without extras when
     * there is none. A request still waiting for an answer opens JobAcceptActivity; one already
     * accepted (request_status "1") opens its details.
     */
    private val jobReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val jobId = intent?.getStringExtra("id")
            // A broadcast with no "id" extra, which means there is no job, is dropped. So is any
            // broadcast that arrives while the flag is off.
            if (!receiving || jobId == null) {
                return
            }
            // A non-null jobId implies a non-null intent here. Only "1" opens the details; any
            // other value, or a missing request_status, opens the accept screen.
            val screen = if (intent!!.getStringExtra("request_status") == "1") {
                Intent(activity, JobDetailActivity::class.java).putExtra("jobId", jobId)
            } else {
                // All broadcast extras are passed on, because JobAcceptActivity reads id,
                // service_type, approx_job_time, pick_up_subrub and pick_up from its own intent.
                Intent(activity, JobAcceptActivity::class.java).putExtras(intent)
            }
            // Recorded before the screen starts, so the next onResume can compare it with
            // PollingService.activeJobId.
            shownJobId = jobId
            startActivity(screen)
        }
    }

    /**
     * The host must be a MainActivity; otherwise the cast and !! throw. The notification count is
     * refreshed each time the view is created.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        (activity as MainActivity?)!!.getNotificationCount()

        // Falls back to "AUD" when no currency is stored.
        val currency = PreferenceManager.getDefaultSharedPreferences(activity).getString("currency", "AUD")

        val rootView = inflater.inflate(R.layout.fragment_driver_dashboard, container, false)
        rootView.findViewById<TextView>(R.id.driver_dashboard_currency_TV).text = currency
        todayJobsTV = rootView.findViewById(R.id.driver_dashboard_todays_jobs_TV)
        totalJobsCompletedTV = rootView.findViewById(R.id.driver_dashboard_total_jobs_completed_TV)
        hoursTV = rootView.findViewById(R.id.driver_dashboard_hours_spent_TV)
        earningsTV = rootView.findViewById(R.id.driver_dashboard_earnings_TV)
        totalExpenseTV = rootView.findViewById(R.id.driver_dashboard_total_expenses_TV)
        // Stats are loaded once per view creation, not on every resume.
        makeGetStatsCall()

        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view. Whether a broadcast is acted on depends on the receiving flag, not on
        // registration.
        LocalBroadcastManager.getInstance(activity!!)
            .registerReceiver(jobReceiver, IntentFilter("PollingServiceData"))
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The gate opens before polling is restarted below, so a broadcast sent right after the
        // restart is not dropped.
        receiving = true
        // A job reported while the dashboard was away is reported again once polling resumes.
        if (!PollingService.running && PollingService.activeJobId != shownJobId) PollingService.running = true
    }

    override fun onPause() {
        super.onPause()
        // Broadcasts that arrive while another screen is in front are ignored, not queued;
        // onResume's polling restart is what brings a pending job back.
        receiving = false
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(jobReceiver)
        super.onDestroyView()
    }

    private fun makeGetStatsCall() {
        val hostActivity = activity!!
        val progressDialog = Common.progressDialog(hostActivity)
        progressDialog.show()
        // Posts empty strings for driver_id, from_date and to_date.
        val jsonObjectRequest: JsonObjectRequest =
            APIRequests.makeGetStatsRequest("", "", "", hostActivity, { response ->
                val stats = response.getJSONObject("stats")
                val driverStats = DriverStats(
                    stats.getString("get_expense_count"),
                    stats.getString("get_complete_jobs_count"),
                    stats.getString("get_earnings"),
                    stats.getString("get_hours_spent_count"),
                    stats.getString("get_today_job_count")
                )
                // Counts, earnings and expenses are shown exactly as the server's strings, without
                // formatting.
                todayJobsTV.text = driverStats.get_today_job_count
                totalJobsCompletedTV.text = driverStats.get_complete_jobs_count
                // Hours arrive as a decimal string and are rounded to the nearest whole number:
                // "7.5" becomes 8 and "7.4" becomes 7. A string that is not a number makes toFloat
                // throw.
                hoursTV.text = driverStats.get_hours_spent_count.toFloat().roundToInt().toString()
                earningsTV.text = driverStats.get_earnings
                totalExpenseTV.text = driverStats.get_expense_count
                // The dialog is dismissed only after all five fields are set.
                progressDialog.dismiss()
                Log.i("Stats List", response.toString())
            }, { error ->
                progressDialog.dismiss()
                // A snackbar appears only when the error body yields a message; the log line below
                // is written in every case.
                Common.errorMessage(error)?.let {
                    Snackbar.make(activity!!.findViewById(android.R.id.content), it, Snackbar.LENGTH_SHORT).show()
                }
                Log.e("Stats List Error", error.toString())
            })
        APIConnect.getInstance(hostActivity).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * The flags live in the companion, so every DashboardFragment instance shares them and they
     * survive the view being rebuilt.
     */
    companion object {
        // True while the dashboard is shown; an answered job request turns it off.
        private var receiving = false
        // The job the dashboard last opened.
        private var shownJobId = ""

        /**
         * Writes the shared flag, so it affects whichever dashboard is showing. The next onResume
         * sets it back to true.
         */
        @JvmStatic
        fun setReceiving(receiving: Boolean) {
            this.receiving = receiving
        }
    }
}
