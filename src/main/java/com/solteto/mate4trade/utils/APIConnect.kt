package com.solteto.mate4trade.utils

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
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
        // With the system property mate4trade.api set to a base URL (e.g. http://127.0.0.1:8090),
        // requests for the backend and POS hosts go to that base instead, path and query kept.
        val api: String? = System.getProperty("mate4trade.api")
        if (api == null) Volley.newRequestQueue(context.applicationContext)
        else Volley.newRequestQueue(context.applicationContext, HurlStack(HurlStack.UrlRewriter {
            it.replaceFirst(Regex("^https://(crm\\.vendorhub\\.example|api\\.smart-connect\\.cloud)(?=[/?]|$)"), api.trimEnd('/'))
        }))
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
    }
}
