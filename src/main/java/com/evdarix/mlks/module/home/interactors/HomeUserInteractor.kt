/*
 * Wraps two callback-based kiosk context operations, the Google account device ID update and the
 * purchase restore, as Rx streams, and also exposes the member authentication setting. The login
 * Completable registers a listener on the shared KCContext and then starts the update. The restore
 * Single hands its emitter to a callback and, on success, shows a toast on the main thread.
 */
package com.evdarix.mlks.module.home.interactors

import android.content.Context

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation
import com.evdarix.lib.mlkc.utilities.purchase.KCPurchaseManager
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.utils.RestoreUtils

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 *
 *  USER INTERACTOR
 *
 */
class HomeUserInteractor(
    val configuration: KSConfiguration,
    val applicationContext: Context,
    val kcContext: KCContext) : BaseContract.Interactor {

    fun isMemberAuthentificationEnabled() = configuration.memberEnableAuthentication()

    fun loginWithGoogle(): Completable {

        // Both terminal callbacks, and a dispose, unregister the listener, so it never outlives
        // this single update.
        return Completable.create { emitter ->
            val listener = object : KCUpdateDeviceIdFromGoogleAccountOperation.ContextListener {

                override fun contextWillStartUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) {}

                override fun contextDidFailToUpdateDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) {
                    kcContext.removeListener(this)
                    // The failure callback gives no cause, so the error carries only the
                    // callback's name.
                    emitter.onError(Throwable("contextDidFailToUpdateDeviceIdFromGoogleAccount"))
                }

                override fun contextDidFinishUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) {
                    kcContext.removeListener(this)
                    emitter.onComplete()
                }
            }
            // The listener is added before the update starts so that its callbacks are in place
            // when the operation reports.
            kcContext.addListener(listener)
            emitter.setCancellable { kcContext.removeListener(listener) }
            kcContext.updateDeviceIdFromGoogleAccount()
        }

    }

    fun restorePurchases(): Single<Int> {
        return Single.create<Int> { emitter ->
            if (kcContext.purchaseManager != null) {
                kcContext.purchaseManager!!.restoreTransactions(
                    PurchaseRestoreCallback(
                        emitter
                    )
                )
            } else {
                // With no purchase manager the Single fails at once, and no toast is shown.
                emitter.onError(Throwable("KCContext.purchaseManager doesn't exist"))
            }
        }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                // The toast runs on the main thread because of the observeOn above, and the Int
                // result is passed on unchanged.
                RestoreUtils.showToastForPurchasesRestoredResult(applicationContext, it)
            }
    }

    /**
     * Completes the Single with whatever Int the purchase manager reports.
     */
    class PurchaseRestoreCallback(private val emitter: SingleEmitter<Int>) : KCPurchaseManager.RestorePurchasesCallback {
        override fun onResult(result: Int) {
            emitter.onSuccess(result)
        }
    }
}
