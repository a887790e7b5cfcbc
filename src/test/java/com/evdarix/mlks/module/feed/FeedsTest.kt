/*
 * Checks the RSS feed screens against the test server. KCRSSLocalFeedsOperation stores the feed
 * sources, KCRSSFeedOperation fetches one feed's articles, and KSFeedPagerFragment shows one tab
 * and one page per stored feed. Tests open the pager through openFeeds, which selects bottom item
 * 2 and waits for it. A feed's page is found by the FEED_ID argument of the pager's child
 * fragments. One default Realm instance is read throughout, and request counts come from the paths
 * the server recorded.
 */
package com.evdarix.mlks.module.feed

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evdarix.TestSupport
import com.evdarix.app.model.configuration.AppConfiguration
import com.evdarix.lib.mlkc.model.FeedSource
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.operations.standard.KCRSSFeedOperation
import com.evdarix.lib.mlkc.operations.standard.KCRSSLocalFeedsOperation
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.feed.article.ArticleFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Job 5: feeds fetched from the server stand-in, one tab per feed, the pages and their states.
 */
class FeedsTest : TestSupport() {

    /**
     * Default Realm for the test thread; article and feed query what the operations stored.
     */
    private val realm = Realm.getDefaultInstance()

    /**
     * Null when no stored article has that mid, which the update test uses to check deletions.
     */
    private fun article(mid: String) = realm.where(KCFeedArticle::class.java).equalTo("mid", mid).findFirst()

    /**
     * Throws when no feed has that title, so call it only after the sources are stored.
     */
    private fun feed(title: String) = realm.where(KCFeed::class.java).equalTo("title", title).findFirst()!!

    /**
     * Remembers the started activity so finish can tear it down; stays null when a test starts
     * none.
     */
    private var controller: ActivityController<KSRootActivity>? = null

    private fun start(): KSRootActivity = Robolectric.buildActivity(KSRootActivity::class.java).setup().also { controller = it }.get()

    /**
     * Ends the activity, so its pages stop listening to the store shared with the next test.
     */
    @After
    fun finish() {
        // The calls run the lifecycle in order: pause, stop, destroy. The safe calls make this do
        // nothing when no activity was started.
        controller?.pause()?.stop()?.destroy()
    }

