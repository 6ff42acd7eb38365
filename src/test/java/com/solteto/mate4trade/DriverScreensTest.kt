/*
 * Exercises the driver's screens in MainActivity under Robolectric: the attendance calendar and
 * leave requests, expenses, job history, training, bank receipt upload, reports, push
 * notifications and the polling service. Each test signs in as DRIVER, opens a screen from the
 * drawer, then compares what the screen shows with the records in server.state, which also supply
 * the expected values. Private helpers play the system's part: a ContentProvider returns a picked
 * file's path, captured photos are written where the app's output Uri points, and date dialogs,
 * calendar days and list rows are driven as a user would. Snackbars are removed once read so the
 * next one can be seen.
 */
package com.solteto.mate4trade

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Spinner
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.messaging.RemoteMessage
import com.solteto.mate4trade.activities.CommonWebViewActivity
import com.solteto.mate4trade.activities.MainActivity
import com.solteto.mate4trade.services.MyFirebaseMessagingService
import com.solteto.mate4trade.services.PollingService
import jp.co.recruit_mp.android.lightcalendarview.LightCalendarView
import jp.co.recruit_mp.android.lightcalendarview.MonthView
import jp.co.recruit_mp.android.lightcalendarview.accent.DotAccent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

class DriverScreensTest : AppTest() {

