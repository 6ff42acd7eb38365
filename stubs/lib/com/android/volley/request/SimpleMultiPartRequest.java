// Stand-in for VolleyPlus's com.android.volley.request.SimpleMultiPartRequest (not served by any
// registry here): a MultiPartRequest whose reply body is handed over as a String (UTF-8 unless the
// reply names a charset).
package com.android.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;

public class SimpleMultiPartRequest extends MultiPartRequest<String> {

    public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body = new String(response.data,
                Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }
}
