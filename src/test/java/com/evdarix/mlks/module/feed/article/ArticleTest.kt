/*
 * Checks ArticleFragment, opened either from stored articles through goToArticle or by an id in
 * the launch intent's EXTRA_ARTICLE_ID. storeFeeds fills the store before the activity starts.
 * awaitArticle waits until the shown fragment carries the wanted ARTICLE_MID and has a view, and
 * html reads the data last loaded into its WebView. The logged-in state is the RSS_IS_LOGGED flag
 * in default shared preferences, which logIn writes directly.
 */
package com.evdarix.mlks.module.feed.article

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.evdarix.TestSupport
import com.evdarix.app.model.configuration.AppConfiguration
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.operations.standard.KCRSSFeedOperation
import com.evdarix.lib.mlkc.operations.standard.KCRSSLocalFeedsOperation
import com.evdarix.mlks.R
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.feed.articleLoader.ArticleLoaderFragment
import com.evdarix.mlks.module.login.LoginFragment
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem

/**
 * Jobs 6 and 7: an article's page, opened from its feed or by its id.
 */
class ArticleTest : TestSupport() {

    /**
     * Remembers the started activity for finish; the id test calls finish itself between its three
     * starts.
     */
    private var controller: ActivityController<KSRootActivity>? = null

    private fun start(articleId: String? = null): KSRootActivity {
        // With the default null, the extra is present but holds null.
        val intent = Intent(app, KSRootActivity::class.java).putExtra(KSRootActivity.EXTRA_ARTICLE_ID, articleId)
        return Robolectric.buildActivity(KSRootActivity::class.java, intent).setup().also { controller = it }.get()
    }

