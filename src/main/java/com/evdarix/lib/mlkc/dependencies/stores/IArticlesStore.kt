/*
 * Synchronous article lookup by id or title, null when no article matches.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle

interface IArticlesStore {

    fun getArticleFromId(id: String): KCFeedArticle?

    fun getArticleFromTitle(title: String): KCFeedArticle?
}
