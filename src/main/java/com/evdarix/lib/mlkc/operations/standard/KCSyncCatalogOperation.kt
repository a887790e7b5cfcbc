/*
 * Refreshes the catalog, then the store prices of its terms, and reports success only when both
 * steps are done. execute sends a catalog/retrieve request. Its callback parses the body with Gson
 * and upserts titles, versions and terms in one transaction through storeCatalog. It then passes
 * each term's first product id to a KCRetrieveProductsOperation, whose listener finishes this
 * operation. Titles are stored before versions in the same transaction, so each version can find
 * its parent title by mid.
 */
package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.KCTitlePeriodicity
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.dtos.CatalogDto
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm

import com.google.gson.Gson

/**
 * Fetches the catalog (titles, versions, terms) and stores or updates it by mid, then retrieves
 * the prices of the terms' products.
 */
class KCSyncCatalogOperation(
    ctx: KCContext
) : KCBaseOperation<KCSyncCatalogOperation, KCSyncCatalogOperation.Response>(
    ctx,
    KCBaseOperation.Worker.BACKGROUND
) {

    /**
     * Response
     */
    class Response

    /**
     * Execute
     */
    override fun execute() {
        val operation = KCAPIRequestOperation(mKCCtx, "catalog", "retrieve")
        operation.addParam("with_product_ids", listOf(mKCCtx.settings.paymentServiceProvider))
        operation.send(this) { body ->
            val catalog = Gson().fromJson(body, CatalogDto::class.java)
            storeCatalog(catalog)
            // Terms without a product id are left out of the price request. This operation ends
            // only through the listener set in retrieveProducts.
            retrieveProducts(catalog.terms.mapNotNull { it.productIds.firstOrNull() })
        }
    }

    private fun storeCatalog(catalog: CatalogDto) {
        val realm = Utils.getRealmInstance()
        realm.executeTransaction {
            for (dto in catalog.titles) {
                val title = KCRealm.findOrCreate(realm, KCTitle::class.java, "mid", dto.mid)
                title.mid = dto.mid
                title.name = dto.name
                title.position = dto.position
                // Only periodicities KCTitlePeriodicity knows are kept.
                title.rawPeriodicity = dto.periodicity?.let {
                    // An exception for an unknown value would otherwise escape the transaction and
                    // lose the whole catalog update. A missing periodicity also stays null.
                    runCatching { KCTitlePeriodicity.getKCTitlePeriodicity(it).periodicity }.getOrNull()
                }
            }
            for (dto in catalog.versions) {
                val version = KCRealm.findOrCreate(realm, KCVersion::class.java, "mid", dto.mid)
                version.mid = dto.mid
                version.name = dto.name
                version.isMainVersion = dto.main
                // This lookup works because the titles were upserted above in the same
                // transaction. An unknown title mid sets the parent to null.
                version.parentTitle = realm.where(KCTitle::class.java).equalTo("mid", dto.title).findFirst()
            }
            for (dto in catalog.terms) {
                val term = KCRealm.findOrCreate(realm, KCTerm::class.java, "mid", dto.mid)
                term.mid = dto.mid
                term.name = dto.name
                term.kind = dto.kind
                term.isAvailable = dto.available
                // Any status other than purchasable, including null, is stored as unavailable.
                term.rawStatus = (if (dto.status == "purchasable") KCTerm.Status.PURCHASABLE else KCTerm.Status.UNAVAILABLE).toInt()
                term.rawScopeTitle = dto.scopeTitle
                term.rawScopeVersion = dto.scopeVersion
                term.rawScopeIssue = dto.scopeIssue
                // This is the same first-id rule used in execute, so the stored identifier matches
                // the id whose price is retrieved.
                term.productIdentifier = dto.productIds.firstOrNull()
            }
        }
        realm.close()
    }

    private fun retrieveProducts(productIdentifiers: List<String>) {
        val operation = KCRetrieveProductsOperation(mKCCtx)
        operation.productIdentifiers = productIdentifiers
        // The listener maps the nested result onto this operation: success becomes success, and
        // any failure becomes a generic failure that drops the nested error.
        operation.listener = object : KCBaseOperation.Listener<KCRetrieveProductsOperation, KCRetrieveProductsOperation.Response> {
            override fun onSuccess(operation: KCRetrieveProductsOperation?, response: KCRetrieveProductsOperation.Response?) {
                triggerSuccess(Response())
            }

            override fun onFailure(operation: KCRetrieveProductsOperation?, error: KCBaseOperation.Error?) {
                triggerFailure("Unable to retrieve products")
            }
        }
        // The price request is enqueued rather than run inline, so this operation stays open until
        // the queue runs it and its listener fires.
        mKCCtx.enqueueOperation(operation)
    }

    /**
     * Finish
     */
    override fun finish() {

    }
}
