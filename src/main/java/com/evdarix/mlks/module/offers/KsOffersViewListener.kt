/*
 * One-method callback through which a holder asks a view to fill its views.
 */
package com.evdarix.mlks.module.offers

interface KsOffersViewListener {
    fun fillViews()
}
