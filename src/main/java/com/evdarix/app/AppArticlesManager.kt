package com.evdarix.app

import com.evdarix.app.model.configuration.AppConfiguration
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.KCArticlesManager
import com.evdarix.lib.mlkc.dependencies.stores.IFeedsStore
import com.evdarix.lib.mlkc.dependencies.stores.KCArticlesStore
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.standard.KCRSSFeedOperation
import com.evdarix.lib.mlkc.operations.standard.KCRSSLocalFeedsOperation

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
     * fetch failed. The feeds are first synced with this app's feed sources, as on a fresh start
     * the loader may run before the home screen stored them.
     */
    override fun loadArticle(articleId: String): Maybe<String> =
        complete(KCRSSLocalFeedsOperation(kcContext, AppConfiguration.FEED_SOURCES))
            .andThen(Completable.defer { Completable.mergeDelayError(feedsStore.getAllFeeds(false, true).map { complete(KCRSSFeedOperation(kcContext, it.objectId!!)) }) })
            .andThen(Maybe.defer { if (articleStore.getArticleFromId(articleId) != null) Maybe.just(articleId) else Maybe.empty() })

    private fun <O : KCBaseOperation<O, R>, R> complete(operation: O) = Completable.create { emitter ->
        operation.listener = object : KCBaseOperation.Listener<O, R> {
            override fun onSuccess(operation: O?, response: R?) = emitter.onComplete()

            override fun onFailure(operation: O?, error: KCBaseOperation.Error?) = emitter.onError(Exception(error?.message))
        }
        kcContext.enqueueOperation(operation)
    }
}
