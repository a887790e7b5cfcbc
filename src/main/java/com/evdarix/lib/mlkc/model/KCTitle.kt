/*
 * Realm model of a title, with its position and periodicity; getVersions returns the stored
 * versions whose parentTitle has the same objectId.
 */
package com.evdarix.lib.mlkc.model

import com.evdarix.lib.mlkc.utilities.Utils

import io.realm.RealmObject

open class KCTitle : RealmObject() {

    var objectId: String? = null
    var mid: String? = null
    var name: String? = null
    var position = 0
    var rawPeriodicity: String? = null

    companion object {

        fun getVersions(title: KCTitle): List<KCVersion>? =
            Utils.getRealmInstance().where(KCVersion::class.java)
                .equalTo("parentTitle.objectId", title.objectId)
                .findAll()
    }
}
