/*
 * Holds one marketing entry: a drawable resource ID for the image, plus title and subtitle text.
 */
package com.evdarix.mlks.models

import androidx.annotation.DrawableRes
import org.jetbrains.annotations.NotNull

data class KSOffersMarketingItem(
        @DrawableRes val imageRes : Int,
        @NotNull val titleText : String,
        @NotNull val subTitleText : String
)
