/*
 * Shows one job and steps a driver through its statuses. onCreate reads the jobId extra, requests
 * the job details, and registers local broadcast receivers for invoice payment, pre-payment and
 * risk-assessment completion. Status lives in currentStatusId, nextStatusKey and onHold, plus the
 * companion nextStatusId; changeUI and updateTimeSpent refresh these fields. updateUI maps
 * nextStatusId to which buttons show and what the action button does: above 1 pickup addresses and
 * the map, above 3 pre-payment, tolls and pause or resume, 4 opens the risk assessment, above 6
 * drop-off addresses, 9 payment options with an optional skip, 10 a plain advance, and null or "0"
 * completion. updateStatus sends nextStatusId to the server, pause sends "0", and resume resends
 * currentStatusId.
 */
package com.solteto.mate4trade.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.JobAction
import com.solteto.mate4trade.models.JobDetail
import com.solteto.mate4trade.services.PollingService
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_job_detail.*

private const val TAG = "#mainJobDAct"

class JobDetailActivity : AppCompatActivity() {

    /**
     * Must be set before setUpUI, updateUI or any status call, or the lateinit access throws.
     * updateTimeSpent replaces it with a freshly parsed copy.
     */
    lateinit var jobDetail: JobDetail
    private var jobId: String? = null
    /**
     * The query text for the map intent. setUpUI sets it to the first suburb, and updateUI moves
     * it to the first pickup and then the first drop-off as the job advances.
     */
    private lateinit var location: String

    /**
     * Mirrors the server's on_hold == "1". When true, updateUI turns isActionEnable off and swaps
     * the pause button for resume.
     */
    var onHold = false

    /**
     * resumeJob resends this as the status, and a numeric value of at least 3 turns on the
     * time-spent display.
     */
    var currentStatusId = ""
    var nextStatusKey = ""
    var isActionEnable = true

