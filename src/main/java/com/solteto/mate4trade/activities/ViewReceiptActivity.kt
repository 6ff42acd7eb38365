/*
 * Shows a job's receipt in a WebView, under a toolbar titled "View Receipt" with an up button that
 * acts like back. The job id is read from the "jobId" intent extra and appended to a fixed invoice
 * address, which is then loaded.
 */
package com.solteto.mate4trade.activities

import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.solteto.mate4trade.R

class ViewReceiptActivity : AppCompatActivity() {

    private  lateinit var webView : WebView
    private var jobId: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_receipt)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).text= "View Receipt"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        jobId= intent?.getStringExtra("jobId")

        webView = findViewById(R.id.wvViewReceipt)
        webView.settings.javaScriptEnabled=true
        val url = "https://crm.portal.example/invoice-view-contractor-view/$jobId"

        webView.loadUrl(url)

    }

    /**
     * Up navigation goes through back handling, so it returns to the screen that started this one,
     * and returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
