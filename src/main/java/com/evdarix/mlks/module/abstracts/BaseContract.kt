/*
 * Marker View and Interactor types, plus a Presenter with one callback per view lifecycle stage.
 */
package com.evdarix.mlks.module.abstracts

interface BaseContract {

    interface View

    interface Interactor

    interface Presenter {
        fun onViewCreated()
        fun onViewStarted()
        fun onViewResumed()
        fun onViewPaused()
        fun onViewStopped()
        fun onViewDestroyed()
    }
}
