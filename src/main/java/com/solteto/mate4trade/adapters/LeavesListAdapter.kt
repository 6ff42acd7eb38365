/*
 * Supplies rows for a list of leave requests to an AdapterView through BaseAdapter, each row
 * showing name, leave date text, application date and a status area. getView reuses recycled rows
 * by keeping a ViewHolder in the row's tag, so views are looked up only when a row is first
 * inflated. A status of "0" shows Accept and Reject buttons, while "1" or "2" hides them and shows
 * the result text. Taps are passed as positions to onAcceptClickListener and
 * onRejectClickListener, which the caller must assign before any button is pressed.
 */
package com.solteto.mate4trade.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.AttendanceLog

class LeavesListAdapter(val items: ArrayList<AttendanceLog>,
                        val context: Context
) : BaseAdapter() {
    /**
     * Read only inside the click lambdas, so an unassigned listener fails at tap time, not while
     * the list is drawn.
     */
    lateinit var onAcceptClickListener: OnItemClickListener
    lateinit var onRejectClickListener: OnItemClickListener
    /**
     * Taken once from the context's system service and reused for every new row.
     */
    private val inflater: LayoutInflater

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // views are cached.
        if (convertView == null) {
            view = inflater.inflate(R.layout.fragment_leave_request_list_item, parent, false)
            holder = ViewHolder()
            holder.tvName = view.findViewById<View>(R.id.fragment_leave_request_list_item_name_TV) as TextView
            holder.resultTV = view.findViewById<View>(R.id.fragment_leave_request_list_item_result_TV) as TextView
            holder.leaveForTV = view.findViewById<View>(R.id.fragment_leave_request_list_item_leave_for_TV) as TextView
            holder.acceptButton = view.findViewById<View>(R.id.fragment_leave_request_list_item_accept_B) as TextView
            holder.appliedOnTV = view.findViewById<View>(R.id.fragment_leave_request_list_item_applied_on_TV) as TextView
            holder.rejectButton = view.findViewById<View>(R.id.fragment_leave_request_list_item_reject_B) as TextView
            // The holder is stored on the view so the recycle branch can cast it back without
            // further lookups.
            view.tag = holder
        } else {
            view = convertView
            // Assumes every recycled view was created by this method and therefore carries a
            // ViewHolder tag.
            holder = view.tag as ViewHolder
        }

        // Rebound on every call so a recycled row reports its current position
        holder.acceptButton.setOnClickListener { onAcceptClickListener.onItemClicked(position) }
        holder.rejectButton.setOnClickListener { onRejectClickListener.onItemClicked(position) }

        holder.tvName.text = items[position].name
        // A leave_for of "Monday" shows as "for Monday".
        val leaveFor = "for " + items[position].leave_for
        holder.leaveForTV.text = leaveFor
        val appliedOn = "applied on " + items[position].created_at
        holder.appliedOnTV.text = appliedOn

        // Values other than "0", "1" and "2" match no branch and leave visibility and result text
        // as they were.
        when (items[position].status) {
            "0" -> {
                holder.resultTV.visibility = View.INVISIBLE
                holder.acceptButton.visibility = View.VISIBLE
                holder.rejectButton.visibility = View.VISIBLE
            }
            "1" -> {
                holder.resultTV.visibility = View.VISIBLE
                holder.resultTV.text = "ACCEPTED"
                holder.acceptButton.visibility = View.INVISIBLE
                holder.rejectButton.visibility = View.INVISIBLE
            }
            "2" -> {
                holder.resultTV.visibility = View.VISIBLE
                holder.resultTV.text = "REJECTED"
                holder.acceptButton.visibility = View.INVISIBLE
                holder.rejectButton.visibility = View.INVISIBLE
            }
        }
        return view
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return items.size
    }

    private class ViewHolder {
        lateinit var tvName: TextView
        lateinit var resultTV: TextView
        lateinit var appliedOnTV: TextView
        lateinit var acceptButton: TextView
        lateinit var rejectButton: TextView
        lateinit var leaveForTV: TextView
    }

    /**
     * As a fun interface it accepts a lambda, e.g. onAcceptClickListener = OnItemClickListener {
     * pos -> ... }.
     */
    fun interface OnItemClickListener {
        fun onItemClicked(position: Int)
    }
}
