/*
 * Shows a contractor's dashboard figures. onCreateView inflates the layout, writes the stored
 * currency into two labels, caches the stat text views in lateinit fields and then starts one
 * stats request. That request's success callback parses a "stats" object into a StatsContractor
 * and writes each value into the cached views and the earnings view. Both callbacks dismiss the
 * progress dialog shown before the request was queued. onCreate enables the options menu, whose
 * avatar icon Picasso loads asynchronously from a stored address.
 */
package com.solteto.mate4trade.contractorfragments

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.volley.request.JsonObjectRequest
import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.MainActivity
import com.solteto.mate4trade.models.StatsContractor
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

/**
 * A simple [Fragment] subclass.
 * Use the [DashboardFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class DashboardFragment : Fragment() {
    /**
     * These five views are assigned in onCreateView before makeGetStatsCall runs, so the success
     * callback finds them set.
     */
    private lateinit var totalExpenseTV: TextView
    private lateinit var totalJobsCompletedTV: TextView
    private lateinit var hoursTV: TextView
    private lateinit var todayJobsTV: TextView
    private lateinit var driversTV: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

            (activity as MainActivity?)!!.getNotificationCount()

        // When no currency preference is stored, AUD is used, and the same string fills both
        // currency labels.
        var sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val currency = sharedPref.getString("currency", "AUD")

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_dashboard_contractor, container, false)
        rootView.findViewById<TextView>(R.id.contractor_dashboard_currency_TV).text = currency
        rootView.findViewById<TextView>(R.id.contractor_dashboard_currency2_TV).text = currency
        totalExpenseTV = rootView.findViewById(R.id.contractor_dashboard_total_expenses_TV)
        totalJobsCompletedTV =
            rootView.findViewById(R.id.contractor_dashboard_total_jobs_completed_tv)
        hoursTV = rootView.findViewById(R.id.contractor_dashboard_hours_spent_TV)
        todayJobsTV = rootView.findViewById(R.id.contractor_dashboard_todays_jobs_TV)
        driversTV = rootView.findViewById(R.id.contractor_dashboard_drivers_TV)
        // The request is asynchronous, so this method returns the view before any figures appear.
        makeGetStatsCall()

        // Tapping the today's-jobs row asks the host MainActivity to swap in TodaysJobFragment
        // under that title.
        rootView.findViewById<LinearLayout>(R.id.llTodaysJob).setOnClickListener {
            (activity as MainActivity?)!!.changeFragment(
                "Today's Job",
                TodaysJobFragment.newInstance()
            )
        }
        return rootView
    }

    private fun makeGetStatsCall() {
        // This throws if the fragment is not attached. The captured activity supplies the dialog
        // and the request queue.
        val hostActivity = activity!!
        val progressDialog = Common.progressDialog(hostActivity)
        progressDialog.show()
        val jsonObjectRequest: JsonObjectRequest =
            APIRequests.makeGetStatsRequest("", "", "", hostActivity, { response ->
                val stats = response.getJSONObject("stats")

                // The active-driver value goes through Common.hasJsonString and is forced
                // non-null, so a null result throws. The other five values use getString, which
                // throws JSONException when a key is absent.
                val dashboardStats = StatsContractor(
                    Common.hasJsonString(stats, "get_active_drivers")!!,
                    stats.getString("get_today_job_count"),
                    stats.getString("get_hours_spent_count"),
                    stats.getString("get_expense_count"),
                    stats.getString("get_complete_jobs_count"),
                    stats.getString("get_earnings")
                )
                totalJobsCompletedTV.text = dashboardStats.get_complete_jobs_count
                totalExpenseTV.text = dashboardStats.get_expense_count
                driversTV.text = dashboardStats.get_active_drivers
                // Hours may arrive as a decimal string. For example, "7.6" becomes 7.6f, rounds to
                // 8 and shows as "8". A non-numeric string throws NumberFormatException.
                hoursTV.text = dashboardStats.get_hours_spent_count.toFloat().roundToInt().toString()
                todayJobsTV.text = dashboardStats.get_today_job_count
                // The earnings view is looked up from the fragment's current view instead of a
                // cached field; a screen left before the reply arrived has none to fill.
                view?.findViewById<TextView>(R.id.contractor_dashboard_earnings_tv)?.text = dashboardStats.get_earnings
                // The dialog is dismissed here only after every view has been written.
                progressDialog.dismiss()
                Log.i("Stats List", response.toString())
            }, { error ->
                progressDialog.dismiss()
                // The activity is read again at callback time because the fragment may have been
                // detached since the request was sent; then there is nothing to show it in.
                val fragmentActivity = activity ?: return@makeGetStatsRequest
                val contentView = fragmentActivity.findViewById<View>(android.R.id.content)
                // Errors without a server response (e.g. timeouts) carry no message body
                // Only a server reply whose JSON carries a "message" key has one to show
                Common.errorMessage(error)?.let { Snackbar.make(contentView, it, Snackbar.LENGTH_SHORT).show() }
                Log.e("Stats List Error", error.toString())
            })
        // The request goes onto the shared queue from APIConnect.getInstance. The dialog shown
        // above stays until one of the two callbacks dismisses it.
        APIConnect.getInstance(hostActivity).addToRequestQueue(jsonObjectRequest)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.pic_dashboard, menu)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        // When no profile_pic preference is stored, a fixed placeholder avatar address is loaded
        // instead. Picasso reports the result through the Target below.
        Picasso.get().load(sharedPref.getString("profile_pic", "https://i.pravatar.cc/100"))
            .into(object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
                    // loaded bitmap is here (bitmap)
                    val mBitmapDrawable = BitmapDrawable(resources, bitmap)
                    // The bounds are 24 by 24 pixels from the top-left corner, whatever the size
                    // of the downloaded bitmap.
                    mBitmapDrawable.setBounds(0, 0, 24, 24)
                    menu.findItem(R.id.action_pic_dashboard).icon = mBitmapDrawable
                }

                // On failure, and while loading, nothing changes, so the item keeps the icon from
                // the inflated menu resource.
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, the system does not call onCreateOptionsMenu for this fragment, so
        // neither the menu nor the avatar would show.
        setHasOptionsMenu(true)
    }


    companion object {
        /**
         * newInstance takes no arguments and sets nothing, so it yields the same fragment as the
         * plain constructor.
         */
        @JvmStatic
        fun newInstance() =
            DashboardFragment().apply {

            }
    }
}
