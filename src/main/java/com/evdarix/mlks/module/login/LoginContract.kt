/*
 * Pairs the login screen's view, which exposes the navigation and display actions a presenter may
 * trigger, with a presenter that adds nothing to the base contract.
 */
package com.evdarix.mlks.module.login

import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.module.login.models.LoginItemModel

interface LoginContract {

    interface View : BaseContract.View {
        fun goToMailClient()
        fun goToUrl(url: String)
        fun hideKeyboard()
        fun restorePurchase()
        fun showAccountSelection()
        fun showLogin(loginItemsModels: List<LoginItemModel>)
    }

    interface Presenter : BaseContract.Presenter
}
