/*
 * Shows one driver's profile and a job list. newInstance puts the driver id in the arguments,
 * onCreate reads it back, and onCreateView inflates the layout, then queues a job-listing request
 * and a stats request. Each request opens its own progress dialog and closes it in its success and
 * error callbacks. The job callback refills the jobs list that the lazily built adapter holds; the
 * stats callback fills the text views, the rating bar and the call button. onResume and onStop
 * switch the host MainActivity's drawer and toolbar toggle between a locked back-arrow mode and
 * the normal drawer mode.
 */
package com.solteto.mate4trade.contractorfragments

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RatingBar
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.MainActivity
import com.solteto.mate4trade.adapters.JobListAdapter
import com.solteto.mate4trade.models.DriverDetail
import com.solteto.mate4trade.models.Job
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Argument key that newInstance uses to write the driver id and onCreate uses to read it.
 */
private const val DRIVER_ID = "driverId"

class DriverDetailFragment : Fragment() {
    private var driverId: String? = null
    /**
     * This same list instance is given to the adapter, so getJobsList clears and refills it in
     * place; assigning a new list would leave the adapter showing the old one.
     */
    private var jobs: ArrayList<Job> = arrayListOf()
    private var currency = "AUD"
    private val jobListAdapter: JobListAdapter by lazy {
        val preferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity())

