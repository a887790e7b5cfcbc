/*
 * Forwards to the Android log under the given tag, writing a null message as an empty string.
 */
package com.evdarix.lib.mlkc.utilities.logger

object Log {

    fun d(tag: String, message: String?) {
        android.util.Log.d(tag, message ?: "")
    }

    fun e(tag: String, message: String?) {
        android.util.Log.e(tag, message ?: "")
    }

    fun i(tag: String, message: String?) {
        android.util.Log.i(tag, message ?: "")
    }
}
