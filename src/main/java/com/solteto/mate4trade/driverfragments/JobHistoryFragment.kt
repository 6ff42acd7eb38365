/*
 * Shows a list of jobs fetched from the server in a RecyclerView. Each onCreateView shows a
 * progress dialog and queues a job listing request. On success, the jobs list is rebuilt in place
 * and the lazily built adapter, which holds that same list, is notified. Errors close the dialog
 * and may show a Snackbar.
 */
package com.solteto.mate4trade.driverfragments

import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.adapters.JobListAdapter
import com.solteto.mate4trade.models.Job
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class JobHistoryFragment : Fragment() {

    // DECLARATION
    private var jobs: ArrayList<Job> = arrayListOf()
    /**
     * Holds AUD only until jobListAdapter is first read, when it is overwritten from the
     * "currency" shared preference.
     */
    private var currency: String = "AUD"        // Currency preference passed to the list adapter
    private val jobListAdapter by lazy {
        // Runs once per fragment instance, so a currency changed later is not seen by this adapter
        // until a new fragment is made.
        currency = PreferenceManager.getDefaultSharedPreferences(activity).getString("currency", "AUD")!!
        // CREATE ADAPTER FOR JOB HISTORY LIST
        JobListAdapter(jobs, currency, activity!!)
    }

    companion object {
        @JvmStatic
        fun newInstance() = JobHistoryFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_job_list, container, false)
        val rV = view.findViewById<RecyclerView>(R.id.fragment_job_list_RV)
        // The success callback reads jobListAdapter itself, so the adapter is created whichever of
        // these two lines reaches it first.
        getJobsList()               // ACTION: GET JOB HISTORY LIST FROM SERVER
        rV.adapter = jobListAdapter
        return view
    }

    private fun getJobsList(){
        val dialog = Common.progressDialog(activity!!)
        dialog.show()
        val jobRequest = APIRequests.makeJobListingRequest(activity!!, 0, {
            val jobsJSON = it.getJSONArray("jobs")
            var jobsDateFormat = SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US)
            var networkDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // Cleared before refilling because the adapter holds this same list; every
            // onCreateView reloads, and without this the jobs would repeat.
            jobs.clear()
            for (i in 0 until jobsJSON.length()) {
                // Parses driver_reach as numeric year-month-day with 24-hour time; text that
                // doesn't match throws ParseException out of this callback.
                val networkDate = networkDateFormat.parse(jobsJSON.getJSONObject(i).getString("driver_reach"))
                // Only the first entry of addresses is used; an empty addresses array makes
                // getJSONObject(0) throw JSONException.
                jobs.add(Job(jobsJSON.getJSONObject(i).getString("id"),
                    jobsJSON.getJSONObject(i).getJSONArray("addresses").getJSONObject(0).getString("pick_up"),
                    jobsDateFormat.format(networkDate),
                    "")
                )
            }
            jobListAdapter.notifyDataSetChanged()
            dialog.dismiss()
            Log.i("Jobs List", it.toString())
            Log.i("Jobs List", jobs.toString())
        }, {
            // The dialog is closed on both paths; on error the list keeps what it held before.
            dialog.dismiss()
            // The error text is taken from the "message" field of the JSON body; a reply without
            // one is only logged.
            Common.errorMessage(it)?.let { message -> Snackbar.make(activity!!.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }
            Log.e("Jobs List Error", it.toString())
        })

        // SEND APIRequest TO SERVER
        APIConnect.getInstance(activity!!).addToRequestQueue(jobRequest)
    }

}
