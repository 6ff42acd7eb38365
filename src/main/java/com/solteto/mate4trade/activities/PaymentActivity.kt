/*
 * Runs a card-terminal payment from start to finish. The user enters a pairing code and then an
 * amount, and the activity sends a transaction request. It then polls the returned URL until the
 * terminal reports a result, and posts that result to the server before closing. Control runs
 * setPairingCode, then showTransactionDialog, then makeTransactionRequest, then makePollingRequest
 * (which re-runs itself every 2 seconds while pending), then makeCompleteCall. The
 * payment_skip_button jumps straight to the amount dialog. The fields mAmount and noOfTries carry
 * state between steps, while jobId, ppAmount and the pre-payment flag come from the launching
 * intent.
 */
package com.solteto.mate4trade.activities

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Request
import com.android.volley.request.JsonObjectRequest
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.solteto.mate4trade.R
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common

import org.json.JSONException
import org.json.JSONObject

class PaymentActivity : AppCompatActivity() {

    private var methodId:String? = null
    private var cardType:String? = null
    /**
     * Required by makeCompleteCall, which asserts it non-null, so the launching intent must carry
     * "jobId" before any payment can be reported.
     */
    private var jobId:String? = null
    /**
     * Counts PENDING poll responses for the current transaction and is read by makePollingRequest
     * to end the chain.
     */
    private var noOfTries:Int = 0
    /**
     * The amount last submitted; makeCompleteCall sends it only in pre-payment mode.
     */
    private var mAmount:String = "0"
    /**
     * Set only by the skip button; poll results of declined, cancelled or offline cancel it if
     * present.
     */
    private var alertDialog: Dialog? = null
    /**
     * "0" means no preset amount; any other value is written into the amount field and locks it.
     */
    private var ppAmount:String = "0"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pairing_machine)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        methodId = intent.extras?.getString("methodId")
        cardType = intent.extras?.getString("cardType")
        jobId = intent.extras?.getString("jobId")

        val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.text = "Pairing Device"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Only a present extra overrides the default, so a missing one keeps "0" and an editable
        // amount field.
        if(intent.extras?.getString("prePaymentAmount") != null)
            ppAmount = intent.extras?.getString("prePaymentAmount")!!
        findViewById<Button>(R.id.payment_start_pairing_button).setOnClickListener {
            // An empty pairing code does nothing: no request and no message.
            if(!TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.activity_payment_pairing_code).text.toString())) {
                setPairingCode(findViewById<TextInputEditText>(R.id.activity_payment_pairing_code).text.toString())
            }
        }

        findViewById<TextView>(R.id.payment_skip_button).setOnClickListener {
            alertDialog = showTransactionDialog()
        }
    }

    private fun setPairingCode(code:String) {
        val dialog = Common.progressDialog(this)
        dialog.show()

        // On success the amount dialog opens, but its result is not stored in alertDialog, so
        // later cancel calls do not reach it.
        APIConnect.getInstance(this).addToRequestQueue(APIRequests.makePairingRequest(code, this, {
            dialog.dismiss()

            Log.i("Pairing", it)

            showTransactionDialog()

        }, {
            dialog.dismiss()

            // Shows the "error" field of the response body; a timeout or a body that is not JSON
            // with that key is only logged.
            Common.errorMessage(it, "error")?.let { error -> Snackbar.make(findViewById(android.R.id.content), error, Snackbar.LENGTH_LONG).show() }

            Log.e("Pairing Error", it.toString())
        }))
    }

    private fun makeTransactionRequest(amount:String) {
        // Parsing happens before any progress dialog, e.g. "12.50" gives 12.5 and proceeds, while
        // "12,50" or "" gives null and only shows a toast.
        val value = amount.toDoubleOrNull()
        if (value == null) {
            Toast.makeText(this, "Please enter a valid amount.", Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = Common.progressDialog(this)
        dialog.show()

        // Stored here so the completion call can send the same text the user typed.
        mAmount = amount
        noOfTries = 0

        APIConnect.getInstance(this).addToRequestQueue(APIRequests.makeTransactionRequest(value, this, {
            dialog.dismiss()

            // The success body must be JSON holding data.PollingUrl; the first poll gets no
            // dialog, so it opens its own progress dialog.
            makePollingRequest(JSONObject(it).getJSONObject("data").getString("PollingUrl"))

            Log.i("Transaction", it)
        }, {
            dialog.dismiss()

            Common.errorMessage(it, "error")?.let { error -> Snackbar.make(findViewById(android.R.id.content), error, Snackbar.LENGTH_LONG).show() }

            Log.e("Transaction Error", it.toString())
        }))
    }

    /**
     * Passing dia lets each repeat reuse one progress dialog, so a single dialog stays up across
     * the whole chain.
     */
    fun makePollingRequest(url:String, dia:Dialog? = null) {
        var dialog = dia

        if(dialog ==  null) {
            dialog = Common.progressDialog(this)
            dialog.show()
        }

        // The top-level transactionStatus picks the branch: COMPLETED decides by
        // data.TransactionResult, PENDING retries, and other values take no action.
        val request = JsonObjectRequest(Request.Method.GET, url, JSONObject(), {
            val transactionStatus = it.getString("transactionStatus")
            if(transactionStatus == "COMPLETED") {
                val paymentStatus = it.getJSONObject("data").getString("TransactionResult")
                val actualStatus = it.getJSONObject("data").getString("Result")
                // Of the COMPLETED results, only OK-ACCEPTED is reported to the server; declined
                // and cancelled results just close dialogs and show a toast.
                if(paymentStatus == "OK-ACCEPTED") {
                    dialog.dismiss()
                    Toast.makeText(this, "Transaction is complete.", Toast.LENGTH_LONG).show()

                    val data = it.getJSONObject("data").toString()
                    val transactionId = it.getString("transactionId")
                    makeCompleteCall(data, transactionId, paymentStatus)
                } else if(paymentStatus == "OK-DECLINED") {
                    dialog.dismiss()
                    Toast.makeText(this, "Transaction is declined.", Toast.LENGTH_LONG).show()
                    alertDialog?.cancel()
                } else if((paymentStatus == "CANCELLED" && actualStatus != "FAILED-INTERFACE")) {
                    dialog.dismiss()
                    Toast.makeText(this, "Transaction is cancelled.", Toast.LENGTH_LONG).show()
                    alertDialog?.cancel()
                } else if((paymentStatus == "CANCELLED" && actualStatus == "FAILED-INTERFACE")) {
                    dialog.dismiss()
                    Toast.makeText(this, "Device is Offline.", Toast.LENGTH_LONG).show()
                    alertDialog?.cancel()
                }

            } else if(transactionStatus == "PENDING") {
                var paymentStatus:String? = null
                // TransactionResult may be missing while pending; the exception is logged and
                // paymentStatus stays null, which leads to the retry branch.
                try { paymentStatus = it.getJSONObject("data").getString("TransactionResult") } catch (e:Exception) { Log.i("JSONTxResultError", e.localizedMessage) }
                finally {
                    // OK-DELAYED stops polling early and reports to the server with "OK-DELAYED"
                    // as the status.
                    if(paymentStatus != null && paymentStatus == "OK-DELAYED") {
                        dialog.dismiss()
                        Toast.makeText(this, "Transaction is delayed. Please contact the administrator.", Toast.LENGTH_LONG).show()
                        val data = it.getJSONObject("data").toString()
                        val transactionId = it.getString("transactionId")
                        makeCompleteCall(data, transactionId, paymentStatus)
                    } else {
                        Log.i("No Of Tries", noOfTries.toString())
                        noOfTries += 1
                        // noOfTries starts again at each transaction, so the 50-poll limit (about
                        // 100 seconds at 2 seconds each) counts that transaction's polls.
                        if (noOfTries > 50) {
                            dialog.dismiss()
                            Toast.makeText(this, "Transaction is delayed. Please contact the administrator.", Toast.LENGTH_LONG).show()
                            val data = it.getJSONObject("data").toString()
                            val transactionId = it.getString("transactionId")
                            // Here the status sent is the top-level "PENDING", not a
                            // TransactionResult value.
                            makeCompleteCall(data, transactionId, transactionStatus)
                        } else {
                            // Volley delivers responses on the main thread, so this Handler
                            // schedules the next poll there, 2000 ms later.
                            Handler().postDelayed({
                                makePollingRequest(url, dialog)
                            }, 2000)
                        }
                    }
                }
            }
        }, {
            // Any network or parse error ends the poll chain; the user must start again from the
            // amount dialog.
            dialog.dismiss()

            val mSnackBar = Snackbar.make(findViewById(android.R.id.content), "There was some error during the transaction. Please try again", Snackbar.LENGTH_LONG)
            mSnackBar.show()

            Log.e("Transaction Error", it.toString())
        })

        // Caching is turned off so each poll reaches the server instead of getting back an earlier
        // PENDING response.
        request.setShouldCache(false)

        APIConnect.getInstance(this).addToRequestQueue(request)
    }

    @Throws(JSONException::class)
    private fun makeCompleteCall(data:String, transactionId:String, transactionStatus:String) {
        val dialog = Common.progressDialog(this)
        dialog.show()

        // The isPrePayment extra must be present or this throws; "1" selects pre-payment mode.
        val isPrePayment = intent.getStringExtra("isPrePayment")!!
        // For example, a pre-payment with mAmount "25" sends "25", while any other value of the
        // flag sends null.
        val amount = if(isPrePayment == "1") mAmount else null

        APIConnect.getInstance(this).addToRequestQueue(APIRequests.makeGetSmartPayResponseRequest(this, jobId!!, transactionId, transactionStatus, data, isPrePayment, amount, {
            dialog.dismiss()

            Log.i("GetSmartPayResponse", it.toString())

            // The broadcast action tells the matching listener which kind of payment finished; the
            // screen closes only after the server accepts the report, and on error it stays open.
            if(isPrePayment != "1") {
                val intent = Intent("InvoiceWebViewIntent")
                intent.putExtra("paymentCompleted", true)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            } else {
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("PrePaymentCompleted"))
            }
            finish()
        }, {
            dialog.dismiss()

            Common.errorMessage(it, "error")?.let { error -> Snackbar.make(findViewById(android.R.id.content), error, Snackbar.LENGTH_LONG).show() }

            Log.e("GetSmartPayError", it.toString())
        }))
    }

    /**
     * The toolbar's up arrow acts like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Returns the shown dialog so a caller can keep it and cancel it when a poll ends in a decline
     * or cancellation.
     */
    fun showTransactionDialog(): Dialog {
        val dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_transaction_amount, null)

        if(ppAmount != "0") {
            dialogLayout.findViewById<TextInputEditText>(R.id.dialog_transaction_amount_edit_text).setText(ppAmount)
            dialogLayout.findViewById<TextInputEditText>(R.id.dialog_transaction_amount_edit_text).isEnabled = false

            val sPref = PreferenceManager.getDefaultSharedPreferences(this)
            val currency = sPref.getString("currency", "AUD")
        }

        dialogLayout.findViewById<TextInputEditText>(R.id.dialog_transaction_amount_edit_text).addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                val sPref:SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@PaymentActivity)
                val currency = sPref.getString("currency", "AUD")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Submit passes the raw text to makeTransactionRequest, which does the checking; Cancel
        // only logs.
        val amountDialog:AlertDialog = AlertDialog.Builder(this).setTitle("Transaction Amount")
            .setView(dialogLayout)
            .setPositiveButton("Submit") { dialog, which ->
                val amount = dialogLayout.findViewById<TextInputEditText>(R.id.dialog_transaction_amount_edit_text).text.toString()
                makeTransactionRequest(amount)
            }
            .setNegativeButton("Cancel") { dialog, which ->
                Log.i("Transaction Dialog", "Cancelled")
            }.create()

        // Button colours are set in the show listener because AlertDialog buttons do not exist
        // until the dialog is shown.
        amountDialog.setOnShowListener {
            amountDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE)
            amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
        }

        amountDialog.show()

        return amountDialog
    }
}
