/*
 * Declares typed key-value preferences, keyed only by the KEY constants. The same key can be
 * streamed with observe, read at once with getSync, read as a Single with get, or written with
 * save. The overload is chosen by the type of the default or value, and the type sets are not the
 * same across these groups.
 */
package com.evdarix.lib.mlkc.dependencies.managers

import io.reactivex.Observable
import io.reactivex.Single

interface PreferencesManager {

    enum class KEY {
        DID_SHOW_COOKIES_POLICY,
        LAST_TIME_CHANGED_COOKIES,
        LIST_OF_GDPR_SDKS,
        ANALYTICS_ENABLED,
        ADS_ENABLED,
        CRASH_REPORT_ENABLED
    }

    fun observe(key: KEY, defaultValue: String): Observable<String>
    fun observe(key: KEY, defaultValue: Long): Observable<Long>
    fun observe(key: KEY, defaultValue: Set<String>): Observable<Set<String>>
    fun observe(key: KEY, defaultValue: Float): Observable<Float>
    fun observe(key: KEY, defaultValue: Boolean): Observable<Boolean>

    /**
     * This is the only read whose default may be null, so it can return null. getSync has no
     * Set<String> overload, and get has no Float one.
     */
    fun getSync(key: KEY, defaultValue: String?): String?
    fun getSync(key: KEY, defaultValue: Float): Float
    fun getSync(key: KEY, defaultValue: Long): Long
    fun getSync(key: KEY, defaultValue: Int): Int
    fun getSync(key: KEY, defaultValue: Boolean): Boolean

    fun get(key: KEY, defaultValue: String): Single<String>
    fun get(key: KEY, defaultValue: Long): Single<Long>
    fun get(key: KEY, defaultValue: Set<String>): Single<Set<String>>
    fun get(key: KEY, defaultValue: Int): Single<Int>
    fun get(key: KEY, defaultValue: Boolean): Single<Boolean>

    /**
     * save covers all six value types, including a nullable String, while observe has no Int
     * overload.
     */
    fun save(key: KEY, value: String?)
    fun save(key: KEY, value: Long)
    fun save(key: KEY, value: Set<String>)
    fun save(key: KEY, value: Float)
    fun save(key: KEY, value: Int)
    fun save(key: KEY, value: Boolean)
}
