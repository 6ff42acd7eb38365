/*
 * Shows drivers in a RecyclerView, one row per Driver with its name and registration date. A row
 * tap is forwarded to a TrainingListAdapter.OnItemClickListener as the row's position, so the
 * caller looks up the Driver in its own list.
 */
package com.solteto.mate4trade.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.Driver

class DriverListAdapter(val items: ArrayList<Driver>, val context: Context, val listener: TrainingListAdapter.OnItemClickListener) : RecyclerView.Adapter<DriverListAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_driver_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvName.text = items[position].name
        holder.tvRegisteredOn.text = items[position].registered_on

        // The click reports the position captured when this row was bound, and every rebind
        // replaces the listener.
        holder.base.setOnClickListener { listener.onItemClicked(position) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The root view is kept so that the whole row, not only its text, takes the click.
         */
        val base = view
        val tvName: TextView = view.findViewById(R.id.fragment_driver_list_item_name_TV)
        val tvRegisteredOn: TextView = view.findViewById(R.id.fragment_driver_list_item_registered_on_tv)
    }
}
