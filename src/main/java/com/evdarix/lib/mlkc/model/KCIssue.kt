/*
 * Realm model of one issue and helpers over it. Its free flag, product id and right decide
 * rawStatus through computeStatus, which writes the ordinal of a Status. Releases are looked up in
 * Realm by parent issue objectId and format.
 */
package com.evdarix.lib.mlkc.model

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.utilities.Utils

import io.realm.RealmObject

import java.util.Date

open class KCIssue : RealmObject() {

    var objectId: String? = null
    var mid: String = ""
    var name: String? = null
    var year = 0
    var month = 0
    var day = 0
    var date: Date? = null
    var productIdentifier: String? = null
    var inCatalog = false
    var isPreview = false
    var isAddIn = false
    var isFree = false
    /**
     * Set by KCCompileRightsOperation when the user may read this issue.
     */
    var hasRight = false
    /**
     * Holds a Status ordinal, so reordering Status changes what stored values mean.
     */
    var rawStatus = Status.UNAVAILABLE.ordinal
    var parentVersion: KCVersion? = null

    enum class Status {
        UNAVAILABLE,
        PURCHASABLE,
        READABLE
    }

    companion object {

        fun getReleaseWithFormat(issue: KCIssue, format: String?): KCIssueRelease? =
            Utils.getRealmInstance().where(KCIssueRelease::class.java)
                .equalTo("parentIssue.objectId", issue.objectId)
                .equalTo("format", format)
                .findFirst()

        /**
         * Readable with a right, purchasable with a product, else unavailable.
         */
        fun computeStatus(issue: KCIssue) {
            // Free or a right wins over a product: a free issue with a product id is READABLE; no
            // right and a null or empty product id gives UNAVAILABLE.
            issue.rawStatus = when {
                issue.isFree || issue.hasRight -> Status.READABLE
                !issue.productIdentifier.isNullOrEmpty() -> Status.PURCHASABLE
                else -> Status.UNAVAILABLE
            }.ordinal
        }

        /**
         * The cover image, served by the publisher's API.
         */
        fun cover(issue: KCIssue): String? =
            KCContext.current?.let { "${it.settings.apiUrl}issue/cover?issue=${issue.mid}" }
    }
}
