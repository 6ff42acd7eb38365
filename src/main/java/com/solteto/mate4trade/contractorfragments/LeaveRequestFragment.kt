/*
 * Shows leave requests that can be accepted or rejected. When the view is created, it connects the
 * accept and reject callbacks, attaches the adapter, loads the current month's leave log and
 * installs a name filter on the search field. Loaded entries are stored twice: logs is what the
 * adapter displays and the filter rewrites, and logsOrig keeps the full set for refiltering and
 * restoring. Accepting or rejecting posts a status change and, on success, updates the displayed
 * row in place. Both requests show a progress dialog and report server messages in a Snackbar.
 */
package com.solteto.mate4trade.contractorfragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.adapters.LeavesListAdapter
import com.solteto.mate4trade.models.AttendanceLog
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import java.text.SimpleDateFormat
import java.util.Calendar

class LeaveRequestFragment : Fragment() {

    /**
     * The adapter is built from this list object, and the code here only clears and refills it,
     * never reassigns it.
     */
    var logs = ArrayList<AttendanceLog>()
    // Unfiltered copy of the loaded leaves, used by the search filter
    private var logsOrig = ArrayList<AttendanceLog>()
    private lateinit var searchET: EditText
    /**
     * Lazy, so it is created on first use in onCreateView; activity!! throws if the fragment is
     * not attached by then.
     */
    private val logListAdapter: LeavesListAdapter by lazy { LeavesListAdapter(logs, activity!!) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_leave_request_list, container, false)
        val logListView = root.findViewById<ListView>(R.id.fragment_leave_request_list_LV)

        // The position indexes logs, the possibly filtered list, so it matches the row the user
        // tapped. Accept sends status "1" and reject sends "2".
        logListAdapter.onAcceptClickListener = LeavesListAdapter.OnItemClickListener { position ->
            updateLeaveStatus(position, logs[position].user_id, logs[position].leave_for, "1")
        }
        logListAdapter.onRejectClickListener = LeavesListAdapter.OnItemClickListener { position ->
            updateLeaveStatus(position, logs[position].user_id, logs[position].leave_for, "2")
        }

        logListView.adapter = logListAdapter

        // The load is asynchronous, so the list fills in after the view is returned.
        getLeaveRequestList()

        searchET = root.findViewById(R.id.leave_request_search_et)
        searchET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val length = s?.length ?: 0
                // One or two typed characters change nothing and leave the last results.
                if (length > 2 && s != null) {
                    // The filter is rebuilt from logsOrig each time, so it always filters the full
                    // set rather than the previous result. The match is case-sensitive: "Ann"
                    // matches "Anna" but not "anna".
                    logs.clear()
                    for (log in logsOrig) {
                        if (log.name.contains(s))
                            logs.add(log)
                    }
                    logListAdapter.notifyDataSetChanged()
                }
                // Clearing the field restores every loaded entry. A length of 1 or 2 falls through
                // both branches.
                if (length == 0) {
                    logs.clear()
                    logs.addAll(logsOrig)
                    logListAdapter.notifyDataSetChanged()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        return root
    }

    /**
     * The leave_for value is in the display form "MMM d, yyyy", so it is parsed and reformatted to
     * "yyyy-MM-dd" before sending. The status code s is also written into the row on success.
     */
    private fun updateLeaveStatus(position: Int, user_id: String, leave_for: String, s: String) {
        val prgDia = Common.progressDialog(activity!!)
        prgDia.show()

        val oldFormat = SimpleDateFormat("MMM d, yyyy")
        val newFormat = SimpleDateFormat("yyyy-MM-dd")
        val oldLeaveFor = oldFormat.parse(leave_for)
        val newLeaveFor = newFormat.format(oldLeaveFor)

        val request = APIRequests.makeChangeLeaveStatusRequest(
            activity!!, newLeaveFor, user_id, s,
            {
                prgDia.dismiss()
                // A screen left before the reply arrived has nothing to show it in.
                val content = activity?.findViewById<View>(android.R.id.content) ?: return@makeChangeLeaveStatusRequest
                Snackbar.make(content, it.getString("message"), Snackbar.LENGTH_SHORT).show()
                // Only the entry in logs is changed; the matching logsOrig entry is a separate
                // object and keeps its old status.
                logs[position].status = s
                logListAdapter.notifyDataSetChanged()
                prgDia.dismiss()
                Log.i("Leaves Change", it.toString())
            },
            {
                prgDia.dismiss()
                // Reads the error body as JSON with a "message" field; an error with no
                // networkResponse, such as a timeout, is only logged.
                val content = activity?.findViewById<View>(android.R.id.content) ?: return@makeChangeLeaveStatusRequest
                Common.errorMessage(it)?.let { message -> Snackbar.make(content, message, Snackbar.LENGTH_SHORT).show() }
                Log.e("Leaves Change Error", it.toString())
            }
        )
        APIConnect.getInstance(activity!!).addToRequestQueue(request)
    }

