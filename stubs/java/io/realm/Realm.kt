// In-memory stand-in for the Realm database API (io.realm): Realm's AAR ships only Android native
// libraries, which don't load on the JVM under Robolectric, so this folder replaces it. Objects live
// in one process-wide store; managed objects are the stored instances themselves.
package io.realm

import android.content.Context
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

/** A handle on the shared store. Transactions are not enforced. */
class Realm private constructor() : Closeable {
    var isClosed = false
        private set

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(this, clazz)

    fun beginTransaction() {}

    /** Ends the transaction and notifies the change listeners of live results. */
    fun commitTransaction() = RealmStore.commit()

    /** Runs [transaction] and commits; when it throws, the exception passes through without a commit. */
    fun executeTransaction(transaction: Transaction) {
        transaction.execute(this)
        commitTransaction()
    }

    fun insert(obj: RealmModel) = RealmStore.add(obj)
    fun insert(objects: Collection<RealmModel>) = objects.forEach(RealmStore::add)
    fun <E : RealmModel> createObject(clazz: Class<E>): E = RealmStore.newInstance(clazz).also(RealmStore::add)

    /** A detached deep copy: new instances, linked objects copied too. */
    fun <E : RealmModel> copyFromRealm(obj: E): E = RealmStore.detachedCopy(obj, IdentityHashMap())
    fun <E : RealmModel> copyFromRealm(objects: Iterable<E>): List<E> =
        IdentityHashMap<Any, Any>().let { copies -> objects.map { RealmStore.detachedCopy(it, copies) } }

    fun delete(clazz: Class<out RealmModel>) = RealmStore.clear(clazz)
    fun deleteAll() = RealmStore.clear(null)

    override fun close() { isClosed = true }

    companion object {
        fun init(context: Context) {}
        fun getDefaultInstance() = Realm()
    }
}

/** The process-wide store: class -> instances in insertion order. Every access holds [lock]. */
internal object RealmStore {
    val lock = Any()

    /** Bumped on every add, removal and commit; live results re-run their query when it moves. */
    @Volatile var version = 0L
        private set

    /** What a dotted path reads when one of its links is null: it matches nothing. */
    val noLink = Any()

    private val objects = HashMap<Class<*>, MutableList<Any>>()
    private val listening = ArrayList<RealmResults<*>>()
    private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()
    private val getterCache = ConcurrentHashMap<Pair<Class<*>, String>, (Any) -> Any?>()

    @Suppress("UNCHECKED_CAST")
    fun <E> all(clazz: Class<E>): List<E> = synchronized(lock) { objects[clazz]?.toList() as List<E>? ?: emptyList() }

    /** Adds [obj] unless stored already, then the objects it links to. */
    fun add(obj: Any) {
        synchronized(lock) {
            val list = objects.getOrPut(obj.javaClass) { ArrayList() }
            if (list.any { it === obj }) return
            list += obj
            version++
            addLinks(obj)
        }
    }

    private fun addLinks(obj: Any) = fields(obj.javaClass).forEach { f ->
        val v = f.get(obj)
        if (v is RealmModel) add(v)
    }

    /** Removes [targets] and clears links pointing at them; false when none was stored. */
    fun remove(targets: Collection<Any>): Boolean = synchronized(lock) {
        val gone = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>()).apply { addAll(targets) }
        if (!objects.values.map { list -> list.removeIf { it in gone } }.contains(true)) return false
        version++
        objects.values.flatten().forEach { o ->
            fields(o.javaClass).forEach { f ->
                val v = f.get(o)
                if (v != null && v in gone) f.set(o, null)
            }
        }
        true
    }

    fun clear(clazz: Class<*>?) {
        synchronized(lock) { remove(if (clazz == null) objects.values.flatten() else objects[clazz].orEmpty().toList()) }
    }

    fun commit() {
        val targets = synchronized(lock) { version++; listening.toList() }
        targets.forEach { it.notifyIfChanged() }
    }

    fun listen(results: RealmResults<*>) = synchronized(lock) { if (listening.none { it === results }) listening += results }
    fun unlisten(results: RealmResults<*>) = synchronized(lock) { listening.removeAll { it === results } }

    /** Instance fields of the model class and its superclasses below RealmObject. */
    fun fields(clazz: Class<*>): List<Field> = fieldCache.getOrPut(clazz) {
        generateSequence(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }.toList()
    }

    fun <E> newInstance(clazz: Class<E>): E = clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    fun <E : Any> detachedCopy(obj: E, copies: IdentityHashMap<Any, Any>): E {
        copies[obj]?.let { return obj.javaClass.cast(it) }
        val copy = newInstance(obj.javaClass).also { copies[obj] = it }
        fields(obj.javaClass).forEach { f ->
            f.set(copy, when (val v = f.get(obj)) {
                is RealmModel -> detachedCopy(v, copies)
                else -> v
            })
        }
        return copy
    }

    /** Reads a field or dotted path ("parentVersion.objectId") through getX(), isX(), a method named
     *  like an isX field, or the field itself; [noLink] when a link on the way is null. */
    fun read(obj: Any, path: String): Any? {
        var value: Any? = obj
        for (name in path.split('.')) {
            val o = value ?: return noLink
            value = getter(o.javaClass, name)(o)
        }
        return value
    }

    private fun getter(clazz: Class<*>, name: String): (Any) -> Any? = getterCache.getOrPut(clazz to name) {
        val cap = name.replaceFirstChar(Char::uppercaseChar)
        val names = listOfNotNull("get$cap", "is$cap", name.takeIf { it.startsWith("is") })
        val method = clazz.methods.firstOrNull { it.name in names && it.parameterCount == 0 }?.apply { isAccessible = true }
        val field = fields(clazz).firstOrNull { it.name == name }
        when {
            method != null -> { o -> method.invoke(o) }
            field != null -> { o -> field.get(o) }
            else -> throw IllegalArgumentException("Invalid field name: '$name' in ${clazz.simpleName}")
        }
    }
}
