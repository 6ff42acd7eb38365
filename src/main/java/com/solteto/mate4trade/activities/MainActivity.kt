/*
 * Runs the app's main screen: a toolbar, a navigation drawer and one content area that is swapped
 * between fragments, with the menu and first screen chosen by a stored user type (1 is contractor,
 * any other value is driver). onCreate reads the saved name, picture, type and redirect flag from
 * default shared preferences, shows the matching menu group and first fragment, then asks the
 * server for the profile and registers a local receiver for "PushNotification" broadcasts. Each
 * broadcast refreshes the notification badge, and for contractors a job id from a broadcast or a
 * tapped launch intent leads to a job-details request that opens JobAlertNotifications with the
 * parsed jobs. The currentFragment field and the back-stack count together decide what the back
 * button does.
 */
package com.solteto.mate4trade.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.error.VolleyError
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.commonfragments.ChangePasswordFragment
import com.solteto.mate4trade.commonfragments.ChatFragment
import com.solteto.mate4trade.commonfragments.ContactUsFragment
import com.solteto.mate4trade.commonfragments.MyNotificationsFragment
import com.solteto.mate4trade.commonfragments.ProfileFragment
import com.solteto.mate4trade.commonfragments.ReportFragment
import com.solteto.mate4trade.contractorfragments.AttendanceFragment
import com.solteto.mate4trade.contractorfragments.DashboardFragment
import com.solteto.mate4trade.contractorfragments.DriverListFragment
import com.solteto.mate4trade.driverfragments.ExpenseListFragment
import com.solteto.mate4trade.contractorfragments.LeaveRequestFragment
import com.solteto.mate4trade.contractorfragments.SearchJobFragment
import com.solteto.mate4trade.contractorfragments.TodaysJobFragment
import com.solteto.mate4trade.contractorfragments.TruckListFragment
import com.solteto.mate4trade.driverfragments.JobHistoryFragment
import com.solteto.mate4trade.driverfragments.TrainingListFragment
import com.solteto.mate4trade.driverfragments.UploadTransactionFragment
import com.solteto.mate4trade.models.ContractorProfile
import com.solteto.mate4trade.models.JobReceiveNotificationModel
import com.solteto.mate4trade.services.PollingService
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import com.solteto.mate4trade.utils.Common.Companion.alertDialog
import com.solteto.mate4trade.utils.Common.Companion.logOut
import com.solteto.mate4trade.utils.Common.Companion.progressDialog
import com.squareup.picasso.Picasso
import org.json.JSONObject

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * User type, 1 for contractor and anything else for driver; it holds 2 until onCreate reads
     * the stored value, and the receiver and onBackPressed branch on it.
     */
    var type = 2
    /**
     * Display name from preferences; only its first space-separated word goes into dashboard
     * titles, so "Ann Lee" gives "Ann's Dashboard".
     */
    var name = "John Doe"
    /**
     * Last fragment handed to changeFragment or addFragment; onBackPressed checks whether it is
     * either dashboard class to choose between going to the dashboard and asking to exit.
     */
    var currentFragment: Fragment? = null

    /**
     * Assigned in onCreate before the receiver is registered, so broadcast-driven calls to
     * getNotificationCount find it set.
     */
    lateinit var notificationCountBadgeTV: TextView
    /**
     * Count from the last badge request; set to 0 when that request fails.
     */
    var notificationCount: Int = 0

    /**
     * Lazy so the toolbar lookup runs only after setContentView has built the layout; onCreate is
     * its first user.
     */
    val toggle: ActionBarDrawerToggle by lazy {
        ActionBarDrawerToggle(
            this@MainActivity,
            drawer_layout,
            findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
    }

    /**
     * Lazy for the same reason as toggle: the view exists only after setContentView, so this must
     * not be read earlier.
     */
    val drawer_layout: DrawerLayout by lazy {
        findViewById<DrawerLayout>(R.id.drawer_layout)
    }

    /**
     * Replaces the content without a back-stack entry, so a later back press lands in the
     * empty-back-stack branch of onBackPressed; the title goes into the toolbar's own TextView
     * because the built-in title is hidden in onCreate.
     */
    fun changeFragment(title: String, fragment: Fragment) {
        currentFragment = fragment
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).text = title
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.activity_main_content_fv, fragment)
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        ft.commit()
    }

    /**
     * Unlike changeFragment, this pushes the transaction onto the back stack so back pops it,
     * shows the up arrow, and sets the action bar title rather than the toolbar TextView.
     */
    fun addFragment(title: String, fragment: Fragment) {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        currentFragment = fragment
        supportActionBar?.title = title
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.activity_main_content_fv, fragment)
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        ft.addToBackStack(fragment.tag)
        ft.commit()
    }

    /**
     * Every broadcast refreshes the badge; only contractor sessions with a non-empty "id" extra
     * also fetch job details.
     */
    private val notificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val id = intent!!.getStringExtra("id")
            getNotificationCount()

            if (type == 1){
                if (!id.isNullOrEmpty())
                    getJobAlertFromDriver(id)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        Common.getInstance(this)

        // Titles are shown in the toolbar_title TextView set by changeFragment instead.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val navHeaderView = navigationView.inflateHeaderView(R.layout.nav_header_main)
        val headerImage = navHeaderView.findViewById<View>(R.id.side_bar_profile_iv) as ImageView
        val headerUserName = navHeaderView.findViewById<View>(R.id.side_bar_full_name_tv) as TextView

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Falls back to a placeholder name when none has been stored.
        name = prefs.getString("name", "John Doe")!!
        headerUserName.text = name
        // Shows the stored picture, or a fallback avatar address when none is stored;
        // getProfileData later loads the server's picture into the same view.
        Picasso.get()
            .load(prefs.getString("profile_pic", "https://i.pravatar.cc/100"))
            .into(headerImage)

        drawer_layout.addDrawerListener(toggle)
        // Brings the drawer icon in line with the drawer's current open or closed state.
        toggle.syncState()
        // Read before the menu setup below, which branches on it.
        type = prefs.getInt("type", 2)

        // When set, a driver session opens notifications first instead of the dashboard.
        val redirect = prefs.getBoolean("redirect", false)

        val notificationMenuItem: MenuItem
        if (type == 1) {//contractor login
            navigationView.menu.setGroupVisible(R.id.side_menu_driver, false)
            navigationView.menu.setGroupVisible(R.id.side_menu_contractor, true)

            // The badge is taken from the notification item of whichever menu group is visible.
            notificationMenuItem = navigationView.menu.findItem(R.id.menu_contractor_notifications)

            changeFragment("${name.split(" ")[0]}'s Dashboard", DashboardFragment())

        } else {//driver login
            navigationView.menu.setGroupVisible(R.id.side_menu_driver, true)
            // Only driver sessions start active-job polling.
            PollingService.startActiveJobPolling(this, 5000)
            navigationView.menu.setGroupVisible(R.id.side_menu_contractor, false)

            notificationMenuItem = navigationView.menu.findItem(R.id.menu_driver_notifications)

            if (!redirect)
                changeFragment(
                    "${name.split(" ")[0]}'s Dashboard",
                    com.solteto.mate4trade.driverfragments.DashboardFragment()
                )
            else {
                changeFragment("My Notifications", MyNotificationsFragment.newInstance())
                // Cleared right away so the redirect happens once; commit writes synchronously.
                prefs.edit().putBoolean("redirect", false).commit()
            }
        }

        // Throws if that menu item has no action view containing notification_badge.
        notificationCountBadgeTV =
            notificationMenuItem.actionView?.findViewById<TextView>(R.id.notification_badge)!!

        navigationView.setNavigationItemSelectedListener(this)
        getProfileData()

        // Unregistered in onDestroy; after this, broadcasts drive getNotificationCount and
        // getJobAlertFromDriver.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(notificationReceiver, IntentFilter("PushNotification"));

        // Passes the launch intent through the same handling as later intents, so tapping a
        // notification that starts the activity behaves like one that reaches it while running.
        onNewIntent(intent)

        val bundle = intent?.getBundleExtra("dd")
        if (bundle != null) {
            val id = bundle.getString("id")
            val isClickable = bundle.getBoolean("isClickable", false)

            println(id)
        }
    }

    /**
     * A job fetch needs "isClickable" true, a stored type of 1 and a non-empty "id"; type is read
     * from preferences rather than the field.
     */
    override fun onNewIntent(intent: Intent?) {
        val b = intent?.getBundleExtra("dd")
        if (b != null) {
            val id = b.getString("id")
            val isClickable = b.getBoolean("isClickable", false)

            println(id)
        }
        val id = intent?.getStringExtra("id")
        val isClickable = intent?.getBooleanExtra("isClickable", false)!!

        if (isClickable && PreferenceManager.getDefaultSharedPreferences(this).getInt("type", 2) == 1){
            if (!id.isNullOrEmpty())
                getJobAlertFromDriver(id)
        }
        super.onNewIntent(intent)
    }

    override fun onDestroy() {
        // A screen made again (e.g. turned) registers its own receiver; this one stops answering.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver)
        super.onDestroy()
    }

    /**
     * Checks in order: an open drawer is closed first, then a non-empty back stack is popped by
     * super, and only otherwise the current fragment decides.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(Gravity.START))
            drawer_layout.closeDrawer(Gravity.START)
        else {
            if (supportFragmentManager.backStackEntryCount == 0) {
                // On any non-dashboard screen, back triggers the dashboard menu action, which goes
                // through onNavigationItemSelected, checks the item and closes the drawer; for
                // example, back on Reports shows the dashboard rather than leaving.
                if (currentFragment !is DashboardFragment && currentFragment !is com.solteto.mate4trade.driverfragments.DashboardFragment)
                    if (type == 1)
                        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(
                            R.id.menu_contractor_dashboard,
                            0
                        )
                    else
                        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(
                            R.id.menu_driver_dashboard,
                            0
                        )
                else {
                    // On a dashboard, super.onBackPressed runs only from the dialog's callback, so
                    // leaving needs confirmation.
                    alertDialog(this, "Exit the app", "Are you sure you want to exit?") {
                        super.onBackPressed()
                    }
                }
            } else
                super.onBackPressed()
        }
    }

    /**
     * Every entry builds a new fragment and shows it with changeFragment, so none of them is added
     * to the back stack; the drawer is closed after any item and true marks the selection as
     * handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_change_password ->
                changeFragment("Change Password", ChangePasswordFragment.newInstance())
            R.id.menu_chat ->
                changeFragment("Admin", ChatFragment.newInstance())
            R.id.menu_contact_us ->
                changeFragment("Contact Us", ContactUsFragment.newInstance())
            R.id.menu_contractor_attendance ->
                changeFragment("Attendance", AttendanceFragment.newInstance())
            // Dashboard entries also mark themselves checked, which matters when onBackPressed
            // triggers them programmatically.
            R.id.menu_contractor_dashboard -> {
                changeFragment("${name.split(" ")[0]}'s Dashboard", DashboardFragment.newInstance())
                item.setChecked(true)
            }
            R.id.menu_contractor_expenses ->
                changeFragment("Expenses", ExpenseListFragment.newInstance())
            R.id.menu_contractor_leave_requests ->
                changeFragment("Leave Requests", LeaveRequestFragment.newInstance())
            R.id.menu_contractor_my_drivers ->
                changeFragment("My Drivers", DriverListFragment.newInstance())
            R.id.menu_contractor_my_trucks ->
                changeFragment("My Trucks", TruckListFragment.newInstance())
            R.id.menu_contractor_notifications ->
                changeFragment("My Notifications", MyNotificationsFragment.newInstance())
            R.id.menu_contractor_profile ->
                changeFragment("My Profile", ProfileFragment.newInstance())
            R.id.menu_contractor_reports ->
                changeFragment("Reports", ReportFragment.newInstance())
            R.id.menu_contractor_searchJob ->
                changeFragment("Active Jobs", SearchJobFragment.newInstance())
            R.id.menu_contractor_todayJob ->
                changeFragment("Today's Job", TodaysJobFragment.newInstance())
            R.id.menu_driver_attendance ->
                changeFragment("Attendance", com.solteto.mate4trade.driverfragments.AttendanceFragment.newInstance())
            R.id.menu_driver_bank_receipt ->
                changeFragment("Upload Bank Transaction", UploadTransactionFragment.newInstance())
            R.id.menu_driver_dashboard -> {
                changeFragment(
                    "${name.split(" ")[0]}'s Dashboard",
                    com.solteto.mate4trade.driverfragments.DashboardFragment()
                )
                item.setChecked(true)
            }
            R.id.menu_driver_expenses -> {
                changeFragment(
                    "Expenses",
                    com.solteto.mate4trade.driverfragments.ExpenseListFragment.newInstance()
                )
            }
            R.id.menu_driver_job_history ->
                changeFragment("Job History", JobHistoryFragment.newInstance())
            R.id.menu_driver_notifications ->
                changeFragment("My Notifications", MyNotificationsFragment.newInstance())
            R.id.menu_driver_profile ->
                changeFragment("My Profile", ProfileFragment.newInstance())
            R.id.menu_driver_reports ->
                changeFragment("Reports", ReportFragment.newInstance())
            R.id.menu_driver_training ->
                changeFragment("Training", TrainingListFragment.newInstance())

            R.id.menu_logout -> {
                logOut(this@MainActivity)
            }
        }

        drawer_layout.closeDrawer(Gravity.START)
        return true
    }

    /**
     * Reset at the start of each job-details fetch and set when any returned job has a status
     * other than "2"; passed on to JobAlertNotifications.
     */
    var viewJobVisible = false

    /**
     * Reads userDetails and the nested countryAddressInfo objects countryDetails, stateDetails and
     * cityDetails; each get call throws JSONException if its key is missing, and of the parsed
     * fields only the picture is used beyond logging.
     */
    private fun getProfileData() {
        val dialog = progressDialog(this@MainActivity)
        APIConnect.getInstance(this).addToRequestQueue(
            APIRequests.makeProfileRequest(
                context = this@MainActivity,
                { response: JSONObject ->

                    dialog.dismiss()
                    val contractorProfileJSON = response.getJSONObject("userDetails")
                    val userType = contractorProfileJSON.getString("user_type")
                    val name = contractorProfileJSON.getString("name")
                    val email = contractorProfileJSON.getString("email")
                    val phonePrimary = contractorProfileJSON.getString("phone_primary")
                    val phoneSecondary = contractorProfileJSON.getString("phone_secondary")
                    val profilePic = contractorProfileJSON.getString("profile_pic")
                    val countryName = contractorProfileJSON.getJSONObject("countryAddressInfo")
                        .getJSONObject("countryDetails").getString("country_name")
                    val having = contractorProfileJSON.getJSONObject("countryAddressInfo")
                        .getJSONObject("countryDetails").getString("having")
                    val identificationType = contractorProfileJSON.getJSONObject("countryAddressInfo")
                        .getJSONObject("countryDetails").getString("identification_type")
                    val stateName = contractorProfileJSON.getJSONObject("countryAddressInfo")
                        .getJSONObject("stateDetails").getString("state_name")
                    val cityName = contractorProfileJSON.getJSONObject("countryAddressInfo")
                        .getJSONObject("cityDetails").getString("city_name")
                    val address = contractorProfileJSON.getString("address")

                    val contractorProfile = ContractorProfile(
                        userType,
                        name,
                        email,
                        phonePrimary,
                        phoneSecondary,
                        profilePic,
                        countryName,
                        having,
                        identificationType,
                        stateName,
                        cityName,
                        address
                    )

                    Log.i("Contractor Profile", contractorProfile.toString())
                    Picasso
                        .get()
                        .load(contractorProfile.profilePic)
                        .into(findViewById<ImageView>(R.id.side_bar_profile_iv))

                },
                { error: VolleyError ->
                    dialog.dismiss()
                    val view = findViewById<View>(android.R.id.content)
                    // errorMessage may give null, in which case no snackbar is shown and only the
                    // log entry remains.
                    Common.errorMessage(error)?.let { Snackbar.make(view, it, Snackbar.LENGTH_SHORT).show() }
                    Log.e("Profile Error", error.toString())

                }
            )
        );
    }

    /**
     * Called from the receiver on every push broadcast; reads "notificationsCount" from the
     * response and writes it to the badge.
     */
    fun getNotificationCount() {
        val dialog = Common.progressDialog(this)
        APIConnect.getInstance(this).addToRequestQueue(
            APIRequests.makeGetNotificationCountRequest(
                this,
                { response ->
                    dialog.dismiss()
                    Log.i("Notification Count", response.toString())
                    notificationCount = response.getInt("notificationsCount");
                    notificationCountBadgeTV.text = notificationCount.toString()
                },
                {
                    // A failed request shows 0 in the badge rather than leaving the old count.
                    notificationCount = 0
                    dialog.dismiss()
                    Log.e("Notification Error", it.toString())
                    notificationCountBadgeTV.text = notificationCount.toString()
                }
            )
        )
    }

    /**
     * Sends {"job_id": id}, turns each element of the response's "message" array into a
     * JobReceiveNotificationModel, and opens JobAlertNotifications only when the list is not
     * empty.
     */
    private fun getJobAlertFromDriver(id: String?) {
        viewJobVisible = false
        val dialog = progressDialog(this@MainActivity).apply {
            show()
        }
        val request = JSONObject().apply {
            put("job_id", id)
        }
        APIConnect.getInstance(this@MainActivity).addToRequestQueue(
            APIRequests.getDriverInfoRequest(
                request = request,
                context = this@MainActivity,
                { response: JSONObject ->
                    dialog.dismiss()
                    println(response.toString())
                    val notificationModelList = arrayListOf<JobReceiveNotificationModel>()
                    response.getJSONArray("message").let { jsonArray ->
                        for (i in 0 until jsonArray.length()) {
                            jsonArray.getJSONObject(i).let { job ->
                                notificationModelList.add(
                                    JobReceiveNotificationModel(
                                        action = job.getString("action"),
                                        contractor = job.getInt("contractor"),
                                        driver = job.getString("driver"),
                                        dropAddress = job.getString("dropAddress"),
                                        jobID = job.getString("jobID"),
                                        jobStatus = job.getString("jobStatus"),
                                        picksubAddress = job.getString("picksubAddress"),
                                        suburbAddress = job.getString("suburbAddress"),
                                        truck = job.getString("truck"),
                                        truckno = job.getString("truckno")
                                    )
                                )
                                // One job with a status other than "2" is enough: statuses "2" and
                                // "1" give true, while all "2" leave it false.
                                if (job.getString("jobStatus") != "2")
                                    viewJobVisible = true
                            }
                        }

                        // An empty "message" array ends here without opening anything.
                        if (notificationModelList.size > 0) {
                            val intent = Intent(this, JobAlertNotifications::class.java).apply {
                                putExtra("list", notificationModelList)
                                putExtra("viewJobVisible", viewJobVisible)
                            }
                            startActivity(intent)
                        }
                    }
                },
                { error: VolleyError ->
                    dialog.dismiss()
                    // Failures only show a short snackbar on the activity's content view and log
                    // the error.
                    val view = findViewById<View>(android.R.id.content)
                    Common.errorMessage(error)?.let { Snackbar.make(view, it, Snackbar.LENGTH_SHORT).show() }
                    Log.e("Job Details Error", error.toString())
                }
            )
        )
    }
}
