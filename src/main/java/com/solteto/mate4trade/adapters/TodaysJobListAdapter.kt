/*
 * Shows today's jobs as rows with the customer name, a prefixed job id, a formatted date and, for
 * some items, a status label, and reports taps to the owner by row position. The status view is
 * hidden only when both fleet_id and id are 0. Otherwise updateStatus turns the string status code
 * into a readable label.
 */
package com.solteto.mate4trade.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.TodaysJobModel
import com.solteto.mate4trade.utils.Common

import kotlinx.android.synthetic.main.todays_job_list_item.view.*

class TodaysJobListAdapter(
    val items: ArrayList<TodaysJobModel>,
    val context: Activity,
    val onItemClick: OnItemClickListener
)
    : RecyclerView.Adapter<TodaysJobListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val tvCustName = view.tvCustName
        val jobId = view.jobId
        val tvDate = view.tvDate
        val tvStatus = view.tvStatus
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.todays_job_list_item,parent,false))

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvCustName.text = items[position].cus_name
        holder.jobId.text = "Job Id: "+items[position].jobID
        holder.tvDate.text = "Date: "+Common.dateFormat(items[position].jobDate)

        // Both must be 0 to hide the status; fleet_id 0 with id 5 still shows it.
        if (items[position].fleet_id == 0 && items[position].id == 0 )
            holder.tvStatus.visibility =  View.GONE
        else {
            holder.tvStatus.visibility =  View.VISIBLE
            // Because of the !!, a null status throws NullPointerException here instead of
            // reaching updateStatus.
            updateStatus(holder.tvStatus, items[position]?.status!!)
        }

        // The position captured at bind time is passed on, so the owner looks the job up in its
        // own list.
        holder.itemView.setOnClickListener {
            onItemClick.onItemClicked(position)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateStatus(text: TextView, status: String?){
        // Any code outside "0" to "10", such as "11", keeps this label and shows "Status: Request
        // Accepted".
        var statusLabel = "Request Accepted"
        when (status) {
            "0"-> statusLabel = "On Hold"
            "1"-> statusLabel = "On the way"
            "2"-> statusLabel = "Reached pick up"
            "3"-> statusLabel = "Job Started"
            "4"-> statusLabel = "Filled Risk Assesment Form"
            "5"-> statusLabel = "Loading Completed"
            "6"-> statusLabel = "On the way to drop off"
            "7"-> statusLabel = "Reached drop off"
            "8"-> statusLabel = "Unloading Completed"
            "9"-> statusLabel = "Payment"
            "10"-> statusLabel = "Completed"
        }
        text.text = "Status: $statusLabel"
    }


    // Implemented by the screen that owns the list, which decides what a tap on a job does.
    interface OnItemClickListener{
        fun onItemClicked(position: Int)
    }

}
