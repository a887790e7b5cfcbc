/*
 * Realm model of a sold term, with helpers that read its linked product, split its comma-separated
 * scopes and start its purchase.
 */
package com.evdarix.lib.mlkc.model

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.utilities.Utils

import io.realm.RealmObject

open class KCTerm : RealmObject() {

    var objectId: String? = null
    var mid: String = ""
    var name: String? = null
    var kind: String? = null
    var isAvailable = false
    /**
     * Stores a Status ordinal through toInt.
     */
    var rawStatus = Status.UNAVAILABLE.toInt()
    /**
     * Scopes as the server gives them: mids, comma separated.
     */
    var rawScopeTitle: String? = null
    var rawScopeVersion: String? = null
    var rawScopeIssue: String? = null
    var productIdentifier: String? = null

    enum class Status {
        UNAVAILABLE,
        PURCHASABLE;

        fun toInt() = ordinal
    }

    companion object {

        /**
         * Null when no stored product has this term's productIdentifier.
         */
        fun getProduct(term: KCTerm): KCProduct? =
            Utils.getRealmInstance().where(KCProduct::class.java).equalTo("identifier", term.productIdentifier).findFirst()

        fun getScopeTitle(term: KCTerm): List<Any> = split(term.rawScopeTitle)

        fun getScopeVersion(term: KCTerm): List<Any> = split(term.rawScopeVersion)

        fun getScopeIssue(term: KCTerm): List<Any> = split(term.rawScopeIssue)

        /**
         * Asks the store for the term's product; onResult hears whether it was paid.
         */
        fun purchase(ctx: KCContext, term: KCTerm, onResult: ((Boolean) -> Unit)? = null) {
            // An absent product id is passed as an empty string; with no purchase manager the call
            // is skipped and onResult never runs.
            ctx.purchaseManager?.purchase(term.productIdentifier ?: "", onResult)
        }

        /**
         * Trims each piece and drops empty ones: " a, ,b" gives [a, b], and null gives an empty
         * list.
         */
        private fun split(raw: String?): List<Any> = raw?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    }
}
