/*
 * Looks up articles in a shared store and falls back to a loader when an id is missing. The
 * loader's result is only used to read the store again, so the store stays the single source of
 * returned articles.
 */
package com.evdarix.lib.mlkc.dependencies.managers

import com.evdarix.lib.mlkc.dependencies.stores.IArticlesStore
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle

import io.reactivex.Maybe

abstract class KCArticlesManager(val articleStore: IArticlesStore) : IArticlesManager {

    /**
     * Because of defer, the store is checked on each subscription, not when this is called. The
     * result is empty if loadArticle completes empty or if the store still has no article for the
     * id it emits.
     */
    override fun getArticleFromId(articleId: String): Maybe<KCFeedArticle> {
        return Maybe.defer {
            val articleFromId = articleStore.getArticleFromId(articleId)
            return@defer if (articleFromId != null) Maybe.just(articleFromId) else {
                // loadArticle emits the id of the article once it is in the store
                loadArticle(articleId).flatMap {
                    val loadedArticle = articleStore.getArticleFromId(it)
                    if (loadedArticle != null) Maybe.just(loadedArticle) else Maybe.empty()
                }
            }
        }
    }

    /**
     * Synchronous, with no loading fallback; returns null when the store has no match.
     */
    override fun getArticleFromTitle(title: String): KCFeedArticle? {
        return articleStore.getArticleFromTitle(title)
    }
}
