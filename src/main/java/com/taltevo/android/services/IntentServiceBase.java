/*
 * Base for IntentServices that send Volley requests. One RequestQueue is created on first use and
 * shared by every subclass.
 */
package com.taltevo.android.services;

import android.app.IntentService;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * An IntentService that sends its requests through the app's one Volley RequestQueue.
 */
public abstract class IntentServiceBase extends IntentService {

    /**
     * Static, so every service instance and subclass reuses one queue and its worker threads.
     */
    private static RequestQueue sRequestQueue;

    public IntentServiceBase(String name) {
        super(name);
    }

    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null) {
            // The queue is built from the application context, because it outlives any single
            // service.
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }

    protected void executeRequest(Request<?> request) {
        // add only enqueues; the response arrives later through the request's listeners, possibly
        // after onHandleIntent has returned.
        getRequestQueue(this).add(request);
    }
}
