package com.solteto.mate4trade.contractorfragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.adapters.ContractorDriverListAdapter
import com.solteto.mate4trade.models.Driver
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import jp.co.recruit_mp.android.lightcalendarview.LightCalendarView
import jp.co.recruit_mp.android.lightcalendarview.MonthView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * This fragment is responsible to list the available drivers on a particular day and month
 */
class AttendanceFragment : Fragment() {
    /**
     * Single list shared with the adapter; it is cleared and refilled in place on each response so
     * the adapter keeps the same reference.
     */
    private val drivers: ArrayList<Driver> = ArrayList()
    /**
     * Lazy because requireActivity() is only valid once the fragment is attached.
     */
    private val driversAdapter by lazy { ContractorDriverListAdapter(requireActivity(), drivers) }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_attendance_contractor, container, false)
        val monthTV = view.findViewById<TextView>(R.id.fragment_attendance_contractor_month_TV)
        val calenderView = view.findViewById<LightCalendarView>(R.id.fragment_attendance_contractor_CL)
        val driverLV = view.findViewById<ListView>(R.id.fragment_attendance_contractor_drivers_LV)
        driverLV.adapter = driversAdapter

        // Loads today's drivers on first display, before any date is picked on the calendar.
        val todayDate = Calendar.getInstance().time
        getAvailableDrivers(todayDate)

        calenderView.setOnStateUpdatedListener(object: LightCalendarView.OnStateUpdatedListener {
            override fun onDateSelected(newDate: Date) {
                getAvailableDrivers(newDate)
            }

            override fun onMonthSelected(newDate: Date, initialDay: MonthView) {
                // Only the month title changes on month change; the list still shows the last
                // selected day.
                monthTV.text = SimpleDateFormat("MMMM, yyyy").format(newDate)
            }
        })

        return view
    }

    /** This method is responsible for fetching the available and Non available drivers for the day
     * @param[date] Date
     */
    private fun getAvailableDrivers(date: Date){
        val progressDialog = Common.progressDialog(requireActivity())
        // A new dialog is created and shown for each request, so fast date taps can stack several
        // dialogs.
        progressDialog.show()

        // The API expects the day as yyyy-MM-dd, e.g. 2 March 2024 becomes "2024-03-02".
        val request = APIRequests.makeAvailableDriversRequest(requireActivity(), SimpleDateFormat("yyyy-MM-dd").format(date), {
            val drivers = it.getJSONArray("drivers")

            this.drivers.clear()  // Clear out previous entries in the drivers list
            for(i in 0 until drivers.length()){
                // Only if the driver is available, add him to the list of drivers
                if(drivers.getJSONObject(i).getInt("is_available") != 0) {
                    this.drivers.add(
                        Driver(
                            drivers.getJSONObject(i).getInt("id"),
                            drivers.getJSONObject(i).getString("name"),
                            ""
                        )
                    )
                }
            }
            driversAdapter.notifyDataSetChanged()  // Refresh the listview

            // Updating the title with count of available drivers
            val totalDrivers = it.getString("total_drivers_count")
            // The count is the number kept after filtering, e.g. 3 available of
            // total_drivers_count "10" gives "Available 3 out of 10".
            // A view left before the reply arrived has no title to update.
            this.view?.findViewById<TextView>(R.id.fragment_attendance_contractor_title_TV)?.text = "Available ${this.drivers.size} out of $totalDrivers"
            progressDialog.dismiss()

            Log.i("Available Drivers List", it.toString())
        }, { error ->
            // API error
            progressDialog.dismiss()
            // A failure with no response body, such as a timeout, is only logged.
            val rootView: View = activity?.findViewById(android.R.id.content) ?: return@makeAvailableDriversRequest
            Common.errorMessage(error)?.let { Snackbar.make(rootView, it, Snackbar.LENGTH_SHORT).show() }

            Log.e("Drivers List Error", error.toString())
        })

        APIConnect.getInstance(requireActivity()).addToRequestQueue(request)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment AttendanceFragment.
         */
        @JvmStatic
        fun newInstance() = AttendanceFragment()
    }
}
