/*
 * Wraps QuickBase calls as Volley StringRequests and adds them to the shared queue; the listener
 * gets the reply body as a String for the parsers to read. Plain calls go through
 * executeNewRequest, while executePostRequest overrides the body, content type and headers of an
 * anonymous StringRequest.
 */
package com.garbevia.timetracker.webservices;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the QuickBase requests and hands them to VolleyHelper's queue.
 */
public class VolleyManager {

    public static void executeNewRequest(int method, String url, Response.Listener<String> listener,
                                         Response.ErrorListener errorListener) {
        // No body is overridden here, so anything the server needs must travel in the url.
        VolleyHelper.addRequest(new StringRequest(method, url, listener, errorListener));
    }

    /**
     * QuickBase's XML API takes the qdbapi document as the body and the action in a header.
     */
    public static void executePostRequest(String url, final String action, final String xml,
                                          Response.Listener<String> listener,
                                          Response.ErrorListener errorListener) {
        VolleyHelper.addRequest(new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/xml";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // An encoding failure is rethrown as AuthFailureError because the overridden
                    // signature allows only that checked type.
                    return xml.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    throw new AuthFailureError(e.getMessage());
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A fresh map replaces StringRequest's default headers, so this request adds only
                // the action header.
                Map<String, String> headers = new HashMap<>();
                headers.put("QUICKBASE-ACTION", action);
                return headers;
            }
        });
    }
}
