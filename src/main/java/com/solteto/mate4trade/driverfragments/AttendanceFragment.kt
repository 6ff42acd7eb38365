/*
 * Shows a driver's leave calendar month by month and lets the driver file a leave request for an
 * upcoming day. Picking a month stores the date and the month view, then getAttendanceForMonth
 * fetches that month's leave records, draws a colored dot for each one and refills the dates list.
 * Tapping a day checks it against now, one month ahead and the dates list before opening the
 * request overlay. Saving posts the request and, on success, reloads the month. A month must be
 * selected before any fetch, because the fetch reads the lateinit fields that onMonthSelected
 * fills.
 */
package com.solteto.mate4trade.driverfragments

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.AttendanceLog
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import jp.co.recruit_mp.android.lightcalendarview.LightCalendarView
import jp.co.recruit_mp.android.lightcalendarview.MonthView
import jp.co.recruit_mp.android.lightcalendarview.accent.DotAccent

class AttendanceFragment : Fragment() {

    companion object {

        @JvmStatic
        fun newInstance() =
            AttendanceFragment()
    }

    private lateinit var _monthView : MonthView
    /**
     * Set only by onMonthSelected; reading it or _monthView before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _date : Date
    /**
     * Holds leave days of the last loaded month only; it is replaced with an empty list when a
     * fetch starts and refilled when the reply arrives, so the duplicate check in onDateSelected
     * sees nothing until then.
     */
    private var dates = ArrayList<Date>()
    /**
     * Request overlay inside the fragment layout; it is null until onCreateView runs, which is why
     * every access uses safe calls.
     */
    var popup : View? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout to add the fragment

        val view = inflater.inflate(R.layout.fragment_attendance_driver, container, false)
        popup = view.findViewById(R.id.fragment_attendance_driver_leave_request_FL)
        val monthTV = view.findViewById<TextView>(R.id.fragment_attendance_driver_month_TV)

        val calenderView = view.findViewById<LightCalendarView>(R.id.fragment_attendance_driver_CL)

        calenderView.monthTo

