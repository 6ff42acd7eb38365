/*
 * Decides, for each navigation in the risk assessment WebView, whether it stays in the page or
 * leaves it. URLs on the CRM host load in place. One that splits on "/" into six parts finishes
 * the activity, and when closeOnSave is true it first sends a local "RiskAssessmentWebViewIntent"
 * broadcast with riskAssessmentCompleted. Any other URL opens through an external ACTION_VIEW
 * handler.
 */
package com.solteto.mate4trade.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class RiskAssessmentWebViewClt(private val activity: Activity,private val closeOnSave: Boolean?): WebViewClient() {


    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        // CRM pages stay in the WebView; a six-part URL closes the screen
        if(isPortalUrl(url)){
            val arr = url.split("/")
            if(arr.size == 6){
                if(closeOnSave!! ){
                    val i = Intent("RiskAssessmentWebViewIntent")
                    i.putExtra("riskAssessmentCompleted",true)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(i)
                }
                activity.finish()
            }
            // False lets the WebView load the URL itself, even after finish was called.
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        if(isPortalUrl(url)){
            val arr = url.split("/")
            if(arr.size == 6){
                if(closeOnSave!! ){
                    val i = Intent("RiskAssessmentWebViewIntent")
                    i.putExtra("riskAssessmentCompleted",true)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(i)
                }
                activity.finish()
            }
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
        return true
    }

    private fun isPortalUrl(url: String): Boolean {
        // A URL without a host, such as a mailto link, counts as external.
        val host = Uri.parse(url).host ?: return false
        return host.equals("crm.portal.example", ignoreCase = true)
    }


}
