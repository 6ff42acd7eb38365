/*
 * Shows a list of truck jobs in a RecyclerView. Each row shows the customer name, booking id and
 * job date from the TruckItemModel at its position. Tapping a row opens the JobStatus screen for
 * that booking. The given context is used both to inflate rows and to start that screen.
 */
package com.solteto.mate4trade.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.JobStatus
import com.solteto.mate4trade.models.TruckItemModel

import java.util.ArrayList

class TruckViewListAdapter (
        val list : ArrayList<TruckItemModel>,
        val context : Context) :
        RecyclerView.Adapter<TruckViewListAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater : LayoutInflater = LayoutInflater.from(context)
        val v = layoutInflater.inflate(R.layout.truck_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.tvTruckItem.text = list[position].cus_name
        // The labels are built here, so a booking id of 42 shows as "Job Id: 42".
        holder.tvJobID.text = "Job Id: ${list[position].booking_id}"
        holder.tvDate.text = "Date: ${list[position].job_date}"

        holder.itemView.setOnClickListener{
            val intent = Intent(context, JobStatus::class.java)

            // The booking id is always sent as a String under "jobId", so JobStatus has to read
            // that extra as a string and not as a number.
            intent.putExtra("jobId", list[position].booking_id.toString())
            context.startActivity(intent)
        }

    }

    /**
     * Looks up the three TextViews once for each inflated row, so binding a reused row only sets
     * their text.
     */
    class ViewHolder (view : View) : RecyclerView.ViewHolder(view) {
        val tvTruckItem : TextView = view.findViewById(R.id.tvTruckItem)
        val tvJobID : TextView = view.findViewById(R.id.tvTruckJobID)
        val tvDate : TextView = view.findViewById(R.id.tvTruckDate)
    }


}
