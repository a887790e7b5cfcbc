/*
 * Builds the email login form model from configuration. Its submit action calls
 * KSActionsUtils.loginMember with the root activity and passes the email and password it receives
 * unchanged.
 */
package com.evdarix.mlks.module.login.interactors

import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.login.models.LoginMailItemModel
import com.evdarix.mlks.utils.KSActionsUtils

class LoginMailInteractor(
        val rootActivity: KSRootActivity,
        val configuration: KSConfiguration
) {

    fun getLoginItem() =
            LoginMailItemModel(
                    isPasswordEnabled(),
                    isResetPasswordEnabled(),
                    { email, password ->
                        KSActionsUtils.loginMember(rootActivity, email, password)
                    }
            )

    fun getResetPasswordUrl() = configuration.memberForgotPasswordURL() ?: ""

    fun isPasswordEnabled() = configuration.loginPasswordEnabled()

    /**
     * Reset is offered only when a forgot-password URL is configured; otherwise
     * getResetPasswordUrl returns an empty string.
     */
    fun isResetPasswordEnabled() = configuration.memberForgotPasswordURL() != null
}
