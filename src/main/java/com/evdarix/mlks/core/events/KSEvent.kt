package com.evdarix.mlks.core.events

/**
 * An event sent through KSRootActivity.ksEvents to the tracking services.
 */
data class KSEvent(
    val event: Event,
    val parameters: Map<String, Any> = emptyMap()
) {

    enum class Event {
        RSS_FEED
    }
}
