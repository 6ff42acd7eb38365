/*
 * Lists chat messages with two row layouts. A message whose from_user_id equals the given user_id
 * uses the sender layout, and every other message uses the receiver layout. getItemViewType picks
 * the type, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder casts
 * back to that holder to fill the message text, date and avatar. Rows are read from items by
 * index.
 */
package com.solteto.mate4trade.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.chat.Message
import com.squareup.picasso.Picasso

class ChatRecyclerAdapter(private val items: List<Message>, private val user_id: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are view type codes; their values only need to differ, but getItemViewType,
     * onCreateViewHolder and onBindViewHolder must all compare against these same fields.
     */
    private var SENDER = 0
    private val RECEIVER = 1

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        // The ids are compared as strings: from_user_id "7" against user_id "7" gives SENDER, and
        // "8" gives RECEIVER.
        return if (items[position].from_user_id == user_id)
            SENDER
        else
            RECEIVER
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)

        return if (viewType == SENDER) {
            val v1 = inflater.inflate(R.layout.chat_item_sender, viewGroup, false)
            ViewHolder1(v1)
        } else {
            val v2 = inflater.inflate(R.layout.chat_item_receiver, viewGroup, false)
            ViewHolder2(v2)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder builds a ViewHolder1 for every SENDER type and
        // a ViewHolder2 for every other type.
        if (viewHolder.itemViewType == SENDER) {
            val vh1 = viewHolder as ViewHolder1
            configureViewHolder1(vh1, position)
        } else {
            val vh2 = viewHolder as ViewHolder2
            configureViewHolder2(vh2, position)
        }
    }

    private fun configureViewHolder1(vh1: ViewHolder1, position: Int) {
        vh1.messageView?.text = items[position].message
        vh1.dateView?.text =  items[position].date
        // An empty avatar path would make Picasso throw, so it is skipped.
        if (!TextUtils.isEmpty(items[position].avatar))
            Picasso.get().load(items[position].avatar).into(vh1.imageView)
    }

    /**
     * Binds receiver rows the same way configureViewHolder1 binds sender rows, using the receiver
     * holder's views.
     */
    private fun configureViewHolder2(vh2: ViewHolder2, position: Int) {
        vh2.messageView?.text = items[position].message
        vh2.dateView?.text = items[position].date
        if (!TextUtils.isEmpty(items[position].avatar))
            Picasso.get().load(items[position].avatar).into(vh2.imageView)
    }


    /**
     * Holds a sender row's views, looked up once at creation so that binding does not search the
     * layout again. A field stays null if its id is absent, and the binders' safe calls then skip
     * it.
     */
    inner class ViewHolder1(v : View) : RecyclerView.ViewHolder(v) {
        var messageView: TextView? = null
        var dateView : TextView?= null
        var imageView : ImageView ?= null

        init {
            messageView = v.findViewById(R.id.chat_message_sender_tv)
            dateView = v.findViewById(R.id.chat_time_sender_tv)
            imageView = v.findViewById(R.id.chat_item_sender_iv)
        }
    }

    /**
     * Holds a receiver row's views and follows the same pattern as ViewHolder1, using the receiver
     * layout ids.
     */
    inner class ViewHolder2(v : View) : RecyclerView.ViewHolder(v) {
        var messageView: TextView? = null
        var dateView : TextView?= null
        var imageView : ImageView ?= null

        init {
            messageView = v.findViewById(R.id.chat_message_receiver_tv)
            dateView = v.findViewById(R.id.chat_time_receiver_tv)
            imageView = v.findViewById(R.id.chat_item_receiver_iv)
        }
    }
}
