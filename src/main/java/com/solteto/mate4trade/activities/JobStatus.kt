/*
 * Shows a job's status page in a WebView and also asks the API for the job's numeric status. That
 * status decides which bottom button row is shown and whether the receipt screen may open.
 * onCreate reads the "jobId" extra, builds the page address from it and runs the same two steps
 * that refresh() repeats. First startWebView loads the page behind a progress dialog, then
 * getJobStatus posts {"job_id": id} and stores the parsed status in jobStatus, which onClick reads
 * later.
 */
package com.solteto.mate4trade.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import org.json.JSONObject

class JobStatus : AppCompatActivity(), View.OnClickListener {
    /**
     * Set from the "jobId" intent extra in onCreate; it is appended to the page address and sent
     * as job_id, so it must be set before refresh() runs.
     */
    private var jobId: String? = ""
    private lateinit var webView: WebView
    /**
     * Replaced by a new progress dialog on every startWebView call; the WebViewClient built in
     * that same call shows and dismisses it.
     */
    lateinit var dialog: Dialog
    var url = ""
    /**
     * Last status parsed from the API; it stays 0 until a response with a numeric status arrives,
     * so the receipt buttons report "not generated" until then.
     */
    var jobStatus = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.job_status)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).text = "Job Status"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        jobId = intent.getStringExtra("jobId")
        webView = findViewById(R.id.wvJobStatus)
        webView.settings.javaScriptEnabled = true

        val urlTemp = "https://crm.portal.example/view_job_status/"
        url = urlTemp + jobId

        findViewById<TextView>(R.id.tvRefresh).setOnClickListener(this)
        findViewById<TextView>(R.id.tvRiskAssesment).setOnClickListener(this)
        findViewById<TextView>(R.id.tvViewReceipt).setOnClickListener(this)

        findViewById<TextView>(R.id.tvRefreshView).setOnClickListener(this)
        findViewById<TextView>(R.id.tvViewReceiptView).setOnClickListener(this)

        // Start Web view
        startWebView(url)

        // Api Call
        getJobStatus(jobId!!)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Both id groups trigger the same refresh and receipt actions, so either visible button row
     * behaves alike; only tvRiskAssesment has no twin.
     */
    override fun onClick(p0: View?) {
        when (p0!!.id) {
            R.id.tvRefresh -> refresh()
            R.id.tvRiskAssesment -> {
                val i = Intent(this@JobStatus, RiskAssessmentActivity::class.java)
                i.putExtra("jobId", jobId.toString())
                startActivity(i)
            }
            R.id.tvViewReceipt -> {
                // Receipts open only above status 2: with jobStatus 3 ViewReceiptActivity starts,
                // while 2 or the initial 0 shows a toast instead.
                if (jobStatus <= 2) {
                    Toast.makeText(this, "Receipt not generated yet.", Toast.LENGTH_LONG).show()
                } else {
                    val i = Intent(this@JobStatus, ViewReceiptActivity::class.java)
                    i.putExtra("jobId", jobId.toString())
                    startActivity(i)
                }
            }
            R.id.tvRefreshView -> refresh()
            R.id.tvViewReceiptView -> {
                if (jobStatus <= 2) {
                    Toast.makeText(this, "Receipt not generated yet.", Toast.LENGTH_LONG).show()
                } else {
                    val i = Intent(this@JobStatus, ViewReceiptActivity::class.java)
                    i.putExtra("jobId", jobId.toString())
                    startActivity(i)
                }
            }
        }
    }

    /**
     * Reloads the page and re-queries the status in the same order as onCreate; each step opens
     * its own progress dialog.
     */
    private fun refresh() {
        // Start Web view
        startWebView(url)

        // Api Call
        getJobStatus(jobId!!)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun startWebView(url: String) {
        webView.settings.javaScriptEnabled = true
        dialog = Common.progressDialog(this@JobStatus)

        webView.webViewClient = object : WebViewClient() {
            // Runs when the client object is built, so the dialog appears before loadUrl below
            // starts loading the page.
            init {
                dialog.show()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Followed links load inside this WebView, and returning true keeps the system
                // from handing them to another app.
                view.loadUrl(url)
                return true
            }

            /*
            * Dismiss the progress dialog once the page has loaded
            * */
            override fun onPageFinished(view: WebView, url: String) {
                dialog.dismiss()
            }
        }
        webView.loadUrl(url)
    }

    /*
   * Get Job status api call
   * */
    private fun getJobStatus(job_id: String) {
        // A local dialog for the API call, separate from the page-load dialog in the field; both
        // the success and error callbacks dismiss it.
        val dialog = Common.progressDialog(this)
        dialog.show()

        val jobDetails = JSONObject()
        jobDetails.put("job_id", job_id)

        APIConnect.getInstance(this).addToRequestQueue(
            APIRequests.searchJobRequest(
                jobDetails,
                this,
                { response ->
                    dialog.dismiss()
                    // optJSONArray gives null when "jobs" is absent or not an array, which falls
                    // through to the default row below.
                    val jobs = response.optJSONArray("jobs")

                    if (jobs != null) {
                        for (i in 0 until jobs.length()) {
                            val item = jobs.getJSONObject(i)
                            val jobInfo = item.getJSONObject("jobInfo")

                            // A JSON null reads back as the text "null" through getString, hence
                            // the string check next.
                            val status = jobInfo.getString("status")

                            if (status != "null") {
                                if (status.isNotEmpty()) {
                                    jobStatus = Integer.parseInt(status)
                                    // Above 4 the llBottom row is shown, otherwise llBottomView:
                                    // status "5" shows llBottom, "4" shows llBottomView. With
                                    // several jobs, the last one decides both the row and
                                    // jobStatus.
                                    if (Integer.parseInt(status) > 4) {
                                        findViewById<LinearLayout>(R.id.llBottomView).visibility = View.GONE
                                        findViewById<LinearLayout>(R.id.llBottom).visibility = View.VISIBLE
                                    } else {
                                        findViewById<LinearLayout>(R.id.llBottomView).visibility = View.VISIBLE
                                        findViewById<LinearLayout>(R.id.llBottom).visibility = View.GONE
                                    }
                                } else {

                                    // An empty or "null" status, like a missing jobs array, falls
                                    // back to llBottomView and leaves jobStatus unchanged.
                                    findViewById<LinearLayout>(R.id.llBottomView).visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.llBottom).visibility = View.GONE
                                }
                            } else {
                                findViewById<LinearLayout>(R.id.llBottomView).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.llBottom).visibility = View.GONE
                            }
                        }

                    } else {
                        findViewById<LinearLayout>(R.id.llBottomView).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llBottom).visibility = View.GONE
                    }
                },
                {
                    dialog.dismiss()

                    // A snackbar appears only when Common.errorMessage yields a message; the error
                    // is logged either way.
                    Common.errorMessage(it)?.let { message ->
                        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
                    }
                    Log.e("Driver Register Error", it.toString())
                }
            ))
    }
}
