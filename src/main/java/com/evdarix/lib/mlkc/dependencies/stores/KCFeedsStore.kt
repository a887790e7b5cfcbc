/*
 * Reads KCFeed rows from Realm and returns unmanaged copies, so the results survive the
 * realm.close() that follows each query.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.utilities.Utils

import io.realm.Sort

internal open class KCFeedsStore : IFeedsStore {

    // region IFeedsStore

    override fun getAllFeeds(sorted: Boolean, enabledOnly: Boolean): List<KCFeed> {
        val realm = Utils.getRealmInstance()

        // sorted=true with enabledOnly=true returns only feeds whose disabled flag is false,
        // ordered by ascending position; with both false, all feeds come back in Realm's own
        // order. When no feed matches, the result is an empty list.
        val copy = realm.where(KCFeed::class.java).let { if (sorted) it.sort("position", Sort.ASCENDING) else it }.let { if (enabledOnly) it.equalTo("disabled", false) else it }.findAll()?.let { realm.copyFromRealm(it) } ?: emptyList()

        realm.close()

        return copy
    }

    override fun getFeedFromId(id: String): KCFeed? {
        val realm = Utils.getRealmInstance()

        val copy = realm.where(KCFeed::class.java).equalTo("mid", id).findFirst()?.let { realm.copyFromRealm(it) }

        realm.close()

        return copy
    }

    // endregion

}
