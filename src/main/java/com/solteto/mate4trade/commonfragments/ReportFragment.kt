/*
 * Shows report figures (completed jobs, expenses, earnings and hours) for one driver over a date
 * range, and lets the user pick that range and, for some accounts, the driver. The range is kept
 * in from_date and to_date as yyyy-MM-dd strings. These are set either by the today, last week and
 * last month buttons or by two date pickers that share one listener and read showing to know which
 * end was picked. Each path ends in getStats, which sends driverId and both dates through
 * APIRequests and writes the reply into four text views. When the stored account type is 1,
 * getDriverList fills a spinner and each selection clears the dates and reloads stats for that
 * driver; otherwise the spinner is hidden and stats load at once for the stored user id.
 */
package com.solteto.mate4trade.commonfragments

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.android.volley.error.VolleyError
import com.android.volley.request.JsonObjectRequest
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.Driver
import com.solteto.mate4trade.models.Stats
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class ReportFragment: Fragment() {
    /**
     * Range start as yyyy-MM-dd, or empty when no start is chosen; it is passed unchanged to the
     * stats request.
     */
    private var from_date = ""
    /**
     * Range end in the same format; resetDates empties it together with from_date.
     */
    private var to_date = ""
    private lateinit var driverSpinner : Spinner
    /**
     * Backing list for the spinner adapter; getDriverList clears and refills it, so a second load
     * does not duplicate entries.
     */
    internal var drivers : ArrayList<Driver> = ArrayList()
    /**
     * Driver whose stats are requested: the stored user_id (or "1" when none is stored), replaced
     * by the spinner selection for type 1 accounts.
     */
    internal var driverId : String = ""

    /**
     * Either "from_date" or "to_date"; each date button sets it before opening its picker, so the
     * shared listener and updateLabel know which end receives the picked date.
     */
    private var showing : String  = "from_date"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_report, container, false)
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        driverId = prefs.getString("user_id", "1")!!
        var currency = prefs.getString("currency", "AUD");

        view.findViewById<TextView>(R.id.report_currency).text = currency
        view.findViewById<TextView>(R.id.report_currency2).text = currency
        // The custom date row starts hidden; opening it clears the highlight on the quick range
        // buttons but keeps whatever dates are already stored.
        val datesLayout: LinearLayout = view.findViewById(R.id.report_dates_layout)
        datesLayout.visibility = GONE
        view.findViewById<ImageView>(R.id.report_dates_toggle_button).setOnClickListener{
            if(datesLayout.visibility == GONE){
                datesLayout.visibility = VISIBLE
                setButtonSelected("none")
            }else {
                datesLayout.visibility = GONE
            }
        }

        // Set buttons actions
        view.findViewById<TextView>(R.id.report_today_button).setOnClickListener{
            // Today sets both ends to the same day, so the request covers a single date.
            setButtonSelected("today")
            val c = Calendar.getInstance()
            var month = c.get(Calendar.MONTH)
            var day = c.get(Calendar.DAY_OF_MONTH)
            var year = c.get(Calendar.YEAR)

            // Calendar months are 0-based, so month index 2 becomes 3 and is padded to "03"; a day
            // of 7 is padded to "07" in the same way.
            month += 1
            var m = if(month < 10) "0" + month.toString() else month.toString()
            var d = if(day < 10) "0" + day.toString() else day.toString()

            // Both ends are stored before the labels are reset, because getStats reads the fields
            // rather than the button texts.
            to_date = "$year-$m-$d"
            from_date = to_date

            // Set text to from and to buttons
            view.findViewById<TextView>(R.id.report_from_date_button).text = "From Date"
            view.findViewById<TextView>(R.id.report_to_date_button).text = "To Date";

            // get stats and show results
            getStats()
        }
        view.findViewById<TextView>(R.id.report_last_week_button).setOnClickListener{
            // Last week runs from eight days before today through today: to_date is built first,
            // then c is moved back to build from_date.
            setButtonSelected("week")
            val c = Calendar.getInstance()
            var month = c.get(Calendar.MONTH)
            var day = c.get(Calendar.DAY_OF_MONTH)
            var year = c.get(Calendar.YEAR)

            month += 1
            var m = if(month < 10) "0" + month.toString() else month.toString()
            var d = if(day < 10) "0" + day.toString() else day.toString()

            to_date = "$year-$m-$d"

            // The range starts eight days before today; Calendar rolls into the previous month.
            c.add(Calendar.DAY_OF_YEAR, -8)

            month  = c.get(Calendar.MONTH)
            day    = c.get(Calendar.DAY_OF_MONTH)
            year   = c.get(Calendar.YEAR)

            month += 1
            m = if(month < 10) "0" + month.toString() else month.toString()
            d = if(day < 10) "0" + day.toString() else day.toString()

            // Built from the shifted calendar, so the year changes too when the eight days cross
            // January 1.
            from_date = "$year-$m-$d"

            // add days back ant month back into c
            c.add(Calendar.DAY_OF_YEAR,  8)

            // Set text to from and to buttons
            view.findViewById<TextView>(R.id.report_from_date_button).text = "From Date"
            view.findViewById<TextView>(R.id.report_to_date_button).text = "To Date";

            // get stats and show results
            getStats()
        }
        view.findViewById<TextView>(R.id.report_last_month_button).setOnClickListener{
            // Last month ends today and starts one month and one day earlier, using the same
            // padding steps as the other buttons.
            setButtonSelected("month")
            val c = Calendar.getInstance()
            var month = c.get(Calendar.MONTH)
            var day = c.get(Calendar.DAY_OF_MONTH)
            var year = c.get(Calendar.YEAR)

            month += 1
            var m = if(month < 10) "0" + month.toString() else month.toString()
            var d = if(day < 10) "0" + day.toString() else day.toString()

            to_date = "$year-$m-$d"

            // The start is the day before one month ago; Calendar rolls into the previous month.
            c.add(Calendar.MONTH, -1)
            // The day is subtracted after the month, so the day-of-month clamping done by the
            // month step (for example from the 31st into a 30-day month) is applied first.
            c.add(Calendar.DAY_OF_MONTH, -1)

            month  = c.get(Calendar.MONTH)
            // Calendar months are 0-based, hence the +1 below; days are not.
            day    = c.get(Calendar.DAY_OF_MONTH)
            year   = c.get(Calendar.YEAR)

            month += 1
            m = if(month < 10) "0" + month.toString() else month.toString()
            d = if(day < 10) "0" + day.toString() else day.toString()

            from_date = "$year-$m-$d"

            // add days back ant month back into c
            c.add(Calendar.MONTH,  1)

            // Set text to from and to buttons
            view.findViewById<TextView>(R.id.report_from_date_button).text = "From Date"
            view.findViewById<TextView>(R.id.report_to_date_button).text = "To Date";

            // get stats and show results
            getStats()
        }

        // The driver spinner is only filled and shown for type 1 accounts; otherwise it is hidden
        // further down.
        driverSpinner = view.findViewById(R.id.report_select_driver_spinner)
        // Shared by both pickers: the picked date is formatted with the same 1-based month and
        // zero padding, stored by updateLabel, and stats are fetched only when the end date was
        // picked, a start exists and the start is not after the end. Picking a start alone never
        // fetches.
        val date = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            var month = monthOfYear + 1
            var m = if(month < 10) "0" + month.toString() else month.toString()
            var d = if(dayOfMonth < 10) "0" + dayOfMonth.toString() else dayOfMonth.toString()

            val myFormat = "$year-$m-$d"
            updateLabel(myFormat)

            if(showing == "to_date" && !TextUtils.isEmpty(from_date)) {
                // Both strings are parsed to midnight of their day, so Date equality means the
                // same calendar day.
                val formatter = SimpleDateFormat("yyyy-MM-dd")
                val day_to = formatter.parse(to_date)
                val day_from = formatter.parse((from_date))

                // Start before or equal to end; a start later than the end leaves the labels
                // updated but fetches nothing.
                if(day_from.before(day_to) || (day_from == day_to)){
                    getStats()
                }
            }
        }

        view.findViewById<TextView>(R.id.report_from_date_button).setOnClickListener {
            showing = "from_date"
            // The picker always opens on today, not on the currently stored date.
            val calendar = Calendar.getInstance()

            // Set Date
            DatePickerDialog(
                activity!!,
                date, // DatePickerDialog.OnDateSetListener {}
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
        view.findViewById<TextView>(R.id.report_to_date_button).setOnClickListener {
            showing = "to_date"
            val calendar = Calendar.getInstance()

            // Set Date
            DatePickerDialog(
                activity!!,
                date, // DatePickerDialog.OnDateSetListener {}
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        // Account type decides the flow: type 1 loads drivers and waits for a spinner selection,
        // while any other value (2 when unset) fetches stats straight away with the stored user id
        // and the still-empty dates.
        val type: Int = prefs.getInt("type", 2)
        if (type == 1) {
            // set the drivers list adapter
            driverListAdapter = ArrayAdapter(activity!!, android.R.layout.simple_list_item_1, drivers);
            driverSpinner.adapter = driverListAdapter

            getDriverList()
        }else {
            driverSpinner.visibility = GONE
            getStats()
        }

        return view
    }

    /**
     * Only initialized in the type 1 branch, which is also the only branch that calls
     * getDriverList, where it is used.
     */
    private lateinit var driverListAdapter: ArrayAdapter<Driver>

    companion object {
        @JvmStatic
        fun newInstance() = ReportFragment()
    }

    /**
     * Highlights one quick range button with the accent color and blue border and resets the other
     * two to the secondary color and white border; any other value, such as "none", resets all
     * three.
     */
    private fun setButtonSelected(button: String){
        val todayButton: TextView = view!!.findViewById(R.id.report_today_button)
        val lastWeekButton: TextView = view!!.findViewById(R.id.report_last_week_button)
        val lastMonthButton: TextView = view!!.findViewById(R.id.report_last_month_button)

        when (button) {
            "today" -> {
                todayButton.setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
                lastWeekButton.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSecondary, null))
                lastMonthButton.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSecondary, null))

                todayButton.setBackgroundResource(R.drawable.blue_border_button)
                lastWeekButton.setBackgroundResource(R.drawable.white_border_button)
                lastMonthButton.setBackgroundResource(R.drawable.white_border_button)

            }
            "week" -> {

                lastWeekButton.setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
                todayButton.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSecondary, null))
                lastMonthButton.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSecondary, null))

                lastWeekButton.setBackgroundResource(R.drawable.blue_border_button)
                todayButton.setBackgroundResource(R.drawable.white_border_button)
                lastMonthButton.setBackgroundResource(R.drawable.white_border_button)

            }
            "month" -> {

                lastMonthButton.setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
                todayButton.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSecondary, null))
                lastWeekButton.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSecondary, null))

                lastMonthButton.setBackgroundResource(R.drawable.blue_border_button)
                lastWeekButton.setBackgroundResource(R.drawable.white_border_button)
                todayButton.setBackgroundResource(R.drawable.white_border_button)

            }
            else -> {

                todayButton.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSecondary, null))
                lastWeekButton.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSecondary, null))
                lastMonthButton.setTextColor(ResourcesCompat.getColor(resources, R.color.colorSecondary, null))

                todayButton.setBackgroundResource(R.drawable.white_border_button)
                lastWeekButton.setBackgroundResource(R.drawable.white_border_button)
                lastMonthButton.setBackgroundResource(R.drawable.white_border_button)

            }
        }
    }
    /**
     * Writes the picked date to the field and label selected by showing: the start when showing is
     * "from_date", otherwise the end.
     */
    private fun updateLabel(time : String){
        if(showing == "from_date"){
            view!!.findViewById<TextView>(R.id.report_from_date_button).text = time
            from_date = time
        }else {
            view!!.findViewById<TextView>(R.id.report_to_date_button).text = time
            to_date = time
        }
    }
    @JvmName("resetDates")
    internal fun resetDates(){
        from_date = ""
        to_date = ""
        view!!.findViewById<TextView>(R.id.report_from_date_button).text = "From Date"
        view!!.findViewById<TextView>(R.id.report_to_date_button).text = "To Date";
    }


    /**
     * Fetches the driver list with a progress dialog shown, refills drivers and then attaches the
     * spinner listener, so selections only act once the list holds data.
     */
    private fun getDriverList(){
        val progressDialog: Dialog = Common.progressDialog(activity!!)

        progressDialog.show();
        val request : JsonObjectRequest = APIRequests.makeDriverListRequest(activity!!,
            { response: JSONObject ->
                var driversJSON : JSONArray = response.getJSONArray("drivers");
                // created_at arrives as yyyy-MM-dd HH:mm:ss and is shown as, for example, "Mar 5,
                // 2021" in US format.
                val formatter = SimpleDateFormat("MMM d, yyyy", Locale.US)
                val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                drivers.clear()
                for(i in 0 until driversJSON.length()){
                    val date: Date = parser.parse(driversJSON.getJSONObject(i).getString("created_at"))
                    drivers.add(Driver(
                        driversJSON.getJSONObject(i).getInt("id"),
                        driversJSON.getJSONObject(i).getString("name"),
                        formatter.format(date)
                    ))
                }
                driverListAdapter.notifyDataSetChanged()

                // Each selection empties the date range and reloads stats for the chosen driver,
                // so stats are never mixed with dates picked for the previous driver.
                driverSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(p0: AdapterView<*>?) {}

                    override fun onItemSelected(adapter: AdapterView<*>, vw: View?, pos: Int, p3: Long) {
                        // set the driver id and reset date values then get stats
                        resetDates()
                        // pos indexes the same list the adapter shows, so it maps directly to the
                        // selected Driver.
                        driverId = drivers[pos].id.toString()
                        getStats()
                    }
                }

                progressDialog.dismiss()
                Log.i("Drivers List", response.toString())
            },
            { error: VolleyError ->
                progressDialog.dismiss();
                // With no attached activity there is no root view to anchor a Snackbar, so the
                // handler only dismisses the dialog and returns.
                val returnView : View =  activity?.findViewById(android.R.id.content) ?: return@makeDriverListRequest

                // Shows the "message" field of a JSON body; a failure with no network response,
                // such as a timeout, is only logged.
                Common.errorMessage(error)?.let { Snackbar.make(returnView, it, Snackbar.LENGTH_SHORT).show() }

                Log.e("Driver List Error", error.toString())
            }
        );

        APIConnect.getInstance(activity!!).addToRequestQueue(request)
    }

    @JvmName("getStats")
    internal fun getStats(){
        val progressDialog: Dialog = Common.progressDialog(activity!!)

        progressDialog.show();
        val request : JsonObjectRequest = APIRequests.makeGetStatsRequest(this.driverId, this.from_date, this.to_date, activity!!,
            { response: JSONObject ->
                var statsJSON : JSONObject = response.getJSONObject("stats");
                val stats = Stats(
                    statsJSON.getString("get_expense_count"),
                    statsJSON.getString("get_complete_jobs_count"),
                    statsJSON.getString("get_earnings"),
                    statsJSON.getString("get_hours_spent_count")
                );

                // A screen left before the reply arrived has no view to fill.
                if (view == null) { progressDialog.dismiss(); return@makeGetStatsRequest }
                // The jobs count is shown exactly as received, without parsing.
                view!!.findViewById<TextView>(R.id.report_jobs_completed).text = stats.get_complete_jobs_count
                // Parsed as a float and rounded half up, so "12.5" shows as 13 and "3" as 3; a
                // non-numeric string would throw NumberFormatException here.
                view!!.findViewById<TextView>(R.id.report_expenses).text = stats.get_expense_count.toFloat().roundToInt().toString()
                view!!.findViewById<TextView>(R.id.report_earnings).text = stats.get_earnings.toFloat().roundToInt().toString()
                view!!.findViewById<TextView>(R.id.report_hours_spent).text = stats.get_hours_spent_count.toFloat().roundToInt().toString()

                progressDialog.dismiss()
                Log.i("Stats List", response.toString())
            },
            { error: VolleyError ->
                progressDialog.dismiss();
                // Same detached-fragment guard as in getDriverList: without an activity no
                // Snackbar is shown.
                val returnView : View =  activity?.findViewById(android.R.id.content) ?: return@makeGetStatsRequest

                Common.errorMessage(error)?.let { Snackbar.make(returnView, it, Snackbar.LENGTH_SHORT).show() }

                Log.e("Stats List Error", error.toString())
            }
        );

        // The request only runs once it is queued on the shared APIConnect queue; the callbacks
        // above fire when it completes.
        APIConnect.getInstance(activity!!).addToRequestQueue(request)
    }
}