        calenderView.setOnStateUpdatedListener(object : LightCalendarView.OnStateUpdatedListener {

            override fun onDateSelected(date: Date) {

                val cal = Calendar.getInstance()

                val today = cal.time
                // Calendar clamps the day when the next month is shorter, so from the 31st of
                // January the limit becomes the last day of February.
                cal.add(Calendar.MONTH, 1)
                val nextMonth = cal.time
                cal.add(Calendar.MONTH, -1)

                // The comparison is with the current moment including time of day, so only dates
                // later than now pass.
                if (date.after(today)) {
                    if (date.after(nextMonth))
                        // Shows the limit as day of month and short month name, for example
                        // "Leaves are only allowed till 15 - Mar".
                        Toast.makeText(activity, "Leaves are only allowed till " + nextMonth.date + " - " + DateFormat.format("MMM", nextMonth), Toast.LENGTH_SHORT).show()
                    else {
                        var flag = false
                        // Comparing yyyyMMdd strings matches days whatever time of day either Date
                        // carries.
                        val sdf = SimpleDateFormat("yyyyMMdd")
                        val df = sdf.format(date)

                        for (d in dates) {
                            val datef = sdf.format(d)
                            if (TextUtils.equals(df, datef)) {
                                flag = true
                            }
                        }
                        // A day that already has a leave record opens no overlay and shows no
                        // message.
                        if(!flag)
                            showLeaveRequestPopup(date)
                    }
                }
            }

            // Runs for each month the calendar shows, so every month change starts a new network
            // fetch.
            override fun onMonthSelected(date: Date, view: MonthView) {
                monthTV.text = SimpleDateFormat("MMMM, yyyy").format(date)
                _date = date
                _monthView = view
                getAttendanceForMonth()
            }
        })
        return view
    }
    /**
     * setOnClickListener replaces the earlier listener, so each call rebinds both buttons to the
     * newly tapped date.
     */
    private fun showLeaveRequestPopup(date: Date){
        popup?.visibility = View.VISIBLE
        val sdf = SimpleDateFormat("MMM dd, yyyy")
        popup?.findViewById<TextView>(R.id.add_leave_request_date_tv)?.text = sdf.format(date)
        popup?.findViewById<View>(R.id.add_leave_request_cancel_b)?.setOnClickListener {
            popup?.findViewById<TextInputEditText>(R.id.add_leave_request_reason_et)?.setText("")
            // INVISIBLE hides the overlay but keeps its layout space.
            popup?.visibility = View.INVISIBLE

        }
        popup?.findViewById<View>(R.id.add_leave_request_save_b)?.setOnClickListener {
            // Sent as yyyy-MM-dd, the same pattern getAttendanceForMonth uses to parse leave_for.
            val sdf1 = SimpleDateFormat("yyyy-MM-dd")
            sendLeaveRequest(sdf1.format(date), popup?.findViewById<TextInputEditText>(R.id.add_leave_request_reason_et)?.text.toString())
        }
    }
    private fun sendLeaveRequest(date: String, reason: String){
        // Whichever callback runs dismisses this same progress dialog.
        val dialog = Common.progressDialog(activity!!)
        dialog.show()
        val request = APIRequests.makeLeaveRequestRequest(
            date,
            reason,
            activity!!,
            {

                dialog.dismiss()
                Log.i("Add Leave Request", it.toString())

                // A screen left before the reply arrived has nothing to show or reload.
                if (view == null) return@makeLeaveRequestRequest
                Snackbar.make(view!!, it.getString("message"), Snackbar.LENGTH_SHORT).show()
                popup?.findViewById<TextInputEditText>(R.id.add_leave_request_reason_et)?.setText("")
                popup?.visibility = View.INVISIBLE
                // Reloading refreshes both the dots and the dates list, so the newly requested day
                // is blocked from a second request.
                getAttendanceForMonth()
                dialog.dismiss()

            },
            {
                dialog.dismiss()
                // The error text is read from the "message" field of the JSON body returned with
                // the error response; a timeout has none.
                Common.errorMessage(it)?.let { message ->
                    Snackbar.make(activity!!.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
                }
                Log.e("Attendance Log Error", it.toString())
            }
        )

        APIConnect.getInstance(activity!!)
            .addToRequestQueue(request)
    }

    /**
     * Callers need _date and _monthView to be set already.
     */
    fun getAttendanceForMonth(){

        val dialog = Common.progressDialog(activity!!)
        dialog.show()
        dates = ArrayList()
        val request = APIRequests.makeAttendanceLogRequest(
            activity!!,
            null,
            "0",
            SimpleDateFormat("yyyy-MM").format(_date),
            { response ->
                val logJSON = response.getJSONArray("attendenceLogs")
                // The whole map is handed to the month view at the end, replacing the dots from
                // the previous load.
                val monthAccents: MutableMap<Date, List<DotAccent>> =
                    HashMap()

                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val cal = Calendar.getInstance()

                for (i in 0 until logJSON.length()) {
                    val log = AttendanceLog(
                        logJSON.getJSONObject(i).getString("id"),
                        logJSON.getJSONObject(i).getString("name"),
                        logJSON.getJSONObject(i).getString("user_id"),
                        logJSON.getJSONObject(i).getString("leave_for"),
                        logJSON.getJSONObject(i).getString("status"),
                        logJSON.getJSONObject(i).getString("reason"),
                        logJSON.getJSONObject(i).getString("created_at")
                    )
                    var color = Color.GRAY
                    // Any status other than "0", "1" or "2" keeps the gray default.
                    when(log.status){
                        "0"->{
                            color = Color.GRAY
                        }
                        "1"->{
                            color = Color.YELLOW
                        }
                        "2"->{
                            color = Color.RED
                        }
                    }
                    Log.i("Leave Date:", sdf.parse(log.leave_for).toString())
                    // A leave_for value not in yyyy-MM-dd makes parse throw a ParseException
                    // inside the response callback.
                    cal.time = sdf.parse(log.leave_for)
                    // getTime returns a new Date, so moving cal forward below leaves the stored
                    // day unchanged.
                    dates.add(cal.time)
                    // The accent is keyed to the day after the leave date
                    cal.add(Calendar.DATE, 1)
                    // For leave on day 10 the key is day 11 at midnight; when two records share a
                    // day, only the later record's dot remains.
                    monthAccents[cal.time] = listOf(DotAccent(10f, color))
                }

                _monthView.accents = monthAccents

                dialog.dismiss()
                Log.i("Attendance Log List", response.toString())

            }
            ,{
                // On failure the dates list stays empty and the previous dots stay on the month
                // view.
                dialog.dismiss()
                Common.errorMessage(it)?.let { message ->
                    Snackbar.make(activity!!.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
                }
                Log.e("Attendance Log Error", it.toString())
            }
        )

        // The request runs asynchronously; both callbacks run later, after this method has
        // returned.
        APIConnect.getInstance(activity!!)
            .addToRequestQueue(request)
    }
}
