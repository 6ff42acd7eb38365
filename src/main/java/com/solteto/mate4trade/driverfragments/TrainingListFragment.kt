/*
 * Lists training material fetched from the server and opens a chosen item's web_link in
 * CommonWebViewActivity. Each onCreateView shows a progress dialog and queues a trainings request.
 * On success, trainings is rebuilt in place, the view switches between the list and an empty-state
 * text, and the lazily created adapter, which shares that same list, is notified. Item clicks
 * index into trainings by adapter position, so the list and the adapter must stay in step.
 */
package com.solteto.mate4trade.driverfragments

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
import com.solteto.mate4trade.activities.CommonWebViewActivity
import com.solteto.mate4trade.adapters.TrainingListAdapter
import com.solteto.mate4trade.models.TrainingData
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class TrainingListFragment : Fragment() {

    // DECLARATION
    var trainings: ArrayList<TrainingData> = arrayListOf()

    private val trainingListAdapter by lazy {
        TrainingListAdapter(trainings, activity!!, object: TrainingListAdapter.OnItemClickListener {
            override fun onItemClicked(position: Int) {
                // OPEN TRAINING CONTENT IN WEB VIEW
                var trainingContent: Intent = Intent(activity, CommonWebViewActivity::class.java)
                // The clicked position indexes straight into trainings, so it relies on the
                // adapter showing this same list.
                trainingContent.putExtra("url", trainings[position].web_link)
                startActivity(trainingContent)
                Log.i("Training Clicked:", trainings[position].toString())
            }
        })
    }

    companion object {
        @JvmStatic
        fun newInstance() = TrainingListFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marks this fragment as one that contributes items to the host's options menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_training_list, container, false)
        val rV = view.findViewById<RecyclerView>(R.id.fragment_training_list_RV)
        getTrainingsList()
        rV.adapter = trainingListAdapter
        return view
    }

    private fun getTrainingsList(){
        var dialog = Common.progressDialog(activity!!)
        dialog.show()
        val trainingRequest = APIRequests.makeTrainingsListRequest(activity!!, {
            val trainingsJSON = it.getJSONArray("trainingMaterial")
            // Only month, day and year are kept for display; the time of day in updated_at is
            // parsed but dropped.
            var trainingDateFormat = SimpleDateFormat("MMM d, yyyy", Locale.US)
            var networkDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            trainings.clear()
            // With an empty array the range is 0..-1, which is empty, so nothing is added and the
            // empty-state branch below runs.
            for (i in 0..trainingsJSON.length()-1) {
                val networkDate = networkDateFormat.parse(trainingsJSON.getJSONObject(i).getString("updated_at"))
                trainings.add(TrainingData(trainingsJSON.getJSONObject(i).getString("id"),
                    trainingsJSON.getJSONObject(i).getString("title"),
                    trainingsJSON.getJSONObject(i).getString("web_link"),
                    trainingsJSON.getJSONObject(i).getString("description"),
                    trainingDateFormat.format(networkDate))
                )
            }
            // Both branches set both views, so a load that finds items after an earlier empty one
            // shows the list again.
            if (trainings.size == 0) {
                // view is read when the response arrives; a view gone by then is skipped.
                view?.findViewById<TextView>(R.id.training_empty_tv)?.visibility = View.VISIBLE
                view?.findViewById<RecyclerView>(R.id.fragment_training_list_RV)?.visibility = View.GONE
            }
            else {
                view?.findViewById<TextView>(R.id.training_empty_tv)?.visibility = View.GONE
                view?.findViewById<RecyclerView>(R.id.fragment_training_list_RV)?.visibility = View.VISIBLE
            }
            trainingListAdapter.notifyDataSetChanged()
            dialog.dismiss()
            Log.i("Trainings List", it.toString())
        }, {
            // On error, the list, the view visibility and the adapter are left as they were.
            dialog.dismiss()
            // The error text comes from the "message" field of the JSON error body, when there is one.
            Common.errorMessage(it)?.let { message -> Snackbar.make(activity!!.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }
            Log.e("Trainings List Error", it.toString())
        })

        // SEND APIRequest TO SERVER
        APIConnect.getInstance(activity!!).addToRequestQueue(trainingRequest)
    }

}
