/*
 * Lists training entries as rows showing title, last-updated text and description. Each tap is
 * handed to an OnItemClickListener with the row position, so the owning screen decides what
 * happens on selection. The holder looks up its three text views once per inflated row, and
 * binding only copies fields from the item at that position.
 */
package com.solteto.mate4trade.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.TrainingData

import kotlinx.android.synthetic.main.fragment_training_list_item.view.*

class TrainingListAdapter(
    val items: ArrayList<TrainingData>,
    val context: Context,
    val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<TrainingListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle = view.fragment_training_list_item_title_TV
        val tvUpdatedOn = view.fragment_training_list_item_updated_on_tv
        val tvDescription = view.fragment_training_list_item_description_tv
    }

    override fun getItemCount(): Int = items.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.fragment_training_list_item, parent, false)
    )

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTitle.text = items[position].title
        holder.tvUpdatedOn.text = items[position].updated_at
        holder.tvDescription.text = items[position].description

        holder.itemView.setOnClickListener {
            // The position comes from the bind call, so the listener indexes the same items list
            // the adapter was built with.
            onItemClickListener.onItemClicked(position)
        }
    }

    interface OnItemClickListener {
        fun onItemClicked(position: Int)
    }

}
