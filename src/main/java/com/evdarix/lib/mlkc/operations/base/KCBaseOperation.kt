package com.evdarix.lib.mlkc.operations.base

import com.evdarix.lib.mlkc.context.KCContext

/**
 * One unit of work run by KCContext.enqueueOperation on the thread of its worker. An operation
 * ends once, through triggerSuccess or triggerFailure: the result is recorded, finish() runs, then
 * the listener hears it.
 */
abstract class KCBaseOperation<O : KCBaseOperation<O, R>, R>(
    val mKCCtx: KCContext,
    val worker: Worker
) {

    enum class Worker {
        BACKGROUND,
        RSS,
        API
    }

    class Error(val message: String?)

    interface Listener<O, R> {

        fun onSuccess(operation: O?, response: R?)

        fun onFailure(operation: O?, error: Error?)
    }

    var listener: Listener<O, R>? = null

    var result: R? = null

    var resultError: Error? = null

    private var ended = false

    abstract fun execute()

    abstract fun finish()

    fun triggerSuccess(response: R) {
        if (!end()) return
        result = response
        finish()
        @Suppress("UNCHECKED_CAST")
        listener?.onSuccess(this as O, response)
    }

    fun triggerFailure(message: String? = null) {
        if (!end()) return
        resultError = Error(message)
        finish()
        @Suppress("UNCHECKED_CAST")
        listener?.onFailure(this as O, resultError)
    }

    @Synchronized
    private fun end(): Boolean {
        if (ended) return false
        ended = true
        return true
    }
}
