/*
 * Starts a card purchase on the POS service in asynchronous transaction mode, sending the amount
 * and register details as form fields and returning the raw reply string.
 */
package com.solteto.mate4trade.utils

import com.android.volley.Response
import com.android.volley.request.StringRequest

class TransactionRequest(private val amount: Double,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener) :
    StringRequest(Method.POST, "https://api.smart-connect.cloud/POS/Transaction", listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap(super.getHeaders())
        params["Accept"] = "application/json"
        return params
    }

    override fun getBodyContentType(): String {
        return "application/x-www-form-urlencoded; charset=UTF-8"
    }

    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String,String>()
        // Amount in cents
        val data: String = Math.rint(amount * 100).toInt().toString()
        params["POSVendorName"] = "VendorHub"
        params["AmountTotal"] = data
        params["TransactionMode"] = "ASYNC"
        params["POSRegisterID"] = "YOUR_POS_REGISTER_ID"
        params["POSBusinessName"] = "Example Holdings Pty Ltd"
        params["TransactionType"] = "Card.Purchase"

        return params
    }
}
