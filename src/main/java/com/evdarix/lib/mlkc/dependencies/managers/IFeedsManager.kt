/*
 * Reactive reads of stored feeds: a Single for the list and a Maybe for one feed by id.
 */
package com.evdarix.lib.mlkc.dependencies.managers

import com.evdarix.lib.mlkc.model.feed.KCFeed

import io.reactivex.Maybe
import io.reactivex.Single

interface IFeedsManager {

    fun getAllFeeds(sorted: Boolean, enabledOnly: Boolean): Single<List<KCFeed>>

    fun getFeedFromId(id: String): Maybe<KCFeed>
}
