/*
 * Posts an expense to the CRM backend's addExpense endpoint as a multipart request and hands the
 * reply to the listener as a JSONObject. Headers are built when Volley asks for them, not when the
 * request is constructed, from the token type and access token saved in default shared
 * preferences. The reply body is decoded as UTF-8 and parsed as one JSON object.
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

class AddExpenseRequest(
    private val context: Activity,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : MultiPartRequest<JSONObject>(
    Method.POST,
    "https://crm.vendorhub.example/api/addExpense",
    listener,
    errorListener
) {
    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap(super.getHeaders())
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        params["Authorization"] =
            sharedPreferences.getString("token_type", "Bearer") + " " + sharedPreferences.getString("access_token", "")
        params["Accept"] = "application/json"
        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        // A body that is not a single JSON object makes this constructor throw, so the listener
        // gets no success value.
        val json = JSONObject(String(response.data, Charsets.UTF_8))
        return Response.success(json, HttpHeaderParser.parseCacheHeaders(response))
    }
}
