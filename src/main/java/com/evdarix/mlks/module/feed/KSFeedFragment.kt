package com.evdarix.mlks.module.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evdarix.mlks.R
import com.evdarix.mlks.module.base.KSFragment

/**
 * The articles of one feed.
 */
class KSFeedFragment : KSFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_feed_page, container, false)

    companion object {
        private const val FEED_ID = "FEED_ID"

        fun newInstance(feedId: String) = KSFeedFragment().apply {
            arguments = Bundle().apply { putString(FEED_ID, feedId) }
        }
    }
}
