/*
 * One format of an issue, with its size, linked to its parent issue.
 */
package com.evdarix.lib.mlkc.model

import io.realm.RealmObject

open class KCIssueRelease : RealmObject() {

    var objectId: String? = null
    var format: String? = null
    var size = 0L
    var parentIssue: KCIssue? = null
}
