/*
 * Shows one stored feed article in a WebView by building an HTML page from the article's fields
 * and the app configuration. The article id arrives through the ARTICLE_MID argument or saved
 * state. onCreate uses it to load the article from Realm, and onViewCreated then configures the
 * WebView and loads the page from buildArticleHtml. Links tapped in the page go through WebClient
 * to openLink, and the paywall buttons call JSInterface under the name "app". The articleShown
 * flag and the menu fields tie the subscribe flow to the Home action, which rebuilds the article
 * after the subscribe page has replaced it.
 */
package com.evdarix.mlks.module.feed.article

import android.annotation.TargetApi
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.module.base.KSFragment

class ArticleFragment : KSFragment() {
    /**
     * Set only when the Realm lookup in onCreate finds a match. Otherwise it stays uninitialized,
     * which onViewCreated checks with isInitialized.
     */
    private lateinit var article: KCFeedArticle
    /**
     * Realm "mid" key of the article. It is written back to the saved state so a recreated
     * fragment reloads the same row.
     */
    private var articleMid: String? = null
    private var menu: Menu? = null
    private var shareItem: MenuItem? = null

    /**
     * True while the WebView holds the built article HTML. clickSubscribe sets it to false, and
     * the Home action then rebuilds the article instead of passing Home to the superclass.
     */
    private var articleShown = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rootActivity.appConfiguration.updateIdfa(rootActivity)

        setHasOptionsMenu(true)

        // On first creation the id comes from the arguments set by newInstance. After recreation
        // it comes from the bundle written in onSaveInstanceState, which uses the same key.
        articleMid = if (savedInstanceState == null) arguments?.getString("ARTICLE_MID") else savedInstanceState.getString("ARTICLE_MID")

