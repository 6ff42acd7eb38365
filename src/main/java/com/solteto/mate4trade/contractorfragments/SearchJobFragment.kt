/*
 * Shows active jobs in a list and lets the user search for a job by id. When the view is created
 * it inflates the layout, hooks up the search box and asks the server for all active jobs.
 * Submitting a query replaces the list with the search results. Both requests show a progress
 * dialog, then either refill the shared list and attach a fresh adapter, or show the no-jobs text
 * when the reply has no jobs array. Tapping a row opens the job status screen for that row's job
 * id.
 */
package com.solteto.mate4trade.contractorfragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * The fragment is its own row-click listener, so passing this to each new adapter sends taps to
 * onItemClicked.
 */
class SearchJobFragment : Fragment(),
    TodaysJobListAdapter.OnItemClickListener {
    /**
     * Both are set in onCreateView, and the request callbacks read them later.
     */
    lateinit var views: View;
    lateinit var recyclerView: RecyclerView;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true);
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        views = inflater.inflate(R.layout.fragment_search, container, false)
        recyclerView = views.findViewById(R.id.fragment_list_RV)
        views.findViewById<androidx.appcompat.widget.SearchView>(R.id.svJob)
            .setOnQueryTextListener(queryTextListener);
        // Runs every time the view is created, so coming back to this screen reloads the full
        // active list.
        getAllActiveJobs()
        return views;
    }

    private fun getAllActiveJobs() {
        // activity!! throws if this is called while the fragment is not attached.
        val pDialog = Common.progressDialog(activity!!)
        pDialog.show()
        APIConnect.getInstance(activity!!).addToRequestQueue(APIRequests.allActiveJobRequest(activity!!,
            {
                pDialog.dismiss()
                // A screen left before the reply arrived has no list to fill.
                if (view == null) return@allActiveJobRequest
                // optJSONArray gives null when the key is missing or is not an array, which leads
                // to the no-jobs branch. An empty array takes the first branch and shows an empty
                // list instead.
                val jobArray: JSONArray? = it.optJSONArray("jobs")
                if (jobArray != null) {
                    recyclerView.visibility = View.VISIBLE
                    views.findViewById<TextView>(R.id.tvNoJobs)?.visibility = View.GONE
                    // Every new adapter is handed the same list object, so the list is emptied and
                    // the old adapter detached before the rows are rebuilt.
                    list.clear()
                    recyclerView.adapter = null
                    for (i in 0 until jobArray!!.length()) {
                        val jobObject = jobArray!!.getJSONObject(i)
                        // The two zeros fill fields this reply does not carry. Every key read here
                        // must be present, because getString and getInt throw when a key is
                        // absent.
                        list.add(
                            TodaysJobModel(
                                jobObject.getString("cus_name"),
                                jobObject.getInt("driver_id"),
                                0,
                                0,
                                jobObject.getString("jobDate"),
                                jobObject.getInt("jobID"),
                                jobObject.getString("name"),
                                jobObject.getString("status")
                            )
                        )
                    }
                    val adapter = TodaysJobListAdapter(list, activity!!, this)
                    recyclerView.adapter = adapter
                } else {
                    recyclerView.visibility = View.GONE
                    views.findViewById<TextView>(R.id.tvNoJobs)?.visibility = View.VISIBLE
                }
            }, {
                pDialog.dismiss()
                // If the fragment has left its activity, the handler returns here, so neither the
                // snackbar nor the log runs. A null message from errorMessage skips only the
                // snackbar.
                val content = activity?.findViewById<View>(android.R.id.content) ?: return@allActiveJobRequest
                Common.errorMessage(it)?.let { message ->
                    Snackbar.make(content, message, Snackbar.LENGTH_SHORT).show()
                }
                Log.e("Driver Register Error", it.toString())
            }))

    }

    /**
     * Sends the id as job_id in a JSON body. Reply items use different keys from the active-jobs
     * reply, and the name field is left empty.
     */
    private fun getJobList(jobId: String) {
        val pDialog = Common.progressDialog(activity!!)
        pDialog.show()
        val params = JSONObject()
        params.put("job_id", jobId)
        APIConnect.getInstance(activity!!).addToRequestQueue(APIRequests.searchJobRequest(params,
            activity!!,
            {
                pDialog.dismiss()
                if (view == null) return@searchJobRequest
                val jobArray: JSONArray? = it.optJSONArray("jobs")
                if (jobArray != null) {
                    recyclerView.visibility = View.VISIBLE
                    views.findViewById<TextView>(R.id.tvNoJobs)?.visibility = View.GONE
                    list.clear()
                    recyclerView.adapter = null
                    for (i in 0 until jobArray!!.length()) {
                        // Each array element wraps its fields in a jobInfo object.
                        val jobObject = jobArray!!.getJSONObject(i).getJSONObject("jobInfo")
                        list.add(
                            TodaysJobModel(
                                jobObject.getString("cus_name"),
                                jobObject.getInt("driver_id"),
                                0,
                                0,
                                jobObject.getString("job_date"),
                                jobObject.getInt("id"),
                                "",
                                jobObject.getString("status")
                            )
                        )
                    }
                    val adapter = TodaysJobListAdapter(list, activity!!, this)
                    recyclerView.adapter = adapter
                } else {
                    recyclerView.visibility = View.GONE
                    views.findViewById<TextView>(R.id.tvNoJobs)?.visibility = View.VISIBLE
                }
            },
            {
                pDialog.dismiss()
                val content = activity?.findViewById<View>(android.R.id.content) ?: return@searchJobRequest
                Common.errorMessage(it)?.let { message ->
                    Snackbar.make(content, message, Snackbar.LENGTH_SHORT).show()
                }
                Log.e("Driver Register Error", it.toString())
            }))

    }

    private val queryTextListener = object :
        androidx.appcompat.widget.SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            // Reads the text straight from the SearchView, then hides the keyboard. Returning true
            // marks the submit as handled.
            getJobList(
                views.findViewById<androidx.appcompat.widget.SearchView>(R.id.svJob)
                    .query.toString()
            )
            val imm =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                views.findViewById<androidx.appcompat.widget.SearchView>(R.id.svJob).windowToken,
                0
            )
            return true
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            // Returning false leaves typing to the default behaviour, so a search runs only on
            // submit.
            return false
        }
    };

    override fun onItemClicked(position: Int) {
        // The id is sent as a string extra under jobId.
        val intent = Intent(context, JobStatus::class.java).apply {
            putExtra("jobId", list[position].jobID.toString())
        }
        activity!!.startActivity(intent)
    }


    /**
     * Shared by both requests and by onItemClicked. A row position indexes straight into it
     * because the adapter shows this list in order.
     */
    val list = arrayListOf<TodaysJobModel>()
    /**
     * newInstance takes no arguments and sets nothing on the new fragment.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
            SearchJobFragment().apply {
            }
    }
}
