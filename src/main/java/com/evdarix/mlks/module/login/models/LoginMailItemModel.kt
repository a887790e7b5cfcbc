/*
 * LoginItemModel data with two feature flags, a required login-and-password callback and a
 * nullable reset callback that takes only the login.
 */
package com.evdarix.mlks.module.login.models

data class LoginMailItemModel(
    val isPasswordEnabled: Boolean,
    val isResetPasswordEnabled: Boolean,
    var loginClickListener: (login: String, password: String) -> Unit,
    var resetPasswordClickListener: ((login: String) -> Unit)? = null
): LoginItemModel()
