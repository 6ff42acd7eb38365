// Stand-in for VolleyPlus's com.android.volley.error.AuthFailureError (not served by any registry
// here): a 401/403 reply.
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class AuthFailureError extends VolleyError {

    public AuthFailureError(NetworkResponse response) {
        super(response);
    }
}
