// Stand-in for VolleyPlus's com.android.volley.request.JsonObjectRequest (not served by any
// registry here): Volley 1.2.1's JsonObjectRequest whose errors reach the listener as
// com.android.volley.error.* (see PlusErrors).
package com.android.volley.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(PlusErrors.convert(error));
    }
}
