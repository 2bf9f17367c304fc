/*
 * Static holder for a single Volley request queue and one retry policy that addRequest stamps onto
 * every request before queueing it. init must run first, because addRequest and both cancelAll
 * methods dereference the queue and policy it creates.
 */
package com.garbevia.timetracker.webservices;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

public class VolleyHelper {
    /**
     * These are read only when init builds the policy, so changing them later leaves the existing
     * policy untouched.
     */
    public static int TIMEOUT_MS = 30000;
    public static int MAX_RETRIES = 3;
    private static RequestQueue mRequestQueue;
    private static RetryPolicy mPolicy;
    private static Context mContext;

    private VolleyHelper() {

    }

    public static void init(Context context) {
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(context);
        // Volley's default policy grows the timeout by timeout times the multiplier on each retry,
        // so 1f doubles it: 30 s, then 60 s, 120 s and 240 s over three retries.
        mPolicy = new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, 1f);
    }

    public static void addRequest(Request<?> request) {
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    public static void cancelAll() {
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    public static void cancelAll(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    public static Context getContext() {
        return mContext;
    }
}
