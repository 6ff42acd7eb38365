/*
 * Lets the user choose how a job will be paid, sends that choice to the server and then moves to
 * the next screen. onCreate reads the job id from the launching intent and passes it to
 * getPaymentMethods. getPaymentMethods fetches the options allowed for the job, reveals one radio
 * button per known option id and shows the submit button. Pressing submit calls setPaymentMethod,
 * which turns the checked radio button into a method code (plus a card type for EFTPOS). It then
 * sends one of two request chains, depending on whether the "pre_payment" extra is "1".
 */
package com.solteto.mate4trade.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.PaymentMethod
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import org.json.JSONException
import org.json.JSONObject

class PaymentOptionsActivity : AppCompatActivity() {

    /**
     * Filled in getPaymentMethods with one PaymentMethod per returned option, in the order the
     * server lists them.
     */
    var paymentMethods: ArrayList<PaymentMethod> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_options)

        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayShowTitleEnabled(false)
        // The default title is hidden on the line above, so the text goes into the toolbar's own
        // title view instead.
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).text = "Payment Options"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val jobId = intent?.getStringExtra("jobId")

        // The activity needs a "jobId" string extra, because the !! throws on a missing one before
        // any request is queued.
        getPaymentMethods(jobId!!)
    }

    private fun getPaymentMethods(jobId: String) {

        val progressDialog = Common.progressDialog(this)
        progressDialog.show()

        // True unless "pre_payment" is exactly "1", so both "0" and a missing extra ask for
        // full-payment options.
        val fullPayment = intent?.getStringExtra("pre_payment") != "1"

        APIConnect.getInstance(this).addToRequestQueue(
            APIRequests.makeGetPaymentMethodsRequest(
                this,
                jobId,
                fullPayment,
                {
                    // The dialog is dismissed before parsing, so it still closes when the JSON
                    // turns out to be malformed.
                    progressDialog.dismiss()
                    Log.i("Payment Options", it.toString())

                    try {
                        // getJSONArray throws JSONException when the key is missing or is not an
                        // array. The catch below only logs it, so the submit button stays hidden.
                        val paymentOptions = it.getJSONArray("paymentOptions")

                        // An empty array leaves the submit button and every radio button hidden,
                        // so nothing can be submitted.
                        if (paymentOptions.length() > 0){

                            findViewById<Button>(R.id.payment_submit_button).visibility = View.VISIBLE
                            // The listener reads the radio groups when it is clicked, not when it
                            // is attached.
                            findViewById<Button>(R.id.payment_submit_button).setOnClickListener {
                                setPaymentMethod(jobId)
                            }

                            for (i in 0 until paymentOptions.length()){
                                // Each entry needs string "id" and "payment_type" fields. If one
                                // is missing, the throw stops the loop, leaving earlier radios
                                // shown and earlier entries already added.
                                paymentMethods.add(PaymentMethod(paymentOptions.getJSONObject(i).getString("id"), paymentOptions.getJSONObject(i).getString("payment_type")))
                                // The ids map to radios as 1 cash, 2 card, 3 EFTPOS, 4 check and 5
                                // PO, matching the codes in setPaymentMethod. Any other id is
                                // stored but shows no radio.
                                when (paymentOptions.getJSONObject(i).getString("id")){
                                    "1" -> findViewById<RadioButton>(R.id.payment_cash_radio).visibility = View.VISIBLE
                                    "2" -> findViewById<RadioButton>(R.id.payment_card_radio).visibility = View.VISIBLE
                                    "3" -> findViewById<RadioButton>(R.id.payment_eftpos_radio).visibility = View.VISIBLE
                                    "4" -> findViewById<RadioButton>(R.id.payment_check_radio).visibility = View.VISIBLE
                                    "5" -> findViewById<RadioButton>(R.id.payment_po_radio).visibility = View.VISIBLE
                                }

                            }

                           // The debit/credit sub-group is shown only while EFTPOS is checked and
                           // hides again when another method is picked.
                           findViewById<RadioGroup>(R.id.payment_group).setOnCheckedChangeListener { _, checkedId ->
                               if (checkedId == R.id.payment_eftpos_radio){
                                   findViewById<RadioGroup>(R.id.payment_eftpos_sub_group).visibility = View.VISIBLE
                               } else {
                                   findViewById<RadioGroup>(R.id.payment_eftpos_sub_group).visibility = View.GONE
                               }
                           }

                        }

                    } catch (e: JSONException){
                        Log.i("Payment Options", "No Payment Options available. " + e.message)
                    }


                },
                {
                    progressDialog.dismiss()
                    // No snackbar appears when errorMessage returns null.
                    Common.errorMessage(it)?.let { message -> Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }

                    // A 428 status closes the screen after the message. Any other error leaves the
                    // screen open with no options shown.
                    if (it.networkResponse?.statusCode == 428)
                        finish()
                    Log.e("Payment Option Error", it.toString())

                }
            )
        )

    }

    /**
     * Called only from the submit button. The chosen code and card type are captured by the
     * callbacks below and forwarded in the next screen's extras.
     */
    fun setPaymentMethod(jobId: String) {
        var paymentMethod = ""
        var cardType = ""

        // If no radio button is checked, the else branch sends an empty method code.
        paymentMethod = when (findViewById<RadioGroup>(R.id.payment_group).checkedRadioButtonId){
            R.id.payment_card_radio -> {
                "2"
            }
            R.id.payment_cash_radio -> {
                "1"
            }
            R.id.payment_eftpos_radio -> {
                // cardType stays empty unless EFTPOS has a sub-option checked: debit gives "1" and
                // credit gives "2".
                when(findViewById<RadioGroup>(R.id.payment_eftpos_sub_group).checkedRadioButtonId){
                    R.id.payment_eftpos_debit_radio -> {
                        cardType = "1"
                    }
                    R.id.payment_eftpos_credit_radio -> {
                        cardType = "2"
                    }
                }
                "3"
            }
            R.id.payment_check_radio -> {
                "4"
            }
            R.id.payment_po_radio -> {
                "5"
            }
            else -> {
                ""
            }
        }

        // Every success and error callback below dismisses this dialog before it leaves or reports
        // an error.
        val progressDialog = Common.progressDialog(this)
        progressDialog.show()

        // In the pre-payment flow, selecting the method is followed either by recording the amount
        // or by opening card entry.
        if (intent?.getStringExtra("pre_payment") == "1"){
            APIConnect.getInstance(this).addToRequestQueue(
                APIRequests.makeSelectPaymentMethodPPRequest(
                    jobId,
                    paymentMethod,
                    cardType,
                    this,
                    { paymentMethodResponse ->
                        Log.i("Payment Select", paymentMethodResponse.toString())

                        // Only EFTPOS ("3") goes to PaymentActivity with the card type. Every
                        // other code, including card "2", records the amount first.
                        val isCard = (paymentMethod == "3")

                        if (!isCard) {

                            val postData = JSONObject()
                            postData.put("job_id", jobId)
                            // getStringExtra gives null for a missing extra, and org.json's put
                            // with a null value removes the key, so absent extras are left out of
                            // the body.
                            postData.put("amount", intent?.getStringExtra("pre_payment_amount"))
                            postData.put("additional_hours", intent?.getStringExtra("additional_hours"))
                            postData.put("calculated_amount", intent?.getStringExtra("calculated_amount"))
                            postData.put("driver_id", intent?.getStringExtra("driver_id"))

                            APIConnect.getInstance(this).addToRequestQueue(
                                APIRequests.makeAmountPPRequest(
                                    postData,
                                    this,
                                    { response ->
                                        progressDialog.dismiss()
                                        Log.i("PPAmount", response.toString())

                                        // Cash ("1") sends a local "PrePaymentCompleted" broadcast
                                        // and closes. Every other method opens InvoiceActivity as
                                        // a pre-payment.
                                        if (paymentMethod != "1"){
                                            val intent = Intent(this, InvoiceActivity::class.java)
                                            intent.putExtra("jobId", jobId)
                                            intent.putExtra("isPrePayment", "1")
                                            // this.intent is the activity's launching intent,
                                            // because the local val named intent shadows it inside
                                            // this callback.
                                            intent.putExtra("prePaymentAmount", this.intent?.extras?.getString("pre_payment_amount"))
                                            intent.putExtra("methodId", paymentMethod)
                                            startActivity(intent)
                                            finish()
                                        } else {
                                            LocalBroadcastManager.getInstance(this@PaymentOptionsActivity).sendBroadcast(Intent("PrePaymentCompleted"))
                                            finish()
                                        }
                                    },
                                    {
                                        progressDialog.dismiss()
                                        Common.errorMessage(it)?.let { message -> Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }
                                        Log.e("PP Amount", paymentMethodResponse.toString())

                                    }
                                )
                            )
                        } else {
                            // The EFTPOS branch makes no amount request. It forwards the
                            // pre-payment amount and card type for PaymentActivity to handle.
                            progressDialog.dismiss()
                            val intent = Intent(this, PaymentActivity::class.java)
                            intent.putExtra("jobId", jobId)
                            intent.putExtra("isPrePayment", "1")
                            intent.putExtra("prePaymentAmount", this.intent?.extras?.getString("pre_payment_amount"))
                            intent.putExtra("methodId", paymentMethod)
                            intent.putExtra("cardType", cardType)
                            startActivity(intent)
                            finish()
                        }

                    },
                    {
                        progressDialog.dismiss()
                        Common.errorMessage(it)?.let { message -> Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }
                        Log.e("Payment Select Error", it.toString())

                    }
                )
            )
        } else {
            // The full-payment flow is a single request, followed by the invoice with isPrePayment
            // "0" and an amount of "0".
            APIConnect.getInstance(this).addToRequestQueue(
                APIRequests.makeSelectPaymentMethodRequest(
                    jobId,
                    paymentMethod,
                    cardType,
                    this,
                    {
                        progressDialog.dismiss()
                        Log.i("Payment Select", it.toString())
                        val intent = Intent(this, InvoiceActivity::class.java)
                        intent.putExtra("jobId", jobId)
                        intent.putExtra("isPrePayment", "0")
                        intent.putExtra("prePaymentAmount", "0")
                        intent.putExtra("methodId", paymentMethod)
                        startActivity(intent)
                        finish()
                    },
                    {
                        progressDialog.dismiss()
                        Common.errorMessage(it)?.let { message -> Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }
                        Log.e("Payment Select Error", it.toString())
                    }
                )
            )
        }
    }


    override fun onSupportNavigateUp(): Boolean {
        // Returning true marks the toolbar Up arrow as handled, so it acts like the back button.
        onBackPressed()
        return true
    }
}
