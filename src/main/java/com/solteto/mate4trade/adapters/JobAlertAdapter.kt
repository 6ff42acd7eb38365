/*
 * Lists job notifications in a RecyclerView, each row showing the truck number, driver and pickup
 * address with fixed English labels, plus a status badge. onCreateViewHolder inflates the
 * job_alert_dialog layout for each row and ViewHolder caches its four text views. onBindViewHolder
 * builds the labelled text and chooses the badge's colour and wording from the item's action code.
 */
package com.solteto.mate4trade.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.JobReceiveNotificationModel

class JobAlertAdapter(val list: ArrayList<JobReceiveNotificationModel>, val context: Context) :
    RecyclerView.Adapter<JobAlertAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Each row uses the job_alert_dialog layout, not a separate list-item layout.
            val view: View = LayoutInflater.from(context).inflate(R.layout.job_alert_dialog, parent, false)
            return ViewHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Labels are joined in code rather than read from resources, which is why the
            // SetTextI18n lint check is suppressed above.
            holder.tvTruckNo.text = "Truck No: " + list[position].truckno
            holder.tvDriverName.text = "Driver Name: " + list[position].driver
            holder.tvPickUpAddress.text = "Pick Up Address: " + list[position].picksubAddress

            // action is compared as a string: "1" gives a light green "Accepted" badge, "2" a red
            // "Rejected" one, and any other value, including null or "0", a light gray "Pending".
            // Every branch sets both colour and text, so a recycled row never keeps the previous
            // row's badge.
            if(list[position].action == "1") {
                holder.tvJobStatusResult.setBackgroundColor(ContextCompat.getColor(context, R.color.light_green))
                holder.tvJobStatusResult.text = "Accepted"
            }else if(list[position].action == "2") {
                holder.tvJobStatusResult.setBackgroundColor(ContextCompat.getColor(context, R.color.red))
                holder.tvJobStatusResult.text = "Rejected"
            }else {
                holder.tvJobStatusResult.setBackgroundColor(ContextCompat.getColor(context, R.color.light_gray))
                holder.tvJobStatusResult.text = "Pending"
            }
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTruckNo: TextView = view.findViewById(R.id.tvTruckNo)
            val tvDriverName: TextView = view.findViewById(R.id.tvDriverName)
            val tvPickUpAddress: TextView = view.findViewById(R.id.tvPickUpAddress)
            val tvJobStatusResult : TextView = view.findViewById(R.id.tvJobStatusResult)
        }
}
