/*
 * Drives the driver's side of the app end to end under Robolectric: the dashboard, polled job
 * requests, accepting or declining them, moving a job through its steps, pre-payment, invoice,
 * card terminal and feedback video. Each test sets up records in server.state, walks the screens
 * by clicking views and following the activities they start, then checks both the UI and the job
 * record the server holds. PollingService is run by hand through startPolling, which calls its
 * onHandleIntent reflectively and keeps its Timer so stopPolling can cancel it after the test.
 * acceptJob chains signIn, polling and the accept button so a test can begin at any job step.
 */
package com.solteto.mate4trade

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.SurfaceView
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.solteto.mate4trade.activities.FeedbackVideoActivity
import com.solteto.mate4trade.activities.InvoiceActivity
import com.solteto.mate4trade.activities.JobAcceptActivity
import com.solteto.mate4trade.activities.JobDetailActivity
import com.solteto.mate4trade.activities.MainActivity
import com.solteto.mate4trade.activities.PaymentActivity
import com.solteto.mate4trade.activities.PaymentOptionsActivity
import com.solteto.mate4trade.activities.PrePaymentActivity
import com.solteto.mate4trade.activities.RiskAssessmentActivity
import com.solteto.mate4trade.services.PollingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.Job
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class DriverJobTest : AppTest() {

    /**
     * Each Timer read from a PollingService by startPolling. A test that polls twice adds two
     * entries, and cancelling a Timer that is already cancelled does nothing, so stopPolling can
     * cancel them all.
     */
    private val timers = mutableListOf<Timer>()

    /** PollingService's Timer outlives the service; stop it so no tick reaches the next test. */
    @After
    fun stopPolling() = timers.forEach { it.cancel() }

    /**
     * Reads the job straight from the server state, so assertions see what the app's requests
     * changed. An unknown id fails at the !! with a NullPointerException; 106 is the job most
     * tests accept.
     */
    private fun job(id: Int = 106) = server.state.job(id)!!

    /** Starts the PollingService MainActivity asked for, as the system would, and follows the request it reports. */
    private fun pollForRequest(main: MainActivity): JobAcceptActivity {
        // With no argument, startPolling takes the service start that signing in recorded. That
        // means MainActivity must already have asked for PollingService, and follow then expects
        // JobAcceptActivity to have been started from main.
        startPolling()
        return follow(main, JobAcceptActivity::class.java)
    }

    /**
     * The default argument is evaluated on each call and takes one recorded start from the
     * application. A test that polls twice with one service start therefore passes the same intent
     * both times.
     */
    private fun startPolling(intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService) {
        // Checks that the recorded start really targets PollingService before the intent is handed
        // to it.
        assertEquals(PollingService::class.java.name, intent.component!!.className)
        // buildIntentService only creates the service and does not deliver the intent. So
        // onHandleIntent is made accessible and invoked directly, running its work on the test
        // thread.
        val service = Robolectric.buildIntentService(PollingService::class.java, intent).create().get()
        PollingService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, intent)
        // The private timer field is read only after onHandleIntent, which is when the service
        // holds it. The cast fails if the field is null at that point.
        timers += PollingService::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(service) as Timer
    }

    /** Signs in as the driver, has job [id] waiting as the request at [step], and accepts it. */
    private fun acceptJob(id: Int = 106, step: Int = 0, setup: Job.() -> Unit = {}): JobDetailActivity {
        // The job is made an open request ("0"; accepting turns it into "1", declining into "2")
        // at the chosen step. For step 3 and later, a job with no start time gets one an hour ago:
        // 60 × 60,000 ms = 3,600,000 ms. setup runs last, so it can override any of these values.
        job(id).apply {
            request_status = "0"; this.step = step
            if (step >= 3 && start_millis == 0L) start_millis = System.currentTimeMillis() - 60 * 60_000L
            setup()
        }
        val accept = pollForRequest(signIn(DRIVER))
        accept.findViewById<View>(R.id.job_accept_accept_button).performClick()
        // settle runs after the detail screen is followed, so callers read it only once it has had
        // time to load.
        return follow(accept, JobDetailActivity::class.java).also { settle() }
    }

    /**
     * Every tap is followed by settle, so the assertions after a tap see what the click set off.
     */
    private fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        settle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Only the latest dialog counts, and only while it is showing. A dismissed dialog reads as
     * null, as does the case where none was ever shown.
     */
    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Null when no dialog is showing or the dialog has no standard message view, as with list
     * dialogs.
     */
    private fun dialogMessage() = shownDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Fills an AlertDialog's fields and taps its positive button. */
    private fun submit(vararg fields: Pair<Int, String>) {
        // The cast fails unless the showing dialog is an AlertDialog. Each pair is a view id and
        // the text to type into it, and a missing field fails at the !!. Called with no pairs,
        // submit only presses the positive button, keeping any prefilled text.
        val dialog = shownDialog() as AlertDialog
        fields.forEach { (id, value) -> dialog.findViewById<EditText>(id)!!.setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** The page in [webView] navigates to [url]: what the system asks the screen's WebViewClient. */
    private fun navigate(webView: WebView, url: String): Boolean {
        // A main-frame GET that carries a user gesture, with no headers: a plain link click.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // By WebViewClient's contract, true means the screen took over the URL itself rather than
        // letting the page load it. The tests check the screen's reaction, not this value.
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
    }

    /**
     * Waits until the server-side job reaches the given step, then settles. On timeout the error
     * is rethrown with the dialog showing and the actual step, for example "…; dialog: null; step
     * 3", so a refused update can be told apart from a slow one.
     */
    private fun awaitStep(step: Int) = try { waitFor("step $step") { job().step == step }; settle() }
        catch (e: AssertionError) { throw AssertionError("${e.message}; dialog: ${dialogMessage()}; step ${job().step}") }

    private fun choosePayment(options: PaymentOptionsActivity, radio: Int) {
        settle()
        // The radio must be visible before it is checked, so the test also proves the method is
        // offered for this job.
        options.findViewById<RadioButton>(radio).apply { assertEquals(View.VISIBLE, visibility) }.isChecked = true
        tap(options, R.id.payment_submit_button)
    }

    /** From the job screen: pre-payment of [amount] up to the payment options. */
    private fun prePaymentOptions(detail: JobDetailActivity, amount: String): PaymentOptionsActivity {
        // The pre-payment amount is typed before submitting. The returned options screen has
        // already settled.
        tap(detail, R.id.job_detail_pre_payment_button)
        val pre = follow(detail, PrePaymentActivity::class.java).also { settle() }
        pre.findViewById<EditText>(R.id.pre_payment_amount_et).setText(amount)
        tap(pre, R.id.pre_payment_submit_button)
        return follow(pre, PaymentOptionsActivity::class.java).also { settle() }
    }

    @Test
    fun dashboardShowsStatsAndThePolledRequestOpensJobAccept() {
        // These figures come from the driver's records in the server state: jobs today, completed
        // jobs and earnings.
        val main = signIn(DRIVER)
        assertText("2", main.findViewById(R.id.driver_dashboard_todays_jobs_TV))
        assertText("1", main.findViewById(R.id.driver_dashboard_total_jobs_completed_TV))
        assertText("520.00", main.findViewById(R.id.driver_dashboard_earnings_TV))
        val accept = pollForRequest(main)
        // Once a request has been handed to JobAcceptActivity, polling stops. The decline test
        // shows it starts again afterwards.
        assertFalse(PollingService.running)
        assertText("106", accept.findViewById(R.id.job_accept_job_id_TV))
        assertText("House Move", accept.findViewById(R.id.job_accept_service_type_TV))
        assertText("3 hours", accept.findViewById(R.id.job_accept_approx_time_TV))
        // The address line shows only the suburb of the first address.
        assertText(job().addresses[0].pick_up_subrub, accept.findViewById(R.id.job_accept_address_TV))
    }

    @Test
    fun requestPolledWhileAnotherScreenShowsOpensBackOnTheDashboard() {
        val main = signIn(DRIVER)
        // With the job history screen in front, the polled request opens nothing. It waits until
        // the dashboard is shown again, which then starts JobAcceptActivity.
        openDrawerItem(main, R.id.menu_driver_job_history)
        startPolling()
        waitFor("the request to be polled") { !PollingService.running }
        assertEquals(null, shadowOf(main).peekNextStartedActivity())
        openDrawerItem(main, R.id.menu_driver_dashboard)
        assertText("106", follow(main, JobAcceptActivity::class.java).findViewById(R.id.job_accept_job_id_TV))
    }

    @Test
    fun requestWithoutAnAddressOpensJobAcceptAndPollingAgainKeepsOneTimer() {
        // With no addresses at all, the request still opens and the address line is left blank.
        job().addresses.clear()
        val main = signIn(DRIVER)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        startPolling(intent)
        assertText("", follow(main, JobAcceptActivity::class.java).findViewById(R.id.job_accept_address_TV))
        // The same intent is handled a second time. Timer.schedule throws IllegalStateException on
        // a cancelled Timer, so the assertion shows the second run cancelled the first run's Timer
        // rather than leaving two ticking.
        startPolling(intent)
        assertThrows(IllegalStateException::class.java) { timers.first().schedule(object : TimerTask() { override fun run() {} }, 0) }
    }

    @Test
    fun acceptOpensTheJobDetails() {
        val detail = acceptJob()
        assertEquals("1", job().request_status)
        assertText("106", detail.findViewById(R.id.job_detail_job_id_tv))
        assertEquals("Job request accepted", lastToast())
    }

    @Test
    fun declineWithAReasonTellsTheStandInClosesAndResumesPolling() {
        val accept = pollForRequest(signIn(DRIVER))
        val spinner = accept.findViewById<Spinner>(R.id.job_accept_reason_spinner)
        // The reasons arrive asynchronously, so the test waits until the spinner lists all of them
        // before selecting. Position 1 is recorded as reason id "2".
        waitFor("the reasons") { spinner.adapter?.count == server.state.reasons.size }
        spinner.setSelection(1)
        tap(accept, R.id.job_accept_decline_button)
        assertTrue(accept.isFinishing)
        assertEquals("2", job().request_status)
        assertEquals("2", job().reason_id)
        // Declining ends the request, so polling runs again for the next one.
        assertTrue(PollingService.running)
    }

    @Test
    fun declineNeedsAReasonAndARefusedAnswerShowsTheErrorDialog() {
        // With no reasons loaded, nothing can be selected, so decline is refused with a toast.
        server.state.reasons.clear()
        val accept = pollForRequest(signIn(DRIVER))
        val spinner = accept.findViewById<Spinner>(R.id.job_accept_reason_spinner)
        waitFor("the reasons") { spinner.adapter != null }
        accept.findViewById<View>(R.id.job_accept_decline_button).performClick()
        assertEquals("Please select a reason.", lastToast())

        // Marking the request answered on the server makes the accept call fail. The app shows the
        // server's message in a dialog and keeps the screen open.
        job().request_status = "2"
        accept.findViewById<View>(R.id.job_accept_accept_button).performClick()
        waitFor("the error dialog") { dialogMessage() != null }
        assertEquals("This job request has already been answered.", dialogMessage())
        assertFalse(accept.isFinishing)
        shownDialog()!!.dismiss()
        // With no connection, accepting shows no dialog and leaves the screen open; pause gives
        // the failed call time to end.
        goOffline()
        accept.findViewById<View>(R.id.job_accept_accept_button).performClick()
        pause()
        assertEquals(null, shownDialog())
        assertFalse(accept.isFinishing)
    }

    @Test
    fun jobStepsAdvancePauseResumeTollCallMapAndNotes() {
        val detail = acceptJob()
        val j = job()
        assertText("Frank Green", detail.findViewById(R.id.job_detail_name_tv))
        assertText(j.addresses.joinToString("") { it.pick_up_subrub + "\n" }, detail.findViewById(R.id.job_detail_customer_address_tv))
        assertText("AUD410.00", detail.findViewById(R.id.job_detail_service_price_tv))
        // The expected arrival is job_date plus two hours (2 × 3,600,000 ms), shown on a 12-hour
        // clock. For example, 09:15:00 gives 11:15 AM. Parsing and formatting both use the default
        // time zone, so the zone cancels out.
        val reach = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(j.job_date)!!.time + 2 * 3_600_000L
        assertText(SimpleDateFormat("hh:mm aa", Locale.US).format(java.util.Date(reach)), detail.findViewById(R.id.job_detail_estimated_arrival_time_tv))

        val action = detail.findViewById<Button>(R.id.job_detail_action_button)
        // Each tap advances one step and relabels the button: step 0 "On the way", step 1 "Reached
        // Pick Up", step 2 "Start Job".
        assertText("On the way", action)
        tap(detail, R.id.job_detail_action_button)
        assertText("Reached Pick Up", action)
        tap(detail, R.id.job_detail_action_button)
        assertText("Start Job", action)
        assertEquals(2, j.step)

        // While the job is on hold, the action button is refused with a toast and the step stays
        // at 2. Only after resuming does it move on to step 3.
        tap(detail, R.id.job_detail_pause_button)
        assertTrue(j.on_hold)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.job_detail_resume_button).visibility)
        tap(detail, R.id.job_detail_action_button)
        assertEquals("Please resume your job before updating the status", lastToast())
        assertEquals(2, j.step)
        tap(detail, R.id.job_detail_resume_button)
        assertFalse(j.on_hold)
        tap(detail, R.id.job_detail_action_button)
        assertText("Risk Assessment", action)
        assertEquals(3, j.step)

        // The toll dialog reuses the discount field ids. An empty charge and an empty description
        // are each refused, so only the third entry is stored, leaving a single 12.50 toll.
        for ((charges, description, said) in listOf(Triple("", "Harbour Bridge", "Please input the charges."),
                Triple("12.50", "", "Please input the description."), Triple("12.50", "Harbour Bridge", "Toll charges added"))) {
            detail.findViewById<View>(R.id.add_toll_button).performClick()
            submit(R.id.add_discount_et to charges, R.id.add_discount_description_et to description)
            assertEquals(said, lastToast())
        }
        assertEquals(listOf(12.5), j.tolls.map { it.amount })

        detail.findViewById<View>(R.id.job_detail_call_button).performClick()
        // The call is placed through the server, which answers with a toast naming both numbers;
        // the wait lasts until that toast appears.
        waitFor("the call") { lastToast()!!.startsWith("Connecting") }
        assertEquals("Connecting +61400000002 to ${j.cus_phone}", lastToast())

        tap(detail, R.id.job_detail_map_button)
        val map = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The map opens a geo URI that searches for the first pick-up address.
        assertEquals("geo:0,0?q=${j.addresses[0].pick_up}", map.data.toString())

        detail.findViewById<View>(R.id.job_detail_more_info_button).performClick()
        assertEquals(j.comments, dialogMessage())
    }

    @Test
    fun riskAssessmentSaveClosesTheFormAndAdvancesTheJob() {
        // At step 3, the action button opens the risk assessment page for this job's id.
        val detail = acceptJob(step = 3)
        assertText("Risk Assessment", detail.findViewById(R.id.job_detail_action_button))
        tap(detail, R.id.job_detail_action_button)
        val form = follow(detail, RiskAssessmentActivity::class.java)
        assertEquals("https://crm.portal.example/risk_assessment/106", shadowOf(form.findViewById<WebView>(R.id.risk_assessment_wv)).lastLoadedUrl)
        // Turned, the form is set up again; back goes through its page.
        val turned = Robolectric.buildActivity(RiskAssessmentActivity::class.java, form.intent).setup().recreate().get()
        turned.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val webView = turned.findViewById<WebView>(R.id.risk_assessment_wv)

        // A photo for the page's file input keeps its shape.
        shadowOf(turned.application).grantPermissions(Manifest.permission.CAMERA)
        // A camera app is registered and the camera permission granted, so the chooser can offer a
        // photo. Item 1 of the chooser list is the camera choice.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(turned.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, {}, null)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        waitFor("the camera") { shadowOf(turned).peekNextStartedActivityForResult() != null }
        val capture = shadowOf(turned).nextStartedActivityForResult
        // The camera is told where to save through EXTRA_OUTPUT, and the file is found in the
        // app's pictures directory by that URI's last path segment.
        val photo = File(turned.getExternalFilesDir(Environment.DIRECTORY_PICTURES), capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        // A 400 × 300 JPEG is written where the camera would save its picture.
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(turned).receiveResult(capture.intent, Activity.RESULT_OK, null)
        // After the result arrives, the photo has been rescaled to 1024 × 768. That is still 4:3,
        // the same ratio as 400 × 300.
        assertEquals(1024 to 768, BitmapFactory.decodeFile(photo.path).let { it.width to it.height })

        // Reaching the page's …/saved URL closes the form and advances the job to step 4, labelled
        // "Loading Completed".
        navigate(webView, "https://crm.portal.example/risk_assessment/106/saved")
        assertTrue(turned.isFinishing)
        awaitStep(4)
        assertEquals(4, job().step)
        assertText("Loading Completed", detail.findViewById(R.id.job_detail_action_button))
    }

    @Test
    fun prePaymentShowsPricesEstimatesHoursAndCashCompletesIt() {
        // Job 102 at step 5 can take a pre-payment. Its rate and hours spent come from the
        // server's record of that job.
        val detail = acceptJob(102, step = 5)
        tap(detail, R.id.job_detail_pre_payment_button)
        val pre = follow(detail, PrePaymentActivity::class.java).also { settle() }
        assertEquals("AUD 620.00", text(pre, R.id.service_hours_rate_tv))
        assertEquals("1.5", text(pre, R.id.hours_spent_tv))
        pre.findViewById<EditText>(R.id.pre_payment_hours_et).setText("2")
        tap(pre, R.id.pre_payment_hours_button)
        // 620 x (2 + 1 return + 1.5 spent) + 50 x 1 + 5 + 20 fuel levy
        assertEquals("AUD 2865.0", text(pre, R.id.estimate_tv))
        pre.findViewById<EditText>(R.id.pre_payment_amount_et).setText("100")
        tap(pre, R.id.pre_payment_submit_button)
        val options = follow(pre, PaymentOptionsActivity::class.java)
        choosePayment(options, R.id.payment_cash_radio)
        // Cash ends the flow at once: the options screen closes, the job records the 100 paid, and
        // the pre-payment button on the job screen is disabled.
        assertTrue(options.isFinishing)
        assertEquals(1, job(102).is_pre_payment_done)
        assertEquals(100.0, job(102).pre_payment_amount, 0.0)
        assertFalse(detail.findViewById<View>(R.id.job_detail_pre_payment_button).isEnabled)
    }

    @Test
    fun prePaymentByCardOrChequeOpensTheInvoicePrePaymentView() {
        val detail = acceptJob(102, step = 5)
        // Both card and cheque open the invoice in its pre-payment view, with a trailing /1 that
        // the full-payment invoice for job 106 lacks.
        for (radio in listOf(R.id.payment_card_radio, R.id.payment_check_radio)) {
            val options = prePaymentOptions(detail, "80")
            choosePayment(options, radio)
            val invoice = follow(options, InvoiceActivity::class.java)
            assertEquals("https://crm.invoicing.example/invoice-view/102/1", shadowOf(invoice.webView).lastLoadedUrl)
            // A tip reloads the invoice in its pre-payment view.
            shadowOf(invoice).clickMenuItem(R.id.add_tip_item)
            submit(R.id.add_tip_et to "5")
            assertEquals("https://crm.invoicing.example/invoice-view/102/1", shadowOf(invoice.webView).lastLoadedUrl)
            // The invoice page's redirect link is taken over by the screen, which loads the
            // authorization form for the same job and view instead.
            navigate(invoice.webView, "https://crm.portal.example/redirectToAuthorizationForm")
            assertEquals("https://crm.portal.example/authorization_form/102/1", shadowOf(invoice.webView).lastLoadedUrl)
            if (radio == R.id.payment_check_radio) {
                // Offline, the success link does not close the invoice. Back online, the terminal
                // link opens PaymentActivity marked as a pre-payment ("1").
                goOffline()
                navigate(invoice.webView, "https://crm.portal.example/authorizationFormSuccess")
                pause()
                assertFalse(invoice.isFinishing)
                goOnline()
                navigate(invoice.webView, "https://crm.portal.example/eftpos_payment")
                assertEquals("1", follow(invoice, PaymentActivity::class.java).intent.getStringExtra("isPrePayment"))
            }
        }
    }

    @Test
    fun prePaymentWithNoConnectionStaysOpen() {
        val detail = acceptJob(102, step = 5)
        // Every step from here runs offline. Screens that could not reach the server stay open
        // instead of closing.
        goOffline()
        tap(detail, R.id.job_detail_pre_payment_button)
        val pre = follow(detail, PrePaymentActivity::class.java).also { pause() }
        pre.findViewById<EditText>(R.id.pre_payment_hours_et).setText("2")
        tap(pre, R.id.pre_payment_hours_button)
        pre.findViewById<EditText>(R.id.pre_payment_amount_et).setText("100")
        tap(pre, R.id.pre_payment_submit_button)
        pause()
        assertFalse(pre.isFinishing)
        goOnline()
        tap(pre, R.id.pre_payment_submit_button)
        // Once online, submitting does start the options screen. That screen is then opened
        // offline and must not close itself.
        waitFor("the payment options") { shadowOf(pre).peekNextStartedActivity() != null }
        goOffline()
        val options = follow(pre, PaymentOptionsActivity::class.java).also { pause() }
        assertFalse(options.isFinishing)
    }

    @Test
    fun terminalForAFullPaymentAsksForAnAmountAndStaysOpenWithNoConnection() {
        // At step 8 the action button leads to payment. Paying through the terminal link marks it
        // as a full payment ("0").
        val detail = acceptJob(step = 8)
        tap(detail, R.id.job_detail_action_button)
        val options = follow(detail, PaymentOptionsActivity::class.java)
        choosePayment(options, R.id.payment_eftpos_radio)
        val invoice = follow(options, InvoiceActivity::class.java)
        navigate(invoice.webView, "https://crm.portal.example/eftpos_payment")
        val terminal = follow(invoice, PaymentActivity::class.java)
        assertEquals("0", terminal.intent.getStringExtra("isPrePayment"))
        terminal.findViewById<View>(R.id.payment_skip_button).performClick()
        // Skipping the terminal asks for the amount by hand, and an empty amount is refused.
        submit(R.id.dialog_transaction_amount_edit_text to "")
        assertEquals("Please enter a valid amount.", lastToast())

        goOffline()
        // A valid pairing code, entered with no connection, leaves the terminal screen open.
        terminal.findViewById<TextInputEditText>(R.id.activity_payment_pairing_code).setText(server.state.pos.pairing_codes[0])
        tap(terminal, R.id.payment_start_pairing_button)
        pause()
        assertFalse(terminal.isFinishing)
    }

    @Test
    fun paymentAtStepNineOpensTheInvoiceTakesTipAndDiscountAndCompletes() {
        val detail = acceptJob(step = 8)
        // The skip button stays hidden unless the job allows skipping;
        // skipPaymentWhereTheJobAllowsIt covers the other case.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.job_detail_skip_payment_button).visibility)
        assertText("Payment", detail.findViewById(R.id.job_detail_action_button))
        tap(detail, R.id.job_detail_action_button)
        val options = follow(detail, PaymentOptionsActivity::class.java).also { settle() }
        for (radio in listOf(R.id.payment_cash_radio, R.id.payment_card_radio, R.id.payment_eftpos_radio, R.id.payment_check_radio, R.id.payment_po_radio))
            assertEquals(View.VISIBLE, options.findViewById<View>(radio).visibility)
        choosePayment(options, R.id.payment_card_radio)
        val invoice = follow(options, InvoiceActivity::class.java)
        assertEquals("https://crm.invoicing.example/invoice-view/106", shadowOf(invoice.webView).lastLoadedUrl)

        shadowOf(invoice).clickMenuItem(R.id.add_tip_item)
        submit(R.id.add_tip_et to "15")
        shadowOf(invoice).clickMenuItem(R.id.add_discount_item)
        submit(R.id.add_discount_et to "10", R.id.add_discount_description_et to "Repeat customer")
        // Tips are stored as charge type "1" and discounts as type "2". After each one, the same
        // full-payment invoice URL is loaded again.
        assertEquals(listOf("1" to 15.0, "2" to 10.0), job().charges.map { it.type to it.amount })
        assertEquals("https://crm.invoicing.example/invoice-view/106", shadowOf(invoice.webView).lastLoadedUrl)

        // The invoiceCompleted link closes the invoice and advances the job to step 9, labelled
        // "Complete Job".
        navigate(invoice.webView, "https://crm.portal.example/invoiceCompleted/106")
        assertTrue(invoice.isFinishing)
        awaitStep(9)
        assertEquals(9, job().step)
        assertText("Complete Job", detail.findViewById(R.id.job_detail_action_button))
    }

    @Test
    fun skipPaymentWhereTheJobAllowsIt() {
        val detail = acceptJob(step = 8) { can_skip_payment = "1" }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.job_detail_skip_payment_button).visibility)
        // Skipping jumps straight to step 9 and records on the job that payment was skipped.
        tap(detail, R.id.job_detail_skip_payment_button)
        assertEquals(9, job().step)
        assertTrue(job().payment_skipped)
    }

    @Test
    fun cardTerminalShowsPairingErrorDeclinesAndWithAcceptCompletesThePrePayment() {
        val detail = acceptJob(102, step = 5)
        val options = prePaymentOptions(detail, "80")
        // This time the radio is checked without choosePayment's visibility check or its settle
        // before it.
        options.findViewById<RadioButton>(R.id.payment_eftpos_radio).isChecked = true
        tap(options, R.id.payment_submit_button)
        val terminal = follow(options, PaymentActivity::class.java)
        val code = terminal.findViewById<TextInputEditText>(R.id.activity_payment_pairing_code)

        code.setText("000000")
        tap(terminal, R.id.payment_start_pairing_button)
        // An unknown pairing code is reported in a snackbar and the screen stays open.
        assertEquals("Invalid pairing code", snackbar(terminal))

        code.setText(server.state.pos.pairing_codes[0])
        terminal.findViewById<View>(R.id.payment_start_pairing_button).performClick()
        waitFor("the amount dialog") { shownDialog() is AlertDialog }
        // The amount dialog is prefilled with the 80 entered as the pre-payment.
        assertEquals("80", (shownDialog() as AlertDialog).findViewById<EditText>(R.id.dialog_transaction_amount_edit_text)!!.text.toString())
        submit()
        // Until server.acceptPayments is set, the transaction is declined and no pre-payment is
        // recorded.
        assertEquals("Transaction is declined.", lastToast())
        assertEquals(0, job(102).is_pre_payment_done)

        server.acceptPayments = true
        terminal.findViewById<View>(R.id.payment_start_pairing_button).performClick()
        waitFor("the amount dialog") { shownDialog() is AlertDialog }
        submit()
        // With payments accepted, the terminal closes and the job records 80 as pre-paid.
        waitFor("the payment to be recorded") { terminal.isFinishing }
        assertEquals(1, job(102).is_pre_payment_done)
        assertEquals(80.0, job(102).pre_payment_amount, 0.0)
        assertFalse(detail.findViewById<View>(R.id.job_detail_pre_payment_button).isEnabled)
    }

    /** Answers the video recorder's content URI with the recorded file's path, as MediaStore does. */
    class Recordings : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Video.Media.DATA)).apply { addRow(arrayOf(recorded.absolutePath)) }
        override fun getType(uri: Uri): String? = "video/mp4"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * A getter, so the file is placed in the cache directory of whichever application the
             * current test runs.
             */
            val recorded: File get() = File(RuntimeEnvironment.getApplication().cacheDir, "recorded.mp4")
        }
    }

    @Test
    fun completedJobPromptsFeedbackOnceAndUploadsTheRecordedVideo() {
        // A paid job at step 9 completes to step 10. The app then prompts for feedback and sets
        // isSelectionMade, which keeps the prompt from being shown again.
        val detail = acceptJob(step = 9) { paid = true }
        assertText("Complete Job", detail.findViewById(R.id.job_detail_action_button))
        detail.findViewById<View>(R.id.job_detail_action_button).performClick()
        waitFor("the feedback prompt") { shownDialog() is AlertDialog && job().step == 10 }
        assertText("Job Completed", detail.findViewById(R.id.job_detail_action_button))
        assertTrue(PreferenceManager.getDefaultSharedPreferences(detail).getBoolean("isSelectionMade", false))
        val prompt = shownDialog() as AlertDialog
        // Item 0 of the prompt's list opens the feedback video screen.
        prompt.listView.performItemClick(null, 0, 0)
        val feedback = follow(detail, FeedbackVideoActivity::class.java)

        feedback.findViewById<View>(R.id.feedback_upload_button).performClick()
        assertEquals("Please select a video", lastToast())

        // Storage without the camera starts no recording.
        val permissions = arrayOf<String?>(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Storage is granted but the camera is denied.
        feedback.onRequestPermissionsResult(feedback.ASK_MULTIPLE_PERMISSION_REQUEST_CODE, permissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        // generateSequence drains every start-for-result until none is left and counts the video
        // captures among them, which must be none.
        assertEquals(0, generateSequence { shadowOf(feedback).nextStartedActivityForResult }.count { it.intent.action == MediaStore.ACTION_VIDEO_CAPTURE })
        assertEquals("Please allow the permission first", lastToast())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions.requireNoNulls())
        feedback.findViewById<View>(R.id.feedback_select_button).performClick()
        val capture = shadowOf(feedback).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)
        // A recorder that hands back nothing leaves the screen as it was.
        shadowOf(feedback).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals("", feedback.videoPath)
        // 2048 bytes become the recorded file, and the provider is registered under the
        // "recordings" authority so the content URI in the result resolves to that file.
        Recordings.recorded.writeBytes(ByteArray(2048) { it.toByte() })
        Robolectric.setupContentProvider(Recordings::class.java, "recordings")
        val compressed = File(Environment.getExternalStorageDirectory(), "mate4trade/video.mp4")
        // ShadowMediaPlayer can only prepare sources it has media info for. Registering 20,000 ms
        // for the compressed file's URI lets the player prepare it later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(compressed).toString()), ShadowMediaPlayer.MediaInfo(20_000, 0))
        shadowOf(feedback).receiveResult(capture.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://recordings/video/1")))
        // The system creates the video surface once the view is shown.
        val surface = feedback.findViewById<SurfaceView>(R.id.feedback_select_video)
        // The fake holder's surfaceCreated callbacks are fired, as the system would do once the
        // view is shown.
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        // Compression writes to external storage, and the screen switches videoPath to that file
        // once it exists.
        waitFor("the compressed video") { compressed.exists() && feedback.videoPath == compressed.absolutePath }
        // The system's player prepares the video the screen plays and reports it to the screen.
        val videoView = feedback.findViewById<VideoView>(R.id.feedback_select_video)
        // The player is prepared from the URI the video view was given. That URI must match the
        // one registered above for prepare to succeed.
        val player = MediaPlayer().apply { setDataSource(shadowOf(videoView).videoURIString); prepare() }
        shadowOf(videoView).onPreparedListener.onPrepared(player)

        // A server error page is no message to show.
        serveErrorPage()
        // With the error page served, the upload does not close the screen.
        feedback.findViewById<View>(R.id.feedback_upload_button).performClick()
        pause()
        assertFalse(feedback.isFinishing)
        goOnline()
        feedback.findViewById<View>(R.id.feedback_upload_button).performClick()
        // On timeout, the last toast is added to the error so a refused upload shows its reason.
        try { waitFor("the upload") { feedback.isFinishing } } catch (e: AssertionError) { throw AssertionError("${e.message}; toast: ${lastToast()}") }
        assertEquals("Feedback Uploaded Successfully", lastToast())
        // The uploaded video is recorded on the job as its testimonial.
        assertTrue(job().video_testimonial.isNotEmpty())
    }
}
