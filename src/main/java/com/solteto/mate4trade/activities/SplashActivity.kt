/*
 * Shows a splash screen, fetches the Firebase instance token, stores it in the default shared
 * preferences and then routes the user. When a username is saved, it replays a login request
 * through the app's request queue and opens MainActivity on success or LoginActivity otherwise.
 * When no username is saved, or the token fetch fails, it posts a delayed runnable that opens
 * LoginActivity after three seconds. onDestroy removes that runnable so a destroyed splash does
 * not launch a screen.
 */
package com.solteto.mate4trade.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.iid.FirebaseInstanceId
import com.solteto.mate4trade.R
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common

class SplashActivity : AppCompatActivity() {

    private var mDelayHandler: Handler? = null
    private val SPLASH_DELAY: Long = 3000 //3 seconds

    /**
     * The isFinishing check keeps a splash that is already closing from starting another screen.
     */
    private val mRunnable: Runnable = Runnable {
        if (!isFinishing) {
            startActivity(Intent(applicationContext, LoginActivity::class.java))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // These same default preferences are read here and written again by attemptLogin after a
        // successful response.
        val sp = PreferenceManager.getDefaultSharedPreferences(this)

        val spToken = sp.getString("token", "")


        // The listeners are not scoped to the activity, so a token that arrives while it is stopped
        // still leads on.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
            val firebaseToken = instanceIdResult.token

            val editor = sp.edit()
            if (spToken != null) {
                editor.putString("token", firebaseToken)
                editor.apply()
            }

            // A non-empty stored username is taken as a saved session to replay; the defaults on
            // the next two reads are reached only if a key is missing at that moment.
            if (!sp.getString("username", "").isNullOrEmpty()) {
                val username = sp.getString("username", "demo@demo.com")!!
                val password = sp.getString("password", "123456")!!

                attemptLogin(username, password, firebaseToken)
            } else {
                mDelayHandler = Handler()
                mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
            }

        }.addOnFailureListener {
            mDelayHandler = Handler()
            mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
        }
    }

    /**
     * Sends the stored credentials together with the fresh token, and dismisses the progress
     * dialog in both callbacks before navigating. A response whose "message" equals "Invalid
     * Credentials" leads to LoginActivity. Any other response counts as success, and its fields
     * are copied into preferences. A request error also leads to LoginActivity.
     */
    private fun attemptLogin(username: String, password: String, firebaseToken: String) {
        val dialog = Common.progressDialog(this)

        val loginRequest = APIRequests.makeLoginRequest(username, password, firebaseToken, {
            dialog.dismiss()

            if (TextUtils.equals(it.getString("message"), "Invalid Credentials")) {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Login Successful", Snackbar.LENGTH_SHORT).show()

                val sp = PreferenceManager.getDefaultSharedPreferences(this)

                val editor = sp.edit()
                editor.putString("username", username)
                editor.putString("password", password)
                editor.putString("access_token", it.getString("access_token"))
                editor.putString("profile_pic", it.getString("profile_pic"))
                editor.putString("name", it.getString("name"))
                // The response field "user_type" is stored as an int under the key "type".
                editor.putInt("type", it.getInt("user_type"))
                editor.apply()

                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }, {
            dialog.dismiss()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        })

        APIConnect.getInstance(this).addToRequestQueue(loginRequest)
    }

    /**
     * Removing the pending runnable stops a delayed launch after the activity is gone; when no
     * handler was created, the safe call does nothing.
     */
    public override fun onDestroy() {
        mDelayHandler?.removeCallbacks(mRunnable)
        super.onDestroy()
    }
}
