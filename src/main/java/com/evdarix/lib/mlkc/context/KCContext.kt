package com.evdarix.lib.mlkc.context

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

import com.evdarix.lib.mlkc.KCConfig
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation
import com.evdarix.lib.mlkc.utilities.purchase.KCPurchaseManager

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The library's runtime: settings, listeners, and one single-thread queue per operation worker.
 */
class KCContext(
    val androidContext: Context,
    val settings: KCConfig
) {

    val listeners: MutableList<KCContextListener> = CopyOnWriteArrayList()

    val backgroundHandler: Handler = Handler(HandlerThread("KCContext").apply { start() }.looper)

    var purchaseManager: KCPurchaseManager? = KCPurchaseManager(androidContext)

    private val workers: Map<KCBaseOperation.Worker, ExecutorService> =
        KCBaseOperation.Worker.values().associateWith { Executors.newSingleThreadExecutor() }

    init {
        current = this
    }

    fun addListener(listener: KCContextListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: KCContextListener) {
        listeners.remove(listener)
    }

    /**
     * Runs execute() on the operation's worker; an exception there fails the operation.
     */
    fun enqueueOperation(operation: KCBaseOperation<*, *>) {
        workers.getValue(operation.worker).execute {
            try {
                operation.execute()
            } catch (e: Exception) {
                e.printStackTrace()
                operation.triggerFailure(e.message)
            }
        }
    }

    fun updateDeviceIdFromGoogleAccount() {
        enqueueOperation(KCUpdateDeviceIdFromGoogleAccountOperation(this))
    }

    companion object {
        /**
         * The last context built, for helpers that have none at hand, such as cover URLs.
         */
        var current: KCContext? = null
    }
}
