package com.solteto.mate4trade

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import com.solteto.mate4trade.activities.JobAlertNotifications
import com.solteto.mate4trade.activities.JobStatus
import com.solteto.mate4trade.activities.MainActivity
import com.solteto.mate4trade.activities.MyTrucks
import com.solteto.mate4trade.activities.RiskAssessmentActivity
import com.solteto.mate4trade.activities.ViewReceiptActivity
import com.solteto.mate4trade.contractorfragments.AddTruckFragment
import com.solteto.mate4trade.models.chat.Message
import com.solteto.mate4trade.services.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.CrmApi
import stubs.Dates
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import kotlin.math.roundToInt

class ContractorJobsTest : AppTest() {

    /**
     * Goes from the launcher through login to MainActivity and returns once no progress dialog is
     * showing.
     */
    private fun contractor() = signIn(CONTRACTOR)

    /**
     * Generic on the view type, so each call site chooses the type through its type argument or
     * the expected parameter.
     */
    private fun <T : View> MainActivity.v(id: Int): T = findViewById(id)

    /** Lays [rv] out and returns the row at [pos]. */
    private fun row(rv: RecyclerView, pos: Int): View {
        // Rows exist only after measure and layout. The exact 1080 by 20000 size is tall enough
        // for these short lists to bind every row, so findViewHolderForAdapterPosition does not
        // return null and trip the !!.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Returns 0 before any adapter is set, so waitFor can poll this while the reply is still
     * pending.
     */
    private fun count(rv: RecyclerView) = rv.adapter?.itemCount ?: 0

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Picks item [pos] as a user would; the spinner reports the choice to its listener. */
    private fun choose(spinner: Spinner, pos: Int) {
        spinner.setSelection(pos)
        // The listener is called by hand so the choice takes effect now rather than on a later
        // layout pass; settle then waits for any request it starts.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner.selectedView, pos, spinner.getItemIdAtPosition(pos))
        settle()
    }

    /** Taps [button], sets the date picker it opens to today plus [days] and confirms. */
    private fun pickDate(button: View, days: Int) {
        button.performClick()
        // Adding days rolls correctly across month and year ends, for example -7 on the 3rd.
        // Calendar.MONTH is zero-based, which is what DatePickerDialog.updateDate takes.
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
        // Assumes the tap opened a date picker as the most recent dialog; any other dialog makes
        // this cast throw.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** The page a WebView was sent to; finishes its load as the page would. */
    private fun page(web: WebView): String {
        // Robolectric records the URL but loads no page, so onPageFinished is called directly to
        // run the app's own client code for a finished load.
        val url = shadowOf(web).lastLoadedUrl
        shadowOf(web).webViewClient.onPageFinished(web, url)
        return url
    }

    /**
     * Each JobStatus launch loads its page once, so the page is finished here before settle waits
     * for the dialogs.
     */
    private fun jobStatus(from: android.app.Activity): JobStatus =
        follow(from, JobStatus::class.java).also { page(it.findViewById(R.id.wvJobStatus)); settle() }

    private fun setText(v: View, id: Int, value: String) = v.findViewById<EditText>(id).setText(value)

    private fun setText(a: android.app.Activity, id: Int, value: String) = a.findViewById<EditText>(id).setText(value)

    /** Removes the Snackbars showing in [activity], so the next one can be read. */
    private fun dropSnackbars(activity: android.app.Activity) {
        while (true) {
            // snackbar() reads the first Snackbar text view it finds, so each Snackbar's
            // container, the parent of that text view, is removed until none is left.
            val bar = activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_text)?.parent as? View ?: return
            (bar.parent as ViewGroup).removeView(bar)
        }
    }

    /** Taps a drawer item without waiting for the screen's replies. */
    private fun open(main: MainActivity, item: Int) {
        main.v<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        // idle runs only tasks already posted and does not wait for network replies, so callers
        // can leave a screen before its reply arrives.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun snackbarOnce(activity: android.app.Activity): String? {
        var shown: String? = null
        // Keeps the text seen on the last poll, because the message is dropped right after.
        waitFor("a message") { snackbar(activity).also { shown = it } != null }
        dropSnackbars(activity)
        return shown
    }

    // ---- the jobs ----

    @Test
    fun dashboardShowsTheStandInsStatsAndTodaysJobsOpensThatList() {
        val main = contractor()
        val jobs = server.state.jobs.filter { it.contractor_id == 1 }
        val done = jobs.filter { it.step == 10 }
        // The earnings view is filled from the stats reply, so it being non-empty shows that the
        // reply has arrived.
        waitFor("the stats") { main.v<TextView>(R.id.contractor_dashboard_earnings_tv).text.isNotEmpty() }
        assertText(CrmApi.money(server.state.expenses.sumOf { it.value.toDouble() }), main.v(R.id.contractor_dashboard_total_expenses_TV))
        assertText("${done.size}", main.v(R.id.contractor_dashboard_total_jobs_completed_tv))
        // Only started jobs count, and minutes become hours rounded to the nearest whole: 150
        // minutes gives 2.5, and roundToInt makes that 3.
        assertText("${(jobs.filter { it.start_millis > 0 }.sumOf { it.worked_minutes } / 60.0).roundToInt()}", main.v(R.id.contractor_dashboard_hours_spent_TV))
        // A job counts as today's when its job_date begins with today's Dates.day string and its
        // request_status is "1".
        assertText("${jobs.count { it.job_date.startsWith(Dates.day(0)) && it.request_status == "1" }}", main.v(R.id.contractor_dashboard_todays_jobs_TV))
        assertText("2", main.v(R.id.contractor_dashboard_drivers_TV))
        assertText(CrmApi.money(done.sumOf { CrmApi.invoiceTotal(it) }), main.v(R.id.contractor_dashboard_earnings_tv))
        assertText("AUD", main.v(R.id.contractor_dashboard_currency_TV))

        // The today's-jobs tile on the dashboard opens the same list as the drawer item.
        main.v<View>(R.id.llTodaysJob).performClick()
        settle()
        assertEquals("Today's Job", title(main))
        waitFor("today's jobs") { count(main.v(R.id.fragment_list_RV)) == 4 }
    }

    @Test
    fun todaysJobListsStatusWordsAndOpensJobStatus() {
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_todayJob)
        val rv = main.v<RecyclerView>(R.id.fragment_list_RV)
        waitFor("today's jobs") { count(rv) > 0 }
        // Reads job id to status for every row. Map equality ignores order, so only the pairs are
        // checked, not where each row sits.
        val rows = (0 until count(rv)).associate { text(row(rv, it), R.id.jobId) to text(row(rv, it), R.id.tvStatus) }
        assertEquals(mapOf("Job Id: 101" to "Status: Request Accepted", "Job Id: 102" to "Status: Loading Completed",
            "Job Id: 103" to "Status: On Hold", "Job Id: 108" to "Status: Unloading Completed"), rows)
        // associate keeps insertion order, which follows row positions, so the key's index is the
        // row's adapter position.
        val pos = rows.keys.indexOf("Job Id: 102")
        row(rv, pos).performClick()
        assertEquals("102", jobStatus(main).intent.getStringExtra("jobId"))

        // With no connection, job status, a job alert and the main screen's profile stay up.
        goOffline()
        // The same row is tapped again after the base URL points at a port with no server.
        row(rv, pos).performClick()
        val status = jobStatus(main)
        push("103")
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pause()
        // follow already consumed the earlier JobStatus start, so null here means main started
        // nothing further while offline.
        assertEquals(null, shadowOf(main).peekNextStartedActivity())
        assertFalse(status.isFinishing || again.isFinishing)
    }

