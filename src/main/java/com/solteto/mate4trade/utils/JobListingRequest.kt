/*
 * Fetches the job listing by POSTing a caller-built JSON object to the CRM backend and returns the
 * reply as a JSONObject. Unlike the multipart requests it accepts any Context, which is used only
 * to open default shared preferences for the saved token type and access token.
 */
package com.solteto.mate4trade.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.request.JsonObjectRequest
import com.android.volley.toolbox.HttpHeaderParser
import org.json.JSONObject

class JobListingRequest(
    jsonObject: JSONObject,
    private val context: Context,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(Request.Method.POST, "https://crm.vendorhub.example/api/jobListing", jsonObject, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap(super.getHeaders())
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The token type falls back to Bearer when none is stored, and the two values are joined
        // with one space, so type Bearer and token T give "Bearer T".
        params["Authorization"] =
            sharedPreferences.getString("token_type", "Bearer") + " " + sharedPreferences.getString("access_token", "")
        params["Accept"] = "application/json"
        params["Content-type"] = "application/json"
        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        val json = JSONObject(String(response.data, Charsets.UTF_8))
        return Response.success(json, HttpHeaderParser.parseCacheHeaders(response))
    }
}
