/*
 * Shows a web page inside the app. The launching intent's URL and TITLE extras give the address
 * and the title. A WebView built in code becomes the whole content view, and the activity finishes
 * at once when no URL extra is present. The action bar's up arrow acts like the back key.
 */
package com.evdarix.mlks

import android.os.Bundle
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

class WebActivity() : RxAppCompatActivity() {

    lateinit var webView: WebView

    /**
     * Keys for the intent extras that callers set when starting this activity.
     */
    companion object {
        const val URL = "URL"
        const val TITLE = "TITLE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setTitle(intent?.extras?.getString(TITLE))

        webView = WebView(this)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

        setContentView(webView)

        val url = intent?.extras?.getString(URL)

        // Without a URL there is nothing to load, so the activity closes instead of showing an
        // empty view.
        if (url == null) {
            finish()
        }
        else {
            webView.loadUrl(url)
        }


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handles the up arrow enabled in onCreate; every other item goes to the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

}
