/*
 * One menu entry: its type, title and icon resources, an optional extra, and whether it can be
 * selected.
 */
package com.evdarix.mlks.module.home.models

import com.evdarix.mlks.config.menu.KSMenuTypeItem

data class HomeMenuItemModel(
    val type: KSMenuTypeItem,
    val titleResId: Int,
    val iconResId: Int,
    val extra: String?,
    val isSelectable: Boolean
)