    companion object {
        /**
         * Kept in the companion, so every JobDetailActivity instance shares one value. The
         * receivers, updateStatus and updateUI read it, and null or "0" means the job is done.
         */
        var nextStatusId: String? = ""

        fun showProgressDialog(context: Context) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_detail)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.toolbar_title).text = "Job Details"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The !! makes a launch without a jobId extra throw here, before any request is queued.
        jobId = intent?.getStringExtra("jobId")!!
        getJobDetails(jobId!!)

        try {
            // A paid invoice advances the status, with isSkipPayment "0", only when the job is at
            // the payment step, that is nextStatusId "9".
            LocalBroadcastManager.getInstance(this).registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        val isPaymentDone: Boolean = intent?.getBooleanExtra("paymentCompleted", false)!!
                        if (nextStatusId == "9" && isPaymentDone) {
                            Log.i("Job Detail", "Payment Completed")
                            updateStatus("0")
                        }
                    }

                },
                IntentFilter("InvoiceWebViewIntent")
            )

            // Pre-payment finished on another screen only disables the pre-payment button and does
            // not change the status.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        findViewById<TextView>(R.id.job_detail_pre_payment_button).isEnabled = false
                    }
                },
                IntentFilter("PrePaymentCompleted")
            )

            // A saved risk assessment advances the status here, because at status 4 the action
            // button opens the assessment instead of calling updateStatus.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        val isRiskAssessment = intent?.getBooleanExtra("riskAssessmentCompleted", false)!!
                        if (isRiskAssessment) {
                            updateStatus("0")
                        }
                    }
                },
                IntentFilter("RiskAssessmentWebViewIntent")
            )
        } catch (e: Exception) {
            // Registration failures are only printed, and the screen carries on without those
            // receivers.
            e.printStackTrace()
        }
    }

    /**
     * The up arrow behaves the same as system back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Shows a progress dialog and queues the details request, handing that dialog to both
     * listeners built for this activity.
     */
    private fun getJobDetails(jobId: String) {
        val dialog = Common.progressDialog(this)
        dialog.show()
        APIConnect.getInstance(this).addToRequestQueue(
            APIRequests.makeJobDetailsRequest(
                this, jobId,
                jobDetailsSuccessListener(dialog, this),
                jobDetailsErrorListener(dialog, this)
            )
        )
    }

    /**
     * Wires every button once jobDetail is filled, sets the fixed text fields, and then calls
     * updateUI for the status-dependent parts. It throws ParseException if driver_reach or
     * driver_reach_between is not in yyyy-MM-dd HH:mm:ss form.
     */
    @Throws(ParseException::class)
    fun setUpUI() {
        job_detail_map_button.setOnClickListener {
            // The geo:0,0?q= form asks the maps app to search for the address text, and setPackage
            // limits the intent to that one app.
            val gmmIntentUri = Uri.parse("geo:0,0?q=$location")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            startActivity(mapIntent)
        }

        job_detail_more_info_button.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Driver Notes")

            builder.setMessage(jobDetail.comments)

            builder.setPositiveButton("Okay") {
                    dialogInterface, _ -> dialogInterface.dismiss()
            }

            builder.create().show()
        }

        job_detail_pre_payment_button.setOnClickListener {
            val intent = Intent(this, PrePaymentActivity::class.java)
            intent.putExtra("jobId", jobDetail.id)
            val gson: Gson = Gson()
            intent.putExtra("prices", gson.toJson(jobDetail.prices))
            startActivity(intent)
        }

        // Any can_start other than "1", including null, disables the action button, and nothing in
        // this class enables it again.
        if (jobDetail.can_start != "1") {
            job_detail_action_button.isEnabled = false
        }

        job_detail_action_button.text = jobDetail.next_status_action_key

        job_detail_call_button.setOnClickListener {
            callMaskingRequest()
        }

        // The currency prefix has no separator, so currency "AUD" with total 120 gives "AUD120",
        // and null prices gives "AUDnull".
        val servicePrice: String = "${PreferenceManager.getDefaultSharedPreferences(this).getString("currency",
            "AUD")!!}${jobDetail.prices?.total_service_price}"
        var address: String = ""

        for (i in jobDetail.addresses) {
            // Each address line prefers the suburb and falls back to the full pickup text when the
            // suburb is empty or null.
            address += if (TextUtils.isEmpty(i.pick_up_subrub)) { i.pick_up } else { i.pick_up_subrub }
            address += "\n"
        }

        // addresses[0] throws on an empty list. The map query starts at the first suburb until
        // updateUI replaces it.
        location = jobDetail.addresses[0].pick_up_subrub

        findViewById<TextView>(R.id.job_detail_customer_address_tv).text = address

        val originalFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val targetFormat: SimpleDateFormat = SimpleDateFormat("hh:mm aa", Locale.US)
        Log.i("#test", "originalFormat & targetFormat are : " + originalFormat + " " + targetFormat)
        Log.i("#test", "driver_reach & driver_reach_between are : " + jobDetail.driver_reach)
        Log.i("#test", "driver_reach_between are : " + jobDetail.driver_reach_between)
        // Both values are parsed, so a malformed driver_reach throws even though only the later
        // bound is shown. A time of 14:05:00 is shown as 02:05 PM.
        val date1: Date = originalFormat.parse(jobDetail.driver_reach)
        val date2: Date = originalFormat.parse(jobDetail.driver_reach_between)
        Log.i("#test", "date1 & date2 are : " + date1 + " " + date2)
        val formattedDate1: String = targetFormat.format(date1)
        val formattedDate2: String = targetFormat.format(date2)
        findViewById<TextView>(R.id.job_detail_estimated_arrival_time_tv).text = formattedDate2
        findViewById<TextView>(R.id.job_detail_job_id_tv).text = jobDetail.id
        findViewById<TextView>(R.id.job_detail_name_tv).text = jobDetail.cus_name
        findViewById<TextView>(R.id.job_detail_service_price_tv).text = servicePrice
        findViewById<TextView>(R.id.job_detail_service_type_tv).text = jobDetail.service_type

        // The default action advances with isSkipPayment "0" unless the job is on hold. updateUI
        // may replace this listener at statuses 4, 9 and 10.
        job_detail_action_button.setOnClickListener {
            if(isActionEnable) {
                updateStatus("0")
            } else {
                Toast.makeText(
                    this,
                    "Please resume your job before updating the status",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Reuses the discount dialog layout for tolls, and addToll checks both fields.
        add_toll_button.setOnClickListener {
            val view =
                LayoutInflater.from(this).inflate(R.layout.dialog_add_discount, null)

            AlertDialog.Builder(this)
                .setTitle("Add Toll")
                .setView(view)
                .setPositiveButton(
                    "Submit"
                ) { dialog, _ ->
                    val charges =
                        view.findViewById<EditText>(R.id.add_discount_et).text.toString()
                    val description =
                        view.findViewById<EditText>(R.id.add_discount_description_et).text
                            .toString()

                    addToll(charges, description, dialog)

                    dialog.dismiss()
                }
                .setNegativeButton(
                    "Cancel"
                ) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        }

        job_detail_pause_button.setOnClickListener {
            pauseJob()
        }

        job_detail_resume_button.setOnClickListener {
            resumeJob()
        }

        updateUI()
    }

    /**
     * Rejects an empty charges or description with a toast, without parsing charges as a number.
     * Otherwise it queues the toll request for this job and passes a fresh progress dialog to both
     * listeners.
     */
    private fun addToll(charges: String, description: String, dialog: DialogInterface?) {
        if (charges.isEmpty()) {
            Toast.makeText(this, "Please input the charges.", Toast.LENGTH_SHORT).show()
            return
        }

        if (description.isEmpty()) {
            Toast.makeText(this, "Please input the description.", Toast.LENGTH_SHORT).show()
            return
        }

        dialog?.dismiss()

        val d = Common.progressDialog(this)
        d.show()
        APIConnect.getInstance(this).addToRequestQueue(
            APIRequests.makeAddTollChargesRequest(
                jobDetail.id,
                charges,
                description,
                this,
                addTollSuccessListener(d, this),
                addTollErrorListener(d, this)
            )
        )
    }

    /**
     * First re-attaches the default action listener, undoing the status 4, 9 or 10 overrides set
     * by updateUI. It then sends nextStatusId with the skip flag, where "1" comes only from the
     * skip-payment button.
     */
    private fun updateStatus(isSkipPayment: String) {
        findViewById<TextView>(R.id.job_detail_action_button).setOnClickListener {
            if(isActionEnable) {
                updateStatus("0")
            } else {
                Toast.makeText(
                    this,
                    "Please resume your job before updating the status",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        val d = Common.progressDialog(this)
        // The receivers can call this while the activity is paused behind the invoice or
        // risk-assessment screen, so the progress dialog is shown only when the activity is
        // resumed. The listeners receive it either way.
        val isActivityInForeground = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        if (isActivityInForeground) {
            d.show()
        }

        // nextStatusId!! throws if the shared companion value is null.
        APIConnect.getInstance(this).addToRequestQueue(
            APIRequests.makeJobStatusUpdateRequest(jobDetail.id, nextStatusId!!, isSkipPayment, this,
                updateStatusSuccessListener(d, this),
                updateStatusErrorListener(d, this)))
    }

    fun showErrorDialog(message: String) {
        // Builds the dialog on Common.activitys rather than on this activity, while Ok still
        // finishes this one.
        val builder = android.app.AlertDialog.Builder(Common.activitys)
        builder.setMessage(message)
        builder.setPositiveButton("Ok") { dialogInterface, _ ->
            dialogInterface.dismiss()
            finish()
        }

        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.show()
        val pbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        pbutton.setTextColor(Color.WHITE)
    }

    /**
     * Pausing is sent as a status update with status "0" and skip flag "0", and the pause
     * listeners handle the reply.
     */
    private fun pauseJob() {
        val dialog = Common.progressDialog(this)
        dialog.show()

        APIConnect.getInstance(this).addToRequestQueue(
            APIRequests.makeJobStatusUpdateRequest(
                jobDetail.id,
                "0",
                "0",
                this,
                pauseJobSuccessListener(dialog, this),
                pauseJobErrorListener(dialog, this)
            )
        )
    }

    /**
     * Resuming resends currentStatusId as the status, so it should already hold the server's
     * value; with the empty default an empty string is sent.
     */
    private fun resumeJob() {
        val dialog = Common.progressDialog(this)
        dialog.show()

        APIConnect.getInstance(this).addToRequestQueue(
            APIRequests.makeJobStatusUpdateRequest(
                jobDetail.id,
                currentStatusId,
                "0",
                this,
                resumeJobSuccessListener(dialog, this),
                resumeJobErrorListener(dialog, this)
            )
        )
    }

    /**
     * Re-fetches the job without a progress dialog, replaces jobDetail and the status fields from
     * the "jobs" object, and shows the time elapsed since job_start_time. It does not call
     * updateUI, so the buttons keep their current state.
     */
    private fun updateTimeSpent() {
        APIConnect.getInstance(this).addToRequestQueue(
            APIRequests.makeJobDetailsRequest(this, jobDetail.id,
                {
                    jobDetail = Gson().fromJson(it.getJSONObject("jobs").toString(), JobDetail::class.java)

                    nextStatusId = jobDetail.next_status_action_id
                    currentStatusId = jobDetail.current_status_action_id
                    nextStatusKey = jobDetail.next_status_action_key
                    onHold = jobDetail.on_hold == "1"

                    if (!TextUtils.isEmpty(jobDetail.job_start_time)) {
                        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        // job_start_time is parsed as UTC and compared with epoch milliseconds, so
                        // the difference does not depend on the device time zone.
                        df.timeZone = TimeZone.getTimeZone("UTC")
                        val startDate: Date = df.parse(jobDetail.job_start_time)
                        val now: Long = Calendar.getInstance().timeInMillis
                        val diff: Long = now - startDate.time

                        // Splits diff into hours, minutes and seconds. For example, 3,725,000 ms
                        // gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, shown as
                        // "01h 02m 05s". Hours are not wrapped at 24.
                        val hms = String.format(
                            "%02dh %02dm %02ds", TimeUnit.MILLISECONDS.toHours(diff),
                            TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(
                                TimeUnit.MILLISECONDS.toHours(diff)
                            ),
                            TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(diff)
                            )
                        )

                        findViewById<TextView>(R.id.job_detail_time_spent).text = "Time Spent: $hms"
                    } else {
                        findViewById<TextView>(R.id.job_detail_time_spent).text = "Time Spent: NA"
                    }
                },
                updateTimeSpentErrorListener
        ))
    }

    /**
     * Derives the whole status-dependent layout from the status fields, onHold and jobDetail. The
     * steps run in order and later ones override earlier ones; for example, status 9 hides the
     * risk assessment button that the earlier check for values above 4 showed.
     */
    fun updateUI() {
        if(currentStatusId.isNotEmpty()) {
            // toInt throws NumberFormatException for a non-numeric id. From status 3 the elapsed
            // time is fetched, and below it the text shows NA.
            if(currentStatusId.toInt() >= 3) {
                updateTimeSpent()
            } else {
                findViewById<TextView>(R.id.job_detail_time_spent).text = "Time Spent: NA"
            }
        }

        // Any non-null id other than "0" is an active job, and each comparison below parses it to
        // an int again.
        if (nextStatusId != null && nextStatusId != "0") {
            job_detail_action_button.text = nextStatusKey

            if(nextStatusId!!.toInt() == 1) {
                job_detail_pause_button.visibility = View.INVISIBLE
            } else {
                job_detail_pause_button.visibility = View.VISIBLE
            }

            // From status 2, the full pickup addresses replace the suburb-only text and the map
            // targets the first pickup.
            if(nextStatusId!!.toInt() > 1) {
                var address = ""

                for (i in jobDetail.addresses) {
                    address += i.pick_up
                    address += "\n"
                }

                job_detail_map_button.visibility = View.VISIBLE

                findViewById<TextView>(R.id.job_detail_customer_address_tv).text = address

                location = jobDetail.addresses[0].pick_up
            }

            // Above 3, a prePaymentDone of 0 enables pre-payment. Any other value disables the
            // button and greys its background with a multiply filter.
            if (nextStatusId!!.toInt() > 3) {
                if (jobDetail.prePaymentDone == 0) {
                    job_detail_pre_payment_button.visibility = View.VISIBLE
                    job_detail_pre_payment_button.isEnabled = true
                } else {
                    job_detail_pre_payment_button.isEnabled = false
                    job_detail_pre_payment_button.background.setColorFilter(
                        Color.GRAY,
                        PorterDuff.Mode.MULTIPLY
                    )
                }

                add_toll_button.visibility = View.VISIBLE

                if(onHold) {
                    isActionEnable = false
                    job_detail_pause_button.visibility = View.INVISIBLE
                    job_detail_resume_button.visibility = View.VISIBLE
                    // While on hold the remaining status actions are left unchanged
                    return
                } else {
                    isActionEnable = true
                    job_detail_pause_button.visibility = View.VISIBLE
                    job_detail_resume_button.visibility = View.INVISIBLE
                }
            } else if(nextStatusId!!.toInt() > 1) {
                // Statuses 2 and 3 get the same hold handling but continue to the later steps.
                if(onHold) {
                    isActionEnable = false
                    job_detail_pause_button.visibility = View.INVISIBLE
                    job_detail_resume_button.visibility = View.VISIBLE
                } else {
                    isActionEnable = true
                    job_detail_pause_button.visibility = View.VISIBLE
                    job_detail_resume_button.visibility = View.INVISIBLE
                }
            }

            // At status 4 the action button opens the risk assessment with closeOnSave true
            // instead of advancing. The status moves on when the RiskAssessmentWebViewIntent
            // broadcast arrives.
            if (nextStatusId == "4") {
                job_detail_action_button.setOnClickListener{
                    val intent: Intent = Intent(this, RiskAssessmentActivity::class.java)
                    intent.putExtra("jobId", jobDetail.id)
                    intent.putExtra("closeOnSave", true)
                    startActivity(intent)
                    job_detail_pre_payment_button.visibility = View.VISIBLE
                    job_detail_pre_payment_button.isEnabled = false
                }
            }

            // After status 4 the risk assessment can still be opened, with closeOnSave false, and
            // opening it does not advance the status.
            if (nextStatusId!!.toInt() > 4) {
                job_detail_risk_assessment_button.visibility = View.VISIBLE
                job_detail_risk_assessment_button.setOnClickListener {
                    val intent: Intent = Intent(this, RiskAssessmentActivity::class.java)
                    intent.putExtra("jobId", jobDetail.id)
                    intent.putExtra("closeOnSave", false)
                    startActivity(intent)
                }
            }

            // Above 6, the address text and the map switch to the drop-off addresses, overriding
            // the pickup values set earlier in this method.
            if (nextStatusId!!.toInt() > 6) {
                var address = ""

                for (i in jobDetail.addresses) {
                    address += i.drop_off
                    address += "\n"
                }

                findViewById<TextView>(R.id.job_detail_customer_address_tv).text = address

                location = jobDetail.addresses[0].drop_off
            }

            // At status 9 the action button opens PaymentOptionsActivity. The status then advances
            // through the InvoiceWebViewIntent receiver, or through the skip button, which exists
            // only when canSkipPayment is "1" and sends isSkipPayment "1".
            if (nextStatusId == "9") {
                job_detail_action_button.setOnClickListener {
                    val intent: Intent = Intent(this, PaymentOptionsActivity::class.java)
                    intent.putExtra("jobId", jobDetail.id)
                    startActivity(intent)
                }

                if (jobDetail.canSkipPayment == "1") {
                    job_detail_skip_payment_button.visibility = View.VISIBLE
                    job_detail_skip_payment_button.setOnClickListener {
                        updateStatus("1")
                    }
                } else {
                    job_detail_skip_payment_button.visibility = View.GONE
                }

                job_detail_pre_payment_button.visibility = View.VISIBLE
                job_detail_pre_payment_button.isEnabled = false
                job_detail_risk_assessment_button.visibility = View.GONE
                add_toll_button.visibility = View.GONE
                job_detail_pause_button.visibility = View.INVISIBLE
                job_detail_resume_button.visibility = View.INVISIBLE
            }

            // Status 10 advances directly and hides every extra control, including the map.
            if (nextStatusId == "10") {
                job_detail_action_button.setOnClickListener {
                    updateStatus("0")
                }

                job_detail_skip_payment_button.visibility = View.GONE
                job_detail_pre_payment_button.visibility = View.VISIBLE
                job_detail_pre_payment_button.isEnabled = false
                job_detail_risk_assessment_button.visibility = View.GONE
                add_toll_button.visibility = View.GONE
                job_detail_map_button.visibility = View.GONE
                job_detail_pause_button.visibility = View.INVISIBLE
                job_detail_resume_button.visibility = View.INVISIBLE
            }
        } else {
            // Null or "0" means the job is completed. The feedback dialog is offered only while
            // isSelectionMade is false, and PollingService.running is then set to true.
            job_detail_action_button.text = "Job Completed"

            if (!     PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isSelectionMade", false)) {
                showFeedbackDialog()
            }

            job_detail_action_button.isEnabled = false
            PollingService.running = true
        }
    }

    /**
     * Applies a status change supplied from outside without re-fetching. It copies the pre-payment
     * and skip flags into jobDetail, updates the status fields, and redraws through updateUI.
     */
    fun changeUI(jobAction: JobAction) {
        jobDetail.setPrePaymentDone(jobAction.is_pre_payment_done)
        jobDetail.setCanSkipPayment(jobAction.can_skip_payment)
        currentStatusId = jobAction.current_status_action_id
        nextStatusId = jobAction.next_status_action_id
        nextStatusKey = jobAction.next_status_action_key
        onHold = jobAction.on_hold == "1"

        updateUI()
    }

    /**
     * Sets isSelectionMade before showing the dialog, so it appears once even if the user
     * dismisses it, until JobAlertNotifications clears the flag.
     */
    private fun showFeedbackDialog() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isSelectionMade", true).apply()
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Feedback Video")
        val pictureDialogItems = arrayOf("Add Feedback Video", "Cancel")
        pictureDialog.setItems(pictureDialogItems
        ) { dialog, which ->
            when (which) {
                0 -> {
                    val intent = Intent(this, FeedbackVideoActivity::class.java)
                    intent.putExtra("jobId", jobDetail.id)
                    startActivity(intent)
                }
                1 -> {
                    dialog.dismiss()
                }
            }
        }
        pictureDialog.show()
    }

    /**
     * Asks Common for a customer number for this job. Only when that number is non-null and
     * non-empty does it queue a masking request with the driver's stored phone and that number,
     * passing the progress dialog to both listeners.
     */
    private fun callMaskingRequest() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val driverNo: String = prefs.getString("phone", "")!!
        Log.d(TAG, "phone is : " + driverNo)
        Common.getAvailableCustomerNumber(this, jobDetail) { custContact ->
            if (custContact != null && !custContact.equals("")) {
                val d = Common.progressDialog(this)
                Log.d(TAG, "custPhone is : " + custContact)
                APIConnect.getInstance(this).addToRequestQueue(
                    APIRequests.makeMaskingRequest(
                        driverNo, custContact, this,
                        maskingSuccessListener(d),
                        maskingErrorListener(d)))
            }
        }
    }
}
