/*
 * Lists the three categories of consent the library tells apart.
 */
package com.evdarix.lib.mlkc.model.consents

enum class ConsentsType {

    ADVERTISING,
    ANALYTICS,
    CRASH_REPORT

}
