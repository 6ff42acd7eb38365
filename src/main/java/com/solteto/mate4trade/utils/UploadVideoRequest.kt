/*
 * Uploads a video to the CRM backend's uploadVideo endpoint as a multipart POST and hands the JSON
 * reply to the listener. The Authorization header joins the stored token type, which defaults to
 * Bearer, and the access token with one space, and it is rebuilt each time Volley asks for
 * headers.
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

class UploadVideoRequest(private val context: Activity,
                                listener: Response.Listener<JSONObject>,
                                errorListener: Response.ErrorListener
) : MultiPartRequest<JSONObject>(
    Method.POST,
    "https://crm.vendorhub.example/api/uploadVideo",
    listener,
    errorListener
) {
    override fun getHeaders(): MutableMap<String, String> {
        // Copies the base headers into a new map, so the additions below do not alter the map the
        // superclass returned.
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
