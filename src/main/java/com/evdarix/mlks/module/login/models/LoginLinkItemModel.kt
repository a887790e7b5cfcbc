/*
 * LoginItemModel data holding an optional description, required button text and a no-op default
 * click callback.
 */
package com.evdarix.mlks.module.login.models

data class LoginLinkItemModel(
    val description: String? = null,
    val buttonText: String,
    var buttonClickListener: () -> Unit = {}
): LoginItemModel()
