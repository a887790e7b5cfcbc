/*
 * Maps each publishing frequency to its lowercase string form, and the companion function looks a
 * constant up by that exact string.
 */
package com.evdarix.lib.mlkc.model

enum class KCTitlePeriodicity(
    var periodicity: String
) {

    TWICE_DAILY("twicedaily"),
    DAILY("daily"),
    TWICE_WEEKLY("twiceweekly"),
    WEEKLY("weekly"),
    BI_WEEKLY("biweekly"),
    SEMIMONTHLY("semimonthly"),
    MONTHLY("monthly"),
    BIMONTHLY("bimonthly"),
    QUARTERLY("quarterly"),
    BIANNUAL("biannual"),
    YEARLY("yearly");

    companion object {
        public fun getKCTitlePeriodicity(
            periodicity: String
        ): KCTitlePeriodicity {
            // The match is exact and case-sensitive, and first throws NoSuchElementException when
            // nothing matches. For example "daily" gives DAILY, but "Daily" throws.
            return KCTitlePeriodicity.values().first { it.periodicity == periodicity }
        }
    }
}
