/*
 * Asks the purchase manager to restore the store's purchases and turns its integer result into one
 * of three toasts.
 */
package com.evdarix.mlks.utils

import android.content.Context
import android.widget.Toast
import com.evdarix.lib.mlkc.utilities.purchase.KCPurchaseManager
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity

object RestoreUtils {

    /**
     * Restores the store's purchases and tells the result.
     */
    fun restore(rootActivity: KSRootActivity, purchaseManager: KCPurchaseManager?) {
        // With a null manager nothing is restored and no toast appears.
        purchaseManager?.restoreTransactions(object : KCPurchaseManager.RestorePurchasesCallback {
            override fun onResult(result: Int) {
                // runOnUiThread posts the toast to the UI thread, or runs it at once when already
                // on it.
                rootActivity.runOnUiThread { showToastForPurchasesRestoredResult(rootActivity, result) }
            }
        })
    }

    fun showToastForPurchasesRestoredResult(context: Context, result: Int) {
        // Any code other than success or nothing, including an unknown value, shows the failure
        // message.
        val message = when (result) {
            KCPurchaseManager.RESTORE_SUCCESS -> R.string.purchases_restore_success
            KCPurchaseManager.RESTORE_NOTHING -> R.string.purchases_restore_nothing
            else -> R.string.purchases_restore_failure
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
