package com.evdarix.lib.mlkc.operations.dtos

/**
 * Answer of issue/retrieve and issue/list. Every field has a default, so Kotlin gives Gson a
 * no-arg constructor and missing fields keep these values.
 */
class GetIssueDto(
    val value: List<IssueDto> = emptyList()
) {

    class IssueDto(
        val mid: String = "",
        val year: Int = 0,
        val month: Int = 0,
        val day: Int = 0,
        /**
         * yyyy-MM-dd, read by KCDate.
         */
        val date: String? = null,
        /**
         * Product ids of the asked payment service provider.
         */
        val productIds: List<String> = emptyList(),
        val version: VersionDto? = null,
        val releases: List<ReleaseDto> = emptyList()
    )

    class VersionDto(
        val mid: String = ""
    )

    class ReleaseDto(
        val format: String = "",
        val size: Long = 0L
    )
}