    /**
     * Requests the leave log for today's day of month and year-month strings, with a fixed "1"
     * argument.
     */
    private fun getLeaveRequestList() {
        val today = Calendar.getInstance().time

        val monthFormat = SimpleDateFormat("yyyy-MM")
        val month = monthFormat.format(today)

        val dayFormat = SimpleDateFormat("dd")
        val day = dayFormat.format(today)

        val prgDia = Common.progressDialog(activity!!)
        prgDia.show()

        val request = APIRequests.makeAttendanceLogRequest(
            activity!!,
            day, "1", month,
            {
                val responseJSON = it.getJSONArray("attendenceLogs")
                val newFormat = SimpleDateFormat("MMM d, yyyy")
                val oldFormat = SimpleDateFormat("yyyy-MM-dd")
                val createdFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                // Both lists are cleared first, so a repeated load replaces the entries rather
                // than appending to them.
                logs.clear()
                logsOrig.clear()

                // The range is empty when the array has no elements, which leaves both lists
                // empty.
                for (i in 0..responseJSON.length() - 1) {
                    // Server dates arrive as "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" and are shown
                    // as "MMM d, yyyy", so created_at loses its time of day.
                    val leaveForDate =
                        oldFormat.parse(responseJSON.getJSONObject(i).getString("leave_for"))
                    val createdDate =
                        createdFormat.parse(responseJSON.getJSONObject(i).getString("created_at"))

                    logs.add(
                        AttendanceLog(
                            responseJSON.getJSONObject(i).getString("id"),
                            responseJSON.getJSONObject(i).getString("name"),
                            responseJSON.getJSONObject(i).getString("user_id"),
                            newFormat.format(leaveForDate),
                            responseJSON.getJSONObject(i).getString("status"),
                            responseJSON.getJSONObject(i).getString("reason"),
                            newFormat.format(createdDate)
                        )
                    )
                    // A second, separate object is built for logsOrig so that status edits on
                    // displayed rows do not alter the stored copy.
                    logsOrig.add(
                        AttendanceLog(
                            responseJSON.getJSONObject(i).getString("id"),
                            responseJSON.getJSONObject(i).getString("name"),
                            responseJSON.getJSONObject(i).getString("user_id"),
                            newFormat.format(leaveForDate),
                            responseJSON.getJSONObject(i).getString("status"),
                            responseJSON.getJSONObject(i).getString("reason"),
                            newFormat.format(createdDate)
                        )
                    )
                }
                logListAdapter.notifyDataSetChanged()
                prgDia.dismiss()
                Log.i("Leaves List", it.toString())
            },
            {
                // The dialog is dismissed before the activity check, so it closes even when the
                // screen is gone.
                prgDia.dismiss()
                val content = activity?.findViewById<View>(android.R.id.content) ?: return@makeAttendanceLogRequest
                Common.errorMessage(it)?.let { message -> Snackbar.make(content, message, Snackbar.LENGTH_SHORT).show() }
                Log.e("Leaves List Error", it.toString())
            }
        )
        APIConnect.getInstance(activity!!).addToRequestQueue(request)
    }


    companion object {

        /**
         * Lets Java callers write LeaveRequestFragment.newInstance(); it takes no arguments and
         * sets no fragment arguments.
         */
        @JvmStatic
        fun newInstance() = LeaveRequestFragment()
    }
}
