/*
 * Base presenter that keeps its view and a shared CompositeDisposable; every lifecycle hook does
 * nothing except onViewDestroyed, which clears the disposables.
 */
package com.evdarix.mlks.module.abstracts

import io.reactivex.disposables.CompositeDisposable

abstract class BasePresenter<T : BaseContract.View>(val mView: T) : BaseContract.Presenter {
    /**
     * TAG is the simple name of the runtime subclass, not of BasePresenter.
     */
    val TAG: String = this::class.java.simpleName

    val disposables = CompositeDisposable()

    override fun onViewCreated() {

    }

    override fun onViewStarted() {

    }

    override fun onViewResumed() {

    }

    override fun onViewPaused() {

    }

    override fun onViewStopped() {

    }

    override fun onViewDestroyed() {
        // clear disposes every added subscription but, unlike dispose, leaves the container usable
        // for later additions.
        disposables.clear()
    }
}