        currency = preferences.getString("currency", "AUD")!!
        JobListAdapter(jobs, currency, requireActivity())
    }

    /**
     * Parses a decimal string exactly and rounds it to two places, half up: "12.345" gives 12.35,
     * "2.5" gives 2.50. Text that is not a number throws NumberFormatException.
     */
    fun round(d: String): BigDecimal {
        var bd = BigDecimal(d)
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP)
        return bd
    }

    companion object {
        @JvmStatic
        fun newInstance(driverId: String) =
            DriverDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(DRIVER_ID, driverId )
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, as when the fragment is built without newInstance, driverId stays
        // null and the driverId!! in getDriverStats throws.
        arguments?.let {
            driverId = it.getString(DRIVER_ID)

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_driver_detail, container, false)
        val rv = rootView.findViewById<RecyclerView>(R.id.driver_details_jobs_rv)
        getJobsList()
        rv.layoutManager = LinearLayoutManager(requireActivity())
        rv.adapter = jobListAdapter
        // Together with getJobsList this opens two progress dialogs, one for each request.
        getDriverStats()

        return rootView
    }

    private fun getDriverStats() {
        val dialog = Common.progressDialog(requireActivity())
        dialog!!.show()
        val driverStatsRequest = APIRequests.makeGetStatsRequest(driverId!!, "" , "",
            requireActivity(),
            { response ->
                Log.i("Stats", response.toString())

                // This callback writes into requireView(); a screen left before the reply arrived
                // has none to fill.
                if (view == null) { dialog.dismiss(); return@makeGetStatsRequest }
                // Expects a "stats" object with count and earnings strings plus a nested
                // "user_info" object; org.json getters throw JSONException when a key is missing.
                val statsObject = response.getJSONObject("stats")

                val earnings = statsObject.getString("get_earnings")
                val phone = statsObject.getJSONObject("user_info").getString("phone_primary")
                val hours = statsObject.getString("get_hours_spent_count")
                val expenses = statsObject.getString("get_expense_count")
                val jobs = statsObject.getString("get_complete_jobs_count")
                val name = statsObject.getJSONObject("user_info").getString("name")
                val email = statsObject.getJSONObject("user_info").getString("email")
                val address = statsObject.getJSONObject("user_info").getString("address")
                val rating = statsObject.getJSONObject("user_info").getString("rating")
                val registration = statsObject.getJSONObject("user_info").getString("registration_number")
                val driverDetail = DriverDetail(
                    earnings,
                    hours,
                    expenses,
                    jobs,
                    name,
                    email,
                    rating,
                    address,
                    registration,
                    phone
                )
                // The address and registration get a label prefix; the other values are shown as
                // received.
                val driverAddress = "Address: ${driverDetail.address}"
                val truckNo ="Truck No.: ${driverDetail.registration_number}"

                val preferences: SharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(requireActivity())
                // Reads the preference again instead of using the field, with the same "AUD"
                // fallback.
                val currency = preferences.getString("currency", "AUD")

                requireView().findViewById<TextView>(R.id.driver_detail_currency_tv).text  = currency
                requireView().findViewById<TextView>(R.id.driver_detail_currency2_tv).text  = currency
                requireView().findViewById<TextView>(R.id.driver_detail_address_tv).text  = driverAddress
                requireView().findViewById<TextView>(R.id.driver_detail_earnings_tv).text  = driverDetail.get_earnings
                requireView().findViewById<TextView>(R.id.driver_detail_email_tv).text = driverDetail.email
                // The rating string becomes the bar's value, for example "4.5" fills four and a
                // half stars.
                requireView().findViewById<RatingBar>(R.id.driver_detail_rating_rb).rating = driverDetail.rating.toFloat()
                // Only hours are rounded for display; earnings and expenses keep the server's
                // text.
                requireView().findViewById<TextView>(R.id.driver_detail_hours_tv).text = round(driverDetail.get_hours_spent_count).toString()
                requireView().findViewById<TextView>(R.id.driver_detail_expenses_tv).text = driverDetail.get_expense_count
                requireView().findViewById<TextView>(R.id.driver_details_jobs_tv).text = driverDetail.get_complete_jobs_count
                requireView().findViewById<TextView>(R.id.driver_details_registration_tv).text = truckNo
                requireView().findViewById<TextView>(R.id.driver_details_name_tv).text  = driverDetail.name
                requireView().findViewById<TextView>(R.id.driver_detail_rating_tv).text  = driverDetail.rating
                val callBtn = requireView().findViewById<ImageButton>(R.id.driver_detail_call_button)
                callBtn.setOnClickListener {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to press call.
                    val dialIntent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", driverDetail.phone_primary, null))
                    startActivity(dialIntent)
                }
                // Dismissed only after every view has been filled.
                dialog.dismiss()
            },
            { error ->
                dialog.dismiss()
                // The dialog is closed first so it closes even when the fragment is detached; then
                // activity is null and no Snackbar is shown.
                val v = activity?.findViewById<View>(android.R.id.content) ?: return@makeGetStatsRequest
                // When errorMessage returns null no Snackbar appears; the error is still logged.
                Common.errorMessage(error)?.let { Snackbar.make(v, it, Snackbar.LENGTH_SHORT).show() }
                Log.e("Stats Error", error.toString())
            })
        APIConnect.getInstance(requireActivity()).addToRequestQueue(driverStatsRequest)
    }

    private fun getJobsList() {
        val dialog = Common.progressDialog(requireActivity())
        dialog!!.show()
        val jobsRequest = APIRequests.makeJobListingRequest(
            requireActivity(),
            0,
            { response ->

                val jobsJSON = response.getJSONArray("jobs")
                // Each driver_reach value is parsed as year-month-day with a 24-hour time and
                // written back as abbreviated month, unpadded day, year and time. Locale.US keeps
                // the month names in English. Text that does not match throws ParseException.
                val format1 = SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US)
                val format2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                var date: Date
                // Cleared first so that a repeated response replaces the entries instead of adding
                // duplicates.
                jobs.clear()
                for(i in 0 until jobsJSON.length()) {
                    date = format2.parse(jobsJSON.getJSONObject(i).getString("driver_reach"))
                    // Uses only the first entry of "addresses", so an empty array throws.
                    jobs.add(Job(jobsJSON.getJSONObject(i).getString("id"),
                        jobsJSON.getJSONObject(i).getJSONArray("addresses").getJSONObject(0).getString("pick_up"),
                        format1.format(date),
                        jobsJSON.getJSONObject(i).getString("cus_name")))
                }
                // A single refresh after the whole loop redraws the list with every new row.
                jobListAdapter.notifyDataSetChanged()
                dialog.dismiss()
                Log.i("Jobs List", response.toString())
                Log.i("Jobs List", jobs.toString())
            },
            { error ->
                dialog.dismiss()
                // Same detached-fragment guard as in getDriverStats.
                val v = activity?.findViewById<View>(android.R.id.content) ?: return@makeJobListingRequest
                Common.errorMessage(error)?.let { Snackbar.make(v, it, Snackbar.LENGTH_SHORT).show() }
                Log.e("Jobs List Error", error.toString())
            })
        APIConnect.getInstance(requireActivity()).addToRequestQueue(jobsRequest)
    }

    override fun onResume() {
        super.onResume()
        // The cast needs the host activity to be MainActivity; any other host throws
        // ClassCastException.
        val drawer = (requireActivity() as MainActivity).drawer_layout
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        val toggle = (requireActivity() as MainActivity).toggle
        toggle.isDrawerIndicatorEnabled = false
        toggle.setHomeAsUpIndicator(R.drawable.back)
        // The back arrow now goes back instead of opening the drawer, which stays locked closed
        // while this screen is resumed.
        toggle.setToolbarNavigationClickListener { requireActivity().onBackPressed() }
    }

    /**
     * Undoes what onResume set: unlocks the drawer, hides the up arrow and sets the title to "My
     * Drivers".
     */
    override fun onStop() {
        super.onStop()
        val drawer = (requireActivity() as MainActivity).drawer_layout
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        (requireActivity() as MainActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        (requireActivity() as MainActivity).supportActionBar!!.title = "My Drivers"
        val toggle = (requireActivity() as MainActivity).toggle
        toggle.isDrawerIndicatorEnabled = true
        // Replaces the back-press listener with one that does nothing, now that the drawer
        // indicator is shown again.
        toggle.setToolbarNavigationClickListener { }
        // Redraws the toggle icon to match the drawer's current open or closed state.
        toggle.syncState()
    }

}
