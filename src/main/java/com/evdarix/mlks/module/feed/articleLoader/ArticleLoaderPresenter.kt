/*
 * Loads one article on a background thread and reports the outcome to the view: it navigates on
 * success and shows an error otherwise. A single Disposable tracks the running load. Creation and
 * start each try to load, stopping cancels, and retry reloads.
 */
package com.evdarix.mlks.module.feed.articleLoader

import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.module.abstracts.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ArticleLoaderPresenter(
    view: ArticleLoaderContract.View,
    val navigation: ArticleLoaderContract.Navigation,
    val articleInteractor: ArticleInteractor,
    val articleId: String
    ) : BasePresenter<ArticleLoaderContract.View>(view), ArticleLoaderContract.Presenter  {

    private var disposable: Disposable? = null

    private fun loadArticle(articleId: String) {

        // Skips the call while a load is running, so onViewCreated followed by onViewStarted
        // starts only one request. A terminated or cancelled load allows a new one.
        if (disposable != null && !disposable!!.isDisposed) return

        disposable = articleInteractor
            .loadArticle(articleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { mView.hideError(); mView.showLoading() }
            .doOnTerminate { mView.hideLoading() }
            .subscribe( { this.navigation.goToArticle(it.mid) }, {
                Log.e(TAG, "loadArticle: onError: ${it.message}")
                this.mView.showErrorMessage(R.string.article_loading_error_unknown_message)
            }, {
                Log.e(TAG, "loadArticle: article not found")
                this.mView.showErrorMessage(R.string.article_loading_error_not_found_message, false)
            }
            )
    }

    override fun onRetryClicked() {
        loadArticle(articleId)
    }

    override fun onViewCreated() {
        super.onViewCreated()
        mView.hideError()
        mView.hideLoading()
        loadArticle(articleId)
    }

    override fun onViewStarted() {
        super.onViewStarted()
        loadArticle(articleId)
    }

    override fun onViewStopped() {
        super.onViewStopped()
        this.cancelLoading()
    }

    /**
     * Clearing the reference after disposing lets the next onViewStarted begin a fresh load.
     */
    private fun  cancelLoading() {
        disposable?.dispose()
        disposable = null
    }
}
