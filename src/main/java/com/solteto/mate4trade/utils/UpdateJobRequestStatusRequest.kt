/*
 * Posts a change to a job request to the CRM backend's updateJobRequest endpoint as a multipart
 * request, attaching the token read from default shared preferences, and parses the reply into a
 * JSONObject. The Activity is kept only for that preferences lookup.
 */
package com.solteto.mate4trade.utils

import android.app.Activity
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.request.MultiPartRequest
import com.android.volley.toolbox.HttpHeaderParser
import org.json.JSONObject

class UpdateJobRequestStatusRequest(
    private val context: Activity,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : MultiPartRequest<JSONObject>(
    Method.POST,
    "https://crm.vendorhub.example/api/updateJobRequest",
    listener,
    errorListener
) {
    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap(super.getHeaders())
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        params["Authorization"] =
            sharedPreferences.getString("token_type", "Bearer") + " " + sharedPreferences.getString("access_token", "")
        params["Accept"] = "application/json"
        params["Content-type"] = "application/json"
        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        // The body is decoded as UTF-8 whatever charset the response headers name, and
        // HttpHeaderParser derives the cache entry from those same headers.
        val json = JSONObject(String(response.data, Charsets.UTF_8))
        return Response.success(json, HttpHeaderParser.parseCacheHeaders(response))
    }
}
