package com.solteto.mate4trade.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.solteto.mate4trade.R

/**
 * Shows the page of the "url" extra (a training link). Without one it shows the portal's
 * password-reset page, for the login screen's "Forgot password".
 */
class CommonWebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_web_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Only a missing "url" extra selects the "Forgot Password" title and the reset page. Any
        // string that is present, even an empty one, counts as a training link.
        val url = intent?.getStringExtra("url")
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).text =
            if (url == null) "Forgot Password" else "Training"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        webView = findViewById(R.id.common_web_view)
        webView.settings.javaScriptEnabled = true
        // Links open inside this screen instead of an outside browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url ?: "https://crm.portal.example/password/reset")
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves as Back, so it returns to whichever screen opened this one rather than to a
        // fixed parent.
        onBackPressed()
        return true
    }
}
