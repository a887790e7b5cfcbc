// Part of the in-memory stand-in for Realm (see Realm.kt).
package io.realm

/** Filters and sort keys over the stored objects of one class; fields may be dotted paths through links. */
class RealmQuery<E : RealmModel> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    private val filters = ArrayList<(Any) -> Boolean>()
    private var order: Comparator<E>? = null

    fun equalTo(field: String, value: String?) = filter(field) { same(it, value) }
    fun equalTo(field: String, value: Boolean?) = filter(field) { same(it, value) }
    fun equalTo(field: String, value: Int?) = filter(field) { same(it, value) }

    /** Sorts by [field], nulls first when ascending; a later call breaks ties of the earlier ones. The sort is stable. */
    fun sort(field: String, sortOrder: Sort = Sort.ASCENDING): RealmQuery<E> {
        val byField = Comparator<E> { a, b -> compareValues(sortKey(a, field), sortKey(b, field)) }
            .let { if (sortOrder == Sort.DESCENDING) it.reversed() else it }
        order = order?.thenComparing(byField) ?: byField
        return this
    }

    /** Live results of this query as it is now; filters added afterwards don't change them. */
    fun findAll(): RealmResults<E> {
        val filters = filters.toList()
        val order = order
        return RealmResults(realm) { run(filters, order) }
    }

    fun findFirst(): E? = run(filters, order).firstOrNull()
    fun count(): Long = run(filters, order).size.toLong()

    private fun run(filters: List<(Any) -> Boolean>, order: Comparator<E>?): List<E> =
        RealmStore.all(clazz).filter { o -> filters.all { it(o) } }.let { if (order == null) it else it.sortedWith(order) }

    private fun filter(field: String, test: (Any?) -> Boolean) = apply {
        filters += { o -> RealmStore.read(o, field).let { it !== RealmStore.noLink && test(it) } }
    }

    private fun sortKey(obj: E, field: String) = RealmStore.read(obj, field).takeIf { it !== RealmStore.noLink } as Comparable<*>?

    /** Equality that also matches an Int against a Long. */
    private fun same(a: Any?, b: Any?) =
        a == b || (a is Int || a is Long) && (b is Int || b is Long) && (a as Number).toLong() == (b as Number).toLong()
}
