/*
 * Asks the CRM backend to end the session by POSTing the given JSON object to the logout endpoint
 * with the stored token in the Authorization header. Only the headers are overridden, so
 * JsonObjectRequest parses the reply.
 */
package com.solteto.mate4trade.utils

import android.app.Activity
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.android.volley.Response
import com.android.volley.request.JsonObjectRequest
import org.json.JSONObject

class LogoutRequest(
    jsonObject: JSONObject,
    private val context: Activity,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(
    Method.POST,
    "https://crm.vendorhub.example/api/logout",
    jsonObject,
    listener,
    errorListener
) {
    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap(super.getHeaders())
        val sharedPreferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        // The token is read when headers are built, so it must stay in preferences until this
        // request has gone out.
        params["Authorization"] =
            sharedPreferences.getString("token_type", "Bearer") + " " + sharedPreferences.getString(
                "access_token",
                ""
            )
        params["Accept"] = "application/json"
        params["Content-type"] = "application/json"
        return params
    }
}
