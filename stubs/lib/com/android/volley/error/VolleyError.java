// Stand-in for VolleyPlus's com.android.volley.error.VolleyError (not served by any registry here):
// the app's error type, built on the served Volley 1.2.1 so Response.error(...) accepts it and
// networkResponse is inherited.
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class VolleyError extends com.android.volley.VolleyError {

    public VolleyError(NetworkResponse response) {
        super(response);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