        // Back is posted: the fragment manager is still adding this fragment.
        article = Utils.getRealmInstance().where(KCFeedArticle::class.java).equalTo("mid", articleMid).findFirst() ?: run {
            Handler().post { activity?.onBackPressed() }
            return
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu

        // The item has an empty title and is shown by its icon only. Its generated itemId is
        // compared in onOptionsItemSelected to recognise taps.
        shareItem = menu.add("")
        shareItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        context?.let {
            val shareIcon = ContextCompat.getDrawable(it, R.drawable.ic_share)

            // If the root activity is absent, the icon is still set but keeps its untinted colour.
            // If the context is null, the item gets no icon at all.
            if (mRootActivity != null && shareIcon != null) {
                shareIcon.setColorFilter(mRootActivity!!.appConfiguration.navigationTintColorComplement(), PorterDuff.Mode.SRC_IN)
            }

            shareItem?.setIcon(shareIcon)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.screen_article_fragment, container, false)


    override fun onDestroy() {
        releaseMenu()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Sharing returns false, so the tap is not reported as consumed.
        if (item.itemId == shareItem?.itemId) {
            rootActivity.appConfiguration.rssShareArticle(rootActivity, article)
            return false
        }
        if (item.itemId == android.R.id.home) {
            // Only reached after the subscribe page has been loaded. Clearing history first stops
            // the WebView's back stack from leading back to that page, and returning true keeps
            // the superclass from handling Home.
            if (!articleShown) {
                articleShown = true
                view!!.findViewById<CustomWebView>(R.id.screen_article_fragment_webview).clearHistory()
                view!!.findViewById<CustomWebView>(R.id.screen_article_fragment_webview).loadDataWithBaseURL("file:///android_asset/",
                        buildArticleHtml(),
                        "text/html",
                        "UTF-8",
                        null)

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState.apply {
            putString("ARTICLE_MID", articleMid)
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An article that isn't stored leaves the screen from onCreate.
        if (!::article.isInitialized) return

        rootActivity.title = article.feed?.title ?: "Article"

        // Third-party cookies are enabled for this WebView only, so embedded content from other
        // hosts can keep its cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view.findViewById(R.id.screen_article_fragment_webview), true)

        view.findViewById<CustomWebView>(R.id.screen_article_fragment_webview).webViewClient = WebClient()
        view.findViewById<CustomWebView>(R.id.screen_article_fragment_webview).settings.javaScriptEnabled = true
        // With LOAD_CACHE_ELSE_NETWORK, cached resources are used even when stale, and the network
        // is used only on a cache miss.
        view.findViewById<CustomWebView>(R.id.screen_article_fragment_webview).settings.defaultFontSize = 18
        view.findViewById<CustomWebView>(R.id.screen_article_fragment_webview).settings.domStorageEnabled = true
        view.findViewById<CustomWebView>(R.id.screen_article_fragment_webview).settings.setAppCacheEnabled(true)
        view.findViewById<CustomWebView>(R.id.screen_article_fragment_webview).settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // The interface must be registered under "app" before the page loads, because the paywall
        // buttons built in buildArticleHtml call app.clickSubscribe() and app.clickConnection().
        view.findViewById<CustomWebView>(R.id.screen_article_fragment_webview).addJavascriptInterface(JSInterface(), "app")

        view.findViewById<CustomWebView>(R.id.screen_article_fragment_webview).loadDataWithBaseURL("file:///android_asset/",
                buildArticleHtml()
                , "text/html",
                "UTF-8",
                null)
    }

    /**
     * Runs the page's activateLigatus() script once the WebView exists. If the view is not there
     * yet, it retries once after 1000 ms. If the view is still missing then, the retry silently
     * does nothing.
     */
    fun triggerLigatus() {
        if (view?.findViewById<CustomWebView>(R.id.screen_article_fragment_webview) != null) {
            if (view?.findViewById<CustomWebView>(R.id.screen_article_fragment_webview) != null) {

                view?.findViewById<CustomWebView?>(R.id.screen_article_fragment_webview)
                        ?.loadUrl("javascript:activateLigatus()")
            }
        } else {
            // The view is not ready yet: retry a bit later
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    view?.findViewById<CustomWebView?>(R.id.screen_article_fragment_webview)
                            ?.loadUrl("javascript:activateLigatus()")
                }
            }, 1000)

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Drops the share item and clears the menu. This runs when the subscribe page replaces the
     * article, so that page cannot be shared, and again in onDestroy.
     */
    fun releaseMenu() {
        shareItem = null
        menu?.clear()
        menu = null
    }

    /**
     * Builds the page in a fixed order. The head holds the fonts, the configured style template
     * and the head snippet. The body holds the header, an optional image with its legend, the
     * abstract and content, an optional paywall box, user info, a spacer and the div with id
     * "ligatus". Null text fields are written as empty strings.
     */
    fun buildArticleHtml(): String {
        val articleHtml = StringBuilder()
        articleHtml.append("<html>")
        articleHtml.append("<head>")
        articleHtml.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />")

        articleHtml.append("<style>")
        // Forces content and its images to the column width with automatic height, so wide
        // embedded media does not overflow the screen.
        articleHtml.append(".mlcontent , .mlcontent  img div { width: 100% !important; height: auto !important; }")
        articleHtml.append("   @font-face {\n" +
                "            font-family: 'RssItalicFont';\n" +
                "            src: url('fonts/rss_italic.ttf');\n" +
                "        }")

        articleHtml.append("   @font-face {\n" +
                "            font-family: 'RssRegularFont';\n" +
                "            src: url('fonts/rss_regular.ttf');\n" +
                "        }\n")
        articleHtml.append("   @font-face {\n" +
                "            font-family: 'RssSourceFont';\n" +
                "            src: url('fonts/rss_source.ttf');\n" +
                "        }\n")
        articleHtml.append("   @font-face {\n" +
                "            font-family: 'RssBoldFont';\n" +
                "            src: url('fonts/rss_bold.ttf');\n" +
                "        }\n")
        articleHtml.append("   @font-face {\n" +
                "            font-family: 'RssTitleFont';\n" +
                "            src: url('fonts/rss_title.ttf');\n" +
                "        }\n")
        articleHtml.append("   @font-face {\n" +
                "            font-family: 'RssLightFont';\n" +
                "            src: url('fonts/rss_light.ttf');\n" +
                "        }\n")

        articleHtml.append(rootActivity.appConfiguration.rssCustomStyleTemplate())
        articleHtml.append(".mlcontent img { margin-top:20px; }")
        articleHtml.append(".mlcontent li { margin-top:14px; line-height:150%; }")
        articleHtml.append(".mlcontent p { line-height:130%; }")
        articleHtml.append("</style>")
        articleHtml.append(rootActivity.appConfiguration.rssLigatusHead(rootActivity,article))

        articleHtml.append("</head>")
        articleHtml.append("<body link=\"#000000\" style=\"margin-left:10px;margin-right:10px\">")

        articleHtml.append("<div class=\"responsive\">")

        articleHtml.append(rootActivity.appConfiguration.rssHtmlHeader(rootActivity ,article))

        // The legend is added only together with an image. A legend without rawImageUrl is
        // dropped. The onerror handler hides the image if it fails to load.
        if (article.rawImageUrl != null) {
            articleHtml.append("<img style=\"margin:0px;margin-top:14px\"src=\"" + article.rawImageUrl + "\" onerror=\"this.style.display='none'\">")
            if (article.rawImageLegend != null) {
                articleHtml.append("<div style=\" font-size: 70%;  \">" + (article.rawImageLegend ?: "") + "</div>")
            }
        }

        articleHtml.append("<div class=\"mlcontent\" style=\" font-family:'RssLightFont'; \">")
        articleHtml.append("<div style=\" font-size: 110%; font-family:'RssTitleFont'; \">")
        articleHtml.append("<p>" + (article.abs ?: "") + "</p>")
        articleHtml.append("</div>")
        articleHtml.append(article.content ?: "")
        articleHtml.append("</div>")

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(rootActivity.applicationContext)
        // The default of false means a device without the preference is treated as not logged in.
        var isUserSubscriber = sharedPref.getBoolean("RSS_IS_LOGGED", false)

        // Trace: isFree=false and RSS_IS_LOGGED=false make the first clause true, so the box is
        // added. With RSS_IS_LOGGED=true both inner clauses are false whatever rssIsUserSubscribed
        // returns, so no box is added. A free article never gets one.
        if (!article.isFree && (!isUserSubscriber || (!isUserSubscriber && rootActivity.appConfiguration.rssIsUserSubscribed()))) {
            articleHtml.append("<div style=\"padding: 10px ; padding-top: 20px; padding-bottom: 20px ; margin-left:10px ; margin-right:10px ; margin: auto ; max-width:500px ; margin-top:20px ; margin-bottom:20px ;" + "height:auto ; background:#ffeb00\">")
            articleHtml.append("<div style=\"font-family:'RssBoldFont'; \"><font font-family:'RssBoldFont'; color=\"#000000\" size=\"4\">ARTICLE RÉSERVÉ AUX ABONNÉS</font></div>" + "<div style=\" margin-bottom: 5px ; font-family:'RssRegularFont';\"><font color=\"#000000\">Pour lire la totalité de cet article, abonnez-vous à Revue Exemple.</font></div>")
            articleHtml.append("<div onclick=\"app.clickSubscribe()\"  style=\" font-family:'RssBoldFont'; font-size: 90%; display: inline-block ; padding: 8px ; padding-top: 12px ; margin-right: 10px ; margin-top:10px;background:#000000\">")
            articleHtml.append("<font color=\"#FFFFFF\">ABONNEZ-VOUS</font>")
            articleHtml.append("</div>")

            articleHtml.append("<div onclick=\"app.clickConnection()\"  style=\" font-family:'RssRegularFont'; font-size: 90%; display: inline-block ; padding: 8px ; padding-top: 12px ;margin-top:10px; background:#000000\">")
            articleHtml.append("<font  color=\"#FFFFFF\">CONNECTEZ-VOUS</font>")
            articleHtml.append("</div>")
            articleHtml.append("</div>")

        }

        //Load additionnal info
        articleHtml.append(rootActivity.appConfiguration.rssRawUserInfoTemplate(article.rawUserInfo))

        articleHtml.append("<div style=\"height:30px ;\"></div>")

        // The id "ligatus" marks the container for the configured body snippet.
        articleHtml.append("<div id=\"ligatus\" style=\"all: inherit;\">")
        articleHtml.append(rootActivity.appConfiguration.rssLigatusBody(rootActivity, article))

        articleHtml.append("</div>")

        articleHtml.append("</div>")
        articleHtml.append("</body>")
        articleHtml.append("</html>")

        return articleHtml.toString()
    }

    /**
     * Inner WebViewClient class.
     *
     * @see WebViewClient
     */
    inner class WebClient : WebViewClient() {

        /**
         * Strips every "about:/" prefix and every encoded quote. For example, "about:/page%22"
         * becomes "page".
         */
        fun cleanUrl(url: String): String {
            return url.replace("about:/", "").replace("%22", "")
        }

        /**
         * Older-API path. Every navigation is cancelled in the WebView and handed to openLink, so
         * the article page itself never navigates away.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            openLink(cleanUrl(url))
            return true
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Newer-API path. Loads whose cleaned URL contains "player.vimeo" are still cancelled
            // but are not opened elsewhere. Everything else goes to openLink.
            val finalUrl = cleanUrl(request.url.toString())

            if (!finalUrl.contains("player.vimeo")) {
                openLink(finalUrl)
            }
            return true
        }

    }

    fun openLink(url: String) {
        // URLs with either scheme of this host prefix leave the app through ACTION_VIEW. All other
        // URLs open in WebActivity, titled with the feed title or "Article".
        if (url.startsWith("https://paid.outbrain") || url.startsWith("http://paid.outbrain")) {
            rootActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            val intent = Intent(rootActivity, WebActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("TITLE", article.feed?.title ?: "Article")
            rootActivity.startActivity(intent)
        }
    }

    /**
     * WebView calls these methods off the main thread, so each one posts its work to the UI thread
     * before touching views or starting screens.
     */
    inner class JSInterface {

        @JavascriptInterface
        fun clickSubscribe() {
            // Replaces the article with the configured subscribe URL in the same WebView. It marks
            // the article as hidden so Home can restore it, and removes the share action.
            rootActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    view!!.findViewById<CustomWebView>(R.id.screen_article_fragment_webview).loadUrl(rootActivity.appConfiguration.rssGetSubscribeUrl())
                    articleShown = false
                    releaseMenu()
                }
            })
        }

        @JavascriptInterface
        fun clickConnection() {
            rootActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    // The false argument is passed through unchanged to the account module call.
                    com.evdarix.mlks.utils.Utils.displayAccountModule(rootActivity, false)
                }
            })
        }

    }

    companion object {
        fun newInstance(article: KCFeedArticle): ArticleFragment = newInstance(article.mid)

        /**
         * Stores only the id under "ARTICLE_MID". onCreate fetches the article from Realm by that
         * id, so the article must already be stored there.
         */
        fun newInstance(articleId: String): ArticleFragment = ArticleFragment().also { fragment ->
            fragment.arguments = Bundle().apply {
                putString("ARTICLE_MID", articleId)
            }
        }
    }
}
