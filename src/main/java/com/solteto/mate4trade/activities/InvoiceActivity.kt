/*
 * Shows a job's invoice in a WebView and lets the user add a tip or a discount to it. onCreate
 * builds the invoice URL from the "jobId" extra, adding "/1" for a pre-payment, and then either
 * loads it with an InvoiceWebViewClt or hands off to PaymentActivity. Each options-menu item opens
 * a dialog whose Submit passes the typed text to addTip or addDiscount. Those methods tag the text
 * with a type code and call addCharges, which queues a network request through APIConnect and
 * reloads the invoice on success.
 */
package com.solteto.mate4trade.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common

class InvoiceActivity : AppCompatActivity() {
    /**
     * Read once in onCreate and reused later by addTip and addDiscount, each of which asserts it
     * with !!.
     */
    private var jobId: String? = null
    /**
     * Assigned in onCreate before any branch, so it is set even when the activity hands off to
     * PaymentActivity.
     */
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).text = "Payment"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)


        // jobId may be null here; it is placed in the URL as is, and the !! below throws when the
        // pre-payment path with methodId "2", "4" or "5" or the non-pre-payment path is taken without it.
        jobId = intent?.getStringExtra("jobId")

        webView = findViewById(R.id.invoice_wv)
        webView.settings.javaScriptEnabled = true
        var url = "https://crm.invoicing.example/invoice-view/$jobId"

        // Only the exact string "1" counts as a pre-payment, so a missing extra or any other value
        // gives false.
        val isPrePayment = intent?.getStringExtra("isPrePayment") == "1"
        val methodId = intent?.getStringExtra("methodId")

        // Card ("2"), cheque ("4") and PO ("5") load the invoice in the WebView; "3" hands off to
        // PaymentActivity, and any other value leaves the WebView blank.
        if (isPrePayment) {
            if (methodId == "2" || methodId == "4" || methodId == "5") {
                url += "/1"
                webView.loadUrl(url)
                // Callers must supply "prePaymentAmount" on this path, or the !! throws.
                val prePaymentAmount = intent?.getStringExtra("prePaymentAmount")!!
                webView.webViewClient = InvoiceWebViewClt(this, jobId!!, isPrePayment, prePaymentAmount)
            } else if (methodId == "3") {
                val intent = Intent(this, PaymentActivity::class.java)
                intent.putExtra("jobId", jobId)
                intent.putExtra("isPrePayment","0")
                // isPrePayment is always true inside this branch, so the "0" written just above is
                // always replaced by "1".
                if (isPrePayment) {
                    intent.putExtra("isPrePayment", "1")
                }
                startActivity(intent)
                // Finishing removes this screen from the back stack, so Back from PaymentActivity
                // does not return to an empty WebView.
                finish()
            }
        } else {
            // Without a pre-payment the URL has no "/1" suffix, and methodId is not checked.
            webView.loadUrl(url)
            val prePaymentAmount = intent?.getStringExtra("prePaymentAmount")!!
            webView.webViewClient = InvoiceWebViewClt(this, jobId!!, isPrePayment, prePaymentAmount)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.invoice, menu)
        return true
    }

    /**
     * The two handled items return true so the event goes no further, and every other item is left
     * to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {

        R.id.add_tip_item -> {
            val inflater = LayoutInflater.from(this)
            // Inflated with no parent because the dialog attaches the view through setView.
            val subView = inflater.inflate(R.layout.dialog_add_tip, null)
            val addTipET = subView.findViewById<EditText>(R.id.add_tip_et)

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Add Tip")
            builder.setView(subView)
            builder.setPositiveButton("Submit") { dialog, which ->
                val tipAmount = addTipET.text.toString()
                addTip(tipAmount, dialog)
                dialog.dismiss()
            }

            builder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }

            val alertDialog = builder.create()
            alertDialog.show()

            true
        }

        R.id.add_discount_item -> {
            val inflater = LayoutInflater.from(this)
            val subView = inflater.inflate(R.layout.dialog_add_discount, null)
            val discountET = subView.findViewById<EditText>(R.id.add_discount_et)
            val descriptionET = subView.findViewById<EditText>(R.id.add_discount_description_et)

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Add Discount")
            builder.setView(subView)
            builder.setPositiveButton("Submit") { dialog, which ->
                val discount = discountET.text.toString()
                val description = descriptionET.text.toString()
                addDiscount(discount, description, dialog)
                dialog.dismiss()
            }

            builder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }

            val alertDialog = builder.create()
            alertDialog.show()

            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    private fun addDiscount(discount: String, description: String, dialog: DialogInterface?) {
        Log.i("Discount", "$discount - $description")
        dialog?.dismiss()

        val charges = discount
        // Type "2" marks the charge as a discount, while addTip uses "1".
        val type = "2"
        addCharges(jobId!!, charges, type, description)
    }

    private fun addCharges(jobId: String, charges: String, type: String, description: String) {
        // The progress dialog is shown before the request is queued and is dismissed in both
        // callbacks, so it closes whichever way the request ends.
        val progress = Common.progressDialog(this)
        progress.show()

        val apiConnect = APIConnect.getInstance(this)
        val addChargesRequest = APIRequests.makeAddChargesRequest(
            jobId,
            charges,
            type,
            description,
            this,
            {
                progress.dismiss()
                Log.i("Add Charges", it.toString())
                // The invoice is reloaded in the view it was shown in: "/1" for a pre-payment.
                webView.loadUrl("https://crm.invoicing.example/invoice-view/$jobId" + if (intent?.getStringExtra("isPrePayment") == "1") "/1" else "")
            },
            {
                progress.dismiss()
                // Only a reply whose body is JSON with a "message" field gets a Snackbar
                Common.errorMessage(it)?.let { message ->
                    Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
                }
                Log.e("Add Charges Error", it.toString())
            }
        )
        // Nothing is sent until the request is queued, and both callbacks run later, after this
        // method has returned.
        apiConnect.addToRequestQueue(addChargesRequest)
    }

    private fun addTip(tipAmount: String, dialog: DialogInterface?) {
        Log.i("Tip", tipAmount)
        dialog?.dismiss()

        val charges = tipAmount
        val type = "1"
        // A tip always carries an empty description.
        val description = ""
        addCharges(jobId!!, charges, type, description)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's Up arrow acts like Back and returns to the previous screen.
        onBackPressed()
        return true
    }
}
