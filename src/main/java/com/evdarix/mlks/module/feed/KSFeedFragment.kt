/*
 * Lists one feed's stored articles and refreshes the feed over the network. onViewCreated first
 * shows what the store holds, then calls fetch when the page is empty or the refresh timer shared
 * with KSFeedPagerFragment is stale. The operation's callbacks go through onFetched to the main
 * thread, where showArticles rereads the store and shows the list, the empty state or the retry
 * state. The Realm instance opened with the fragment is used for every query and closed in
 * onDestroy.
 */
package com.evdarix.mlks.module.feed

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdarix.components.view.FallbackView
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.standard.KCRSSFeedOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.module.base.KSFragment

/**
 * The articles of one feed, from the store. The feed is fetched when it has none or when
 * REFRESH_TIMER_MAX has passed since the last fetch; a tapped article opens in ArticleFragment.
 */
class KSFeedFragment : KSFragment() {

    /**
     * Opened when the fragment object is built. It is closed in onDestroy, so no query may run
     * after that.
     */
    private val realm = Utils.getRealmInstance()

    /**
     * A plain copy of the query results that the adapter reads; only showArticles replaces it.
     */
    private var articles: List<KCFeedArticle> = emptyList()

    private lateinit var recycler: RecyclerView

    private lateinit var fallbackView: FallbackView

    /**
     * Set only by newInstance; reading it without a FEED_ID argument throws.
     */
    private val feedId: String get() = requireArguments().getString(FEED_ID)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_feed_page, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler = view.findViewById(R.id.feed_page_recycler)
        fallbackView = view.findViewById<FallbackView>(R.id.feed_page_fallback_view).apply { init() }
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = ArticlesAdapter()
        // Showing the stored articles first fills the articles list, which the check below uses to
        // decide whether the page is empty.
        showArticles(false)
        // REFRESH_TIMER_CURRENT is one field read by every feed page and set by any page's
        // successful fetch, so one page's success postpones the refresh of the others. Example:
        // last success at t=1000 and now t=5000 give elapsed 4000, and a non-empty page fetches
        // only if 4000 exceeds REFRESH_TIMER_MAX.
        val elapsed = System.currentTimeMillis() - KSFeedPagerFragment.REFRESH_TIMER_CURRENT
        if (articles.isEmpty() || elapsed > KSFeedPagerFragment.REFRESH_TIMER_MAX) fetch()
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    /**
     * Runs the feed's fetch, showing the loading state while the page has no article.
     */
    private fun fetch() {
        // When articles are already listed, the fetch runs without the loading state so the list
        // stays visible.
        if (articles.isEmpty()) {
            fallbackView.showLoading()
            fallbackView.showCancelButton(null)
        }
        val kcContext = rootActivity.kcContext
        // The listener only reports success or failure; the articles themselves are read back from
        // the store by showArticles.
        kcContext.enqueueOperation(KCRSSFeedOperation(kcContext, feedId).apply {
            listener = object : KCBaseOperation.Listener<KCRSSFeedOperation, KCRSSFeedOperation.Companion.Response> {
                override fun onSuccess(operation: KCRSSFeedOperation?, response: KCRSSFeedOperation.Companion.Response?) = onFetched(true)

                override fun onFailure(operation: KCRSSFeedOperation?, error: KCBaseOperation.Error?) = onFetched(false)
            }
        })
    }

    private fun onFetched(success: Boolean) {
        // The post moves the result to the main thread, where the views and this fragment's Realm
        // are used.
        Handler(Looper.getMainLooper()).post {
            // Only a success resets the shared timer; a failure leaves it unchanged.
            if (success) KSFeedPagerFragment.REFRESH_TIMER_CURRENT = System.currentTimeMillis()
            // The view may be gone when the result arrives; nothing is shown then, but the timer
            // is still updated.
            if (view != null) showArticles(!success)
        }
    }

    /**
     * Lists the stored articles; without any, the error state (with retry) after a failed fetch,
     * else the empty state.
     */
    private fun showArticles(failed: Boolean) {
        // Queried again on every call and ordered by the articles' position field; an unknown
        // feedId gives an empty list.
        articles = realm.where(KCFeedArticle::class.java).equalTo("feed.objectId", feedId).sort("position").findAll().toList()
        recycler.adapter?.notifyDataSetChanged()
        fallbackView.visibility = if (articles.isEmpty()) View.VISIBLE else View.GONE
        // The message is set even when articles are listed, but the fallback view is hidden then,
        // so the message appears only on an empty page.
        if (failed) {
            fallbackView.showMessage(R.drawable.ic_fallback_error, R.string.feed_error_title, R.string.feed_error_description)
            // The fallback's cancel button becomes a retry button that runs fetch again, with its
            // label replaced below.
            fallbackView.showCancelButton { fetch() }
            fallbackView.findViewById<Button>(R.id.fallback_view_cancel_button).setText(R.string.feed_retry)
        } else {
            fallbackView.showMessage(R.drawable.ic_fallback_empty, R.string.feed_empty_title, R.string.feed_empty_description)
        }
    }

    private inner class ArticlesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = articles.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_feed_article, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val article = articles[position]
            val image = holder.itemView.findViewById<ImageView>(R.id.feed_article_image)
            Glide.with(image).load(article.rawImageUrl).into(image)
            holder.itemView.findViewById<TextView>(R.id.feed_article_title).text = article.title
            holder.itemView.findViewById<TextView>(R.id.feed_article_abstract).text = article.abs
            holder.itemView.setOnClickListener { rootActivity.goToArticle(false, article.mid) }
        }
    }

    companion object {
        private const val FEED_ID = "FEED_ID"

        /**
         * The feed id goes in the arguments bundle, so it is still there when the state pager
         * adapter recreates the fragment.
         */
        fun newInstance(feedId: String) = KSFeedFragment().apply {
            arguments = Bundle().apply { putString(FEED_ID, feedId) }
        }
    }
}
