/*
 * Builds one KSFeedFragment page per feed in feeds, through the hosting fragment's child fragment
 * manager, with only the current page resumed. Each page gets only its feed's objectId and loads
 * its own articles.
 */
package com.evdarix.mlks.module.feed

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.mlks.core.KSRootActivity

/**
 * One page per feed, titled with the feed's title.
 */
class FeedPagerAdapter(
    fragment: Fragment,
    val activity: KSRootActivity,
    val context: Context
) : FragmentStatePagerAdapter(fragment.childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var feeds: List<KCFeed>? = null
        set(value) {
            field = value
            // Setting the list notifies the pager at once, so callers don't call
            // notifyDataSetChanged themselves.
            notifyDataSetChanged()
        }

    /**
     * A null list gives zero pages, so the pager never asks getItem or getPageTitle for a position
     * before a list is set.
     */
    override fun getCount() = feeds?.size ?: 0

    /**
     * Requires feeds to be set and the feed's objectId to be non-null; either null throws here.
     */
    override fun getItem(position: Int): Fragment = KSFeedFragment.newInstance(feeds!![position].objectId!!)

    override fun getPageTitle(position: Int): CharSequence? = feeds?.get(position)?.title

    /**
     * POSITION_NONE makes the pager drop and rebuild every page on each change, so pages follow a
     * new feed list even when positions are reused.
     */
    override fun getItemPosition(item: Any) = PagerAdapter.POSITION_NONE
}
