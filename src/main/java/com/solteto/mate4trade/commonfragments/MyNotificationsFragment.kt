/*
 * Loads the signed-in user's notifications from the server each time the view is created and shows
 * them in a RecyclerView. A progress dialog covers the screen until either callback of the one
 * request runs. On success the JSON array "notifications" is rebuilt into the shared list, handed
 * to a new NotificationAdapter, and MainActivity is asked to refresh its count. On failure the
 * server's "message" is shown in a Snackbar on the activity's content view when a reply body
 * exists, and the error is logged either way.
 */
package com.solteto.mate4trade.commonfragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.MainActivity
import com.solteto.mate4trade.adapters.NotificationAdapter
import com.solteto.mate4trade.models.Notification
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import org.json.JSONObject

/**
 * Lists the user's notifications, for contractors and drivers alike.
 */
class MyNotificationsFragment : Fragment() {

    /**
     * Bound in onCreateView; the success callback touches it only after checking that the fragment
     * still has a view.
     */
    lateinit var tvText: TextView
    lateinit var recyclerView: RecyclerView
    /**
     * The same list instance is reused for every load and passed to the adapter, so it is cleared
     * before each refill.
     */
    var list = ArrayList<Notification>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_recycleview, container, false)
        tvText = view.findViewById(R.id.drivers_empty_tv)
        recyclerView = view.findViewById(R.id.fragment_list_RV)
        // The request only starts here; its reply arrives later on a callback, after the view has
        // already been returned.
        getNotificationList()
        return view
    }

    private fun getNotificationList() {
        // Needs an attached activity, which onCreateView guarantees; the dialog is dismissed by
        // whichever callback runs.
        val dialog = Common.progressDialog(activity!!)
        dialog.show()

        APIConnect.getInstance(activity!!).addToRequestQueue(APIRequests.makeNotificationListRequest(activity!!, {
            dialog.dismiss()
            // A screen left before the reply arrived has no list to fill.
            if (view == null) return@makeNotificationListRequest
            val notificationsJSON = it.getJSONArray("notifications")
            // Without this a second load of the same fragment would append a duplicate of every
            // notification.
            list.clear()
            for (i in 0 until notificationsJSON.length()) {
                // Each of the six fields is read as a string, in constructor order; a missing key
                // makes getString throw a JSONException.
                val notification = notificationsJSON.getJSONObject(i)
                list.add(
                    Notification(
                        notification.getString("id"),
                        notification.getString("user_id"),
                        notification.getString("title"),
                        notification.getString("body"),
                        notification.getString("is_read"),
                        notification.getString("created_at")
                    )
                )
            }
            recyclerView.adapter = NotificationAdapter(list, activity!!)
            // An empty array, as in {"notifications": []}, leaves the size at 0 and shows the
            // empty message instead of rows.
            if (list.size == 0) {
                tvText.visibility = View.VISIBLE
                tvText.text = "No Notifications Found."
            }
            // Listing marks them read on the server, so the badge is refreshed.
            (activity as MainActivity?)!!.getNotificationCount()
        }, {
            dialog.dismiss()
            // Uses the activity's root view rather than the fragment's and returns quietly if the
            // fragment is already detached.
            val view = activity?.findViewById<View>(android.R.id.content) ?: return@makeNotificationListRequest
            // A request that got no reply at all, for example with no connection, has no
            // networkResponse and is only logged.
            val data = it.networkResponse?.data
            if (data != null) {
                Snackbar.make(view, JSONObject(String(data, Charsets.UTF_8)).getString("message"), Snackbar.LENGTH_SHORT).show()
            }
            Log.e("Notification List Error", it.toString())
        }))
    }

    companion object {
        @JvmStatic
        fun newInstance(): MyNotificationsFragment {
            return MyNotificationsFragment()
        }
    }
}
