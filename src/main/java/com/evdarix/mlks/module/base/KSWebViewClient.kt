package com.evdarix.mlks.module.base

import android.webkit.WebViewClient
import com.evdarix.mlks.core.KSRootActivity

/**
 * The WebViewClient of the app's web pages, tied to the activity that shows them.
 */
open class KSWebViewClient(val rootActivity: KSRootActivity?) : WebViewClient()