    @Test
    fun activeJobsListsAllAndSearchFindsAJobOrShowsNoJobs() {
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_searchJob)
        assertEquals("Active Jobs", title(main))
        val rv = main.v<RecyclerView>(R.id.fragment_list_RV)
        waitFor("active jobs") { count(rv) > 0 }
        // Active means accepted (request_status "1") and not yet at step 10.
        assertEquals(server.state.jobs.count { it.request_status == "1" && it.step < 10 }, count(rv))

        // Passing true submits the query, which runs the search request.
        main.v<SearchView>(R.id.svJob).setQuery("103", true)
        settle()
        waitFor("the search") { count(rv) == 1 }
        assertEquals("Job Id: 103", text(row(rv, 0), R.id.jobId))

        main.v<SearchView>(R.id.svJob).setQuery("999", true)
        settle()
        waitFor("no jobs") { main.v<View>(R.id.tvNoJobs).visibility == View.VISIBLE }
        // A search with no match shows the no-jobs text and hides the list entirely.
        assertEquals(View.GONE, rv.visibility)
    }

    @Test
    fun jobStatusLoadsThePageBottomBarRiskFormReceiptAndRefresh() {
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_searchJob)
        val rv = main.v<RecyclerView>(R.id.fragment_list_RV)
        waitFor("active jobs") { count(rv) > 0 }
        // The row for job 101 is found by its text, because its position depends on the server's
        // ordering.
        row(rv, (0 until count(rv)).first { text(row(rv, it), R.id.jobId) == "Job Id: 101" }).performClick()
        val status = follow(main, JobStatus::class.java)
        // The page URL is built from the job id.
        assertEquals("https://crm.portal.example/view_job_status/101", page(status.findViewById(R.id.wvJobStatus)))
        settle()
        // Not started: the bar without the risk form.
        assertEquals(View.VISIBLE, status.findViewById<View>(R.id.llBottomView).visibility)
        // While the job is at an early step, the bar without the risk form is shown.
        assertEquals(View.GONE, status.findViewById<View>(R.id.llBottom).visibility)
        status.findViewById<View>(R.id.tvViewReceiptView).performClick()
        assertEquals("Receipt not generated yet.", lastToast())

        // Moving the job to step 5 on the server, then refreshing, reloads the page; the new load
        // must be finished again before the bars swap.
        server.state.job(101)!!.step = 5
        status.findViewById<View>(R.id.tvRefreshView).performClick()
        page(status.findViewById(R.id.wvJobStatus))
        settle()
        assertEquals(View.VISIBLE, status.findViewById<View>(R.id.llBottom).visibility)
        assertEquals(View.GONE, status.findViewById<View>(R.id.llBottomView).visibility)

        status.findViewById<View>(R.id.tvRiskAssesment).performClick()
        // The risk assessment and receipt screens each load a URL built from the same job id.
        val risk = follow(status, RiskAssessmentActivity::class.java)
        assertEquals("https://crm.portal.example/risk_assessment_contractor_view/101",
            shadowOf(risk.findViewById<WebView>(R.id.risk_assessment_wv)).lastLoadedUrl)
        status.findViewById<View>(R.id.tvViewReceipt).performClick()
        val receipt = follow(status, ViewReceiptActivity::class.java)
        assertEquals("https://crm.portal.example/invoice-view-contractor-view/101",
            shadowOf(receipt.findViewById<WebView>(R.id.wvViewReceipt)).lastLoadedUrl)
    }

    @Test
    fun myDriversAddsADriverAndOpensDetailsThatDial() {
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_my_drivers)
        val rv = main.v<RecyclerView>(R.id.fragment_driver_list_RV)
        waitFor("drivers") { count(rv) == 2 }

        // Saving with only a first name must fail on the client: the error sits on the last name's
        // TextInputLayout, and the server still has 3 users.
        shadowOf(main).clickMenuItem(R.id.action_add_driver)
        assertEquals(View.VISIBLE, main.v<View>(R.id.fragment_driver_list_add_driver_layout).visibility)
        setText(main, R.id.add_driver_first_name_et, "Finn")
        main.v<View>(R.id.add_driver_save_b).performClick()
        // A TextInputEditText's parent is the inner frame of its TextInputLayout, so the layout
        // itself is two levels up.
        assertNotNull((main.v<View>(R.id.add_driver_last_name_et).parent.parent as TextInputLayout).error)
        assertEquals(3, server.state.users.size)
        setText(main, R.id.add_driver_last_name_et, "Hart")
        setText(main, R.id.add_driver_email_et, "finn@example.com")
        main.v<View>(R.id.add_driver_save_b).performClick()
        settle()
        waitFor("the new driver") { count(rv) == 3 }
        // After a successful save the form is hidden and the new driver is appended as the third
        // row.
        assertEquals(View.INVISIBLE, main.v<View>(R.id.fragment_driver_list_add_driver_layout).visibility)
        assertEquals("Finn Hart", text(row(rv, 2), R.id.fragment_driver_list_item_name_TV))

        row(rv, 0).performClick()
        settle()
        waitFor("the details") { main.v<TextView>(R.id.driver_details_name_tv).text.isNotEmpty() }
        val dan = server.state.user(2)!!
        assertText(dan.name, main.v(R.id.driver_details_name_tv))
        assertText(dan.email, main.v(R.id.driver_detail_email_tv))
        assertText(dan.rating, main.v(R.id.driver_detail_rating_tv))
        assertText("${server.state.jobs.count { it.driver_id == 2 && it.step == 10 }}", main.v(R.id.driver_details_jobs_tv))
        assertText("Truck No.: ABC123", main.v(R.id.driver_details_registration_tv))
        // The jobs list in the details holds all of the contractor's completed jobs, not only this
        // driver's.
        assertEquals(server.state.jobs.count { it.contractor_id == 1 && it.step == 10 }, count(main.v(R.id.driver_details_jobs_rv)))
        main.v<View>(R.id.driver_detail_call_button).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The tel URI carries a leading plus in the phone number encoded as %2B, so it is decoded
        // back before comparing.
        assertEquals("tel:${dan.phone_primary}", dial.data.toString().replace("%2B", "+"))
        // Details, and the list after adding a driver, left before their reply.
        main.onBackPressed()
        settle()
        // With replies held, details are opened and left, and driver Gus is saved before leaving
        // for the dashboard. Finn and Gus both reach the server: 3 + 1 + 1 = 5 users.
        holdingReplies {
            row(main.v(R.id.fragment_driver_list_RV), 0).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            main.onBackPressed()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            shadowOf(main).clickMenuItem(R.id.action_add_driver)
            listOf(R.id.add_driver_first_name_et to "Gus", R.id.add_driver_last_name_et to "Lane",
                R.id.add_driver_email_et to "gus@example.com").forEach { setText(main, it.first, it.second) }
            main.v<View>(R.id.add_driver_save_b).performClick()
            open(main, R.id.menu_contractor_dashboard)
        }
        settle()
        assertEquals(5, server.state.users.size)
    }

    @Test
    fun myTrucksAssignsUnassignsAddsATruckAndViewsItsJobs() {
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_my_trucks)
        val rv = main.v<RecyclerView>(R.id.fragment_truck_list_RV)
        waitFor("trucks") { count(rv) == 3 }
        // Each truck row has its own driver spinner; its selected label is the assigned driver.
        fun driverOf(pos: Int) = row(rv, pos).findViewById<Spinner>(R.id.fragment_truck_list_item_driver_S).selectedItem.toString()
        // A truck without a driver has the id "null", the "Unassign" entry's.
        assertEquals(listOf("Dan Driver", "Eva Wheeler", "Unassign"), (0..2).map { driverOf(it) })

        fun pick(pos: Int, driver: String) {
            val spinner = row(rv, pos).findViewById<Spinner>(R.id.fragment_truck_list_item_driver_S)
            // A touch is sent first, as a user's tap would, before the driver is picked by its
            // label.
            spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            choose(spinner, (0 until spinner.count).first { spinner.getItemAtPosition(it).toString() == driver })
            // The assignment reloads the list, which is waited for by its row count of 3.
            waitFor("the list") { count(rv) == 3 }
        }
        pick(2, "Eva Wheeler")
        assertEquals(3, server.state.truck(3)!!.assigned_driver_id)
        assertEquals("Eva Wheeler", driverOf(2))
        pick(0, "Unassign")
        // Choosing Unassign stores 0 as the driver id on the server.
        assertEquals(0, server.state.truck(1)!!.assigned_driver_id)
        assertEquals("Unassign", driverOf(0))

        // Assignment messages are cleared so that snackbarOnce below reads only the form's
        // messages.
        dropSnackbars(main)
        shadowOf(main).clickMenuItem(R.id.action_add_truck)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val form = main.v<View>(R.id.add_truck_form)
        setText(form, R.id.add_truck_make_ET, "ISUZU")
        setText(form, R.id.add_truck_registration_number_ET, "NEW001")
        setText(form, R.id.add_truck_engine_number_ET, "ENG1")
        setText(form, R.id.add_truck_vin_number_ET, "VIN1")
        setText(form, R.id.add_truck_carrying_capacity_ET, "8")
        setText(form, R.id.add_truck_state_of_registration_ET, "NSW")
        main.v<View>(R.id.add_truck_save_b).performClick()
        // The missing registration expiry is caught on the field itself before the spinner checks
        // run.
        assertNotNull((form.findViewById<View>(R.id.add_truck_registration_expiry_date_ET).parent.parent as TextInputLayout).error)
        pickDate(form.findViewById(R.id.add_truck_registration_expiry_date_ET), 30)
        pickDate(form.findViewById(R.id.add_truck_insurance_expiry_ET), 60)
        main.v<View>(R.id.add_truck_save_b).performClick()
        // Each save reports one missing choice, transmission first and then model.
        assertEquals("Please select a transmission", snackbarOnce(main))
        // Position 1 of the transmission spinner is what the server stores as "manual".
        main.v<Spinner>(R.id.add_truck_transmission_ET).setSelection(1)
        main.v<View>(R.id.add_truck_save_b).performClick()
        assertEquals("Please select a model", snackbarOnce(main))
        main.v<Spinner>(R.id.add_truck_model_S).setSelection(2)
        main.v<View>(R.id.add_truck_save_b).performClick()
        settle()
        val truck = server.state.trucks.single { it.registration_number == "NEW001" }
        assertEquals("manual", truck.transmission)
        // The expiry saved is the date picked 30 days ahead, in Dates.day's form.
        assertEquals(Dates.day(30), truck.registration_expiry)
        val list = main.v<RecyclerView>(R.id.fragment_truck_list_RV)
        waitFor("the new truck") { count(list) == 4 }
        assertEquals("NEW001", text(row(list, 3), R.id.fragment_truck_list_item_name_TV))

        // Opens the job history of the first truck, the one with fleet id 1.
        row(list, 0).findViewById<View>(R.id.tvViewJob).performClick()
        val jobs = follow(main, MyTrucks::class.java)
        pickDate(jobs.findViewById(R.id.truck_from_date_button), -7)
        pickDate(jobs.findViewById(R.id.truck_to_date_button), 0)
        val jobsRv = jobs.findViewById<RecyclerView>(R.id.rvFilterTruckList)
        waitFor("the truck's jobs") { count(jobsRv) > 0 }
        // Expected jobs are those whose date part, the first 10 characters, falls between last
        // week and today as Dates.day strings.
        val expected = server.state.jobs.filter { it.fleet_id == 1 && it.job_date.take(10) in Dates.day(-7)..Dates.day(0) }
        assertEquals(expected.size, count(jobsRv))
        row(jobsRv, 0).performClick()
        // The tapped row's job id, with the label removed, must match the id passed to JobStatus.
        assertEquals(text(row(jobsRv, 0), R.id.tvTruckJobID).removePrefix("Job Id: "), jobStatus(jobs).intent.getStringExtra("jobId"))
        // A server error page is no message to show.
        serveErrorPage()
        // A new date reruns the query against the error page, and no Snackbar may appear.
        pickDate(jobs.findViewById(R.id.truck_from_date_button), -3)
        assertNull(snackbar(jobs))
    }

    @Test
    fun attendanceCountsAvailableDriversTodayAndOnAPickedDate() {
        // Uses yesterday, or tomorrow on the 1st, so the day stays inside the month the calendar
        // shows: on the 1st this gives +1, the 2nd.
        val day = if (Calendar.getInstance()[Calendar.DAY_OF_MONTH] > 1) -1 else 1
        // Moves user 3's accepted leave onto that day, so one of the two drivers is away then.
        server.state.leaves.first { it.user_id == 3 && it.status == "1" }.leave_for = Dates.day(day)
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_attendance)
        val title = main.v<TextView>(R.id.fragment_attendance_contractor_title_TV)
        waitFor("today's count") { title.text.startsWith("Available") }
        assertEquals("Available 2 out of 2", title.text.toString())

        val calendar = main.v<ViewGroup>(R.id.fragment_attendance_contractor_CL)
        // Drops any leading zero, for example "05" becomes "5", to match the calendar cell's text.
        val dayOfMonth = Dates.day(day).takeLast(2).toInt().toString()
        // Flattens the calendar's view tree into its TextViews so that the day cell can be found
        // by text.
        fun cells(v: View): List<TextView> = if (v is ViewGroup) (0 until v.childCount).flatMap { cells(v.getChildAt(it)) }
            else listOfNotNull(v as? TextView)
        cells(calendar.getChildAt(1)).first { it.text.toString() == dayOfMonth }.performClick()
        settle()
        // On the picked date one driver is on leave, so one of two is available and only Dan is
        // listed.
        assertEquals("Available 1 out of 2", title.text.toString())
        val list = main.v<ListView>(R.id.fragment_attendance_contractor_drivers_LV)
        assertEquals("Dan Driver", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.fragment_contractor_driver_list_item_name_TV).text.toString())
    }

    @Test
    fun leaveRequestsListsTheMonthFiltersByNameAndAcceptsOrRejects() {
        val month = Dates.day(0).take(7)
        // Every leave is moved into the current month by keeping its characters after the seventh,
        // and set to pending ("0").
        server.state.leaves.forEach { it.leave_for = month + it.leave_for.drop(7); it.status = "0" }
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_leave_requests)
        val list = main.v<ListView>(R.id.fragment_leave_request_list_LV)
        waitFor("the requests") { list.adapter.count > 0 }
        assertEquals(3, list.adapter.count)
        fun rowOf(i: Int) = list.adapter.getView(i, null, list)

        // Two letters leave all three requests listed; three letters narrow the list to Eva's two.
        main.v<EditText>(R.id.leave_request_search_et).setText("Ev")
        assertEquals(3, list.adapter.count)
        main.v<EditText>(R.id.leave_request_search_et).setText("Eva")
        assertEquals(2, list.adapter.count)
        assertTrue((0 until 2).all { text(rowOf(it), R.id.fragment_leave_request_list_item_name_TV) == "Eva Wheeler" })
        rowOf(0).findViewById<View>(R.id.fragment_leave_request_list_item_accept_B).performClick()
        settle()
        rowOf(1).findViewById<View>(R.id.fragment_leave_request_list_item_reject_B).performClick()
        settle()
        // Eva's leaves sorted by date must be accepted ("1") then rejected ("2"), matching the
        // order of the first and second rows.
        val eva = server.state.leaves.filter { it.user_id == 3 }.sortedBy { it.leave_for }
        assertEquals(listOf("1", "2"), eva.map { it.status })
        assertEquals(listOf("ACCEPTED", "REJECTED"), (0 until 2).map { text(rowOf(it), R.id.fragment_leave_request_list_item_result_TV) })
        // An answered row hides its accept button.
        assertEquals(View.INVISIBLE, rowOf(0).findViewById<View>(R.id.fragment_leave_request_list_item_accept_B).visibility)
        main.v<EditText>(R.id.leave_request_search_et).setText("")
        assertEquals(3, list.adapter.count)
        // The screen left before the answer's reply: the answer is kept.
        holdingReplies {
            (0 until 3).map { rowOf(it).findViewById<View>(R.id.fragment_leave_request_list_item_accept_B) }.first { it.visibility == View.VISIBLE }.performClick()
            open(main, R.id.menu_contractor_dashboard)
        }
        settle()
        assertTrue(server.state.leaves.none { it.status == "0" })
    }

    @Test
    fun expensesListTheContractorsAndAddOne() {
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_expenses)
        assertEquals("Expenses", title(main))
        val rv = main.v<RecyclerView>(R.id.fragment_expense_list_RV)
        waitFor("expenses") { count(rv) == 3 }

        shadowOf(main).clickMenuItem(R.id.action_add_expense)
        // Expense title position 2 is stored as title_id 2, and the typed "AUD12.50" reaches the
        // server as "12.50" under user 1.
        main.v<Spinner>(R.id.add_expense_title_TV).setSelection(2)
        setText(main, R.id.add_expense_description_et, "Tolls M5")
        setText(main, R.id.add_expense_value_et, "AUD12.50")
        main.v<View>(R.id.add_expense_save_b).performClick()
        settle()
        waitFor("the new expense") { count(rv) == 4 }
        val added = server.state.expenses.last()
        assertEquals(listOf(1, 2, "12.50", "Tolls M5"), listOf(added.user_id, added.title_id, added.value, added.description))
    }

    @Test
    fun reportsShowThePickedDriversFigures() {
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_reports)
        val spinner = main.v<Spinner>(R.id.report_select_driver_spinner)
        waitFor("the drivers") { spinner.count == 2 }
        // Position 1 is expected to be Eva, driver 3. Her earnings are rounded through Float to
        // compare with the screen's whole number.
        choose(spinner, 1)
        fun figures() = listOf(R.id.report_jobs_completed, R.id.report_expenses, R.id.report_earnings)
            .map { main.v<TextView>(it).text.toString() }
        val eva = server.state.jobs.filter { it.driver_id == 3 && it.step == 10 }
        val earned = eva.sumOf { CrmApi.invoiceTotal(it) }.toFloat().roundToInt().toString()
        assertEquals(listOf("${eva.size}", "12", earned), figures())
        // The today filter leaves no completed jobs, expenses or earnings.
        main.v<View>(R.id.report_today_button).performClick()
        settle()
        assertEquals(listOf("0", "0", "0"), figures())
    }

    private fun push(jobId: String) {
        val message = RemoteMessage(Bundle().apply {
            // gcm.n.e set to "1" makes this a notification message; its title carries the job id
            // the app looks up.
            putString("gcm.n.e", "1"); putString("gcm.n.title", jobId); putString("gcm.n.body", "A driver answered")
        })
        // The service is created and called directly, as Firebase would call it on a push.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(message)
    }

    @Test
    fun contractorListsStayUpWithNoConnectionAnErrorPageOrWhenLeftBeforeTheReply() {
        val main = contractor()
        val lists = listOf(R.id.menu_contractor_my_trucks, R.id.menu_contractor_my_drivers, R.id.menu_contractor_attendance,
            R.id.menu_contractor_leave_requests, R.id.menu_contractor_reports, R.id.menu_contractor_todayJob, R.id.menu_contractor_searchJob,
            R.id.menu_contractor_dashboard)
        // Every screen is first opened with no server, then against the error page, each time
        // waiting for its dialog to clear.
        goOffline()
        lists.forEach { openDrawerItem(main, it) }
        serveErrorPage()
        lists.forEach { openDrawerItem(main, it) }
        goOnline()
        // Each screen left before its reply, then again with the session ended on the server.
        repeat(2) {
            holdingReplies { (listOf(R.id.menu_contractor_dashboard) + lists).forEach { open(main, it) } }
            settle()
            server.state.users.first { it.email == CONTRACTOR }.tokens.clear()
        }
        assertTrue(title(main).endsWith("Dashboard"))
    }

    @Test
    fun jobAlertPushOpensTheDriversAnswersAndViewJob() {
        val main = contractor()
        push("103")
        // Handling the push creates the "mate4trade" notification channel.
        assertNotNull((main.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).getNotificationChannel("mate4trade"))
        val alert = follow(main, JobAlertNotifications::class.java)
        assertText("Job Id: 103", alert.findViewById(R.id.tvJobNo))
        val rv = alert.findViewById<RecyclerView>(R.id.rvAlertJob)
        // Job 103 has a single driver answer, shown as accepted.
        assertEquals(1, count(rv))
        assertEquals("Driver Name: Eva Wheeler", text(row(rv, 0), R.id.tvDriverName))
        assertEquals("Accepted", text(row(rv, 0), R.id.tvJobStatusResult))
        alert.findViewById<View>(R.id.btnJobDetail).performClick()
        assertEquals("103", jobStatus(alert).intent.getStringExtra("jobId"))

        // Turned, a push opens one alert for each screen that is up: the first one and the turned one.
        holdingReplies { Robolectric.buildActivity(MainActivity::class.java, main.intent).setup().recreate() }
        val started = shadowOf(main.application)
        // Drains every start recorded so far, so that only the next push's starts are counted.
        while (started.nextStartedActivity != null) continue
        push("103")
        settle()
        pause()
        // generateSequence stops at the first null, so this counts only the starts that follow the
        // push.
        assertEquals(2, generateSequence { started.nextStartedActivity }.count { it.component?.className == JobAlertNotifications::class.java.name })
    }

    @Test
    fun driversAcceptanceInMyNotificationsOpensItsJobStatus() {
        server.state.users.first { it.email == DRIVER }.tokens.add("driver-token")
        // The driver accepts job 106 with a raw form-encoded POST under the driver's token, as the
        // driver app would; the server must answer 200.
        val answer = URL("${server.baseUrl}/api/updateJobRequest").openConnection() as HttpURLConnection
        answer.requestMethod = "POST"; answer.doOutput = true
        answer.setRequestProperty("Authorization", "Bearer driver-token")
        answer.outputStream.use { it.write("job_id=106&request_status=1".toByteArray()) }
        assertEquals(200, answer.responseCode)
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_notifications)
        val rv = main.v<RecyclerView>(R.id.fragment_list_RV)
        waitFor("the notifications") { count(rv) > 0 }
        // Row 0 is expected to be that acceptance, and tapping it opens job 106's status.
        row(rv, 0).performClick()
        assertEquals("106", jobStatus(main).intent.getStringExtra("jobId"))
    }

    @Test
    fun chatShowsSentAndAdminMessages() {
        val main = contractor()
        // A user without a profile picture.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putString("profile_pic", "").apply()
        openDrawerItem(main, R.id.menu_chat)
        val rv = main.v<RecyclerView>(R.id.chat_rv)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The chat may already hold messages, so counts are taken relative to this.
        val before = count(rv)
        setText(main, R.id.chat_text_et, "Truck 2 needs a service")
        main.v<View>(R.id.chat_send_button).performClick()
        waitFor("the sent message") { count(rv) == before + 1 }
        assertEquals("Truck 2 needs a service", text(row(rv, before), R.id.chat_message_sender_tv))

        // An admin message written to support_db/1 must reach the chat through the database
        // listener as a received message.
        FirebaseDatabase.getInstance().getReference("support_db/1").push()
            .setValue(Message("", "2026-01-01 10:00:00", "admin", "Administrator", "", "", "Booked for Monday", "", "admin", "1", "0"))
        waitFor("the admin's message") { count(rv) == before + 2 }
        assertEquals("Booked for Monday", text(row(rv, before + 1), R.id.chat_message_receiver_tv))
        // Its view made again, as on coming back to it, the chat shows each message once.
        val chat = main.supportFragmentManager.findFragmentById(R.id.activity_main_content_fv)!!
        // Detach and attach destroy and rebuild the fragment's view without creating a new
        // fragment.
        main.supportFragmentManager.beginTransaction().detach(chat).commitNow()
        main.supportFragmentManager.beginTransaction().attach(chat).commitNow()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(before + 2, count(main.v(R.id.chat_rv)))
    }

    @Test
    fun profileReportsAndPasswordStayUpWithNoConnectionOrWhenLeftBeforeTheReply() {
        val main = contractor()
        // Submits a password change without waiting for its reply.
        fun changePassword() {
            open(main, R.id.menu_change_password)
            listOf(R.id.change_password_current_et to PASSWORD, R.id.change_password_password_et to "newpass1",
                R.id.change_password_confirm_password_et to "newpass1").forEach { setText(main, it.first, it.second) }
            main.v<View>(R.id.change_password_b).performClick()
        }
        goOffline()
        openDrawerItem(main, R.id.menu_contractor_profile)
        openDrawerItem(main, R.id.menu_contractor_reports)
        changePassword()
        settle()
        goOnline()
        openDrawerItem(main, R.id.menu_contractor_reports)
        // With replies held, a report filter, the profile, the notifications, a password change
        // and the dashboard are each left before any answer arrives.
        holdingReplies {
            main.v<View>(R.id.report_today_button).performClick()
            open(main, R.id.menu_contractor_profile)
            open(main, R.id.menu_contractor_notifications)
            changePassword()
            open(main, R.id.menu_contractor_dashboard)
        }
        settle()
        // With the session ended on the server.
        server.state.users.first { it.email == CONTRACTOR }.tokens.clear()
        holdingReplies { listOf(R.id.menu_contractor_profile, R.id.menu_contractor_notifications, R.id.menu_contractor_dashboard).forEach { open(main, it) } }
        settle()
        assertTrue(title(main).endsWith("Dashboard"))
    }

    // ---- rules and error paths ----

    @Test
    fun addingADriverWithATakenEmailShowsTheServersMessage() {
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_my_drivers)
        shadowOf(main).clickMenuItem(R.id.action_add_driver)
        setText(main, R.id.add_driver_first_name_et, "Dan")
        setText(main, R.id.add_driver_last_name_et, "Again")
        setText(main, R.id.add_driver_email_et, DRIVER)
        // Uses the existing driver's email, so the server refuses it.
        main.v<View>(R.id.add_driver_save_b).performClick()
        settle()
        assertEquals("The email has already been taken.", snackbarOnce(main))
        // The form stays open and no user is added.
        assertEquals(View.VISIBLE, main.v<View>(R.id.fragment_driver_list_add_driver_layout).visibility)
        assertEquals(3, server.state.users.size)
    }

    @Test
    fun todaysJobWithNoJobTodayShowsNoJobFound() {
        // Moves every job to yesterday while keeping whatever follows the first 10 characters of
        // job_date.
        server.state.jobs.forEach { it.job_date = Dates.day(-1) + it.job_date.drop(10) }
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_todayJob)
        assertEquals(0, count(main.v(R.id.fragment_list_RV)))
        // With no job today, the list is empty and the shared empty-text view shows this message.
        assertText("No Job Found.", main.v(R.id.drivers_empty_tv))
        assertEquals(View.VISIBLE, main.v<View>(R.id.drivers_empty_tv).visibility)
    }

    @Test
    fun jobAlertForADeclinedJobHidesViewJobAndUnknownPushOpensNothing() {
        val main = contractor()
        push("107")
        val alert = follow(main, JobAlertNotifications::class.java)
        assertEquals("Rejected", text(row(alert.findViewById(R.id.rvAlertJob), 0), R.id.tvJobStatusResult))
        // Job 107's only answer is a rejection, so the view-job button is hidden.
        assertEquals(View.GONE, alert.findViewById<View>(R.id.btnJobDetail).visibility)

        push("999")
        settle()
        // A push for an unknown job id starts no screen.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun addTruckRefusesATakenRegistration() {
        val main = contractor()
        openDrawerItem(main, R.id.menu_contractor_my_trucks)
        shadowOf(main).clickMenuItem(R.id.action_add_truck)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // ABC123 is an existing registration; the dates are typed directly instead of being
        // picked.
        listOf(R.id.add_truck_make_ET to "HINO", R.id.add_truck_registration_number_ET to "ABC123",
            R.id.add_truck_engine_number_ET to "E", R.id.add_truck_vin_number_ET to "V", R.id.add_truck_carrying_capacity_ET to "5",
            R.id.add_truck_state_of_registration_ET to "VIC", R.id.add_truck_registration_expiry_date_ET to Dates.day(9),
            R.id.add_truck_insurance_expiry_ET to Dates.day(9)).forEach { setText(main, it.first, it.second) }
        main.v<Spinner>(R.id.add_truck_transmission_ET).setSelection(2)
        main.v<Spinner>(R.id.add_truck_model_S).setSelection(1)
        // A cancelled photo is no image to send.
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        main.v<View>(R.id.add_truck_upload_insurance_b).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        waitFor("the camera") { shadowOf(main).peekNextStartedActivityForResult()?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // A cancelled capture must leave imagePath null, so no image is attached to the save.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, android.app.Activity.RESULT_CANCELED, null)
        assertNull((main.supportFragmentManager.findFragmentById(R.id.activity_main_content_fv) as AddTruckFragment).imagePath)
        // A lone dot is refused as the carrying capacity before anything is sent.
        setText(main, R.id.add_truck_carrying_capacity_ET, ".")
        main.v<View>(R.id.add_truck_save_b).performClick()
        assertEquals("Please enter a valid carrying capacity", snackbarOnce(main))
        setText(main, R.id.add_truck_carrying_capacity_ET, "5")
        main.v<View>(R.id.add_truck_save_b).performClick()
        settle()
        assertEquals("The registration number has already been taken.", snackbarOnce(main))
        // The taken registration is refused by the server and the truck count stays at 3.
        assertEquals(3, server.state.trucks.size)
        // The form left before the reply: the truck is kept.
        setText(main, R.id.add_truck_registration_number_ET, "NEW002")
        // Saved with a fresh registration, then left before the reply; the server still adds the
        // truck, making 4.
        holdingReplies {
            main.v<View>(R.id.add_truck_save_b).performClick()
            main.onBackPressed()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        settle()
        assertEquals(4, server.state.trucks.size)
    }
}
