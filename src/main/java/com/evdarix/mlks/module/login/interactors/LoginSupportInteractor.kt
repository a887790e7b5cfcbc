/*
 * Supplies the support section of the login screen: a header, plus mail and FAQ link items built
 * from string resources. Configuration decides which of the items apply, and the section as a
 * whole is enabled when either item is.
 */
package com.evdarix.mlks.module.login.interactors

import android.content.Context
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel

class LoginSupportInteractor(
        val context: Context,
        val configuration: KSConfiguration
) {

    fun getSectionItem(): LoginSectionItemModel {
        val title = context.getString(R.string.ks_login_support_section)

        return LoginSectionItemModel(title)
    }

    fun getMailItem(): LoginLinkItemModel {
        val buttonText = context.getString(R.string.ks_login_support_mail_button)

        // Only a button text is passed; no description is given for this item.
        return LoginLinkItemModel(buttonText = buttonText)
    }

    fun getFaqItem(): LoginLinkItemModel {
        val buttonText = context.getString(R.string.ks_login_support_faq_button)

        return LoginLinkItemModel(buttonText = buttonText)
    }

    fun getFaqUrl() = configuration.memberLoginFaqUrl() ?: ""

    fun isEnabled() = isFaqEnabled() || isMailEnabled()

    /**
     * Mail needs both the contact-button flag and a configured support receiver; either one alone
     * is not enough.
     */
    fun isMailEnabled() = configuration.memberLoginContactButton() && configuration.aboutContactSupportReceiver() != null

    fun isFaqEnabled() = configuration.memberLoginFaqUrl() != null
}
