/*
 * A driver uses this screen to record extra hours and a pre-payment for a job. It reads a job id
 * and a JSON-encoded JobPrice from the launching intent, shows each charge with a currency prefix,
 * and then asks the server how long the job has taken so far. The hours button fetches that time
 * again, checks whether pre-payment is already done, and fills in the estimate. The submit button
 * posts the amount together with the figures the hours step stored. If submit is pressed before
 * the hours step has run, the calculated amount is sent as 0.0.
 */
package com.solteto.mate4trade.activities

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.solteto.mate4trade.R
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import kotlinx.android.synthetic.main.activity_pre_payment.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PrePaymentActivity : AppCompatActivity() {

    /**
     * Set only by calculateTotalEstimate. It is the full estimate minus any advance already
     * received.
     */
    var totalEstimatedAmount: Double = 0.0
    private var jobId: String? = null
    private lateinit var prices: com.solteto.mate4trade.models.JobPrice
    /**
     * Service price times the hours the driver entered. It stays 0.0 until calculateTotalEstimate
     * has run.
     */
    var calculatedAmount: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_payment)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.toolbar_title).text = "Pre Payment"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        jobId = intent?.getStringExtra("jobId")
        // The prices are decoded and displayed before the jobId check, so this part runs even when
        // the screen then closes.
        prices = Gson().fromJson(intent?.getStringExtra("prices"), com.solteto.mate4trade.models.JobPrice::class.java)

        service_hours_rate_tv.text = addCurrency(prices.total_service_price)
        fuel_tv.text = addCurrency(prices.any_fuel_levy)
        trolley_tv.text = addCurrency(prices.trolley_price)
        storage_tv.text = addCurrency(prices.storage_price)
        stairs_tv.text = addCurrency(prices.stairs_price)
        pallet_tv.text = addCurrency(prices.pallet_jack_price)
        package_tv.text = addCurrency(prices.packaging_material_charges)
        advance_tv.text = addCurrency(prices.advance_amount_received)
        // Return hours are shown as they are, without the currency prefix the money fields get.
        returnHourRate.text = prices.return_hours

        // finish() does not stop onCreate, so the return keeps getTimeSpent() from reading a null
        // jobId.
        if (jobId == null) {
            finish()
            return
        }

        pre_payment_hours_button.setOnClickListener {
            if (pre_payment_hours_et.text.toString().isNotEmpty())
                getHoursSpent()
        }

        pre_payment_submit_button.setOnClickListener {
            if (pre_payment_amount_et.text.toString().isNotEmpty())
                getPrePayment()
        }

        getTimeSpent()

    }


    /**
     * Only shows the elapsed job time when the screen opens. The estimate is not calculated until
     * the hours button is pressed.
     */
    private fun getTimeSpent() {
        val dialog = Common.progressDialog(this)
        dialog.show()

        val jsonObjectRequest = APIRequests.makeTimeSpentRequest(jobId!!, this, {
            Log.i("Pre Payment", it.toString())
            dialog.dismiss()

            // total_job_time is divided by 60, so a value of 90 is shown as 1.5.
            val timeSpent = it.getJSONObject("timeSpent").getString("total_job_time").toDouble() / 60
            hours_spent_tv.text = timeSpent.toString()
        }, {
            dialog.dismiss()
            // The error message is read from the response body; a timeout has none to show.
            Common.errorMessage(it)?.let { message -> Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }
            Log.e("PrePayment Error", it.toString())
        })
        APIConnect.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }


    private fun getPrePayment() {
        val dialog = Common.progressDialog(this)
        dialog.show()

        val params = JSONObject()
        params.put("job_id", jobId)
        params.put("amount", pre_payment_amount_et.text.toString())
        // This field is filled only by getHoursSpent, so the value is empty until the hours step
        // has succeeded.
        params.put("additional_hours", tvAdditionalHourSpent.text.toString())
        params.put("calculated_amount", calculatedAmount.toString())
        // If no user_id is stored, an empty string is sent as driver_id.
        params.put("driver_id", PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", ""))

        println(params)

        // On success, the same values are passed on as extras to PaymentOptionsActivity, along
        // with a pre_payment flag of "1". This screen then closes, so going back skips it.
        val jsonObjectRequest = APIRequests.getPrePaymentRequest(params, this, {
            println(it)
            val i = Intent(this, PaymentOptionsActivity::class.java)
            i.putExtra("jobId", jobId)
            i.putExtra("pre_payment", "1")
            i.putExtra("pre_payment_amount", pre_payment_amount_et.text.toString())
            i.putExtra("additional_hours", tvAdditionalHourSpent.text.toString())
            i.putExtra("calculated_amount", calculatedAmount.toString())
            i.putExtra("driver_id", PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", ""))
            startActivity(i)
            this.finish()
            dialog.dismiss()
            Log.i("Available Drivers List", it.toString())
        }, {
            dialog.dismiss()
            Common.errorMessage(it)?.let { message -> Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }
            Log.e("Drivers List Error", it.toString())
        })
        APIConnect.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * The currency comes from preferences and defaults to AUD, so "12.5" becomes "AUD 12.5".
     */
    private fun addCurrency(amount: String): String {
        return "${PreferenceManager.getDefaultSharedPreferences(this).getString("currency", "AUD")!!} $amount"
    }

    @Throws(JSONException::class)
    fun calculateTotalEstimate(timeSpent: Double) {
        var totalServiceAmount = 0.00
        var totalFuelLevy = 0.00
        if (prices.service_array != "") {
            val rec: JSONArray = JSONArray(prices.service_array)
            val jsonArrayLength: Int = rec.length()
            for (i in 0 until jsonArrayLength) {
                val jsonObject = rec.getJSONObject(i)
                // The price of each secondary service is multiplied by the return hours only, not
                // by the entered hours or the time spent. Its fuel levy is added once.
                totalServiceAmount += ((jsonObject.getString("TotalSecServicePrices").toDouble())) * prices.return_hours.toDouble()
                totalFuelLevy += jsonObject.getString("SecFuelLeavy").toDouble()
            }
        }
        val basePrice: Double = (prices.total_service_price.toDouble() * (pre_payment_hours_et.text.toString().toDouble() + (prices.return_hours).toDouble() + timeSpent))
        totalEstimatedAmount = prices.any_fuel_levy.toDouble() + (basePrice + totalServiceAmount) + totalFuelLevy + prices.stairs_price.toDouble() + prices.trolley_price.toDouble() + prices.storage_price.toDouble() + prices.pallet_jack_price.toDouble() + prices.packaging_material_charges.toDouble() - prices.advance_amount_received.toDouble()

        estimate_tv.text = addCurrency(totalEstimatedAmount.toString())
        // Only the entered hours count here. With the example figures this is 50 × 2 = 100, which
        // differs from the estimate.
        calculatedAmount = prices.total_service_price.toDouble() * pre_payment_hours_et.text.toString().toDouble()
    }


    /**
     * Sends the same request as getTimeSpent, but also reads is_pre_payment_done. A value of "1"
     * closes the screen instead of calculating.
     */
    private fun getHoursSpent() {
        val dialog = Common.progressDialog(this)
        dialog.show()

        val jsonObjectRequest = APIRequests.makeTimeSpentRequest(jobId!!, this,
                {

                    try {
                        Log.i("Pre Payment", it.toString())
                        dialog.dismiss()

                        val timeSpent = it.getJSONObject("timeSpent").getString("total_job_time").toDouble() / 60
                        val isPPDone = it.getString("is_pre_payment_done") == "1"
                        if (isPPDone) {
                            Toast.makeText(this@PrePaymentActivity, "Pre Payment already done", Toast.LENGTH_LONG).show()
                            this@PrePaymentActivity.finish()
                        }
                        else {
                            // Copies the entered hours into the label that getPrePayment later
                            // sends as additional_hours.
                            tvAdditionalHourSpent.text = pre_payment_hours_et.text.toString()
                            hours_spent_tv.text = timeSpent.toString()
                            calculateTotalEstimate(timeSpent)
                        }

                    } catch (e: JSONException) {
                        throw e
                    }
                }, {
            dialog.dismiss()
            Common.errorMessage(it)?.let { message -> Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }
            Log.e("PrePayment Error", it.toString())
        })
        APIConnect.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * The toolbar's up arrow acts like the back button and leaves this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
