/*
 * Wraps the articles manager so the loader presenter can fetch one article by id as a Maybe that
 * may complete empty.
 */
package com.evdarix.mlks.module.feed.articleLoader

import com.evdarix.lib.mlkc.dependencies.managers.IArticlesManager
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle

import io.reactivex.Maybe

class ArticleInteractor(val articlesManager: IArticlesManager) {

    fun loadArticle(articleId : String): Maybe<KCFeedArticle> {
        return articlesManager.getArticleFromId(articleId)
    }

}