    @After
    fun finish() {
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * false stores only the sources, leaving every feed without articles; true also fetches each
     * stored feed in turn.
     */
    private fun storeFeeds(fetched: Boolean) {
        run(KCRSSLocalFeedsOperation(kcContext, AppConfiguration.FEED_SOURCES))
        if (fetched) Realm.getDefaultInstance().where(KCFeed::class.java).findAll().forEach { run(KCRSSFeedOperation(kcContext, it.objectId!!)) }
    }

    private fun shown(activity: KSRootActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun awaitArticle(activity: KSRootActivity, mid: String): WebView {
        // Both checks are needed, because the fragment carries its mid before its view is created.
        awaitUntil { (shown(activity) as? ArticleFragment)?.arguments?.getString("ARTICLE_MID") == mid && shown(activity)!!.view != null }
        return shown(activity)!!.requireView().findViewById(R.id.screen_article_fragment_webview)
    }

    /**
     * Reads only content passed to loadDataWithBaseURL, and fails when the WebView never received
     * such a call.
     */
    private fun html(webView: WebView) = shadowOf(webView).lastLoadDataWithBaseURL.data

    /**
     * commit writes synchronously, so the next article shown reads the new flag.
     */
    private fun logIn(logged: Boolean) = PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("RSS_IS_LOGGED", logged).commit()

    @Test
    fun aSubscriberArticleShowsItsContentBehindThePaywall() {
        storeFeeds(true)
        val activity = start()
        activity.goToArticle(false, "une-1002")
        val webView = awaitArticle(activity, "une-1002")

        // While logged out, the subscriber article still embeds its full body and image legend
        // alongside the paywall banner.
        assertTrue(html(webView).contains("<p>Budgets, contrats et retards : nous avons épluché dix ans de comptes publics.</p>"))
        assertTrue(html(webView).contains("Un quai de gare"))
        assertTrue(html(webView).contains("ARTICLE RÉSERVÉ AUX ABONNÉS"))

        // Calls the WebView client directly: a link on the article's own site opens WebActivity
        // with the URL extra, while the other host goes out as an ACTION_VIEW intent.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://www.revue-exemple.example/port")
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertEquals("https://www.revue-exemple.example/port", page.getStringExtra(WebActivity.URL))
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://paid.outbrain.com/network/redir?p=exemple")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        (shown(activity) as ArticleFragment).onOptionsItemSelected(RoboMenuItem(0))
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://www.revue-exemple.example/articles/une-1002", share.getStringExtra(Intent.EXTRA_TEXT))

        // Reaches the JavaScript interface registered as "app" and calls it by reflection, as page
        // script would. clickSubscribe loads the subscription URL into the same WebView, and
        // clickConnection opens LoginFragment.
        val app = shadowOf(webView).getJavascriptInterface("app")
        app.javaClass.getMethod("clickSubscribe").invoke(app)
        awaitUntil { true }
        assertEquals("https://www.magazine.example/abonnement", shadowOf(webView).lastLoadedUrl)
        app.javaClass.getMethod("clickConnection").invoke(app)
        awaitUntil { shown(activity) is LoginFragment }
    }

    @Test
    fun thePaywallShowsOnlyForASubscriberArticleWhenNotLoggedIn() {
        storeFeeds(true)
        val activity = start()
        activity.goToArticle(false, "une-1001")
        // No paywall on a free article; once logged in, none on the subscriber article either. The
        // flag is then cleared again.
        assertFalse(html(awaitArticle(activity, "une-1001")).contains("ARTICLE RÉSERVÉ AUX ABONNÉS"))
        logIn(true)
        activity.goToArticle(false, "une-1002")
        assertFalse(html(awaitArticle(activity, "une-1002")).contains("ARTICLE RÉSERVÉ AUX ABONNÉS"))
        logIn(false)
    }

    @Test
    fun anArticleByIdIsShownFromTheStoreOrFetchedElseNotFound() {
        storeFeeds(true)
        val shownFirst = start("culture-2002")
        awaitArticle(shownFirst, "culture-2002")
        // An id the store doesn't hold leaves the shown article in place.
        shownFirst.goToArticle(false, "inconnu")
        awaitUntil { true }
        assertEquals("culture-2002", shown(shownFirst)!!.requireArguments().getString("ARTICLE_MID"))
        // Destroys this activity before the next start replaces controller.
        finish()

        // With the store emptied, the next article id can only come from a fetch.
        Realm.getDefaultInstance().deleteAll()
        val fresh = start("une-1004")
        awaitArticle(fresh, "une-1004")
        shadowOf(fresh).clickMenuItem(android.R.id.home)
        awaitUntil { true }
        // Home on an article opened by id leaves an empty back stack.
        assertEquals(0, fresh.supportFragmentManager.backStackEntryCount)
        finish()

        // An id that is neither stored nor found by the fetch leaves ArticleLoaderFragment showing
        // the not-found message, with no retry button.
        val activity = start("inconnu")
        awaitUntil { activity.findViewById<TextView>(R.id.article_loading_error_message_text_view).visibility == View.VISIBLE }
        assertTrue(shown(activity) is ArticleLoaderFragment)
        assertEquals(activity.getString(R.string.article_loading_error_not_found_message), activity.findViewById<TextView>(R.id.article_loading_error_message_text_view).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.article_loading_error_message_button).visibility)
    }

    @Test
    fun anArticleByIdThatCannotBeFetchedShowsAnErrorWithRetry() {
        // Points the API at an address the test expects to fail, which gives the unknown-error
        // message with a retry button.
        kcContext.settings.apiUrl = "http://127.0.0.1:1/"
        val activity = start("une-1004")
        awaitUntil { activity.findViewById<View>(R.id.article_loading_error_message_button).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.article_loading_error_unknown_message), activity.findViewById<TextView>(R.id.article_loading_error_message_text_view).text)

        // Restoring the server URL before the click lets the retry fetch and show the article.
        kcContext.settings.apiUrl = server.url
        activity.findViewById<View>(R.id.article_loading_error_message_button).performClick()
        awaitArticle(activity, "une-1004")
    }
}
