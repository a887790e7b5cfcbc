/*
 * Enumerates the two publication types: newspaper and magazine.
 */
package com.evdarix.mlks.models

enum class MLKSOffersPublicationType {
    NEWSPAPER,
    MAGAZINE
}
