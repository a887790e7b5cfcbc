// Part of the in-memory stand-in for Realm (see Realm.kt).
package io.realm

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A live query result: reads re-run the query after the store changed (an object added or removed,
 * or a transaction committed). Each run is a snapshot, so iterating never throws
 * ConcurrentModificationException.
 */
class RealmResults<E : RealmModel> internal constructor(private val realm: Realm, private val query: () -> List<E>) : AbstractList<E>() {
    private var snapshot: List<E> = emptyList()
    private var snapshotVersion = -1L
    private var delivered: List<E> = emptyList()
    private val listeners = CopyOnWriteArrayList<Pair<RealmChangeListener<RealmResults<E>>, Handler?>>()

    private fun current(): List<E> = synchronized(RealmStore.lock) {
        if (snapshotVersion != RealmStore.version) {
            snapshot = query()
            snapshotVersion = RealmStore.version
        }
        snapshot
    }

    override val size: Int get() = current().size
    override fun get(index: Int): E = current()[index]
    override fun iterator(): Iterator<E> = current().iterator()

    fun first(defaultValue: E?): E? = current().firstOrNull() ?: defaultValue

    /** Removes every element from the store; false when there was none. */
    fun deleteAllFromRealm(): Boolean = RealmStore.remove(current())

    /**
     * Calls [listener] after a commit that changed the elements or their order. On a thread with a
     * Looper the call is posted to that Looper, elsewhere it runs on the committing thread.
     */
    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        synchronized(this) { if (listeners.isEmpty()) delivered = current() }
        listeners += listener to Looper.myLooper()?.let(::Handler)
        RealmStore.listen(this)
    }

    fun removeChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        listeners.removeAll { it.first == listener }
        if (listeners.isEmpty()) RealmStore.unlisten(this)
    }

    fun removeAllChangeListeners() {
        listeners.clear()
        RealmStore.unlisten(this)
    }

    internal fun notifyIfChanged() {
        if (realm.isClosed) return removeAllChangeListeners()
        val now = current()
        synchronized(this) {
            if (now.size == delivered.size && now.indices.all { now[it] === delivered[it] }) return
            delivered = now
        }
        listeners.forEach { entry ->
            val (listener, handler) = entry
            if (handler == null) listener.onChange(this) else handler.post { if (entry in listeners) listener.onChange(this) }
        }
    }
}
