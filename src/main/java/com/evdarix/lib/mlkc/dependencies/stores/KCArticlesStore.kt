/*
 * Finds one KCFeedArticle in Realm by mid or by title. The match is copied out with copyFromRealm,
 * so the result is unmanaged and stays usable after close(); null is returned when nothing
 * matches.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils

internal open class KCArticlesStore : IArticlesStore {

    override fun getArticleFromId(id: String): KCFeedArticle? {
        val realm = Utils.getRealmInstance()

        val copy = realm.where(KCFeedArticle::class.java).equalTo("mid", id).findFirst()?.let { realm.copyFromRealm(it) }

        realm.close()

        return copy
    }

    override fun getArticleFromTitle(title: String): KCFeedArticle? {
        val realm = Utils.getRealmInstance()

        // When several articles share a title, findFirst returns only one of them.
        val copy = realm.where(KCFeedArticle::class.java).equalTo("title", title).findFirst()?.let { realm.copyFromRealm(it) }

        realm.close()

        return copy
    }

}
