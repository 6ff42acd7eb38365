/*
 * Shows the trucks of one fleet for a date range chosen with two date pickers, and loads the
 * matching jobs from the server. onCreate reads the fleet id and name from the launching intent
 * and wires each date button to a picker. Each picker listener writes its date into its button's
 * text. When both buttons hold text, getTruckList sends the fleet id and both dates, then fills
 * the RecyclerView from the reply. The two pickers share one Calendar, so a new picker opens on
 * whichever date was set last.
 */
package com.solteto.mate4trade.activities

import android.app.DatePickerDialog
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.adapters.TruckViewListAdapter
import com.solteto.mate4trade.models.TruckItemModel
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.my_trucklist.*
import org.json.JSONObject

class MyTrucks : AppCompatActivity() {
    var name = ""
    var fleet_id = ""
    /**
     * Both listeners write the picked date into this one instance, and both pickers read their
     * starting date from it.
     */
    var cal = Calendar.getInstance()
    private var truckList = ArrayList<TruckItemModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_trucklist)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.toolbar_title).text = "My Trucks"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The activity needs "id" and "name" string extras; if either is missing, the !! throws
        // and onCreate fails.
        fleet_id = intent?.getStringExtra("id")!!
        name = intent?.getStringExtra("name")!!
        tvTruckUserName.text = name

        truck_from_date_button.setOnClickListener {
            val dpd =
                DatePickerDialog(this, dateFromSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
            // This caps the picker at the current moment, so no future date can be picked.
            dpd.datePicker.maxDate = Date().time
            dpd.show()
        }

        truck_to_date_button!!.setOnClickListener {
            val dpd =
                DatePickerDialog(this, dateToSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
            dpd.datePicker.maxDate = Date().time
            dpd.show()
        }

    }

    // Date picker listeners: fill the date field and reload once both dates are set
    val dateFromSetListener =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            // monthOfYear is zero-based, the same as Calendar.MONTH, so a picked third month
            // arrives as 2 and is formatted as 03.
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            val myFormat = "yyyy-MM-dd"
            val sdf = SimpleDateFormat(myFormat, Locale.US)
            truck_from_date_button.text = sdf.format(cal.time)
            // Both buttons' text is checked, so the dates can be set in either order, and changing
            // either one later reloads the list.
            if (truck_from_date_button.text.toString().isNotEmpty() &&
                    truck_to_date_button.text.toString().isNotEmpty())
                getTruckList()
        }
    val dateToSetListener =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            val myFormat = "yyyy-MM-dd"
            val sdf = SimpleDateFormat(myFormat, Locale.US)
            truck_to_date_button.text = sdf.format(cal.time)
            if (truck_from_date_button.text.toString().isNotEmpty() &&
                    truck_to_date_button.text.toString().isNotEmpty())
                getTruckList()
        }
    private fun getTruckList() {
        // This empties the list before the request is sent, so results from an earlier range are
        // not mixed in.
        truckList.clear()
        val progressDialog = Common.progressDialog(this)
        progressDialog.show()
        val data = JSONObject()
        // The dates go to the server exactly as the buttons show them, in yyyy-MM-dd form.
        data.put("fleet_id", fleet_id)
        data.put("from_date", truck_from_date_button.text.toString())
        data.put("end_date", truck_to_date_button.text.toString())
        val route = APIRequests.truckDateListRequest(data,
            this,
                {
                    val dataArray = it.getJSONArray("allJobs")
                    val arrLen = dataArray.length()
                    var i = 0
                    while (i < arrLen) {
                        // Each field is read with a fresh getJSONObject(i) call, and the values
                        // are passed to TruckItemModel in this order.
                        val booking_id = dataArray.getJSONObject(i).getInt("booking_id")
                        val booking_status = dataArray.getJSONObject(i).getString("booking_status")
                        val contractor = dataArray.getJSONObject(i).getInt("contractor")
                        val cus_name = dataArray.getJSONObject(i).getString("cus_name")
                        val driver_id = dataArray.getJSONObject(i).getInt("driver_id")
                        val drivername = dataArray.getJSONObject(i).getString("drivername")
                        // This local Int hides the class's String fleet_id field only inside the
                        // loop body.
                        val fleet_id = dataArray.getJSONObject(i).getInt("fleet_id")
                        val id = dataArray.getJSONObject(i).getInt("id")
                        val is_active = dataArray.getJSONObject(i).getString("is_active")
                        val job_date = dataArray.getJSONObject(i).getString("job_date")
                        val registration_number = dataArray.getJSONObject(i).getString("registration_number")
                        val request_status = dataArray.getJSONObject(i).getString("request_status")
                        val truckname = dataArray.getJSONObject(i).getString("truckname")
                        truckList.add(TruckItemModel(booking_id, booking_status, contractor, cus_name, driver_id, drivername, fleet_id, id, is_active, job_date, registration_number, request_status, truckname))
                        i++
                    }
                    // A new adapter and layout manager are set on every load, and the adapter
                    // holds the same truckList instance that the next load clears.
                    rvFilterTruckList.adapter = TruckViewListAdapter(truckList, this)
                    rvFilterTruckList.layoutManager = LinearLayoutManager(this)
                    progressDialog.dismiss()
                    Log.i("Available Drivers List", it.toString())
                }, {
            progressDialog.dismiss()
            // Only a reply whose body is JSON with a "message" field gets a Snackbar
            Common.errorMessage(it)?.let { message ->
                Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
            }
            Log.e("Drivers List Error", it.toString())
        })
        // The request built above only runs once it is queued, and its callbacks run later, after
        // getTruckList has returned.
        APIConnect.getInstance(this).addToRequestQueue(route)
    }


    /**
     * The toolbar's up arrow does the same thing as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
