/*
 * Runs a support chat on Firebase Realtime Database. onCreateView writes the user's record under
 * "user" and listens for children under "support_db/<user_id>". Each child is appended to
 * messages, which ChatRecyclerAdapter shows, and refreshRV redraws the list and scrolls to the
 * newest entry. The send button pushes each non-empty message twice: once under the user's support
 * path and once under "message". onDestroyView detaches the listener that onCreateView attached,
 * so the two calls must stay paired.
 */
package com.solteto.mate4trade.commonfragments

import android.content.ContentValues.TAG
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.solteto.mate4trade.R
import com.solteto.mate4trade.adapters.ChatRecyclerAdapter
import com.solteto.mate4trade.models.chat.Message
import com.solteto.mate4trade.models.chat.User

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A simple [Fragment] subclass.
 * Use the [ChatFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ChatFragment : Fragment() {


    /**
     * This user's own support path, which is both listened to and written to by the send button.
     */
    private lateinit var myRef: DatabaseReference
    private lateinit var messageRef: DatabaseReference
    private lateinit var userRef: DatabaseReference
    private lateinit var adapter: ChatRecyclerAdapter
    private lateinit var chatRV: RecyclerView
    /**
     * addChildEventListener returns the listener it was given, so this is the exact object that
     * removeEventListener needs.
     */
    private lateinit var changeListener: ChildEventListener

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_chat, container, false)

        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)

        // With no stored user_id, "1" is used, so the path becomes support_db/1.
        val userId = preferences.getString("user_id", "1")


        val db = FirebaseDatabase.getInstance()


        // This timestamp is formatted in UTC. Message times below use the device's default time
        // zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val strCurrentDate = sdf.format(Date())

        val mobile = preferences.getString("name","Administrator")!!
        val profile_pic = preferences.getString("profile_pic","http:\\/\\/media.example\\/storage\\/uploads\\/drivers\\/sim_driverr_309")!!
        val name = preferences.getString("name","Administrator")!!
        // For a name of "A B" and user id 7, the heading is "A B-7".
        val cus_heading = "$name-${userId}"
        val user = User(profile_pic,mobile, userId,cus_heading,"login",strCurrentDate)


        myRef = db.getReference("support_db/$userId")
        messageRef = db.getReference("message")
        userRef = db.getReference("user")


        // setValue replaces the whole "user" node with this single record.
        userRef.setValue(user)

        // The listener is kept so that onDestroyView can detach it; otherwise it would keep adding
        // to messages after the view is gone. A new one replays the history, so the list starts
        // empty.
        messages.clear()
        changeListener = myRef.addChildEventListener(object : ChildEventListener {
            override fun onCancelled(error: DatabaseError) {
                Snackbar.make(view, "Failed to get message.",Snackbar.LENGTH_SHORT).show()
                Log.w(TAG, "Failed to read value.", error.toException())
            }

            // Moves, edits and removals on the server are ignored, so the list only grows and
            // never reflects changed messages.
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(snapshot: DataSnapshot) {

            }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // Each child is read as a Message, and !! throws if it cannot be.
                val value = snapshot.getValue(Message::class.java)!!
                Log.d(TAG, "Value is:" + value)
                messages.add(snapshot.getValue(Message::class.java)!!)
                // Redraws after every child, so the history replayed on attach triggers one
                // refresh per stored message.
                refreshRV()
            }
        })





        chatRV = view.findViewById(R.id.chat_rv)




        view.findViewById<ImageButton>(R.id.chat_send_button).setOnClickListener {

            val chat_text_et = view.findViewById<EditText>(R.id.chat_text_et)

            val message = chat_text_et.text.toString()

            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

            // Empty text is not sent, but the field is still cleared below.
            if (!TextUtils.isEmpty(message)) {

                val avatar = preferences.getString("profile_pic", "http:\\/\\/media.example\\/storage\\/uploads\\/drivers\\/sim_driverr_309")!!
                val now: Date = Calendar.getInstance().time

                val datetime = df.format(now)

                val name = preferences.getString("name", "Administrator")!!

                val cus_head = "${name}-${userId}"
                // Only the avatar, time, user id, name, text and heading vary. The other arguments
                // are the fixed strings shown.
                val msg = Message(avatar, datetime, userId!!, name, "", "Administrator-1", message, cus_head, "users", "1", "0")
                // push() creates a new unique key, so messages never overwrite each other. This
                // write also reaches onChildAdded above, which is how the sender sees their own
                // message.
                myRef.push().setValue(msg)

                var new_name = preferences.getString("name", "Administrator")!!
                // The "message" copy uses only the first word of the name, so "A B" becomes
                // msg.name "A-7". The copy pushed above already carries the full name and heading.
                new_name = new_name.split(" ")[0]
                msg.name = "$new_name-${userId}"
                messageRef.push().setValue(msg)
            }

            chat_text_et.setText("")
            chat_text_et.isEnabled = false
            chat_text_et.isEnabled = true


        }

        // The adapter is given the messages list itself, so the adds in onChildAdded appear once
        // notifyDataSetChanged runs.
        adapter = ChatRecyclerAdapter(messages,userId!!)
        chatRV.adapter = adapter

        return view
    }



    override fun onDestroyView() {
        super.onDestroyView()
        myRef.removeEventListener(changeListener)
    }

    internal fun refreshRV() {
        adapter.notifyDataSetChanged()
        // This is only called right after an add, so the list holds at least one item and the
        // index is never -1.
        chatRV.smoothScrollToPosition(messages.size - 1)
    }

    companion object {
        @JvmStatic
        fun newInstance() = ChatFragment()
    }

    /**
     * The list lives on the fragment rather than on the view, so it outlasts onDestroyView.
     * onCreateView clears it before attaching a new listener.
     */
    internal var messages = ArrayList<Message>()

}
