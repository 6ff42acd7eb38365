/*
 * Shows the alerts for one job. The list of JobReceiveNotificationModel arrives as a serializable
 * "list" extra. Its first entry supplies the job id for the heading and the status and id passed
 * to JobStatus, and the whole list backs a JobAlertAdapter in a vertical RecyclerView. Opening the
 * screen resets the shared "isSelectionMade" preference to false, which is the flag
 * JobDetailActivity checks before offering its feedback dialog. The "viewJobVisible" extra,
 * default true, decides whether the job detail button is shown or removed.
 */
package com.solteto.mate4trade.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solteto.mate4trade.R
import com.solteto.mate4trade.adapters.JobAlertAdapter
import com.solteto.mate4trade.models.JobReceiveNotificationModel

class JobAlertNotifications : AppCompatActivity() {

    /**
     * Replaced in onCreate by the extra, and it must hold at least one entry because list[0] is
     * read.
     */
    var list = ArrayList<JobReceiveNotificationModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.job_alert_list)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).text = ""

        // An unchecked cast, so a missing extra makes it throw, and an empty list makes the
        // list[0] read below throw.
        list = intent.getSerializableExtra("list") as ArrayList<JobReceiveNotificationModel>
        // Clearing this flag lets JobDetailActivity offer its feedback prompt again when a job
        // reaches completion.
        PreferenceManager.getDefaultSharedPreferences(this@JobAlertNotifications).edit().putBoolean("isSelectionMade",false).apply()

        findViewById<TextView>(R.id.tvJobNo).text = "Job Id: ${list[0].jobID}"

        findViewById<Button>(R.id.btnJobDetail).setOnClickListener {
            val intent = Intent(this, JobStatus::class.java)
            intent.putExtra("status", list[0].jobStatus)
            intent.putExtra("jobId", list[0].jobID)
            startActivity(intent)
        }

        findViewById<Button>(R.id.tvCancel).setOnClickListener {
            finish()
        }

        // Runs after list is assigned from the extra; the adapter keeps that list instance.
        updateList()

        val viewJobVisible = intent.getBooleanExtra("viewJobVisible", true)
        if (viewJobVisible) {
            findViewById<Button>(R.id.btnJobDetail).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.btnJobDetail).visibility = View.GONE
        }

    }

    private fun updateList() {
        findViewById<RecyclerView>(R.id.rvAlertJob).adapter = JobAlertAdapter(list, this)
        findViewById<RecyclerView>(R.id.rvAlertJob).layoutManager = LinearLayoutManager(this)
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, and its Ok button closes the whole
     * activity. The button colour is set after show because getButton returns it only once the
     * dialog exists.
     */
    private fun showErrorDialog(message: String) {
        val builder = AlertDialog.Builder(this)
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

    override fun onBackPressed() {
        super.onBackPressed()
    }

}
