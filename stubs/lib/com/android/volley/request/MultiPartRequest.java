// Stand-in for VolleyPlus's com.android.volley.request.MultiPartRequest (not served by any registry
// here): a Volley 1.2.1 Request whose body is multipart/form-data built from the text parts and
// files added before it is queued. Subclasses parse the reply.
//
// Content type on the wire: HurlStack sets the request's getHeaders() first and then, only when
// the connection has no "Content-Type" property, getBodyContentType(). A subclass header spelt
// "Content-type" (as the app's utils classes set it) is not that key on the JVM's
// HttpURLConnection, so HurlStack then sets "Content-Type: multipart/form-data; boundary=..."
// which replaces it (header names match case-insensitively there). Errors reach the listener as
// com.android.volley.error.* (see PlusErrors).
package com.android.volley.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class MultiPartRequest<T> extends Request<T> {

    private final Response.Listener<T> listener;
    private final String boundary = "----mate4trade" + UUID.randomUUID().toString().replace("-", "");
    /** Text parts as {name, contentType, value}. */
    private final List<String[]> params = new ArrayList<>();
    /** File parts as {name, path}. */
    private final List<String[]> files = new ArrayList<>();

    public MultiPartRequest(int method, String url, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public MultiPartRequest<T> addMultipartParam(String name, String contentType, String value) {
        params.add(new String[] {name, contentType, value});
        return this;
    }

    public MultiPartRequest<T> addFile(String name, String path) {
        files.add(new String[] {name, path});
        return this;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (String[] p : params) {
                write(out, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + p[0] + "\"\r\n"
                        + "Content-Type: " + p[1] + "\r\n\r\n"
                        + p[2] + "\r\n");
            }
            for (String[] f : files) {
                File file = new File(f[1]);
                String type = URLConnection.guessContentTypeFromName(file.getName());
                write(out, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + f[0] + "\"; filename=\""
                        + file.getName() + "\"\r\n"
                        + "Content-Type: " + (type != null ? type : "application/octet-stream")
                        + "\r\n\r\n");
                out.write(Files.readAllBytes(file.toPath()));
                write(out, "\r\n");
            }
            write(out, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            // Volley's NetworkDispatcher reports this to the error listener.
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(PlusErrors.convert(error));
    }
}
