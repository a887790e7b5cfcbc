// Stand-in of the app store's billing service: it answers unpaid, see the class comment.
package com.evdarix.lib.mlkc.utilities.purchase

import android.content.Context

import com.google.gson.Gson

import java.io.File

/**
 * Stand-in for the app store's billing service, which is not rebuilt: it answers unpaid. Prices
 * come from stubs/data/store_products.json; only a test may fill purchasedProductIds.
 */
class KCPurchaseManager(context: Context) {

    interface RestorePurchasesCallback {
        fun onResult(result: Int)
    }

    /**
     * A product as the store prices it.
     */
    class Product(
        val identifier: String = "",
        val priceValue: Double = 0.0,
        val localizedPrice: String = ""
    )

    /**
     * Products the store says the user owns.
     */
    val purchasedProductIds: MutableSet<String> = mutableSetOf()

    /**
     * Answers RESTORE_SUCCESS when the user owns a product, else RESTORE_NOTHING.
     */
    fun restoreTransactions(callback: RestorePurchasesCallback) {
        callback.onResult(if (purchasedProductIds.isEmpty()) RESTORE_NOTHING else RESTORE_SUCCESS)
    }

    /**
     * Answers whether the product is owned: the stand-in sells nothing.
     */
    fun purchase(productIdentifier: String, callback: ((Boolean) -> Unit)?) {
        callback?.invoke(productIdentifier in purchasedProductIds)
    }

    /**
     * Prices of the known ones among the identifiers; unknown ids are left out.
     */
    fun getProducts(productIdentifiers: Collection<String>): List<Product> {
        val file = File(PRODUCTS_FILE)
        if (!file.exists()) return emptyList()
        return Gson().fromJson(file.readText(), Array<Product>::class.java).filter { it.identifier in productIdentifiers }
    }

    companion object {
        const val RESTORE_SUCCESS = 0
        const val RESTORE_NOTHING = 1

        private const val PRODUCTS_FILE = "stubs/data/store_products.json"
    }
}
