/*
 * Sends a new fleet vehicle to the CRM backend's addFleet endpoint as a multipart POST and
 * delivers the JSON reply to the listener. The Authorization header is rebuilt from shared
 * preferences each time headers are requested, so a token saved after this object was created is
 * still used.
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

/**
 * When this request is queued through APIConnect with the mate4trade.api property set, the https
 * host of this URL is replaced by that base, with the path kept.
 */
class AddTruckRequest(
    private val context: Activity,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : MultiPartRequest<JSONObject>(
    Method.POST,
    "https://crm.vendorhub.example/api/addFleet",
    listener,
    errorListener
) {
    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap(super.getHeaders())
        val sharedPreferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        params["Authorization"] =
            sharedPreferences.getString("token_type", "Bearer") + " " + sharedPreferences.getString(
                "access_token",
                ""
            )
        params["Accept"] = "application/json"
        params["Content-type"] = "application/json"
        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        val json = JSONObject(String(response.data, Charsets.UTF_8))
        return Response.success(json, HttpHeaderParser.parseCacheHeaders(response))
    }
}
