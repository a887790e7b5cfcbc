package com.evdarix.lib.mlkc.operations.dtos

/**
 * Answer of catalog/retrieve: titles, their versions and the terms sold.
 */
class CatalogDto(
    val titles: List<TitleDto> = emptyList(),
    val versions: List<VersionDto> = emptyList(),
    val terms: List<TermDto> = emptyList()
) {

    class TitleDto(
        val mid: String = "",
        val name: String? = null,
        val position: Int = 0,
        val periodicity: String? = null
    )

    class VersionDto(
        val mid: String = "",
        val name: String? = null,
        val main: Boolean = false,
        val title: String = ""
    )

    /**
     * Scopes are mids, comma separated; status is "purchasable" or "unavailable".
     */
    class TermDto(
        val mid: String = "",
        val name: String? = null,
        val kind: String? = null,
        val available: Boolean = false,
        val status: String? = null,
        val scopeTitle: String? = null,
        val scopeVersion: String? = null,
        val scopeIssue: String? = null,
        val productIds: List<String> = emptyList()
    )
}
