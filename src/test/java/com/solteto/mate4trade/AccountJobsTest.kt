/*
 * Drives the account journeys under Robolectric, from the launcher through sign-in, registration,
 * profile, password change, notifications, log-out and the contact screen, against the server that
 * AppTest resets before each test. Each test starts the app with launchApp and moves between
 * screens with follow. It lets Volley replies in by running the main looper through waitFor, pause
 * or settle. Results are checked on screen (field errors, snackbars, toasts, drawer items) and,
 * where something changes, in server.state or in the default shared preferences, which carry saved
 * login details from one launch to the next.
 */
package com.solteto.mate4trade

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.widget.Spinner
import com.solteto.mate4trade.activities.RegisterActivity
import com.solteto.mate4trade.models.City
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import android.preference.PreferenceManager
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.solteto.mate4trade.activities.CommonWebViewActivity
import com.solteto.mate4trade.activities.LoginActivity
import com.solteto.mate4trade.activities.MainActivity
import com.solteto.mate4trade.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

class AccountJobsTest : AppTest() {

    /**
     * The test application's default preference store, where the tests seed saved login details
     * before a launch or check that log-out emptied them.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun splashWithoutSavedLoginOpensLoginAndEmptyEmailIsRefused() {
        // With no stored credentials the splash screen must start LoginActivity; follow fails with
        // a timeout if any other screen starts, or none does.
        val login = follow(launchApp(), LoginActivity::class.java)
        assertNotNull(login.findViewById<TextInputEditText>(R.id.login_password_et))
        login.findViewById<TextInputEditText>(R.id.login_password_et).setText(PASSWORD)
        login.findViewById<View>(R.id.login_login_b).performClick()
        // The password is filled but the email is blank, so the click must flag the email field.
        assertEquals(login.getString(R.string.error_email_required),
            login.findViewById<TextInputEditText>(R.id.login_username_et).error.toString())
        login.findViewById<TextInputEditText>(R.id.login_username_et).setText(CONTRACTOR)
        login.findViewById<TextInputEditText>(R.id.login_password_et).setText("")
        login.findViewById<View>(R.id.login_login_b).performClick()
        // Now the email is present and the password is blank, so the error moves to the password
        // field.
        assertEquals(login.getString(R.string.error_password_required),
            login.findViewById<TextInputEditText>(R.id.login_password_et).error.toString())
        // Neither refused attempt may start another screen, so nothing is waiting to be started.
        assertEquals(null, shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun splashSignsInSilentlyWithSavedLoginAndFallsBackToLoginWhenRefused() {
        // Seeding both username and password lets the splash sign in with no input; the dashboard
        // title confirms the driver account was used.
        prefs().edit().putString("username", DRIVER).putString("password", PASSWORD).apply()
        val main = follow(launchApp(), MainActivity::class.java)
        assertEquals("Dan's Dashboard", title(main))

        // Only the password is spoiled, so the saved username is refused and the splash must fall
        // back to the login screen.
        prefs().edit().putString("password", "wrong").apply()
        follow(launchApp(), LoginActivity::class.java)
    }

    @Test
    fun signInOpensTheRightDrawerWithTheNameAndRefusesWrongPassword() {
        val login = follow(launchApp(), LoginActivity::class.java)
        // A push token that is not there yet is asked for again.
        prefs().edit().remove("token").apply()
        login.findViewById<TextInputEditText>(R.id.login_username_et).setText(CONTRACTOR)
        login.findViewById<TextInputEditText>(R.id.login_password_et).setText("wrong")
        login.findViewById<View>(R.id.login_login_b).performClick()
        // The refusal arrives through Volley some time after the click, so the snackbar is polled
        // before its text is compared.
        waitFor("the refusal") { snackbar(login) != null }
        assertEquals("Invalid Credentials", snackbar(login))

        // Reuses the same login screen: signIn fills both fields again, this time with the right
        // password, and follows to MainActivity.
        val main = signIn(CONTRACTOR, login = login)
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        // Drawer items depend on the role: a contractor sees the trucks item but not driver
        // training.
        assertTrue(nav.menu.findItem(R.id.menu_contractor_my_trucks).isVisible)
        assertFalse(nav.menu.findItem(R.id.menu_driver_training).isVisible)
        assertText("Carla Mason", nav.getHeaderView(0).findViewById(R.id.side_bar_full_name_tv))

        // Clearing the store drops whatever the contractor's session left, so the launch inside
        // signIn starts from empty preferences.
        prefs().edit().clear().apply()
        val driver = signIn(DRIVER)
        val driverNav = driver.findViewById<NavigationView>(R.id.nav_view)
        // The mirror check for the driver role: training shown, trucks hidden.
        assertTrue(driverNav.menu.findItem(R.id.menu_driver_training).isVisible)
        assertFalse(driverNav.menu.findItem(R.id.menu_contractor_my_trucks).isVisible)
    }

    @Test
    fun withNoConnectionSignInAndRegisterStayOnTheirScreens() {
        val login = follow(launchApp(), LoginActivity::class.java)
        // From here Volley requests go to a closed local port and fail with no reply.
        goOffline()
        login.findViewById<TextInputEditText>(R.id.login_username_et).setText(CONTRACTOR)
        login.findViewById<TextInputEditText>(R.id.login_password_et).setText(PASSWORD)
        login.findViewById<View>(R.id.login_login_b).performClick()
        // Gives the failing request a second to come back; the login screen must still be open
        // afterwards.
        pause()
        assertFalse(login.isFinishing)
        login.findViewById<View>(R.id.login_register_tv).performClick()
        val register = follow(login, RegisterActivity::class.java)
        pause()
        // The countries request also fails offline, so the country spinner has no entries at all.
        assertEquals(0, register.findViewById<Spinner>(R.id.register_country_s).adapter.count)
    }

    @Test
    fun rememberMeFillsTheEmailNextTime() {
        val login = follow(launchApp(), LoginActivity::class.java)
        // Remember-me is checked before signing in; that is what should keep the email after
        // log-out.
        login.findViewById<CheckBox>(R.id.login_remember_me_cb).isChecked = true
        val main = signIn(CONTRACTOR, login = login)
        openDrawerItem(main, R.id.menu_logout)
        // The inner follow reaches the splash after log-out and then gives it three seconds of
        // looper time, as launchApp does, before the outer follow waits for LoginActivity.
        val again = follow(follow(main, SplashActivity::class.java).also { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)) }, LoginActivity::class.java)
        // The email field comes back filled with the address used to sign in.
        assertText(CONTRACTOR, again.findViewById<TextInputEditText>(R.id.login_username_et))
    }

    @Test
    fun registerLoadsSpinnersRefusesGapsAndCreatesAnAccountThatSignsIn() {
        val login = follow(launchApp(), LoginActivity::class.java)
        login.findViewById<View>(R.id.login_register_tv).performClick()
        val register = follow(login, RegisterActivity::class.java)
        val country = register.findViewById<Spinner>(R.id.register_country_s)
        // Waits until the countries reply has filled the spinner with three entries.
        waitFor("the countries") { country.adapter.count == 3 }
        val fields = mapOf(R.id.register_first_name_et to "Rita", R.id.register_last_name_et to "Rowe",
            R.id.register_email_et to "rita@example.com", R.id.register_password_et to "secret99",
            R.id.register_phone_primary_et to "0400111222", R.id.register_region_et to "North",
            R.id.register_address_et to "1 Long Rd", R.id.register_id_et to "ABN123")
        // Every text field is filled, then the address alone is blanked so one gap is shown to be
        // caught by itself.
        fields.forEach { (id, text) -> register.findViewById<TextInputEditText>(id).setText(text) }
        register.findViewById<TextInputEditText>(R.id.register_address_et).setText("")
        register.findViewById<View>(R.id.register_register_b).performClick()
        // The error sits on the TextInputLayout two parents up from the edit text, not on the edit
        // text itself.
        assertEquals("Please enter your Address", register.findViewById<TextInputEditText>(R.id.register_address_et).let {
            (it.parent.parent as TextInputLayout).error.toString() })
        register.findViewById<TextInputEditText>(R.id.register_address_et).setText("1 Long Rd")
        register.findViewById<View>(R.id.register_register_b).performClick()
        // With all text present the next check is the country spinner, still on position 0, which
        // is refused with a toast.
        assertEquals("Please select your country.", lastToast())

        // Picking a country brings a states reply, and a state brings a cities reply, each
        // arriving later.
        country.setSelection(1)
        val state = register.findViewById<Spinner>(R.id.register_state_s)
        val city = register.findViewById<Spinner>(R.id.register_cities_s)
        waitFor("the states") { state.adapter.count > 1 }
        // The user picks once the lists have settled (a late states reply resets the state).
        val settled = System.currentTimeMillis() + 1000
        waitFor("the lists to settle") { System.currentTimeMillis() > settled }
        // Selections are retried on each looper pass because a late reply can reset them; the loop
        // ends only when state and city both sit on position 1 and that city's id is not -1.
        waitFor("a state and city") {
            if (state.selectedItemPosition == 0) state.setSelection(1)
            if (city.adapter.count > 1 && city.selectedItemPosition == 0) city.setSelection(1)
            state.selectedItemPosition == 1 && city.selectedItemPosition == 1 && (city.selectedItem as City).id != -1
        }
        register.findViewById<View>(R.id.register_register_b).performClick()
        // The spinners now pass, so the missing profile image is what blocks registration.
        assertEquals("Please select profile image.", lastToast())

        // The photo: the device's camera app and the camera permission are the system's part.
        shadowOf(register.application).grantPermissions(Manifest.permission.CAMERA)
        // An activity resolvable for ACTION_IMAGE_CAPTURE is registered so the app finds a camera
        // to start.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(register.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        // Taps the image, picks item 1 of the choice dialog, waits for the capture intent, writes
        // bytes into the file its output Uri names, and hands the given result back to the screen.
        fun capture(result: Int) {
            register.findViewById<View>(R.id.register_image_iv).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
            waitFor("the camera") { shadowOf(register).peekNextStartedActivityForResult() != null }
            val capture = shadowOf(register).nextStartedActivityForResult
            // The file goes into the app's external pictures folder under the last path segment of
            // the Uri the app asked the camera to write to.
            val photo = File(register.getExternalFilesDir(Environment.DIRECTORY_PICTURES), capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
            photo.writeBytes(byteArrayOf(1, 2, 3))
            shadowOf(register).receiveResult(capture.intent, result, null)
        }
        // A cancelled capture must not count as a picture, even though the file already holds
        // bytes.
        capture(Activity.RESULT_CANCELED)
        // Clears earlier toasts so lastToast reads only what the next click shows.
        ShadowToast.reset()
        register.findViewById<View>(R.id.register_register_b).performClick()
        assertEquals("Please select profile image.", lastToast())
        capture(Activity.RESULT_OK)
        register.findViewById<View>(R.id.register_register_b).performClick()
        // The screen finishes once the server has accepted the account.
        waitFor("the account") { register.isFinishing }
        // The new account is the last user in the server's list.
        assertEquals("Rita", server.state.users.last().first_name)
        // The fresh account must sign in through the login screen that opened registration.
        signIn("rita@example.com", "secret99", login)
    }

    @Test
    fun forgotPasswordOpensThePasswordResetPage() {
        val login = follow(launchApp(), LoginActivity::class.java)
        login.findViewById<View>(R.id.login_forgot_password_tv).performClick()
        val web = follow(login, CommonWebViewActivity::class.java)
        val webView = web.findViewById<android.webkit.WebView>(R.id.common_web_view)
        // Only the path suffix is checked, so the base URL taken from mate4trade.api may vary
        // between runs.
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/password/reset"))
    }

    @Test
    fun profileShowsTheUsersDetailsLocked() {
        val main = signIn(CONTRACTOR)
        openDrawerItem(main, R.id.menu_contractor_profile)
        val name = main.findViewById<TextInputEditText>(R.id.profile_name_et)
        // The fields stay empty until the profile reply arrives.
        waitFor("the profile") { name.text.toString().isNotEmpty() }
        assertEquals("Carla Mason", name.text.toString())
        assertText(CONTRACTOR, main.findViewById<TextInputEditText>(R.id.profile_email_et))
        // The profile is read-only: the name field is disabled.
        assertFalse(name.isEnabled)
    }

    @Test
    fun changePasswordRefusesMismatchAndWrongCurrentAndLetsTheNewOneSignIn() {
        val main = signIn(DRIVER)
        openDrawerItem(main, R.id.menu_change_password)
        // Fills the three fields, submits, waits for a snackbar and keeps its text, then removes
        // the bar so the next call cannot read the old message.
        fun change(current: String, new: String, confirm: String): String? {
            main.findViewById<TextInputEditText>(R.id.change_password_current_et).setText(current)
            main.findViewById<TextInputEditText>(R.id.change_password_password_et).setText(new)
            main.findViewById<TextInputEditText>(R.id.change_password_confirm_password_et).setText(confirm)
            main.findViewById<View>(R.id.change_password_b).performClick()
            var shown: String? = null
            waitFor("the reply") { snackbar(main).also { shown = it } != null }
            // The snackbar text's parent is the bar itself; removing that from its own parent
            // takes the whole bar off the screen.
            main.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_text).let {
                (it.parent.parent as android.view.ViewGroup).removeView(it.parent as View)
            }
            return shown
        }
        // Mismatching new and confirm values produce this exact message.
        assertEquals("New Password and confirm password do not match!", change(PASSWORD, "newpass1", "newpass2"))
        // A wrong current password only needs to produce some message; its text is not checked.
        assertTrue(change("wrong", "newpass1", "newpass1")!!.isNotEmpty())
        // Only the right current password with matching new values succeeds, and the new password
        // must then sign in.
        assertEquals("Changed Password Successfully", change(PASSWORD, "newpass1", "newpass1"))
        signIn(DRIVER, "newpass1")
    }

    @Test
    fun notificationBadgeShowsUnreadCountAndMyNotificationsListsThem() {
        val main = signIn(DRIVER)
        // Unread means is_read equal to "0"; the seeded data must hold at least one for user 2 or
        // the badge check would prove nothing.
        val unread = server.state.notifications.count { it.user_id == 2 && it.is_read == "0" }
        assertTrue(unread > 0)
        // The badge fills in after its own request returns, so its text is polled.
        waitFor("the badge") { main.notificationCountBadgeTV.text.toString() == unread.toString() }
        openDrawerItem(main, R.id.menu_driver_notifications)
        val list = main.findViewById<RecyclerView>(R.id.fragment_list_RV)
        waitFor("the notifications") { list.adapter?.itemCount ?: 0 > 0 }
        // The list holds all of user 2's notifications, read and unread alike.
        assertEquals(server.state.notifications.count { it.user_id == 2 }, list.adapter!!.itemCount)
    }

    @Test
    fun logOutClearsTheSessionAndReturnsToSplash() {
        val main = signIn(CONTRACTOR)
        openDrawerItem(main, R.id.menu_logout)
        follow(main, SplashActivity::class.java)
        // Log-out empties the stored token and username; the empty default makes a missing key and
        // a blank value look the same.
        assertEquals("", prefs().getString("access_token", ""))
        assertEquals("", prefs().getString("username", ""))
    }

    @Test
    fun contactUsStartsDialAndMail() {
        val main = signIn(DRIVER)
        openDrawerItem(main, R.id.menu_contact_us)
        main.findViewById<View>(R.id.contact_us_call_layout).performClick()
        // The call row starts a dial intent; nextStartedActivity consumes it, so the next read
        // sees the mail start.
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).nextStartedActivity.action)
        main.findViewById<View>(R.id.contact_us_email_layout).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Mail goes through a chooser that wraps an ACTION_SENDTO intent.
        assertEquals(Intent.ACTION_SENDTO, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }
}
