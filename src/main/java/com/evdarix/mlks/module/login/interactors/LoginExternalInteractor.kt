/*
 * Supplies the external-account link and its optional section header from configuration. The
 * configured URL decides whether the link is enabled, and a separate flag decides whether it
 * carries a button.
 */
package com.evdarix.mlks.module.login.interactors

import android.content.Context
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel

class LoginExternalInteractor(
        val context: Context,
        val configuration: KSConfiguration
) {

    fun getItem(): LoginLinkItemModel {
        val description = configuration.memberExternalAccountMessage(context)
        // With the button flag off, the text is null here and becomes an empty string in the model
        // below.
        val buttonText = if (isButtonEnabled()) configuration.memberExternalAccountButtonText(context) else null

        return LoginLinkItemModel(description, buttonText ?: "")
    }

    fun getSectionItem(): LoginSectionItemModel? {
        // Returns null when no title is configured, so no header item is produced.
        return configuration.memberExternalAccountTitle(context)?.let { LoginSectionItemModel(it) }
    }

    fun getUrl() = configuration.memberExternalAccountURL() ?: ""

    fun isButtonEnabled() = configuration.memberExternalAccountButtonEnabled()

    fun isEnabled() = configuration.memberExternalAccountURL() != null
}
