package com.evdarix.app

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.KCArticlesManager
import com.evdarix.lib.mlkc.dependencies.stores.IFeedsStore
import com.evdarix.lib.mlkc.dependencies.stores.KCArticlesStore
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.standard.KCRSSFeedOperation

import io.reactivex.Completable
import io.reactivex.Maybe

/**
 * The app's articles: one missing from the store is looked for in the enabled feeds, fetched again.
 */
internal class AppArticlesManager(
    private val kcContext: KCContext,
    private val feedsStore: IFeedsStore
) : KCArticlesManager(KCArticlesStore()) {

    /**
     * Emits the id once every enabled feed was fetched and the article is stored; fails when a
     * fetch failed.
     */
    override fun loadArticle(articleId: String): Maybe<String> =
        Completable.defer { Completable.mergeDelayError(feedsStore.getAllFeeds(false, true).map { fetch(it.objectId!!) }) }
            .andThen(Maybe.defer { if (articleStore.getArticleFromId(articleId) != null) Maybe.just(articleId) else Maybe.empty() })

    private fun fetch(feedId: String) = Completable.create { emitter ->
        kcContext.enqueueOperation(KCRSSFeedOperation(kcContext, feedId).apply {
            listener = object : KCBaseOperation.Listener<KCRSSFeedOperation, KCRSSFeedOperation.Companion.Response> {
                override fun onSuccess(operation: KCRSSFeedOperation?, response: KCRSSFeedOperation.Companion.Response?) = emitter.onComplete()

                override fun onFailure(operation: KCRSSFeedOperation?, error: KCBaseOperation.Error?) =
                    emitter.onError(Exception(error?.message))
            }
        })
    }
}
