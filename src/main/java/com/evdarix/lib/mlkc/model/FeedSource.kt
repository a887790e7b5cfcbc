/*
 * Holds a feed's title and URL; the local feeds operation matches stored feeds by this title.
 */
package com.evdarix.lib.mlkc.model

data class FeedSource(
    val title: String,
    val url: String
)
