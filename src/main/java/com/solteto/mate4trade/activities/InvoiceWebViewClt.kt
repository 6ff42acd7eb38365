/*
 * Intercepts navigation in an invoice or payment WebView and turns certain portal URLs into app
 * actions. Both shouldOverrideUrlLoading overloads route the same way: when the URL's host is the
 * CRM portal or one of its subdomains, the URL is matched by substring, in order, against
 * invoiceCompleted, authorizationFormSuccess, redirectToAuthorizationForm and eftpos_payment, and
 * any other host is opened in an external viewer. Completion is reported to other screens through
 * local broadcasts, either "InvoiceWebViewIntent" with paymentCompleted or "PrePaymentCompleted",
 * and then the owning activity is finished. On the pre-payment path, the authorization-success
 * step first sends an amount request with jobId and ppAmount, and it broadcasts and finishes only
 * when that request succeeds.
 */
package com.solteto.mate4trade.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common

/**
 * The constructor values stay fixed for the client's lifetime. jobId and isPrePayment shape the
 * authorization-form URL and the PaymentActivity extras, and ppAmount is sent only on the
 * pre-payment success path.
 */
class InvoiceWebViewClt(
    private val activity: Activity,
    private val jobId: String,
    private val isPrePayment: Boolean,
    private val ppAmount: String
) : WebViewClient() {

    /**
     * Used from API 24 on. Returning true stops the WebView from loading the URL and false lets it
     * load, so portal URLs load in place while other hosts go to another app.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // A null request gives the text "null" here, which has no host, so it falls through to the
        // external-viewer branch.
        val lLoadedUrl: String = request?.url.toString()
        Log.i("Invoice WV Clt", lLoadedUrl)
        // The checks match substrings and the first match wins, so a URL containing two of the
        // keywords takes only the earlier branch.
        if (isCrmUrl(lLoadedUrl)) {
            // Receivers of "InvoiceWebViewIntent", such as JobDetailActivity, read
            // paymentCompleted. The activity is finished right after the broadcast.
            if (lLoadedUrl.contains("invoiceCompleted")) {
                val intent = Intent("InvoiceWebViewIntent")
                intent.putExtra("paymentCompleted", true)
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                activity.finish()
            } else if (lLoadedUrl.contains("authorizationFormSuccess")) {

                // On the pre-payment path the progress dialog stays up until one of the listeners
                // runs. Only the success listener broadcasts and finishes, so on an error the user
                // stays on this page and sees a Snackbar.
                if (isPrePayment) {
                    val pd = Common.progressDialog(activity)
                    pd.show()

                    APIConnect.getInstance(activity).addToRequestQueue(APIRequests.makeGetAmountPPRequest(jobId = jobId,
                        pAmount = ppAmount,
                        activity = activity,
                        listener = { res ->
                            pd.dismiss()
                            Log.i("PP Amount", res.toString())

                            val intent = Intent("PrePaymentCompleted")
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)

                            activity.finish()
                        },
                        errorListener = { err ->
                            pd.dismiss()

                            val v = activity.findViewById<View>(android.R.id.content)
                            Common.errorMessage(err)?.let { Snackbar.make(v, it, Snackbar.LENGTH_SHORT).show() }
                            Log.e("PP Amount Error", err.toString())
                        }))

                } else {
                    val intent = Intent("InvoiceWebViewIntent")
                    intent.putExtra("paymentCompleted", true)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                    activity.finish()
                }

                return false
            } else if (lLoadedUrl.contains("redirectToAuthorizationForm")) {
                // Builds the authorization form path from jobId, and pre-payments append "/1"; for
                // example, job 42 ends in authorization_form/42/1.
                var webUrl: String = "https://crm.portal.example/authorization_form/$jobId"
                if (isPrePayment) {
                    webUrl += "/1"
                }
                // A null view means no redirect is loaded.
                view?.loadUrl(webUrl)
                return false
            } else if (lLoadedUrl.contains("eftpos_payment")) {
                // Hands the job to PaymentActivity, passing isPrePayment as the string "1" or "0"
                // rather than as a boolean.
                val intent = Intent(activity, PaymentActivity::class.java)
                intent.putExtra("jobId", jobId)
                intent.putExtra("isPrePayment", if (isPrePayment) "1" else "0")
                activity.startActivity(intent)
                activity.finish()
            }
            return false
        }
        // Links outside the CRM are handed to an external viewer
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(lLoadedUrl))
        // Any non-portal link, including one with no host, goes to whichever app handles
        // ACTION_VIEW. Returning true keeps it out of this WebView.
        activity.startActivity(intent)
        return true
    }

    /**
     * Legacy overload used before API 24; it mirrors the request-based one.
     */
    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        Log.i("Invoice WV Clt", url)
        if (isCrmUrl(url)) {
            if (url.contains("invoiceCompleted")) {
                val intent = Intent("InvoiceWebViewIntent")
                intent.putExtra("paymentCompleted", true)
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                activity.finish()
            } else if (url.contains("authorizationFormSuccess")) {

                if (isPrePayment) {
                    val pd = Common.progressDialog(activity)
                    pd.show()

                    APIConnect.getInstance(activity).addToRequestQueue(APIRequests.makeGetAmountPPRequest(jobId = jobId,
                        pAmount = ppAmount,
                        activity = activity,
                        listener = { res ->
                            pd.dismiss()
                            Log.i("PP Amount", res.toString())

                            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("PrePaymentCompleted"))
                            activity.finish()
                        },
                        errorListener = { err ->
                            pd.dismiss()
                            val v = activity.findViewById<View>(android.R.id.content)
                            Common.errorMessage(err)?.let { Snackbar.make(v, it, Snackbar.LENGTH_SHORT).show() }
                            Log.e("PP Amount Error", err.toString())
                        }))

                } else {
                    val intent = Intent("InvoiceWebViewIntent")
                    intent.putExtra("paymentCompleted", true)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                    activity.finish()
                }

                return false
            } else if (url.contains("redirectToAuthorizationForm")) {
                var webUrl: String = "https://crm.portal.example/authorization_form/$jobId"
                if (isPrePayment) {
                    webUrl += "/1"
                }
                webView.loadUrl(webUrl)
                return false
            } else if (url.contains("eftpos_payment")) {
                val intent = Intent(activity, PaymentActivity::class.java)
                intent.putExtra("jobId", jobId)
                // Putting the same key twice keeps the last value, so pre-payments still end up
                // with "1".
                intent.putExtra("isPrePayment", "0")
                if (isPrePayment) {
                    intent.putExtra("isPrePayment", "1")
                }
                activity.startActivity(intent)
                activity.finish()
            }
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
        return true
    }

    /**
     * Compares only the parsed, lowercased host, so text in the path or query cannot make another
     * host match. The host must equal the portal host or end with a dot followed by it, so a host
     * that only shares trailing letters does not match.
     */
    private fun isCrmUrl(url: String): Boolean {
        val host = Uri.parse(url).host?.lowercase() ?: return false
        return host == "crm.portal.example" || host.endsWith(".crm.portal.example")
    }

    /**
     * Shows the error's toString in a Toast for each failed resource load reported here, which can
     * include subresources and not only the main page.
     */
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        Toast.makeText(activity, "Got Error! $error", Toast.LENGTH_SHORT).show()
    }

}
