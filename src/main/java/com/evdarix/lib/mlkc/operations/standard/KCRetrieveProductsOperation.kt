package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCProduct
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm

/**
 * Asks the store for the prices of the products and stores them, one KCProduct per identifier.
 * Products the store doesn't know are left out; no purchase manager fails.
 */
class KCRetrieveProductsOperation(
    ctx: KCContext
) : KCBaseOperation<KCRetrieveProductsOperation, KCRetrieveProductsOperation.Response>(
    ctx,
    KCBaseOperation.Worker.BACKGROUND
) {

    /**
     * Response
     */
    class Response

    var productIdentifiers: List<String> = emptyList()

    /**
     * Execute
     */
    override fun execute() {
        val purchaseManager = mKCCtx.purchaseManager ?: return triggerFailure("No purchase manager")
        val storeProducts = purchaseManager.getProducts(productIdentifiers)
        val realm = Utils.getRealmInstance()
        realm.executeTransaction {
            for (storeProduct in storeProducts) {
                val product = KCRealm.findOrCreate(realm, KCProduct::class.java, "identifier", storeProduct.identifier)
                product.identifier = storeProduct.identifier
                product.priceValue = storeProduct.priceValue
                product.localizedPrice = storeProduct.localizedPrice
            }
        }
        realm.close()
        triggerSuccess(Response())
    }

    /**
     * Finish
     */
    override fun finish() {

    }
}
