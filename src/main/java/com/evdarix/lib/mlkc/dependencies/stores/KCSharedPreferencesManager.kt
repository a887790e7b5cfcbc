/*
 * Implements PreferencesManager on the app's default SharedPreferences, with every entry keyed by
 * key.toString(). get wraps a value read at call time in a Single, getSync returns it directly,
 * and observe gives RxSharedPreferences streams over the same file. save writes through an editor
 * with apply(). Because every path uses one SharedPreferences instance, a save is visible at once
 * to getSync and reaches observe streams through change notifications.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager.KEY

import io.reactivex.Observable
import io.reactivex.Single

class KCSharedPreferencesManager(val ctx: Context) : PreferencesManager {

    // region Fields

    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    /**
     * Wraps the same SharedPreferences instance, so observe streams emit when save changes a key.
     */
    private val rxSharedPreferences = RxSharedPreferences.create(sharedPreferences)

    // endregion

    // region PreferencesManager

    override fun get(key: KEY, defaultValue: Int): Single<Int> = Single.just(sharedPreferences.getInt(key.toString(), defaultValue))

    /**
     * Single.just reads the preference when get is called, not on subscribe, so a Single built
     * before a save still emits the old value.
     */
    override fun get(key: KEY, defaultValue: Boolean): Single<Boolean> = Single.just(sharedPreferences.getBoolean(key.toString(), defaultValue))

    override fun get(key: KEY, defaultValue: Set<String>): Single<Set<String>> = Single.just(sharedPreferences.getStringSet(key.toString(), defaultValue))

    override fun get(key: KEY, defaultValue: String): Single<String> = Single.just(sharedPreferences.getString(key.toString(), defaultValue))

    /**
     * A key must be read with the type it was saved as; for example, a key written with save(key,
     * 5L) and read with get(key, 0) throws ClassCastException from SharedPreferences.
     */
    override fun get(key: KEY, defaultValue: Long): Single<Long> = Single.just(sharedPreferences.getLong(key.toString(), defaultValue))

    override fun getSync(key: KEY, defaultValue: Boolean): Boolean = sharedPreferences.getBoolean(key.toString(), defaultValue)

    /**
     * With a null default, a missing key yields null.
     */
    override fun getSync(key: KEY, defaultValue: String?): String? = sharedPreferences.getString(key.toString(), defaultValue)

    override fun getSync(key: KEY, defaultValue: Float): Float = sharedPreferences.getFloat(key.toString(), defaultValue)

    override fun getSync(key: KEY, defaultValue: Int): Int = sharedPreferences.getInt(key.toString(), defaultValue)

    override fun getSync(key: KEY, defaultValue: Long): Long = sharedPreferences.getLong(key.toString(), defaultValue)

    /**
     * Each observe stream emits the current value, or the default when the key is absent, and then
     * emits again on every change.
     */
    override fun observe(key: KEY, defaultValue: Boolean): Observable<Boolean> = rxSharedPreferences.getBoolean(key.toString(), defaultValue).asObservable()

    override fun observe(key: KEY, defaultValue: String): Observable<String> = rxSharedPreferences.getString(key.toString(), defaultValue).asObservable()

    override fun observe(key: KEY, defaultValue: Float): Observable<Float> = rxSharedPreferences.getFloat(key.toString(), defaultValue).asObservable()

    override fun observe(key: KEY, defaultValue: Long): Observable<Long> = rxSharedPreferences.getLong(key.toString(), defaultValue).asObservable()

    override fun observe(key: KEY, defaultValue: Set<String>): Observable<Set<String>> = rxSharedPreferences.getStringSet(key.toString(), defaultValue).asObservable()

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so getSync
     * sees the value right away.
     */
    override fun save(key: KEY, value: Boolean) {
        with(sharedPreferences.edit()) {
            putBoolean(key.toString(), value)
            apply()
        }
    }

    override fun save(key: KEY, value: Int) {
        with(sharedPreferences.edit()) {
            putInt(key.toString(), value)
            apply()
        }
    }

    override fun save(key: KEY, value: Long) {
        with(sharedPreferences.edit()) {
            putLong(key.toString(), value)
            apply()
        }
    }

    override fun save(key: KEY, value: Float) {
        with(sharedPreferences.edit()) {
            putFloat(key.toString(), value)
            apply()
        }
    }

    /**
     * Passing null to putString removes the key, so later reads return their default.
     */
    override fun save(key: KEY, value: String?) {
        with(sharedPreferences.edit()) {
            putString(key.toString(), value)
            apply()
        }
    }

    override fun save(key: KEY, value: Set<String>) {
        with(sharedPreferences.edit()) {
            putStringSet(key.toString(), value)
            apply()
        }
    }

    // endregion

}