    /** The device's media store as the gallery leaves it: the picked image's file path. */
    private class Gallery(val path: String) : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query, whatever the Uri or projection, returns one row with a single DATA column
         * holding path, so the app's lookup of the picked image always finds that file.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(path)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A calendar moved by offset whole days from now, for example -1 for yesterday; month and year
     * boundaries roll over as Calendar handles them.
     */
    private fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DATE, offset) }
    /**
     * US locale keeps digits and separators independent of the default locale; this is the form
     * the tests compare with the server's leave_for and created_at values.
     */
    private fun ymd(c: Calendar) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)

    /** The list's row [i], laid out as on screen. */
    private fun row(list: RecyclerView, i: Int): View {
        // Runs pending posts so adapter changes reach the RecyclerView before it is laid out.
        shadowOf(Looper.getMainLooper()).idle()
        // The list is measured explicitly at 1080 pixels wide and at most 4000 high, then laid
        // out, so its rows are bound and findViewHolderForAdapterPosition can return them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Zero while the list has no adapter yet.
     */
    private fun count(list: RecyclerView) = list.adapter?.itemCount ?: 0

    /** Waits for [main]'s Snackbar with [text] and removes it, so the next one can be read. */
    private fun expectSnackbar(main: Activity, text: String) {
        // Polls until this exact text shows; an older snackbar with other text keeps it waiting
        // until the ten-second deadline.
        waitFor("snackbar '$text'") { snackbar(main) == text }
        main.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_text).let {
            (it.parent.parent as ViewGroup).removeView(it.parent as View)
        }
    }

    /** Picks a date in the date dialog the tap opened, as a user would. */
    private fun pickDate(c: Calendar) {
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar months are zero-based, as DatePickerDialog expects, so the values pass straight
        // through.
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        // The positive button runs the dialog's date-set handler, and settle waits for any request
        // that starts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** Chooses item [which] of the "Select Action" dialog, the permission granted (Dexter then asks nothing). */
    private fun choosePicture(which: Int, permission: String) {
        shadowOf(app).grantPermissions(permission)
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        // performItemClick is given the item's view, built from the list's adapter for position
        // which.
        list.performItemClick(list.adapter.getView(which, null, list), which, 0)
    }

    /** The activity started for a result with [action], skipping earlier starts. */
    private fun startedForResult(main: Activity, action: String): ShadowActivity.IntentForResult {
        // Drains started-for-result intents in order, dropping those with other actions, until one
        // matches; the dropped ones are gone from the queue afterwards.
        var found: ShadowActivity.IntentForResult? = null
        waitFor(action) {
            while (found == null) {
                val next = shadowOf(main).nextStartedActivityForResult ?: break
                if (next.intent.action == action) found = next
            }
            found != null
        }
        return found!!
    }

    /** Returns an image picked in the gallery, as the gallery and media store would. */
    private fun returnGalleryPick(main: MainActivity): File {
        // Real PNG bytes rather than arbitrary bytes, written in the cache folder.
        val file = File(app.cacheDir, "picked.png").apply { writeBytes(png()) }
        val uri = Uri.parse("content://media/external/images/media/7")
        // Registers Gallery under the media store authority, so the app's query on the returned
        // content Uri yields the file path.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Gallery(file.absolutePath))
        val pick = startedForResult(main, Intent.ACTION_PICK)
        // The result's data is the content Uri, as a gallery returns it.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        return file
    }

    private fun png(): ByteArray = java.io.ByteArrayOutputStream().also {
        // A 20 by 20 ARGB bitmap compressed as PNG at quality 100.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Reads DotAccent's private color field by reflection, since the dot's colour is what the
     * calendar tests compare.
     */
    private fun colour(accent: Any) = DotAccent::class.java.getDeclaredField("color").apply { isAccessible = true }.getInt(accent)

    /**
     * Child index 1 of the calendar view is taken as the month currently shown.
     */
    private fun monthView(main: MainActivity) = main.findViewById<LightCalendarView>(R.id.fragment_attendance_driver_CL).getChildAt(1) as MonthView

    /** Shows [c]'s month as a swipe would and taps its day. */
    private fun tapDay(main: MainActivity, c: Calendar) {
        // Shows the month containing c before searching for its day, then waits for the screen to
        // settle.
        main.findViewById<LightCalendarView>(R.id.fragment_attendance_driver_CL).setMonthCurrent(c.time)
        settle()
        val weeks = monthView(main)
        // Flattens the weeks into their day cells and taps the first, in week order, whose text
        // equals c's day of month.
        val day = (0 until weeks.childCount).flatMap { w -> (weeks.getChildAt(w) as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) as TextView } } }
            .first { it.text.toString() == "${c.get(Calendar.DAY_OF_MONTH)}" }
        day.performClick()
    }

    /** The dots of the shown month, by colour. */
    private fun dots(main: MainActivity) = monthView(main).accents.values.flatten().map { colour(it) }.sorted()

    @Test
    fun attendanceMarksLeavesAndRequestsLeaveWithinAMonth() {
        // The first seeded leave of user 2 picks a month that already has leave marks.
        val leave = server.state.leaves.first { it.user_id == 2 }
        val main = signIn(DRIVER)
        openDrawerItem(main, R.id.menu_driver_attendance)
        val target = day(5)
        // Moves to that leave's month; this parse uses the default locale, while ymd uses US.
        tapDay(main, Calendar.getInstance().apply { time = SimpleDateFormat("yyyy-MM-dd").parse(leave.leave_for) })
        val month = leave.leave_for.take(7)
        // Maps each leave status to the dot colour the calendar is expected to draw.
        val colours = mapOf("0" to Color.GRAY, "1" to Color.YELLOW, "2" to Color.RED)
        // Every user-2 leave in that month turned into its colour and sorted, compared with the
        // dots, which are sorted too.
        assertEquals(server.state.leaves.filter { it.user_id == 2 && it.leave_for.startsWith(month) }.map { colours[it.status] }.sortedBy { it }, dots(main))
        // At least one of those leaves has status "0", drawn grey.
        assertTrue(dots(main).contains(Color.GRAY))

        // Five days ahead is inside the allowed window, so tapping it opens the request popup.
        tapDay(main, target)
        val popup = main.findViewById<View>(R.id.fragment_attendance_driver_leave_request_FL)
        assertEquals(View.VISIBLE, popup.visibility)
        assertText(SimpleDateFormat("MMM dd, yyyy").format(target.time), main.findViewById(R.id.add_leave_request_date_tv))
        main.findViewById<TextInputEditText>(R.id.add_leave_request_reason_et).setText("Dentist")
        main.findViewById<View>(R.id.add_leave_request_save_b).performClick()
        // The confirmation names the date in ymd form.
        expectSnackbar(main, "Leave requested for ${ymd(target)}")
        settle()
        assertTrue(server.state.leaves.any { it.user_id == 2 && it.leave_for == ymd(target) && it.status == "0" && it.reason == "Dentist" })
        assertFalse(popup.visibility == View.VISIBLE)
        // The month now holds one accent entry per user-2 leave in the target's month, the new one
        // included.
        assertEquals(server.state.leaves.count { it.user_id == 2 && it.leave_for.startsWith(ymd(target).take(7)) }, monthView(main).accents.size)

        // The last day of the month two ahead always falls past the one-month limit.
        val far = Calendar.getInstance().apply { add(Calendar.MONTH, 2); set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)) }
        tapDay(main, far)
        val limit = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }
        // The toast gives the limit as today's day of month with the short name of next month; for
        // example, today being the 10th gives 10 followed by next month's name.
        assertEquals("Leaves are only allowed till ${limit.get(Calendar.DAY_OF_MONTH)} - ${SimpleDateFormat("MMM").format(limit.time)}", lastToast())
        assertFalse(popup.visibility == View.VISIBLE)
    }

    @Test
    fun attendanceOpensNoFormForPastOrAlreadyLoggedDays() {
        val leave = server.state.leaves.first { it.user_id == 2 }
        val main = signIn(DRIVER)
        openDrawerItem(main, R.id.menu_driver_attendance)
        val popup = main.findViewById<View>(R.id.fragment_attendance_driver_leave_request_FL)
        // Records the toast count so the taps below can be shown to add none.
        val toasts = ShadowToast.shownToastCount()
        // Yesterday is in the past and opens nothing.
        tapDay(main, day(-1))
        assertFalse(popup.visibility == View.VISIBLE)
        // A day that already has a leave opens nothing either, and neither tap shows a toast.
        tapDay(main, Calendar.getInstance().apply { time = SimpleDateFormat("yyyy-MM-dd").parse(leave.leave_for) })
        assertFalse(popup.visibility == View.VISIBLE)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun expenseValueKeepsTheCurrencyPrefixAndTwoDecimalsAndNeedsADescription() {
        val main = signIn(DRIVER)
        openDrawerItem(main, R.id.menu_driver_expenses)
        shadowOf(main).clickMenuItem(R.id.action_add_expense)
        // The prefix comes from the saved currency, or AUD when none is stored.
        val currency = PreferenceManager.getDefaultSharedPreferences(main).getString("currency", "AUD")!!
        val value = main.findViewById<TextInputEditText>(R.id.add_expense_value_et)
        value.setText("12")
        // Text that lacks the prefix is replaced by the bare prefix.
        assertEquals(currency, value.text.toString())
        value.setText(currency + "12.345")
        // A third decimal is cut, not rounded: 12.345 becomes 12.34.
        assertEquals(currency + "12.34", value.text.toString())
        value.setText(currency + "1.2.")
        // A second decimal point is refused, so 1.2. goes back to 1.2.
        assertEquals(currency + "1.2", value.text.toString())

        val before = server.state.expenses.size
        main.findViewById<View>(R.id.add_expense_save_b).performClick()
        val description = main.findViewById<TextInputEditText>(R.id.add_expense_description_et)
        // Saving with an empty description puts an error beginning with this phrase on its layout.
        assertTrue((description.parent.parent as com.google.android.material.textfield.TextInputLayout).error.toString().startsWith("Please enter your "))
        settle()
        // No expense reached the server.
        assertEquals(before, server.state.expenses.size)
    }

    @Test
    fun expensesListFilterAddAndDetails() {
        val main = signIn(DRIVER)
        openDrawerItem(main, R.id.menu_driver_expenses)
        val list = main.findViewById<RecyclerView>(R.id.fragment_expense_list_RV)
        val mine = server.state.expenses.filter { it.user_id == 2 }
        // The unfiltered list equals all of user 2's expenses.
        waitFor("the expenses") { count(list) == mine.size }

        val titles = main.findViewById<Spinner>(R.id.expense_list_title_spinner)
        // Finds the Fuel title by name; the filtered count is then compared with user 2's expenses
        // of title_id 1.
        val fuel = (0 until titles.adapter.count).first { titles.adapter.getItem(it).toString() == "Fuel" }
        titles.setSelection(fuel)
        settle()
        waitFor("the title filter") { count(list) == mine.count { it.title_id == 1 } }

        main.findViewById<View>(R.id.expense_list_clear_button).performClick()
        settle()
        waitFor("the cleared list") { count(list) == mine.size }
        main.findViewById<View>(R.id.expense_from_date_button).performClick()
        pickDate(day(-1))
        main.findViewById<View>(R.id.expense_to_date_button).performClick()
        pickDate(day(-1))
        // From and to both yesterday keep only expenses whose created_at starts with yesterday's
        // date.
        waitFor("the date filter") { count(list) == mine.count { it.created_at.startsWith(ymd(day(-1))) } }
        assertText(ymd(day(-1)), main.findViewById(R.id.expense_from_date_button))
        main.findViewById<View>(R.id.expense_list_clear_button).performClick()
        settle()
        waitFor("the cleared list") { count(list) == mine.size }
        // Clearing also restores the button's placeholder label.
        assertText("From Date", main.findViewById(R.id.expense_from_date_button))

        shadowOf(main).clickMenuItem(R.id.action_add_expense)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fragment_expense_list_add_expense_layout).visibility)
        val currency = PreferenceManager.getDefaultSharedPreferences(main).getString("currency", "AUD")!!
        val value = main.findViewById<TextInputEditText>(R.id.add_expense_value_et)
        // The new form opens with the bare currency prefix in the value field.
        assertEquals(currency, value.text.toString())
        main.findViewById<TextInputEditText>(R.id.add_expense_description_et).setText("Car wash")
        value.setText(currency + "42.5")
        main.findViewById<View>(R.id.add_expense_save_b).performClick()
        // Description and value are filled, so the missing title is what gets refused.
        expectSnackbar(main, "Please select a title to continue.")

        val addTitle = main.findViewById<Spinner>(R.id.add_expense_title_TV)
        addTitle.setSelection((0 until addTitle.adapter.count).first { addTitle.adapter.getItem(it).toString() == "Maintenance" })
        main.findViewById<View>(R.id.add_expense_upload_image_b).performClick()
        choosePicture(0, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Item 0 of the picture dialog takes the gallery route, answered by returnGalleryPick.
        returnGalleryPick(main)
        main.findViewById<View>(R.id.add_expense_save_b).performClick()
        expectSnackbar(main, "Expense added")
        settle()
        val added = server.state.expenses.last()
        // The value 42.5 is stored with two decimals.
        assertEquals("42.50", added.value)
        // The title chosen by name must arrive as id 5.
        assertEquals(5, added.title_id)
        assertTrue(added.image.isNotEmpty())
        waitFor("the new expense") { count(list) == mine.size + 1 }

        // Row 0 is expected to be the new expense, as the details below show.
        row(list, 0).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fragment_expense_list_detail_layout).visibility)
        assertText("Maintenance", main.findViewById(R.id.fragment_expense_list_detail_title_TV))
        assertText("Car wash", main.findViewById(R.id.fragment_expense_list_detail_description_TV))
        assertText("42.50", main.findViewById(R.id.fragment_expense_list_detail_value_TV))
        assertText(currency, main.findViewById(R.id.fragment_expense_list_detail_currency_TV))
    }

    @Test
    fun jobHistoryListsTheDriversPastJobs() {
        val main = signIn(DRIVER)
        openDrawerItem(main, R.id.menu_driver_job_history)
        val list = main.findViewById<RecyclerView>(R.id.fragment_job_list_RV)
        // Expected history: the user's jobs at step 10, newest job_date first, matching the list's
        // order.
        val done = server.state.jobs.filter { it.driver_id == 2 && it.step == 10 }.sortedByDescending { it.job_date }
        assertTrue(done.isNotEmpty())
        waitFor("the history") { count(list) == done.size }
        // The first row shows the newest job's id and, below, its first pick-up address.
        assertText("Job Id: ${done[0].id}", row(list, 0).findViewById(R.id.job_list_item_id_TV))
        assertText(done[0].addresses[0].pick_up, row(list, 0).findViewById(R.id.job_list_item_sublocation_tv))
    }

    @Test
    fun trainingListsMaterialsAndOpensTheTappedPage() {
        val main = signIn(DRIVER)
        openDrawerItem(main, R.id.menu_driver_training)
        val list = main.findViewById<RecyclerView>(R.id.fragment_training_list_RV)
        // The list holds every training item on the server.
        waitFor("the materials") { count(list) == server.state.trainings.size }
        row(list, 1).performClick()
        val web = follow(main, CommonWebViewActivity::class.java)
        // Tapping row 1 loads that item's web_link unchanged.
        assertEquals(server.state.trainings[1].web_link, shadowOf(web.findViewById<WebView>(R.id.common_web_view)).lastLoadedUrl)
    }

    @Test
    fun uploadBankTransactionNeedsAnImageAndUploadsATakenPicture() {
        val main = signIn(DRIVER)
        openDrawerItem(main, R.id.menu_driver_bank_receipt)
        main.findViewById<View>(R.id.transaction_upload_button).performClick()
        // Uploading with nothing selected is refused with a snackbar.
        expectSnackbar(main, "No Image is selected to upload")

        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        // An activity with a DEFAULT-category filter for ACTION_IMAGE_CAPTURE is registered so the
        // app's camera intent resolves.
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // Item 1 of the dialog opens the camera; the photo file is written only for RESULT_OK
        // before the result is handed back.
        fun capture(result: Int) {
            main.findViewById<View>(R.id.select_transaction_receipt_button).performClick()
            choosePicture(1, Manifest.permission.CAMERA)
            val capture = startedForResult(main, MediaStore.ACTION_IMAGE_CAPTURE)
            if (result == Activity.RESULT_OK) File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(png())
            shadowOf(main).receiveResult(capture.intent, result, null)
        }
        // A cancelled photo is no receipt.
        capture(Activity.RESULT_CANCELED)
        main.findViewById<View>(R.id.transaction_upload_button).performClick()
        expectSnackbar(main, "No Image is selected to upload")
        capture(Activity.RESULT_OK)
        // A good capture shows the preview.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.transaction_preview_image).visibility)

        val before = server.state.notifications.size
        main.findViewById<View>(R.id.transaction_upload_button).performClick()
        expectSnackbar(main, "Receipt Uploaded Successfully")
        // The upload adds exactly one notification on the server, with this title.
        assertEquals("Receipt uploaded", server.state.notifications.drop(before).single().title)
        main.findViewById<View>(R.id.transaction_upload_button).performClick()
        // The selection is cleared after a successful upload, so a second tap is refused.
        expectSnackbar(main, "No Image is selected to upload")
    }

    @Test
    fun driverScreensStayUpWithNoConnectionAnErrorPageOrWhenLeftBeforeTheReply() {
        val main = signIn(DRIVER)
        // Each screen is opened in each failure mode, and every open must settle with no progress
        // dialog left showing.
        val screens = listOf(R.id.menu_driver_attendance, R.id.menu_driver_expenses, R.id.menu_driver_job_history,
            R.id.menu_driver_training, R.id.menu_driver_dashboard)
        goOffline()
        screens.forEach { openDrawerItem(main, it) }
        // The same screens against a server that answers with status 500 and an HTML page.
        serveErrorPage()
        screens.forEach { openDrawerItem(main, it) }
        goOnline()
        openDrawerItem(main, R.id.menu_driver_attendance)
        tapDay(main, day(5))
        // Replies are held while the leave is saved and the driver moves to two other screens, so
        // the save reply arrives after its screen is gone.
        holdingReplies {
            main.findViewById<TextInputEditText>(R.id.add_leave_request_reason_et).setText("Dentist")
            main.findViewById<View>(R.id.add_leave_request_save_b).performClick()
            main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.menu_driver_training, 0)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.menu_driver_dashboard, 0)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        settle()
        // The leave still reached the server.
        assertTrue(server.state.leaves.any { it.user_id == 2 && it.leave_for == ymd(day(5)) })
    }

    @Test
    fun reportsShowTheDriversOwnFiguresForEachPeriod() {
        val main = signIn(DRIVER)
        openDrawerItem(main, R.id.menu_driver_reports)
        val jobs = main.findViewById<TextView>(R.id.report_jobs_completed)
        val expenses = main.findViewById<TextView>(R.id.report_expenses)
        val done = server.state.jobs.filter { it.driver_id == 2 && it.step == 10 }
        val mine = server.state.expenses.filter { it.user_id == 2 }
        fun expect(from: String?, to: String) {
            settle()
            // Only the first ten characters, the date part, are compared; a null from means no
            // lower bound.
            fun inside(d: String) = (from == null || d.take(10) >= from) && d.take(10) <= to
            assertText("${done.count { inside(it.job_date) }}", jobs)
            // The expense figure is the sum of values rounded to the nearest whole number.
            assertText("${Math.round(mine.filter { inside(it.created_at) }.sumOf { it.value.toDouble() })}", expenses)
        }
        waitFor("the figures") { jobs.text.isNotEmpty() }
        // No period at first: "9999" as upper bound sorts after every date string.
        expect(null, "9999")
        main.findViewById<View>(R.id.report_today_button).performClick()
        expect(ymd(day(0)), ymd(day(0)))
        main.findViewById<View>(R.id.report_last_week_button).performClick()
        // Last week's lower bound is the day before seven days ago, kept within that month: if
        // seven days ago is the 10th the bound is the 9th, and if it is the 1st it stays the 1st.
        expect(ymd(day(-7)).let { it.take(8) + "%02d".format(maxOf(1, it.takeLast(2).toInt() - 1)) }, ymd(day(0)))
        main.findViewById<View>(R.id.report_last_month_button).performClick()
        // The same rule one month back: the day before that date, never below the 1st of its
        // month.
        expect(ymd(Calendar.getInstance().apply { add(Calendar.MONTH, -1) }).let { it.take(8) + "%02d".format(maxOf(1, it.takeLast(2).toInt() - 1)) }, ymd(day(0)))

        // The toggle shows the custom range buttons.
        main.findViewById<View>(R.id.report_dates_toggle_button).performClick()
        main.findViewById<View>(R.id.report_from_date_button).performClick()
        pickDate(day(-2))
        main.findViewById<View>(R.id.report_to_date_button).performClick()
        pickDate(day(-2))
        expect(ymd(day(-2)), ymd(day(-2)))
        // The chosen date is written on the button.
        assertText(ymd(day(-2)), main.findViewById(R.id.report_to_date_button))
    }

    /**
     * Builds a RemoteMessage from a bundle carrying a title and a body made from it.
     */
    private fun push(title: String) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1"); putString("gcm.n.title", title); putString("gcm.n.body", "Body of $title")
    })

    @Test
    fun pushForADriverOpensMyNotificationsAndRefreshesTheBadge() {
        val main = signIn(DRIVER)
        // A matching server notification is added so the badge count after the push includes it.
        server.state.notify(2, "Job 106 reminder", "Please answer job 106.")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // The service is called directly with the message.
        service.onMessageReceived(push("Job 106 reminder"))
        val unread = server.state.notifications.count { it.user_id == 2 && it.is_read == "0" }
        waitFor("the badge") { main.notificationCountBadgeTV.text.toString() == "$unread" }

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Exactly one system notification exists after the first push.
        val posted = notifications.allNotifications.single()
        assertEquals("Job 106 reminder", shadowOf(posted).contentTitle)
        // The next push comes through a new service and does not replace this one.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(push("Job 107 reminder"))
        assertEquals(2, notifications.allNotifications.size)
        // Sending its content intent starts MainActivity again, which must open on My
        // Notifications.
        posted.contentIntent.send()
        val opened = follow(main, MainActivity::class.java).also { settle() }
        assertEquals("My Notifications", title(opened))
    }

    @Test
    fun pollingReportsTheFirstActiveJobPausesAndResumesOnAnEmptyList() {
        val main = signIn(DRIVER)
        // Signing in as a driver starts PollingService; that same intent builds the service here.
        val started = shadowOf(main).nextStartedService
        assertEquals(PollingService::class.java.name, started.component!!.className)
        val reports = mutableListOf<Intent>()
        // Collects every local broadcast with this action.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) { reports.add(intent) }
        }, IntentFilter("PollingServiceData"))
        val polling = Robolectric.buildIntentService(PollingService::class.java, started).create()
        val service = polling.get()
        try {
            // Runs the service's intent handling once; later reports come without another call.
            polling.handleIntent()
            waitFor("the active job") { reports.isNotEmpty() }
            val job = server.state.jobs.first { it.driver_id == 2 && it.request_status == "0" }
            // The report carries the job's id and first pick-up address as string extras.
            assertEquals("${job.id}", reports[0].getStringExtra("id"))
            assertEquals(job.addresses[0].pick_up, reports[0].getStringExtra("pick_up"))
            // Finding a job clears running and records the job's id, which pauses polling.
            assertFalse(PollingService.running)
            assertEquals("${job.id}", PollingService.activeJobId)
            // Paused: the next tick asks nothing while the job waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Real time passes, since the service's timer is not driven by the looper; still no
            // second report may appear.
            Thread.sleep(5500)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, reports.size)

            // The job is handled (answered elsewhere) and polling is let go on.
            job.request_status = "1"
            PollingService.running = true
            // With no open job left, the next report carries no id, running stays true and the
            // active id is blank.
            waitFor("the empty report") { reports.size == 2 }
            assertNull(reports[1].getStringExtra("id"))
            assertTrue(PollingService.running)
            assertEquals("", PollingService.activeJobId)
        } finally {
            (PollingService::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(service) as java.util.Timer).cancel()
        }
    }
}
