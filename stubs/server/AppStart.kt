// The start: does the host's part only. Starts the stand-in server, points the app at it with
// the `mate4trade.api` setting, launches the launcher activity (SplashActivity) under Robolectric
// as the device would, and prints the screen reached and the seeded logins.
// Run with `mvn -q test -Dtest=AppStart`; test classpath only.
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solteto.mate4trade.activities.SplashActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val server = StandInServer().start()
        System.setProperty("mate4trade.api", server.baseUrl)
        // The device creates the manifest's providers at start (Picasso's among them).
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(screen).nextStartedActivity
        if (next != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(cls, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("Screen reached: ${screen.javaClass.simpleName} (${screen.title})")
        println("Visible texts: " + texts(screen.window.decorView).joinToString(" | "))
        println("Seeded logins (server ${server.baseUrl}):")
        server.state.users.forEach { println("  ${it.email} / ${it.password} (user_type ${it.user_type})") }
        server.stop()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf((view.text.ifEmpty { view.hint ?: "" }).toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
