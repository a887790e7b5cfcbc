package com.evdarix.lib.mlkc.model

import io.realm.RealmObject

open class KCMember : RealmObject() {

    var objectId: String? = null
    var mid: String? = null
    var email: String? = null
    /**
     * The password, encrypted by Cryptography.
     */
    var rawPassword: String? = null
    var isAuthenticated = false
    /**
     * Mids of the terms the member holds, comma separated.
     */
    var rawRights: String? = null
}
