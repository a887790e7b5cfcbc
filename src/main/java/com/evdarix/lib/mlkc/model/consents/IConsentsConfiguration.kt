/*
 * Contract for any object that reports whether a consent is switched on.
 */
package com.evdarix.lib.mlkc.model.consents

interface IConsentsConfiguration {

    fun isConsentEnabled(): Boolean

}
