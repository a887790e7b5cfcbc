/*
 * Wraps a feeds store in Rx types without adding any loading or caching of its own.
 */
package com.evdarix.lib.mlkc.dependencies.managers

import com.evdarix.lib.mlkc.dependencies.stores.IFeedsStore
import com.evdarix.lib.mlkc.model.feed.KCFeed

import io.reactivex.Maybe
import io.reactivex.Single

open class KCFeedsManager(val feedsStore: IFeedsStore) : IFeedsManager {

    override fun getAllFeeds(sorted: Boolean, enabledOnly: Boolean): Single<List<KCFeed>> {
        // Single.just reads the store right away, when this is called, so later subscribers see
        // that snapshot rather than a fresh read.
        return Single.just(feedsStore.getAllFeeds(sorted, enabledOnly))
    }

    override fun getFeedFromId(id: String): Maybe<KCFeed> {
        // Deferred, so the store is read on each subscription, and an absent feed completes empty
        // instead of erroring.
        return Maybe.defer {
            val feedFromId = feedsStore.getFeedFromId(id)
            if (feedFromId != null) Maybe.just(feedFromId) else Maybe.empty()
        }
    }
}
