/*
 * Loads today's jobs from the API and lists them in a RecyclerView, with an empty-state message
 * when the reply has none. Each view creation binds the views and starts the request; the success
 * callback rebuilds the shared list and attaches one lazily built adapter. Tapping a row opens
 * JobStatus with that job's ID as a string. A progress dialog covers the request and is dismissed
 * on success or error.
 */
package com.solteto.mate4trade.contractorfragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.JobStatus
import com.solteto.mate4trade.adapters.TodaysJobListAdapter
import com.solteto.mate4trade.models.TodaysJobModel
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common

class TodaysJobFragment : Fragment() {

    lateinit var tvText: TextView
    lateinit var recyclerView: RecyclerView
    /**
     * Rows are read from here by position in the click handler, so it must match what the adapter
     * shows.
     */
    var list=ArrayList<TodaysJobModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_recycleview, container, false)
        tvText = view.findViewById(R.id.drivers_empty_tv)
        recyclerView = view.findViewById(R.id.fragment_list_RV)
        // The fetch runs each time the view is created, so a recreated view loads again.
        getJobList()
        return view
    }

    private fun getJobList() {
        val dialog = Common.progressDialog(activity!!)
        dialog.show()

        APIConnect.getInstance(activity!!).addToRequestQueue(APIRequests.todayJobRequest(activity!!, {
            dialog.dismiss()
            // A screen left before the reply arrived has no list to fill.
            if (view == null) return@todayJobRequest
            val jobsJSON = it.getJSONArray("jobs")
            // Clearing and detaching before the refill, then reattaching the adapter at the end,
            // makes the RecyclerView rebind every row from the new contents.
            list.clear()
            recyclerView.adapter = null

            val n = jobsJSON.length()
            for (i in 0 until n) {
                // A job without a status object is sent as "status":null
                var status: String = ""
                // The check runs on the object's serialized text, so a null status leaves the
                // status as an empty string.
                if (!jobsJSON.getJSONObject(i).toString().contains("\"status\":null")) {
                    // The status text sits one level down, inside an object that is also named
                    // "status".
                    status = jobsJSON.getJSONObject(i).getJSONObject("status").getString("status")
                }
                val cus_name = jobsJSON.getJSONObject(i).getString("cus_name")
                val driver_id = jobsJSON.getJSONObject(i).getInt("driver_id")
                val fleet_id = jobsJSON.getJSONObject(i).getInt("fleet_id")
                val id = jobsJSON.getJSONObject(i).getInt("id")
                val jobDate = jobsJSON.getJSONObject(i).getString("jobDate")
                val jobID = jobsJSON.getJSONObject(i).getInt("jobID")
                val name = jobsJSON.getJSONObject(i).getString("name")
                list.add(TodaysJobModel(cus_name,driver_id,fleet_id,id, jobDate,jobID, name, status))
            }
            recyclerView.adapter = jobListAdapter
            // The empty-state text is only changed here, when a reply has zero jobs.
            if (list.size==0){
                tvText.visibility = View.VISIBLE
                tvText.text = "No Job Found."
            }
        }, {
            dialog.dismiss()
            // If the fragment is detached, this returns before the log call, so nothing is shown
            // or logged.
            val view = activity?.findViewById<View>(android.R.id.content) ?: return@todayJobRequest
            // Errors with no response body, such as timeouts, or a body that is not JSON with a
            // "message", only get logged.
            Common.errorMessage(it)?.let { message -> Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show() }
            Log.e("Driver Register Error", it.toString())
        }))

    }


    /**
     * Built once, on the first successful reply, and reattached as the same instance on later
     * replies.
     */
    internal val jobListAdapter: TodaysJobListAdapter by lazy {
        TodaysJobListAdapter(list, activity!!, object : TodaysJobListAdapter.OnItemClickListener {
            override fun onItemClicked(position: Int) {
                val intent = Intent(context, JobStatus::class.java)
                intent.putExtra("jobId",list[position].jobID.toString())
                activity!!.startActivity(intent)
            }
        })
    }

    companion object {
        @JvmStatic
        fun newInstance(): TodaysJobFragment {
            return TodaysJobFragment()
        }
    }
}
