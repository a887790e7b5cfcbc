package com.evdarix.mlks.module.feed.article

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The article's WebView, declared in screen_article_fragment.
 */
class CustomWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs)
