/*
 * One menu entry: its type, an ordering index, an optional link in extra, optional title and icon
 * resource ids, and whether it can be selected.
 */
package com.evdarix.mlks.config.menu

data class KSMenuItem(val type: KSMenuTypeItem,
                      var index: Int,
                      var extra: String? = null,
                      var titleResId: Int? = null,
                      var iconResId: Int? = null,
                      var isSelectable: Boolean = true) {
    fun hasIcon() = iconResId != null
    fun hasTitle() = titleResId != null
}
