/*
 * Supplies the coupon link for the login list: its texts come from two string resources, and both
 * its target and its availability come from the configured coupon URL.
 */
package com.evdarix.mlks.module.login.interactors

import android.content.Context
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.login.models.LoginLinkItemModel

class LoginCouponInteractor(
        val context: Context,
        val configuration: KSConfiguration
) {

    fun getItem(): LoginLinkItemModel {
        val description = context.getString(R.string.ks_account_member_form_coupon_message)
        val buttonText = context.getString(R.string.ks_account_member_form_coupon)

        return LoginLinkItemModel(description, buttonText)
    }

    /**
     * A missing URL yields an empty string, which matches isEnabled returning false.
     */
    fun getUrl() = configuration.memberCouponURL() ?: ""

    fun isEnabled() = configuration.memberCouponURL() != null
}
