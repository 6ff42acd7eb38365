/*
 * Wraps Volley's JsonObjectRequest for calls that need the stored session: it turns off response
 * caching, adds Authorization, Accept and Content-type headers built from the default
 * SharedPreferences, and parses each reply itself. A 403 reply shows a Snackbar, starts
 * Common.logOut with the same activity and is turned into an error. Any other reply is decoded
 * with its declared charset and parsed as a JSONObject.
 */
package com.solteto.mate4trade.utils

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.error.AuthFailureError
import com.android.volley.error.ParseError
import com.android.volley.error.VolleyError
import com.android.volley.request.JsonObjectRequest
import com.android.volley.toolbox.HttpHeaderParser
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class MyJsonObjectRequest(private val context: Activity, method: Int, url: String, jsonObject: JSONObject
                          , listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, jsonObject, listener, errorListener) {

    init {
        setShouldCache(false)
    }

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        val params = HashMap(super.getHeaders())
        val preference = PreferenceManager.getDefaultSharedPreferences(context)
        // The token type defaults to Bearer and the token to empty, so with nothing stored the
        // header is "Bearer " with a trailing space.
        params["Authorization"] = preference.getString("token_type", "Bearer") + " " + preference.getString("access_token", "")
        params["Accept"] = "application/json"
        params["Content-type"] = "application/json"
        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
        if (response?.statusCode != null && response.statusCode == 403) {

            val vw: View = context.findViewById(android.R.id.content)
            Snackbar.make(
                vw.rootView,
                R.string.forbidden_access,
                Snackbar.LENGTH_LONG
            ).show()

            Common.logOut(context)
            // Returning an error here also sends the 403 to the caller's errorListener.
            return Response.error(VolleyError(response))
        } else {
            return try {
                // A null response becomes an empty body, which JSONObject rejects with
                // JSONException, so it ends as a ParseError.
                val jsonString = String(
                    response?.data ?: ByteArray(0),
                    Charset.forName(HttpHeaderParser.parseCharset(response?.headers))
                )
                Response.success(
                    JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response)
                )
            } catch (e: UnsupportedEncodingException) {
                Response.error(ParseError(e))
            } catch (je: JSONException) {
                Response.error(ParseError(je))
            }
        }
    }

}
