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

    /**
     * The stored object whose field holds the value, else a new one from createWithObjectId.
     */
    fun <T : RealmObject> findOrCreate(realm: Realm, clazz: Class<T>, field: String, value: String): T =
        realm.where(clazz).equalTo(field, value).findFirst() ?: createWithObjectId(realm, clazz)
}
