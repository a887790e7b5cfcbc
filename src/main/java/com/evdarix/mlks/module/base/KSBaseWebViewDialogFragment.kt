/*
 * Hosts a WebView inside a dialog fragment and manages its loading spinner, theme tints and
 * offline message. onCreateContentView inflates the layout only when the root activity, context
 * and inflater are all present, and onViewCreated then tints the spinner and error views and
 * installs the web client and settings. The client shows the spinner when a page starts, hides it
 * when the page finishes, and cancels the load and reveals the error layout on SSL errors. The
 * cache mode and the page-started listener live in fields, so they can be set before the view
 * exists and are read later. A URL passed to setURL loads only once the view exists; before that,
 * the no-network toast is shown instead.
 */
package com.evdarix.mlks.module.base

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.snackbar.Snackbar
import com.evdarix.mlks.R
import com.evdarix.mlks.utils.Utils

abstract class KSBaseWebViewDialogFragment : KSDialogFragment() {

    /**
     * Only one listener is kept; a later call to addOnPageStartedListener replaces the earlier
     * one.
     */
    private var pageStartedListener: OnPageStartedListener? = null

    /**
     * The setter always stores the value, but only pushes it to the WebView once the view exists;
     * before that, onViewCreated applies the stored value.
     */
    var cacheMode: Int = WebSettings.LOAD_DEFAULT
        set(value) {
            field = value
            // Before the view is created, or after it is destroyed, the lookup yields null, so
            // only the field is updated.
            if (view?.findViewById<WebView>(R.id.customWebView) == null) {
                return
            }
            val webView: WebView = requireView().findViewById(R.id.customWebView)
            val webSettings: WebSettings = webView.settings
            webSettings.cacheMode = field
        }

    /**
     * Colors the error text and smiley icon with the theme tint; nothing happens when there is no
     * root activity.
     */
    private fun applyThemeTint() {
        if (mRootActivity != null) {
            requireView().findViewById<TextView>(R.id.oupsTextView).setTextColor(
                mRootActivity!!.appConfiguration.themeMainTintColor(requireContext())
            )
            requireView().findViewById<AppCompatImageView>(R.id.smileyIcon).setColorFilter(
                mRootActivity!!.appConfiguration.themeMainTintColor(requireContext())
            )
        }
    }

    private fun tintProgressBar() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.constantState

        // tint a mutated copy so the shared drawable state stays untouched
        val tintedDrawable: Drawable? =
            requireView().findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.constantState?.newDrawable()?.mutate()
        // SRC_IN keeps the drawable's shape and alpha but replaces its color with the theme tint.
        tintedDrawable?.setColorFilter(
            mRootActivity!!.appConfiguration.themeMainTintColor(requireContext()),
            PorterDuff.Mode.SRC_IN
        )

        // If the original drawable has no constant state, tintedDrawable is null and null is
        // assigned here.
        requireView().findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable = tintedDrawable
    }

    fun addOnPageStartedListener(pageStartedListener: OnPageStartedListener?) {
        this.pageStartedListener = pageStartedListener
    }

    fun forceLoadingView(isLoading: Boolean) {
        // Calls made before the layout is inflated are ignored rather than throwing from
        // requireView.
        if (view?.findViewById<ProgressBar>(R.id.progressBar) == null) return

        if (isAdded) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                if (isLoading) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning null here leaves the dialog without the web content view.
        if (mRootActivity == null || context == null || inflater == null) return null
        return inflater.inflate(R.layout.fragment_base_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /* tint ProgressBar */
        tintProgressBar()

        /* applyThemeTint */
        applyThemeTint()


        val webView: WebView = requireView().findViewById(R.id.customWebView)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.webViewClient = object : KSWebViewClient(mRootActivity) {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Client callbacks can arrive after the fragment is detached, and requireView
                // would throw then, so UI work is skipped.
                if (isAdded) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                    // On large screens the dialog grows to full height once the page has loaded,
                    // keeping its current width.
                    if (Utils.isLargeScreen(requireContext())) {

                        dialog?.window?.let { window ->
                            val params = window.attributes
                            params.height = WindowManager.LayoutParams.MATCH_PARENT
                            window.setLayout(params.width, params.height)
                        }
                    }
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (isAdded) requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                // A listener that returns true takes over the event and KSWebViewClient's handling
                // is skipped; false, or no listener, falls back to the base handling.
                if (pageStartedListener != null) {
                    if (!pageStartedListener!!.onPageStarted(view, url, favicon)) {
                        super.onPageStarted(view, url, favicon)
                    }
                } else {
                    super.onPageStarted(view, url, favicon)
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                // Cancelling the handler stops the page from loading, and the error layout is
                // shown instead of the content.
                handler?.cancel()
                val errorLayout = requireView().findViewById<LinearLayout>(R.id.errorLayout)
                errorLayout.visibility = View.VISIBLE
            }
        }

        val webSettings: WebSettings = webView.settings
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptEnabled = true
        // Applies the value stored in cacheMode, which may have been set before the view existed.
        webSettings.cacheMode = cacheMode
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
    }

    /**
     * With no context nothing happens at all; with no view the offline branch runs even when the
     * device is connected.
     */
    fun setURL(urlString: String?) {
        // load url if online
        val context = context
        if (context != null) {
            // Loads only when the layout is inflated and the device is connected. Otherwise the
            // no-network message is shown (as a toast while there is no view) and the spinner hidden.
            if (view?.findViewById<ProgressBar>(R.id.progressBar) != null && Utils.isConnected(context)) {
                val webView: WebView = requireView().findViewById(R.id.customWebView)!!
                webView.loadUrl(urlString)
            } else {
                // display alert offline
                if (Utils.isLargeScreen(context) || view == null) {
                    // A toast is used when there is no view to anchor a snackbar, and also on
                    // large screens.
                    Toast.makeText(context, R.string.ks_core_popup_no_network_connection_text, Toast.LENGTH_LONG).show()
                } else {
                    val snackbar = Snackbar.make(requireView(), R.string.ks_core_popup_no_network_connection_text, Snackbar.LENGTH_LONG)
                    val alertSnackbarBackgroundColor =
                        mRootActivity?.appConfiguration?.snackbarCustomBackgroundColor(mRootActivity!!.applicationContext) ?: -1
                    if (alertSnackbarBackgroundColor != -1) {
                        snackbar.view.setBackgroundColor(alertSnackbarBackgroundColor)
                    }
                    snackbar.show()
                }
                // Hides the spinner so it does not keep turning when nothing will load.
                view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = KSBaseWebViewDialogFragment::class.java.simpleName
    }

    /**
     * The Boolean result reports whether the listener handled the page start itself.
     */
    interface OnPageStartedListener {
        fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?): Boolean
    }
}
