/*
 * Syncs Realm's stored feeds with a given array of local feed sources in one transaction. Each
 * source is matched to a stored feed by title: a match is re-enabled and takes the source's URL
 * and array position, and a source with no match gets a new feed. Afterwards each stored feed
 * whose title is not in the array is disabled, so the array decides which feeds are active and in
 * what order. The operation runs on the RSS worker and reports success or failure with an empty
 * Response.
 */
package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.FeedSource
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm

class KCRSSLocalFeedsOperation(
    ctx: KCContext,
    private val feeds: Array<FeedSource>
) : KCBaseOperation<KCRSSLocalFeedsOperation, KCRSSLocalFeedsOperation.Companion.Response>(
    ctx,
    KCBaseOperation.Worker.RSS
) {

    /**
     * Response
     */
    companion object {
        class Response
    }

    /**
     * Execute
     */
    override fun execute() {
        try {
            val realm = Utils.getRealmInstance()
            // Everything runs in one transaction. Any exception ends the operation in failure and
            // nothing is committed. The realm is closed either way.
            realm.use { realm.executeTransaction {
                // These feeds are fetched before any new feeds are created. New feeds take titles
                // from the array, so the final loop would leave them enabled anyway.
                val allRealmFeeds = realm.where(KCFeed::class.java).findAll()
                val remoteFeedTitles = mutableListOf<String>()
                // Position follows the array order: the first source gets 0, the second gets 1,
                // and so on.
                var position = 0
                for (feed in feeds) {
                    remoteFeedTitles.add(feed.title)

                    // The title is the only key used for matching, so a renamed source creates a
                    // new feed and the old one is disabled below.
                    val storedFeed = realm.where(KCFeed::class.java).equalTo("title", feed.title).findFirst()

                    if (storedFeed == null) {
                        val newFeed = KCRealm.createWithObjectId(realm, KCFeed::class.java)
                        // A local feed has no publisher id: its objectId serves as its mid.
                        newFeed.mid = newFeed.objectId
                        newFeed.disabled = false
                        newFeed.position = position
                        newFeed.rawContentUrl = feed.url
                        newFeed.title = feed.title

                    } else {
                        storedFeed.disabled = false
                        storedFeed.position = position
                        storedFeed.rawContentUrl = feed.url
                    }

                    position++
                }

                allRealmFeeds.forEach {
                    // For example, stored feeds A, B and C with sources A and C leave B disabled
                    // and A and C enabled. An empty array disables every stored feed.
                    it.disabled = !remoteFeedTitles.contains(it.title)
                }
            } }
        } catch (e: Exception) {
            triggerFailure()

            return
        }

        // Reached only when the transaction committed without throwing.
        triggerSuccess(Response())
    }

    /**
     * Finish
     */
    override fun finish() {

    }
}
