/*
 * Assembles the login screen's rows from five interactors and wires each row's click to a call on
 * the view. updateView concatenates, in fixed order, the mail login row, the external account,
 * Google account, coupon and support groups, and hands the flat list to showLogin; onViewCreated
 * triggers it. Each group checks its interactor's flags and returns an empty list when they are
 * off, so disabled features drop out of the screen.
 */
package com.evdarix.mlks.module.login

import com.evdarix.mlks.module.abstracts.BasePresenter
import com.evdarix.mlks.module.login.interactors.LoginCouponInteractor
import com.evdarix.mlks.module.login.interactors.LoginExternalInteractor
import com.evdarix.mlks.module.login.interactors.LoginGoogleInteractor
import com.evdarix.mlks.module.login.interactors.LoginMailInteractor
import com.evdarix.mlks.module.login.interactors.LoginSupportInteractor
import com.evdarix.mlks.module.login.models.LoginItemModel

class LoginPresenter(
        view: LoginContract.View,
        val couponInteractor: LoginCouponInteractor,
        val externalAccountInteractor: LoginExternalInteractor,
        val googleInteractor: LoginGoogleInteractor,
        val loginMailInteractor: LoginMailInteractor,
        val supportInteractor: LoginSupportInteractor,
) : BasePresenter<LoginContract.View>(view), LoginContract.Presenter {

    /**
     * Gives an empty list when coupons are disabled, otherwise one row whose button opens the
     * coupon URL, read from the interactor at click time.
     */
    fun getCouponItem(): List<LoginItemModel> =
            if (couponInteractor.isEnabled())
                listOfNotNull(
                        couponInteractor.getItem().apply {
                            buttonClickListener = {
                                mView.goToUrl(couponInteractor.getUrl())
                            }
                        }
                )
            else emptyList()

    /**
     * When enabled, gives the section header followed by the account row; listOfNotNull leaves out
     * a null header.
     */
    fun getExternalAccountItems(): List<LoginItemModel> =
            if (externalAccountInteractor.isEnabled())
                listOfNotNull(
                        externalAccountInteractor.getSectionItem(),
                        externalAccountInteractor.getItem().apply {
                            buttonClickListener = {
                                mView.goToUrl(externalAccountInteractor.getUrl())
                            }
                        }
                )
            else emptyList()

    /**
     * Example: selection off and restore on yields the header and the restore row; both off yields
     * an empty list.
     */
    fun getGoogleAccount(): List<LoginItemModel> {
        val items = mutableListOf<LoginItemModel>()
        // The section header appears if either option is on, with a row for each option on.
        if (googleInteractor.isAccountSelectionEnabled() || googleInteractor.isRestorePurchasesAllowed()) {
            items.add(googleInteractor.getAccountSelectionSectionItem())
        }
        if (googleInteractor.isAccountSelectionEnabled()) {
            items.add(googleInteractor.getSelectAccountItem().apply {
                buttonClickListener = {
                    mView.showAccountSelection()
                }
            })
        }
        if (googleInteractor.isRestorePurchasesAllowed()) {
            items.add(googleInteractor.getRestorePurchasesItem().apply {
                buttonClickListener = {
                    mView.restorePurchase()
                }

            })
        }
        return items
    }

    fun getLoginItem(): List<LoginItemModel> {
        // Keeps the interactor's own login handler in a local before reassigning, so the wrapper
        // calls that handler rather than itself.
        val loginItem = loginMailInteractor.getLoginItem()
        val loginClickListener = loginItem.loginClickListener
        // The wrapper hides the keyboard first, then passes the same login and password to the
        // original handler.
        loginItem.loginClickListener = { login, password ->
            mView.hideKeyboard()
            loginClickListener(login, password)
        }
        loginItem.resetPasswordClickListener = {
            mView.goToUrl(loginMailInteractor.getResetPasswordUrl())
        }
        // This group always has exactly one row, unlike the others, which can be empty.
        return listOf(loginItem)
    }

    /**
     * The header depends only on isEnabled, separately from the FAQ and mail flags, so rows can
     * show without a header or a header without rows.
     */
    fun getSupportItems(): List<LoginItemModel> {
        val items = mutableListOf<LoginItemModel>()
        if (supportInteractor.isEnabled()) {
            items.add(supportInteractor.getSectionItem())
        }
        if (supportInteractor.isFaqEnabled()) {
            items.add(supportInteractor.getFaqItem().apply {
                buttonClickListener = {
                    mView.goToUrl(supportInteractor.getFaqUrl())
                }
            })
        }
        if (supportInteractor.isMailEnabled()) {
            items.add(supportInteractor.getMailItem().apply {
                buttonClickListener = {
                    mView.goToMailClient()
                }
            })
        }
        return items
    }

    override fun onViewCreated() {
        super.onViewCreated()

        // Rows are built when the view is created; calling updateView again rebuilds and replaces
        // the whole list.
        updateView()
    }

    fun updateView() {
        // The order of this list is the on-screen order, and flatten joins the groups so empty
        // ones leave no gap.
        mView.showLogin(
                listOf(
                        getLoginItem(),
                        getExternalAccountItems(),
                        getGoogleAccount(),
                        getCouponItem(),
                        getSupportItems()
                ).flatten()
        )
    }

}
