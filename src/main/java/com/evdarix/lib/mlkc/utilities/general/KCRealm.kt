package com.evdarix.lib.mlkc.utilities.general

import io.realm.Realm
import io.realm.RealmObject

import java.util.UUID

object KCRealm {

    /**
     * Creates a managed object of the class, inside the open transaction, with a new UUID as its
     * objectId (every model has a `var objectId: String?`).
     */
    fun <T : RealmObject> createWithObjectId(realm: Realm, clazz: Class<T>): T {
        val realmObject = realm.createObject(clazz)
        clazz.getMethod("setObjectId", String::class.java).invoke(realmObject, UUID.randomUUID().toString())
        return realmObject
    }
}
