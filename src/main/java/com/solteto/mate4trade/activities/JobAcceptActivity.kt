/*
 * Shows one job request taken from the launching intent's extras and lets the driver accept or
 * decline it. onCreate fills the text fields, loads the decline reasons into the spinner through
 * getReasons, and wires both buttons to updateJobRequestStatus. That method shows a progress
 * dialog and queues the answer, handing the dialog and this activity to the listener objects it
 * builds. A decline can only be sent once the reason list has loaded, because the decline button
 * reads the spinner's current selection.
 */
package com.solteto.mate4trade.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.Reason
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common

/**
 * A new job request for the driver, opened by the driver dashboard with the extras of
 * PollingService's broadcast. Accepting opens the job's details; declining needs a reason.
 */
class JobAcceptActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from the "id" extra and sent with every status update from either
     * button.
     */
    lateinit var jobId: String
    private val reasons = ArrayList<Reason>()
    private lateinit var reasonSpinner: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_accept)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).text = "New Job Request"

        // The "id" extra is required: without it the !! throws and the screen does not open.
        jobId = intent.getStringExtra("id")!!
        findViewById<TextView>(R.id.job_accept_job_id_TV).text = jobId
        findViewById<TextView>(R.id.job_accept_service_type_TV).text = intent.getStringExtra("service_type")
        findViewById<TextView>(R.id.job_accept_approx_time_TV).text = intent.getStringExtra("approx_job_time")
        // The suburb is shown when there is one, else the full pick-up address.
        val suburb = intent.getStringExtra("pick_up_subrub")
        findViewById<TextView>(R.id.job_accept_address_TV).text =
            if (suburb.isNullOrEmpty()) intent.getStringExtra("pick_up") else suburb

        reasonSpinner = findViewById(R.id.job_accept_reason_spinner)
        // Called after reasonSpinner is assigned, because the reply writes the spinner's adapter.
        getReasons()

        findViewById<Button>(R.id.job_accept_accept_button).setOnClickListener {
            // Accepting needs no reason, so the list's loading state does not matter here.
            updateJobRequestStatus("1", "")
        }

        findViewById<Button>(R.id.job_accept_decline_button).setOnClickListener {
            // This is null until getReasons has filled the spinner, and also when the server sends
            // an empty list. In both cases the toast is shown and nothing is sent.
            val reason = reasonSpinner.selectedItem as Reason?
            if (reason == null) {
                Toast.makeText(this, "Please select a reason.", Toast.LENGTH_SHORT).show()
            } else {
                updateJobRequestStatus("2", reason.id)
            }
        }
    }

    private fun getReasons() {
        APIConnect.getInstance(this).addToRequestQueue(APIRequests.makeReasonsRequest(this, {
            val reasonsJSON = it.getJSONArray("reasons")
            // The list is cleared first, so a repeated load replaces the entries instead of
            // duplicating them.
            reasons.clear()
            for (i in 0 until reasonsJSON.length()) {
                val reason = reasonsJSON.getJSONObject(i)
                // Each entry needs "id", "status" and "reason" keys; getString throws on a missing
                // one.
                reasons.add(Reason(reason.getString("id"), reason.getString("status"), reason.getString("reason")))
            }
            // ArrayAdapter labels each row with the Reason's toString().
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, reasons)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            reasonSpinner.adapter = adapter
        }, {
            // After a failed load the spinner stays empty, so declining remains blocked while
            // accepting still works.
            Log.e("Reasons Error", it.toString())
        }))
    }

    // requestStatus "1" accepts and "2" declines; an empty reasonId tells the success listener the
    // job was accepted.
    private fun updateJobRequestStatus(requestStatus: String, reason: String) {
        // The same dialog goes to both listener objects together with this activity.
        val dialog = Common.progressDialog(this)
        dialog.show()
        APIConnect.getInstance(this).addToRequestQueue(
            APIRequests.makeUpdateJobRequestStatusRequest(
                this, jobId, requestStatus, reason,
                JobRequestStatusSuccessListener(dialog, this, reason),
                JobRequestStatusErrorListener(dialog, this)
            )
        )
    }

    // The screen stays open after an error, so the driver can answer again.
    fun showErrorDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setPositiveButton("Ok") { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()
        // getButton is read only after show(), because the dialog's buttons are not built before
        // then.
        val pbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        pbutton.setTextColor(Color.WHITE)
    }
}