    private fun openFeeds(activity: KSRootActivity): KSFeedPagerFragment {
        // Item 2 is the feeds entry; the wait returns only once the pager has replaced the
        // previous screen.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = 2
        awaitUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is KSFeedPagerFragment }
        return activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as KSFeedPagerFragment
    }

    private fun page(pager: KSFeedPagerFragment, feed: KCFeed): View {
        // A child fragment counts as a feed's page once its view exists and its FEED_ID equals the
        // feed's objectId. requireArguments throws for a child without arguments, so every child
        // of the pager must carry them.
        val isPage = { it: Fragment -> it.view != null && it.requireArguments().getString("FEED_ID") == feed.objectId }
        awaitUntil { pager.childFragmentManager.fragments.any(isPage) }
        return pager.childFragmentManager.fragments.first(isPage).requireView()
    }

    @Test
    fun feedsShowATabPerFeedWithTheFetchedArticles() {
        val activity = start()
        val events = mutableListOf<KSEvent>()
        // The is check keeps only KSEvent values out of everything ksEvents emits.
        activity.ksEvents.subscribe { if (it is KSEvent) events.add(it) }
        awaitUntil { realm.where(KCFeed::class.java).count() == 2L }
        val pager = openFeeds(activity)

        val tabs = activity.findViewById<TabLayout>(R.id.tablayout)
        awaitUntil { tabs.tabCount == 2 }
        // One tab per stored feed, in feed order.
        assertEquals(listOf("À la une", "Culture"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.VISIBLE, tabs.visibility)
        val recycler = page(pager, feed("À la une")).findViewById<RecyclerView>(R.id.feed_page_recycler)
        // Waits for the four articles and at least one laid-out row. Row 0 shows une-1001's title
        // and row 1 is une-1002, whose stored position is 1, so rows follow position.
        awaitUntil { recycler.adapter!!.itemCount == 4 && recycler.childCount > 0 }
        assertEquals("Le port retrouve ses pêcheurs", recycler.getChildAt(0).findViewById<TextView>(R.id.feed_article_title).text)

        // Maps one RSS item to stored fields: abs holds the summary, content the HTML body,
        // rawImageUrl and rawImageLegend the image, and date the publication time in milliseconds.
        // isFree is false for this subscriber item but true for une-1001.
        val premium = article("une-1002")!!
        assertEquals("Enquête : où va l'argent des transports ?", premium.title)
        assertEquals("Budgets, contrats et retards : nous avons tout épluché.", premium.abs)
        assertTrue(premium.content!!.startsWith("<p>Budgets, contrats et retards"))
        assertEquals("https://images.revue-exemple.example/une-1002.jpg", premium.rawImageUrl)
        assertEquals("Un quai de gare", premium.rawImageLegend)
        assertEquals("https://www.revue-exemple.example/articles/une-1002", premium.link)
        assertEquals(1, premium.position)
        assertEquals("À la une", premium.feed!!.title)
        assertEquals(1715529600000L, premium.date!!.time)
        assertFalse(premium.isFree)
        assertTrue(article("une-1001")!!.isFree)
        awaitUntil { article("culture-2001") != null }

        // Each selected tab, the first one included, sends its feed.
        tabs.getTabAt(1)!!.select()
        assertEquals("Culture", (events.last().parameters["KCFeed"] as KCFeed).title)
        // Selecting the first tab again must also send an RSS_FEED event, this time carrying À la
        // une.
        tabs.getTabAt(0)!!.select()
        assertEquals(KSEvent.Event.RSS_FEED, events.last().event)
        assertEquals("À la une", (events.last().parameters["KCFeed"] as KCFeed).title)

        // Adapter position 1 is une-1002; clicking it shows ArticleFragment with that mid as
        // ARTICLE_MID.
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        awaitUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ArticleFragment }
        assertEquals("une-1002", activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireArguments().getString("ARTICLE_MID"))

        // A feed given by its mid is the selected page.
        activity.goToFeeds(true, feed("Culture").mid)
        // The nullable lookup lets the wait continue while no ViewPager is attached.
        awaitUntil { activity.findViewById<ViewPager?>(R.id.viewpager)?.currentItem == 1 }

        // A feed turned off and on again is a tab again.
        val shownTabs = activity.findViewById<TabLayout>(R.id.tablayout)
        // With only the first source stored there is a single feed, and the tab strip is hidden;
        // storing every source again brings the strip back.
        run(KCRSSLocalFeedsOperation(kcContext, AppConfiguration.FEED_SOURCES.copyOfRange(0, 1)))
        awaitUntil { shownTabs.visibility == View.GONE }
        run(KCRSSLocalFeedsOperation(kcContext, AppConfiguration.FEED_SOURCES))
        awaitUntil { shownTabs.visibility == View.VISIBLE }
    }

    @Test
    fun aFetchUpdatesTheSameArticlesAndDropsTheOnesGoneFromTheFeed() {
        run(KCRSSLocalFeedsOperation(kcContext, AppConfiguration.FEED_SOURCES))
        val une = feed("À la une")
        run(KCRSSFeedOperation(kcContext, une.objectId!!))
        val stored = article("une-1001")!!
        // In one transaction, renames a stored article and adds a stray une-0999 to the same feed.
        // The next fetch can then be checked for updating in place and for dropping items the feed
        // no longer lists.
        realm.executeTransaction {
            stored.title = "Ancien titre"
            KCRealm.createWithObjectId(realm, KCFeedArticle::class.java).apply { mid = "une-0999"; feed = une }
        }

        assertNull(run(KCRSSFeedOperation(kcContext, une.objectId!!)).resultError)
        // An unchanged objectId shows the article was updated rather than recreated, and its title
        // comes back from the feed.
        assertEquals(stored.objectId, article("une-1001")!!.objectId)
        assertEquals("Le port retrouve ses pêcheurs", article("une-1001")!!.title)
        assertNull(article("une-0999"))
        // Exactly four articles remain for the feed, so une-0999 was removed and nothing was
        // duplicated.
        assertEquals(4L, realm.where(KCFeedArticle::class.java).equalTo("feed.objectId", une.objectId).count())

        run(KCRSSLocalFeedsOperation(kcContext, arrayOf(FeedSource("Absent", "rss/absent.xml"))))
        // A fetch for this source must finish with a resultError rather than throwing.
        assertNotNull(run(KCRSSFeedOperation(kcContext, feed("Absent").objectId!!)).resultError)
    }

    @Test
    fun aPageFetchesWhenEmptyOrStaleAndShowsAnErrorWithRetry() {
        val activity = start()
        run(KCRSSLocalFeedsOperation(kcContext, AppConfiguration.FEED_SOURCES))
        run(KCRSSFeedOperation(kcContext, feed("À la une").objectId!!))
        // Counts the requests the server recorded for an exact path, such as /rss/une.xml.
        val fetches = { path: String -> server.requests.count { it == path } }

        // With the timer at now, the feeds count as fresh, so opening the pager must not fetch À
        // la une again after the one fetch above. Culture, never fetched, is still fetched because
        // its page is empty.
        KSFeedPagerFragment.REFRESH_TIMER_CURRENT = System.currentTimeMillis()
        openFeeds(activity)
        awaitUntil { article("culture-2001") != null }
        assertEquals(1, fetches("/rss/une.xml"))

        // Moving the timer back by REFRESH_TIMER_MAX plus one millisecond makes the feeds stale,
        // so reopening fetches À la une a second time.
        KSFeedPagerFragment.REFRESH_TIMER_CURRENT = System.currentTimeMillis() - KSFeedPagerFragment.REFRESH_TIMER_MAX - 1
        activity.goToFeeds(false, null)
        awaitUntil { fetches("/rss/une.xml") == 2 }

        // Only the Absent source stays stored; its fetch fails, so the single page shows the error
        // fallback and the tab strip is hidden.
        run(KCRSSLocalFeedsOperation(kcContext, arrayOf(FeedSource("Absent", "rss/absent.xml"))))
        activity.goToFeeds(true, null)
        awaitUntil { activity.findViewById<View?>(R.id.fallback_view_cancel_button)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tablayout).visibility)
        assertEquals(activity.getString(R.string.feed_error_title), activity.findViewById<TextView>(R.id.fallback_view_title).text)
        val retry = activity.findViewById<TextView>(R.id.fallback_view_cancel_button)
        assertEquals(activity.getString(R.string.feed_retry), retry.text)
        val failed = fetches("/rss/absent.xml")
        // Retry hides its button while the new fetch runs. The button returns once another request
        // for the path is recorded and fails again.
        retry.performClick()
        assertEquals(View.GONE, retry.visibility)
        awaitUntil { fetches("/rss/absent.xml") > failed && retry.visibility == View.VISIBLE }
    }
}
