/*
 * Pairs this register with a POS service by sending a PUT to a URL the caller supplies, with a
 * fixed set of form fields, and passes back the raw reply string.
 */
package com.solteto.mate4trade.utils

import com.android.volley.Response
import com.android.volley.request.StringRequest

class PairingRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    StringRequest(Method.PUT, url, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap(super.getHeaders())
        params["Accept"] = "application/json"
        return params
    }

    /**
     * Declares a form-encoded body to match the key/value pairs that getParams returns.
     */
    override fun getBodyContentType(): String {
        return "application/x-www-form-urlencoded; charset=UTF-8"
    }

    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String,String>()
        params["POSVendorName"] = "VendorHub"
        params["POSRegisterName"] = "City Haulers"
        params["POSRegisterID"] = "YOUR_POS_REGISTER_ID"
        params["POSBusinessName"] = "Example Holdings Pty Ltd"
        return params
    }
}
