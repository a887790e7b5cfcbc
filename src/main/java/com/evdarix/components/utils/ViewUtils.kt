/*
 * Shorthand extensions that set a view's visibility, usable only within this module.
 */
package com.evdarix.components.utils

import android.view.View

internal fun View.gone() {
    this.visibility = View.GONE
}

internal fun View.invisible() {
    this.visibility = View.INVISIBLE
}

internal fun View.visible() {
    this.visibility = View.VISIBLE
}
