/*
 * Opens the default Realm. Each caller owns the instance it gets and must close it.
 */
package com.evdarix.lib.mlkc.utilities

import io.realm.Realm

object Utils {

    fun getRealmInstance(): Realm = Realm.getDefaultInstance()
}
