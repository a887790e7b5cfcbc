/*
 * Shows the enabled feeds, ordered by position, as pages of a ViewPager with matching tabs, and
 * publishes an RSS_FEED event whenever a feed is opened. The feed list is a live Realm query
 * opened when the fragment is constructed. onCreateView builds the views and gives the adapter the
 * current list, and onViewCreated keeps them in sync through a change listener and picks the
 * starting page. onDestroyView removes the listeners and subscriptions, and onDestroy closes the
 * Realm. The last page position is kept in the companion object, so it outlives any single
 * instance.
 */
package com.evdarix.mlks.module.feed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evdarix.lib.mlkc.dependencies.managers.IFeedsManager
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.utils.GDPRUtils
import com.evdarix.mlks.utils.ViewUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

class KSFeedPagerFragment : KSFragment(), ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {
    /**
     * The Realm is opened when the fragment is constructed and is only closed in onDestroy. It
     * must be declared before feedsRealmResults, because properties are initialized in order of
     * declaration.
     */
    var realm: Realm = Utils.getRealmInstance()

    private lateinit var viewPager: ViewPager
    lateinit var progressBar: ProgressBar
    private lateinit var tabLayout: TabLayout
    private lateinit var pagerAdapter: FeedPagerAdapter
    private lateinit var disposables: CompositeDisposable
    private lateinit var feedsManager: IFeedsManager

    /**
     * Ensures the first feed is opened automatically at most once for each fragment instance, even
     * when its view is created again.
     */
    private var initialFeedSelected: Boolean = false

