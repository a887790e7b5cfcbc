/*
 * Realm model of one feed: title, position, content URL and a disabled flag.
 */
package com.evdarix.lib.mlkc.model.feed

import io.realm.RealmObject

open class KCFeed : RealmObject() {

    var objectId: String? = null
    var mid: String? = null
    var title: String? = null
    var position = 0
    var rawContentUrl: String? = null
    var disabled = false
}
