/*
 * Uploads a transaction receipt to the CRM backend's uploadReceipt endpoint as a multipart POST
 * with the saved token in the Authorization header, and gives the listener the reply as a
 * JSONObject. Header values come from preferences at the moment Volley requests them, and the
 * reply is parsed whole as one JSON object.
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
 * When routed through APIConnect, this backend host can be redirected by the mate4trade.api
 * property, keeping the path and query.
 */
class UploadTransactionRequest(private val context: Activity,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : MultiPartRequest<JSONObject>(
    Method.POST,
    "https://crm.vendorhub.example/api/uploadReceipt",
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
