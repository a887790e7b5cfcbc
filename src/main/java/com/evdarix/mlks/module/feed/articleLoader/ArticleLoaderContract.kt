/*
 * Contracts for an article-loading screen: loading and error states on the view, retry on the
 * presenter, and navigation to an article by id.
 */
package com.evdarix.mlks.module.feed.articleLoader

import com.evdarix.mlks.module.abstracts.BaseContract

interface ArticleLoaderContract {

    interface View : BaseContract.View {
        fun hideError()
        fun hideLoading()
        fun showErrorMessage(messageResId: Int, withRetryButton: Boolean = true)
        fun showLoading()
    }

    interface Navigation {
        fun goToArticle(articleId: String)
    }

    interface Presenter : BaseContract.Presenter {
        fun onRetryClicked()
    }
}
