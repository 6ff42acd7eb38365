// Part of the VolleyPlus stand-in (not served by any registry here): Volley 1.2.1 reports its own
// com.android.volley.* errors; the request stand-ins hand the app com.android.volley.error.* ones,
// so an error listener may cast to com.android.volley.error.VolleyError.
package com.android.volley.request;

import com.android.volley.error.AuthFailureError;
import com.android.volley.error.ParseError;
import com.android.volley.error.VolleyError;

final class PlusErrors {

    private PlusErrors() {
    }

    /** The same error as a com.android.volley.error one, networkResponse kept, original as cause. */
    static com.android.volley.VolleyError convert(com.android.volley.VolleyError error) {
        if (error instanceof VolleyError) {
            return error;
        }
        VolleyError converted;
        if (error instanceof com.android.volley.ParseError) {
            converted = new ParseError(error.networkResponse);
        } else if (error instanceof com.android.volley.AuthFailureError) {
            converted = new AuthFailureError(error.networkResponse);
        } else {
            converted = new VolleyError(error.networkResponse);
        }
        converted.initCause(error);
        return converted;
    }
}
