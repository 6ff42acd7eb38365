/*
 * Binds notifications into RecyclerView rows that show title, body and creation text, and lets a
 * tap open the job status screen. Each holder keeps its row's three text views, and
 * onBindViewHolder fills them from the item at the position and attaches a click listener. The
 * listener reads the "type" integer from default shared preferences at click time, defaulting to
 * 2. Only when type is 1 and the body contains "has accepted the job" does it start JobStatus.
 */
package com.solteto.mate4trade.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.JobStatus
import com.solteto.mate4trade.models.Notification

import kotlinx.android.synthetic.main.fragment_notification_item.view.*

class NotificationAdapter(
    val items: ArrayList<Notification>,
    val context: Context
)
    : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val tvTitle = view.fragment_notification_item_title_TV
        val tvBody = view.fragment_notification_item_body_TV
        val tvCreated = view.fragment_notification_item_created_TV
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.fragment_notification_item,parent,false))

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTitle.text = items[position].title
        holder.tvBody.text = items[position].body
        holder.tvCreated.text = items[position].created_at

        holder.itemView.setOnClickListener {

            // This is read on every tap rather than at bind time, so a preference change applies
            // without rebinding.
            val type = PreferenceManager.getDefaultSharedPreferences(context).getInt("type",2)

            if(type == 1) {
                if (items[position].body.contains("has accepted the job")){

                    val i = Intent(context, JobStatus::class.java)
                    // The notification title, not a separate field, is what JobStatus receives
                    // under "jobId".
                    i.putExtra("jobId",items[position].title)
                    context.startActivity(i)
                }
            }
        }
    }

}
