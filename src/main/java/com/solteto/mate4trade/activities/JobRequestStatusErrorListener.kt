package com.solteto.mate4trade.activities

import android.app.Dialog

import com.android.volley.error.VolleyError

import kotlin.text.Charsets

import org.json.JSONObject

class JobRequestStatusErrorListener(private val dialog: Dialog, private val activity : JobAcceptActivity) : (VolleyError) -> Unit {
    override fun invoke(it: VolleyError) {
        dialog.dismiss()
        // The error body is parsed as UTF-8 JSON and must hold a "message" field to show.
        val json = JSONObject(it.networkResponse.data.toString(Charsets.UTF_8)).getString("message")
        activity.showErrorDialog(json)
    }
}
