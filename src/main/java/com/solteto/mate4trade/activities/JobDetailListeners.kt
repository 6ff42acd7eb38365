package com.solteto.mate4trade.activities

import android.app.Dialog
import android.util.Log
import android.widget.Toast

import com.android.volley.error.VolleyError
import com.google.gson.Gson
import com.solteto.mate4trade.models.JobAction
import com.solteto.mate4trade.models.JobDetail
import com.solteto.mate4trade.utils.Common

import org.json.JSONObject

/**
 * Listeners for JobDetailActivity's requests.
 */

/**
 * Fills the job and its status fields from the "jobs" object, then draws the screen.
 */
fun jobDetailsSuccessListener(dialog: Dialog, activity: JobDetailActivity): (JSONObject) -> Unit = {
    dialog.dismiss()
    activity.jobDetail = Gson().fromJson(it.getJSONObject("jobs").toString(), JobDetail::class.java)

    JobDetailActivity.nextStatusId = activity.jobDetail.next_status_action_id
    activity.currentStatusId = activity.jobDetail.current_status_action_id
    activity.nextStatusKey = activity.jobDetail.next_status_action_key
    activity.onHold = activity.jobDetail.on_hold == "1"

    activity.setUpUI()
}

/**
 * Every error listener dismisses the progress dialog first, so a failed call does not leave the
 * screen blocked behind it.
 */
fun jobDetailsErrorListener(dialog: Dialog, activity: JobDetailActivity): (VolleyError) -> Unit = {
    dialog.dismiss()
    showErrorMessage(it, activity)
}

/**
 * The status reply carries the JobAction fields at the top level.
 */
fun updateStatusSuccessListener(dialog: Dialog, activity: JobDetailActivity): (JSONObject) -> Unit = {
    dialog.dismiss()
    activity.changeUI(Gson().fromJson(it.toString(), JobAction::class.java))
}

/**
 * Shared by status changes, pause and resume. On error changeUI is not called, so the screen keeps
 * the status it showed before.
 */
fun updateStatusErrorListener(dialog: Dialog, activity: JobDetailActivity): (VolleyError) -> Unit = {
    dialog.dismiss()
    showErrorMessage(it, activity)
}

// Pausing replies with on_hold "1", so changeUI swaps Pause for Resume.
fun pauseJobSuccessListener(dialog: Dialog, activity: JobDetailActivity) = updateStatusSuccessListener(dialog, activity)

/**
 * Pause and resume reuse the status listeners, so their replies must carry the same top-level
 * JobAction fields as a status update.
 */
fun pauseJobErrorListener(dialog: Dialog, activity: JobDetailActivity) = updateStatusErrorListener(dialog, activity)

/**
 * Resuming is handled like any status update, and the JobAction in the reply drives the screen.
 */
fun resumeJobSuccessListener(dialog: Dialog, activity: JobDetailActivity) = updateStatusSuccessListener(dialog, activity)

fun resumeJobErrorListener(dialog: Dialog, activity: JobDetailActivity) = updateStatusErrorListener(dialog, activity)

/**
 * A toll is only confirmed by a toast. Nothing on the screen is redrawn and the job details are
 * not reloaded.
 */
fun addTollSuccessListener(dialog: Dialog, activity: JobDetailActivity): (JSONObject) -> Unit = {
    dialog.dismiss()
    Toast.makeText(activity.applicationContext, it.getString("message"), Toast.LENGTH_SHORT).show()
}

/**
 * A toll error with no readable message leaves only the dismissed dialog.
 */
fun addTollErrorListener(dialog: Dialog, activity: JobDetailActivity): (VolleyError) -> Unit = {
    dialog.dismiss()
    showErrorMessage(it, activity)
}

// The masking dialog is never shown, so there is no screen to report to beyond a toast.
fun maskingSuccessListener(dialog: Dialog): (JSONObject) -> Unit = {
    dialog.dismiss()
    Toast.makeText(dialog.context, it.getString("message"), Toast.LENGTH_SHORT).show()
}

/**
 * When Common.errorMessage yields null, a failed masking call shows nothing at all.
 */
fun maskingErrorListener(dialog: Dialog): (VolleyError) -> Unit = {
    dialog.dismiss()
    Common.errorMessage(it)?.let { message -> Toast.makeText(dialog.context, message, Toast.LENGTH_SHORT).show() }
}

// The time spent is only a refresh; a failed one is logged and the screen stays as it is.
val updateTimeSpentErrorListener: (VolleyError) -> Unit = {
    Log.e("#mainJobDAct", "Time spent error: $it")
}

private fun showErrorMessage(error: VolleyError, activity: JobDetailActivity) {
    // Only a reply whose JSON body holds a "message" field has a dialog to show.
    Common.errorMessage(error)?.let { message -> activity.showErrorDialog(message) }
}
