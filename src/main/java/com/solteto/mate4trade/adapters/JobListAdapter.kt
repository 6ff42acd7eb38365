/*
 * Displays jobs in a RecyclerView, one row per Job in items, showing the name, the id with a "Job
 * Id: " prefix, the address and the driver_reach value. onCreateViewHolder inflates the row and
 * caches its views in ViewHolder, and onBindViewHolder copies the Job's fields into them. Rows
 * have no click handling here.
 */
package com.solteto.mate4trade.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.Job

class JobListAdapter(
    val items: ArrayList<Job>,
    val currency: String,
    val context: Context
) : RecyclerView.Adapter<JobListAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.fragment_job_list_item, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = items[position].name
        // For id 57 the row reads "Job Id: 57".
        holder.tvId.text = "Job Id: " + items[position].id
        holder.tvAddress.text = items[position].address
        // The view in the date slot shows the driver_reach field.
        holder.tvDate.text = items[position].driver_reach
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.job_list_item_name)
        val tvId: TextView = view.findViewById(R.id.job_list_item_id_TV)
        val tvDate: TextView = view.findViewById(R.id.job_list_item_details_tv)
        val tvAddress: TextView = view.findViewById(R.id.job_list_item_sublocation_tv)
    }
}
