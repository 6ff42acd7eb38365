package com.solteto.mate4trade.activities

import android.app.Dialog

import com.android.volley.error.VolleyError
import com.solteto.mate4trade.utils.Common

class JobRequestStatusErrorListener(private val dialog: Dialog, private val activity : JobAcceptActivity) : (VolleyError) -> Unit {
    override fun invoke(it: VolleyError) {
        dialog.dismiss()
        // Only a reply whose JSON body holds a "message" field has a dialog to show.
        Common.errorMessage(it)?.let { message -> activity.showErrorDialog(message) }
    }
}
