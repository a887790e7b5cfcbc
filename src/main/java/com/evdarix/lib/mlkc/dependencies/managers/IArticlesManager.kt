package com.evdarix.lib.mlkc.dependencies.managers

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle

import io.reactivex.Maybe

interface IArticlesManager {

    fun getArticleFromId(articleId: String): Maybe<KCFeedArticle>

    fun getArticleFromTitle(title: String): KCFeedArticle?

    /**
     * Emits the id of the article once it is in the store; completes empty when it never comes.
     */
    fun loadArticle(articleId: String): Maybe<String>
}
