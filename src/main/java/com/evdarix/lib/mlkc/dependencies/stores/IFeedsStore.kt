/*
 * Synchronous feed lookup: all feeds, optionally sorted or enabled only, or one by id.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import com.evdarix.lib.mlkc.model.feed.KCFeed

interface IFeedsStore {

    fun getAllFeeds(sorted: Boolean, enabledOnly: Boolean): List<KCFeed>

    fun getFeedFromId(id: String): KCFeed?
}
