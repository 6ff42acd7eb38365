/*
 * Supplies driver names to a list-style view through BaseAdapter, with one text row per Driver.
 * getView inflates a row only when no recycled view is offered, and it keeps the row's TextView in
 * a holder attached as the view's tag. A recycled row therefore only gets new text.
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
import com.solteto.mate4trade.models.Driver

class ContractorDriverListAdapter(val context: Context, val items: ArrayList<Driver>) : BaseAdapter() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.fragment_attendance_contractor_driver_list_item, parent, false)
            holder = ViewHolder()
            holder.nameTV = view.findViewById(R.id.fragment_contractor_driver_list_item_name_TV) as TextView
            view.tag = holder

        } else {
            view = convertView
            // A recycled view is expected to come from this adapter, because its tag is cast to
            // ViewHolder without a check.
            holder = convertView.tag as ViewHolder
        }
        holder.nameTV.text = items[position].name

        return view
    }

    private class ViewHolder {
        lateinit var nameTV: TextView
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Every row reports id 0, so these ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }
}
