package com.solteto.mate4trade

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.RequestQueue
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.squareup.picasso.PicassoProvider
import com.solteto.mate4trade.activities.LoginActivity
import com.solteto.mate4trade.activities.MainActivity
import com.solteto.mate4trade.activities.SplashActivity
import com.solteto.mate4trade.driverfragments.DashboardFragment
import com.solteto.mate4trade.services.PollingService
import com.solteto.mate4trade.utils.APIConnect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

/**
 * Base of the job tests: one stand-in server for the JVM, reset before each test, and the steps a
 * user takes from the launcher.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: StandInServer by lazy {
            StandInServer().start().also { System.setProperty("mate4trade.api", it.baseUrl) }
        }
        const val CONTRACTOR = "contractor@example.com"
        const val DRIVER = "driver1@example.com"
        const val PASSWORD = "secret123"

        /** Answers every request with a server error page that is not JSON. */
        val errorPage: HttpServer by lazy {
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { it.sendResponseHeaders(500, 0); it.responseBody.use { body -> body.write("<html>Server Error</html>".toByteArray()) } }
                start()
            }
        }
    }

    @Before
    fun resetApp() {
        server.reset()
        server.acceptPayments = false
        PollingService.running = true
        PollingService.activeJobId = ""
        DashboardFragment::class.java.getDeclaredField("shownJobId").apply { isAccessible = true }.set(null, "")
        // The device creates the manifest's providers at start; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    private fun queue(build: Boolean = false): RequestQueue? {
        if (build) APIConnect.getInstance(RuntimeEnvironment.getApplication())
        val connect = APIConnect::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null) ?: return null
        val queue = APIConnect::class.java.getDeclaredField("requestQueue\$delegate").apply { isAccessible = true }.get(connect) as Lazy<*>
        return if (build || queue.isInitialized()) queue.value as RequestQueue else null
    }

    /** Drops the test's queue, so no late reply reaches the next test; each test builds its own. */
    @After
    fun stopRequests() {
        System.setProperty("mate4trade.api", server.baseUrl)
        queue()?.apply { cancelAll { true }; stop() }
        APIConnect::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // LocalBroadcastManager outlives the test's application and the tests' screens are never
        // destroyed, so they never unregister: drop it so no earlier test's screen answers this
        // test's broadcasts.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the first test's storage roots; each test has its own folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Builds the app's next queue against [base]; the stand-in is back for the next test. */
    private fun pointAppAt(base: String) {
        queue()?.apply { cancelAll { true }; stop() }
        APIConnect::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        System.setProperty("mate4trade.api", base)
    }

    /** From here on the app's requests fail with no reply, as with no connection. */
    fun goOffline() = pointAppAt("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })

    /** From here on the app's requests get a server error page that is not JSON. */
    fun serveErrorPage() = pointAppAt("http://127.0.0.1:" + errorPage.address.port)

    fun goOnline() = pointAppAt(server.baseUrl)

    /** Runs [block] with the app's replies held back until it ends. */
    fun holdingReplies(block: () -> Unit) {
        val queue = queue(build = true)?.apply { stop() }
        try { block() } finally { queue?.start() }
    }

    /** Lets a second of replies arrive. */
    fun pause() {
        val until = System.currentTimeMillis() + 1000
        waitFor("a second") { System.currentTimeMillis() > until }
    }

    /** Runs the main looper until [done] holds, letting Volley's replies arrive. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Waits for [from] to start [cls] and launches that intent as the system would. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val shadow = shadowOf(from)
        waitFor("${cls.simpleName} to start") { shadow.peekNextStartedActivity()?.component?.className == cls.name }
        // On a device the screen is laid out before a reply can arrive: hold replies until then.
        val queue = queue()?.apply { stop() }
        try {
            return Robolectric.buildActivity(cls, shadow.nextStartedActivity).setup().get()
        } finally {
            queue?.start()
        }
    }

    fun launchApp(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return splash
    }

    fun signIn(email: String, password: String = PASSWORD, login: LoginActivity = follow(launchApp(), LoginActivity::class.java)): MainActivity {
        login.findViewById<TextInputEditText>(R.id.login_username_et).setText(email)
        login.findViewById<TextInputEditText>(R.id.login_password_et).setText(password)
        login.findViewById<View>(R.id.login_login_b).performClick()
        return follow(login, MainActivity::class.java).also { settle() }
    }

    /** Waits until no progress dialog blocks the screen, as a user would. */
    fun settle() = waitFor("the screen to load") { ShadowDialog.getShownDialogs().none { it.isShowing } }

    /** Taps a drawer item and runs the screen's requests. */
    fun openDrawerItem(main: MainActivity, itemId: Int) {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(itemId, 0)
        settle()
    }

    fun title(activity: Activity): String =
        activity.findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).text.toString()

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** The text of the Snackbar showing in [activity], if any. */
    fun snackbar(activity: Activity): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    fun assertText(expected: String, view: TextView?) {
        assertNotNull(view)
        assertEquals(expected, view!!.text.toString())
    }
}
