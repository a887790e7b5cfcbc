// Part of the in-memory stand-in for Realm (see Realm.kt).
package io.realm

/** Marks a class whose instances can be stored. */
interface RealmModel

/** Base class of the models. Managed objects are the stored instances themselves. */
abstract class RealmObject : RealmModel {
    /** Removes this object from the store; throws IllegalStateException when it isn't stored. */
    fun deleteFromRealm() = check(RealmStore.remove(listOf(this))) { "Object is not managed by Realm" }
}

enum class Sort { ASCENDING, DESCENDING }

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}
