/*
 * Signs a user in with email and password against the API, saves the returned session fields to
 * default shared preferences and then opens MainActivity. attemptLogin validates the form and also
 * needs a push token under the "token" preference. When that token is missing, it fetches one from
 * Firebase, saves it and calls itself again. The token getter re-reads preferences on each access,
 * which is what lets that retry see the new value. A saved "remember_me" flag makes onCreate
 * prefill the email field on the next launch.
 */
package com.solteto.mate4trade.activities

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.iid.FirebaseInstanceId
import com.solteto.mate4trade.R
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import org.json.JSONObject

/**
 * A login screen that offers login via email/password.
 */
class LoginActivity : AppCompatActivity() {

    /*
    Variable Declaration
     */

    private val email by lazy { findViewById<TextInputEditText>(R.id.login_username_et) }
    private val password by lazy { findViewById<TextInputEditText>(R.id.login_password_et) }
    private val dialog by lazy { Common.progressDialog(this) }
    /**
     * Read fresh on every access and never cached; an empty or absent value means no token has
     * been saved yet.
     */
    private val token get() = PreferenceManager.getDefaultSharedPreferences(this).getString("token", "")

    /*
    * Start module
    * */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val registerTV = findViewById<TextView>(R.id.login_register_tv)
        val btnSignIn = findViewById<Button>(R.id.login_login_b)

        // On click listener for register button click
        registerTV.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        /*
        * Populate Email field if Remember me selected
        * */
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Only the saved username is restored, and focus moves to the password field so the user
        // can type it at once.
        if (sharedPrefs.getBoolean("remember_me", false)) {
            findViewById<TextInputEditText>(R.id.login_username_et).setText(sharedPrefs.getString("username", ""))
            findViewById<TextInputLayout>(R.id.login_password_layout).requestFocus()
        }

        // Click listener for Login button
        btnSignIn.setOnClickListener { attemptLogin() }

        // Forgot Password on Click Listener
        findViewById<TextView>(R.id.login_forgot_password_tv).setOnClickListener {
            startActivity(Intent(this, CommonWebViewActivity::class.java))
        }
    }

    /*
    * Login Action
    * */
    private fun attemptLogin() {
        // Reset errors.
        email.error = null
        // Clears errors from the previous attempt so that only the current validation results stay
        // visible.
        password.error = null

        // Store values at the time of the login attempt.
        val emailStr = email.text.toString()
        val passwordStr = password.text.toString()
        val rememberMe = findViewById<CheckBox>(R.id.login_remember_me_cb).isChecked

        var cancel = false
        var focusView: View? = null

        // Check for a valid password
        if (TextUtils.isEmpty(passwordStr)) {
            password.error = getString(R.string.error_password_required)
            focusView = password
            cancel = true
        }

        // Check for a valid email
        if (TextUtils.isEmpty(emailStr)) {
            email.error = getString(R.string.error_email_required)
            focusView = email
            cancel = true
        } else if (!isEmailValid(emailStr)) {
            email.error = getString(R.string.error_invalid_email)
            focusView = email
            cancel = true
        }

        // Check for valid token; a missing one is asked for again and the login retried with it
        if (TextUtils.isEmpty(token)) {
            Log.i("Token Error:", "Token not registered")
            // The listener is scoped to this activity, so it stops firing once the activity is
            // stopped.
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(this) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("token", it.token).apply()
                // Re-runs validation with the current field contents; the token getter now returns
                // the saved value, so this call can reach the server.
                attemptLogin()
            }
            // Cancels this attempt even when the form is valid; focusView may stay null here, in
            // which case no field takes focus.
            cancel = true
        }


        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            dialog.show()

            /*
            * Server call
            * */
            val loginRequest = APIRequests.makeLoginRequest(emailStr, passwordStr, token!!,
                { response ->
                    dialog.dismiss()
                    Log.i("Login", response.optString("message"))

                    // Only the exact message "Invalid Credentials" counts as a failure; any other
                    // message takes the success path.
                    if (TextUtils.equals(response.getString("message"), "Invalid Credentials")) {
                        Snackbar.make(findViewById(android.R.id.content), "Invalid Credentials", Snackbar.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(applicationContext, "Login Successful", Toast.LENGTH_SHORT).show()
                        /*
                         * Set login status
                         * */
                        val sessions = PreferenceManager.getDefaultSharedPreferences(this)
                        val editor = sessions.edit()

                        editor.putString("username", emailStr)
                        editor.putString("password", passwordStr)
                        editor.putBoolean("remember_me", rememberMe)
                        editor.putString("access_token", response.getString("access_token"))
                        editor.putString("user_id", response.getString("id"))
                        editor.putString("currency", response.getString("currency"))
                        editor.putString("fleet_unit", response.getString("fleet_unit"))
                        editor.putString("phone", response.getString("phone_primary"))
                        editor.putString("profile_pic", response.getString("profile_pic"))
                        editor.putString("name", response.getString("name"))
                        editor.putString("token_type", response.getString("token_type"))
                        editor.putInt("type", response.getInt("user_type"))
                        // apply() writes to disk in the background, but the values are already in
                        // the in-memory preferences when MainActivity starts.
                        editor.apply()

                        startActivity(Intent(this, MainActivity::class.java))
                        // finish() removes the login screen from the back stack, so Back from
                        // MainActivity does not return here.
                        finish()
                    }
                }, {
                    dialog.dismiss()

                    Log.e("Login Error", it.toString())
                    // The error body is parsed as JSON to get its "message"; a null
                    // networkResponse or a non-JSON body ends in the catch, which only logs.
                    try {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            JSONObject(String(it.networkResponse.data)).getString("message"),
                            Snackbar.LENGTH_SHORT
                        ).show()
                    } catch (ex: Exception) {
                        Log.e("Exception", "Error")
                    }
                })

            APIConnect.getInstance(this).addToRequestQueue(loginRequest)
        }
    }

    private fun isEmailValid(email: String): Boolean {
        // Any text containing "@" passes; for example "a@" is accepted.
        return email.contains("@")
    }
}
