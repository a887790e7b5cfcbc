package io.realm

/** Marks a class whose instances can be stored. */
interface RealmModel

/** Base class of the models. Managed objects are the stored instances themselves. */
abstract class RealmObject : RealmModel {
    @Transient internal var deleted = false

    /** Removes this object from the store; throws IllegalStateException when it isn't stored. */
    fun deleteFromRealm() = deleteFromRealm(this)

    /** False once the object was deleted from the store. */
    val isValid: Boolean get() = !deleted
    val isManaged: Boolean get() = RealmStore.contains(this)

    companion object {
        @JvmStatic fun deleteFromRealm(obj: RealmModel) = check(RealmStore.remove(listOf(obj))) { "Object is not managed by Realm" }
        @JvmStatic fun isValid(obj: RealmModel) = (obj as? RealmObject)?.isValid ?: true
        @JvmStatic fun isManaged(obj: RealmModel) = RealmStore.contains(obj)
    }
}

/** The list type of model fields: a plain ArrayList. */
class RealmList<E>() : ArrayList<E>() {
    constructor(vararg items: E) : this() {
        addAll(items)
    }
}

enum class Sort { ASCENDING, DESCENDING }

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}
