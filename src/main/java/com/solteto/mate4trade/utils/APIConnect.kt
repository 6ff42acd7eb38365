package com.solteto.mate4trade.utils

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Process-wide holder of one Volley queue; get it through getInstance rather than the constructor
 * so requests share a queue.
 */
class APIConnect(context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: APIConnect? = null
        fun getInstance(context: Context) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: APIConnect(context).also { INSTANCE = it }
            }
    }

    private val requestQueue: RequestQueue by lazy {
        // The application context is used so the queue does not hold on to whichever activity
        // first asked for it.
        Volley.newRequestQueue(context.applicationContext)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
    }
}
