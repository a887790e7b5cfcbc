/*
 * Supplies the title and texts for the account-selection part of the login screen, plus the two
 * switches that decide which of its entries apply. The title and both link items are read from
 * string resources. The restore-purchases item and the select-account item share one description.
 */
package com.evdarix.mlks.module.login.interactors

import android.content.Context
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel

class LoginGoogleInteractor(
        val context: Context,
        val rootActivity: KSRootActivity,
        val configuration: KSConfiguration
) {

    fun getAccountSelectionSectionItem(): LoginSectionItemModel {
        val title = context.getString(R.string.ks_account_login_restore_title)

        return LoginSectionItemModel(title)
    }

    fun getRestorePurchasesItem(): LoginLinkItemModel {
        val description = context.getString(R.string.ks_account_login_restore_text)
        val buttonText = context.getString(R.string.ks_purchases_restore)

        return LoginLinkItemModel(description, buttonText)
    }

    /**
     * This uses the same description as getRestorePurchasesItem; only the button label differs.
     */
    fun getSelectAccountItem(): LoginLinkItemModel {
        val description = context.getString(R.string.ks_account_login_restore_text)
        val buttonText = context.getString(R.string.ks_account_login_restore_button_text)

        return LoginLinkItemModel(description, buttonText)
    }

    /**
     * Both switches are read from configuration on each call and are not cached.
     */
    fun isAccountSelectionEnabled() = configuration.kioskEnableAccountSelection()

    fun isRestorePurchasesAllowed() = configuration.kioskAllowPurchasesRestore()
}
