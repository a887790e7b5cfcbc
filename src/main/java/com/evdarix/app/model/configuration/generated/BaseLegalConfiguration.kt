/*
 * Supplies fixed web addresses for the legal notice, privacy policy and terms of sale pages by
 * overriding KSLegalConfiguration. Each method returns a constant string and never null, although
 * the signatures allow null.
 */
package com.evdarix.app.model.configuration.generated

import com.evdarix.lib.mlkc.model.legal.KSLegalConfiguration

/**
 * Open so that AppLegalConfiguration can extend it and inherit these addresses.
 */
open class BaseLegalConfiguration : KSLegalConfiguration() {

    override fun legalNoticeUrl(): String? {
        return "https://www.magazine.example/pages/mentions-legales"
    }

    override fun privacyPolicyUrl(): String? {
        return "https://www.magazine.example/pages/confidentialite"
    }

    override fun termsOfSaleUrl(): String? {
        return "https://www.magazine.example/pages/conditions-generales-d-utilisation"
    }

}
