// Stand-in for VolleyPlus's com.android.volley.error.ParseError (not served by any registry here):
// a reply that could not be parsed.
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class ParseError extends VolleyError {

    public ParseError(NetworkResponse response) {
        super(response);
    }

    public ParseError(Throwable cause) {
        super(cause);
    }
}
