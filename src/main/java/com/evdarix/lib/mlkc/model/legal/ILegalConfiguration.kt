/*
 * Supplies the legal page URLs, each nullable, and whether any of them is set.
 */
package com.evdarix.lib.mlkc.model.legal

interface ILegalConfiguration {

    fun legalNoticeUrl(): String?

    fun privacyPolicyUrl(): String?

    fun termsOfSaleUrl(): String?

    fun termsOfUseUrl(): String?

    fun hasAtLeastOneLink(): Boolean
}