    /**
     * A live result set, queried once at construction and refreshed by Realm afterwards.
     */
    private var feedsRealmResults: RealmResults<KCFeed> = realm
            .where(KCFeed::class.java)
            .equalTo("disabled", false)
            .sort("position", Sort.ASCENDING)
            .findAll()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rootActivity.appConfiguration.updateIdfa(rootActivity)
    }

    //    Lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No view is built while no activity is attached.
        if (mRootActivity == null) {
            return null
        }

        disposables = CompositeDisposable()

        val application = rootActivity.application as KSApplication
        val dependencyProvider = application.dependencies
        feedsManager = dependencyProvider.feedsManager

        val rootView = inflater.inflate(R.layout.feed_pager_fragment, container, false)

        viewPager = rootView.findViewById(R.id.viewpager)
        progressBar = rootView.findViewById(R.id.progressLoading)
        tabLayout = rootView.findViewById(R.id.tablayout)
        tabLayout.addOnTabSelectedListener(this)

        ViewUtils.setIndeterminateProgressColor(progressBar, ContextCompat.getColor(mRootActivity!!, R.color.theme_primary))

        pagerAdapter = FeedPagerAdapter(this, mRootActivity!!, mRootActivity!!.applicationContext)
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(this)

        // The adapter gets a plain copy of the results, and the tabs are hidden unless there are
        // at least two feeds.
        val initFeeds = feedsRealmResults.toList()
        updateTabsVisibility(initFeeds)
        pagerAdapter.feeds = initFeeds

        return rootView
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The view has already left its container here, so the container is found by this
        // fragment's id (the container's).
        rootActivity.findViewById<ViewGroup>(id)?.let { GDPRUtils.removeView(it) }
        disposables.clear()
        tabLayout.removeOnTabSelectedListener(this)
        // Drops the listener added in onViewCreated, so a recreated view does not stack a second
        // listener feeding an adapter that no longer exists.
        feedsRealmResults.removeAllChangeListeners()
        viewPager.removeOnPageChangeListener(this)

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (view.parent is ViewGroup) {
            GDPRUtils.addGDPRBanner(rootActivity, view.parent as ViewGroup)
        }

        val initFeeds = feedsRealmResults.toList()
        updateProgressVisibility(initFeeds)
        // Updates are compared with the feeds shown last, so only a change of that list is shown.
        var shownFeeds = initFeeds
        // Compares lists element by element, so a notification that leaves the same feeds in the
        // same order does not reset the adapter or the tabs.
        feedsRealmResults.addChangeListener(RealmChangeListener<RealmResults<KCFeed>> { changingFeeds ->
            if (changingFeeds.toList() != shownFeeds) {
                shownFeeds = changingFeeds.toList()
                updateTabsVisibility(changingFeeds)
                pagerAdapter.feeds = changingFeeds
                updateProgressVisibility(changingFeeds)
            }
        })

        //If not already executed, auto select the first feed
        if (!initialFeedSelected && initFeeds.isNotEmpty()) {
            initialFeedSelected = true
            openFeed(initFeeds[0])
        }

        //If a feed is specified in arguments, always select that. Else, select default or current feed position
        val selectedFeedId: String? = arguments?.getString(EXTRA_SELECTED_FEED_MID)
        if (selectedFeedId != null) {
            selectFeedById(selectedFeedId)
        } else if (CURRENT_FEED_POSITION < initFeeds.size) {
            selectFeedAt(CURRENT_FEED_POSITION)
        }
    }

    override fun getTitle(ctx: Context): String? {
        return ctx.getString(R.string.ks_news_title)
    }

    //Events
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Written to the companion object, so a new instance of this fragment can restore the same
        // page.
        CURRENT_FEED_POSITION = position
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Tabs whose position falls outside the adapter's current feed list are ignored. This
        // relies on onCreateView having already set the adapter's feeds.
        val selectedTab = if (tab != null && (tab.position >= 0 && tab.position < pagerAdapter.feeds!!.size)) tab else null
        if(selectedTab != null){
            openFeed(pagerAdapter.feeds!![selectedTab.position])
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    //Tools
    private fun openFeed(feed: KCFeed?) {
        if (feed != null) {
            val parameters = hashMapOf<String, Any>("KCFeed" to feed)
            // The feed is passed in the event parameters under the key "KCFeed".
            rootActivity.ksEvents.onNext(KSEvent(KSEvent.Event.RSS_FEED, parameters))
        }
    }

    private fun updateTabsVisibility(feeds: List<KCFeed>) {
        // With one feed or none there is nothing to switch between, so the tab bar is hidden.
        if (feeds.size < 2) {
            tabLayout.visibility = View.GONE
        } else {
            tabLayout.visibility = View.VISIBLE
        }
    }

    private fun updateProgressVisibility(feeds: List<KCFeed>) {
        // The spinner stays visible only while there are no feeds.
        if (feeds.isNotEmpty()) {
            ViewUtils.switchVisibility(progressBar, View.GONE)
        } else {
            ViewUtils.switchVisibility(progressBar, View.VISIBLE)
        }
    }

    private fun selectFeedAt(position: Int) {
        // indexOfFirst gives -1 when no feed matches, so such a result is ignored. Selecting the
        // tab then runs onTabSelected, which opens that feed.
        if (position >= 0) {
            CURRENT_FEED_POSITION = position
            viewPager.setCurrentItem(position, false)
            tabLayout.getTabAt(position)?.select()
        }
    }

    private fun selectFeedById(id: String) {
        // The three handlers receive the found feed, an error, or a completion with no feed. The
        // subscription is held in disposables, which onDestroyView clears.
        disposables.add(feedsManager.getFeedFromId(id)
                .subscribe({ feed ->
                    selectFeedAt(feedsRealmResults.indexOfFirst { it.mid == feed.mid })
                }, ErrorLogConsumer.instance,
                        NoFeedFoundAction(id)))
    }

    /**
     * Logs only the message of an error, at error level. The single shared instance is enough
     * because the class holds no state.
     */
    private class ErrorLogConsumer<T> : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            Log.e(TAG, throwable.message)
        }

        companion object {
            val instance = ErrorLogConsumer<Any>()
        }
    }

    /**
     * Runs when the lookup completes without giving a feed, and logs the id that was requested.
     */
    private class NoFeedFoundAction(val selectedFeedId: String) : Action {
        override fun run() {
            Log.d(TAG, "no feed found for the selected id: $selectedFeedId")
        }
    }

    companion object {
        const val EXTRA_SELECTED_FEED_MID = "EXTRA_SELECTED_FEED_MID"

        var REFRESH_TIMER_CURRENT: Long = 0
        var CURRENT_FEED_POSITION: Int = 0
        /**
         * 5 × 60 × 1000 = 300000 milliseconds, which is five minutes.
         */
        val REFRESH_TIMER_MAX: Long = 5 * 60 * 1000L
        val TAG = this::class.java.simpleName

        /**
         * The given mid is stored in the arguments and read back in onViewCreated to choose the
         * page to open.
         */
        fun newInstance(selectedFeedMid: String): KSFeedPagerFragment {
            val fragment = KSFeedPagerFragment()
            val args = Bundle()
            args.putString(EXTRA_SELECTED_FEED_MID, selectedFeedMid)
            fragment.arguments = args
            return fragment
        }
    }
}
