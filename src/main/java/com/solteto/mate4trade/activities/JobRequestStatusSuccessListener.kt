/*
 * Handles a successful job-status reply: it dismisses the dialog, toasts the reply's "message",
 * then opens JobDetailActivity for the activity's jobId when reasonId is empty, or sets
 * PollingService.running otherwise; either way it turns off DashboardFragment receiving and
 * finishes the activity.
 */
package com.solteto.mate4trade.activities

import android.app.Dialog
import android.content.Intent
import android.widget.Toast

import com.solteto.mate4trade.driverfragments.DashboardFragment
import com.solteto.mate4trade.services.PollingService

import org.json.JSONObject

class JobRequestStatusSuccessListener(
    private val dialog: Dialog,
    private val activity: JobAcceptActivity,
    private val reasonId: String
) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        dialog.dismiss()
        // getString throws JSONException when the reply has no "message" field, so the later steps
        // are then skipped.
        Toast.makeText(activity.applicationContext, it.getString("message"), Toast.LENGTH_SHORT).show()
        if (reasonId == "") {
            var intent = Intent(activity, JobDetailActivity::class.java)
            intent.putExtra("jobId", activity.jobId)
            activity.startActivity(intent)
        } else {
            PollingService.running = true
        }
        DashboardFragment.setReceiving(false)
        activity.finish()
    }
}
