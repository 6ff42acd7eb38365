// Stand-in for VolleyPlus's com.android.volley.request.StringRequest (not served by any registry
// here): Volley 1.2.1's StringRequest whose errors reach the listener as com.android.volley.error.*
// (see PlusErrors).
package com.android.volley.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class StringRequest extends com.android.volley.toolbox.StringRequest {

    public StringRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(PlusErrors.convert(error));
    }
}
