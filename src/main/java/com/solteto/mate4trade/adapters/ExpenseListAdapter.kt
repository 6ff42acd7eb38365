/*
 * Shows a list of expenses in a RecyclerView, one row per entry in items, each row showing title,
 * date, description, the adapter-wide currency label, the value and an attachment icon.
 * onCreateViewHolder inflates a row and its ViewHolder looks up the views once; onBindViewHolder
 * then fills those views for a position. A tap on a row passes that position to the caller's
 * OnItemClickListener, which reads it back against the same items list.
 */
package com.solteto.mate4trade.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.Expense

/**
 * currency is one label shared by every row, not read from each Expense.
 */
class ExpenseListAdapter(
    val items: ArrayList<Expense>,
    val currency: String,
    val onItemClickListener: OnItemClickListener,
    val context: Context
) : RecyclerView.Adapter<ExpenseListAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view: View = LayoutInflater.from(context).inflate(R.layout.fragment_expense_list_item, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTitle.text = items[position].title
        // A blank image after trimming, such as "   ", counts as no attachment; INVISIBLE keeps
        // the icon's space so rows line up either way.
        holder.ivAttachment.visibility = if (items[position].image.trim().isEmpty()) View.INVISIBLE else View.VISIBLE
        holder.tvCreatedAt.text = items[position].created_at
        holder.tvDescription.text = items[position].description
        holder.tvCurrency.text = currency
        holder.tvValue.text = items[position].value.toString()
        // Set on every bind, so a recycled row drops the listener from its previous position.
        holder.itemView.setOnClickListener { onItemClickListener.onItemClicked(position) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.fragment_expense_list_item_id_TV)
        val tvCreatedAt: TextView = view.findViewById(R.id.fragment_expense_list_item_created_at_tv)
        val tvDescription: TextView = view.findViewById(R.id.fragment_expense_list_item_description_tv)
        val tvCurrency: TextView = view.findViewById(R.id.fragment_expense_list_item_currency_tv)
        val tvValue: TextView = view.findViewById(R.id.fragment_expense_list_item_value_TV)
        val ivAttachment : ImageView = view.findViewById(R.id.expense_list_attachment_IV)
    }

    interface OnItemClickListener {
        fun onItemClicked(position: Int)
    }
}
