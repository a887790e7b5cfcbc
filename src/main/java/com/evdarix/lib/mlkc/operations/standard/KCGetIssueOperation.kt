/*
 * Fetches one issue by its mid from the API and writes it into Realm. When the issue has a product
 * id, it then fetches that product, and after that it may compile rights before it reports.
 * Control runs from execute to fetchIssue (an enqueued API request), then storeIssue, then
 * retrieveProducts, then compileRightsIfEnabled, and ends in triggerSuccess. Any failing step
 * calls triggerFailure instead. Context listeners that implement the nested Listener get a start
 * call from execute and a success or failure call from finish, and both calls are posted to the
 * main thread.
 */
package com.evdarix.lib.mlkc.operations.standard

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.context.KCContextListener
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.dtos.GetIssueDto
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCDate
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class KCGetIssueOperation(
    ctx: KCContext,
    val issueMid: String
) : KCBaseOperation<KCGetIssueOperation, KCGetIssueOperation.Response>(
        ctx,
        KCBaseOperation.Worker.BACKGROUND
        ) {

    /**
     * Response
     */
    class Response

    /**
     * Listener
     */
    interface Listener : KCContextListener {

        /**
         * Each callback receives the mid this operation was built with, not the mid from the
         * response.
         */
        fun onStartGetIssue(
            issueMid: String
        )

        fun onSuccessGetIssue(
            issueMid: String
        )

        fun onFailureGetIssue(
            issueMid: String
        )
    }

    // Gson
    val gson = Gson()

    /**
     *
     * Execute
     *
     */
    override fun execute() {
        // Start is dispatched asynchronously on the main thread, so listeners may hear
        // onStartGetIssue after the request has already been enqueued.
        Single.just(Any())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer<Any> { dispatchStart() },
                        Consumer<Throwable> { it.printStackTrace() }
                )
        // An empty mid fails at once and sends no network request.
        if (issueMid.isEmpty()) triggerFailure("Issue mid is not set")
        else fetchIssue()
    }

    /**
     *
     * Start
     *
     */
    private fun dispatchStart() {
        for (listener in mKCCtx.listeners) {
            (listener as? Listener)?.onStartGetIssue(issueMid)
        }
    }

    /**
     *
     * Fetch issue
     *
     */
    private fun fetchIssue() {
        // Asks the issue/retrieve endpoint for PDF releases, sends the payment service provider
        // setting as the product ids, and asks for parent records.
        val operation = KCAPIRequestOperation(mKCCtx, "issue", "retrieve")

        operation.addParam("accept_formats", listOf("x-ml-pdf"))
        operation.addParam("issue", this.issueMid)
        operation.addParam("with_product_ids", listOf(mKCCtx.settings.paymentServiceProvider))
        operation.addParam("with_parents", true)
        operation.listener = object : KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response> {
            override fun onFailure(operation: KCAPIRequestOperation?, error: KCBaseOperation.Error?) {
                triggerFailure()
            }

            override fun onSuccess(operation: KCAPIRequestOperation?, response: KCAPIRequestOperation.Response?) {
                // Only the first entry of the value list is stored. A null response, an empty list
                // or malformed JSON all fall through to triggerFailure below.
                if (response != null) {
                    try {
                        val getIssueDto = gson.fromJson<GetIssueDto>(response.toString(), GetIssueDto::class.java)
                        if (getIssueDto.value.isNotEmpty()) {
                            storeIssue(getIssueDto.value.first())

                            return
                        }

                    } catch (e: JsonSyntaxException) {

                    }
                }

                triggerFailure()
            }
        }

        mKCCtx.enqueueOperation(operation)
    }

    /**
     *
     * Store issue
     *
     */
    private fun storeIssue(
            issueDto: GetIssueDto.IssueDto
    ) {
        val realm = Utils.getRealmInstance()
        // The existing issue is looked up by mid, so a repeated fetch updates the same record
        // instead of adding a second one.
        var issue = realm.where(KCIssue::class.java).equalTo("mid", issueDto.mid).findFirst()

        realm.beginTransaction()

        if (issue == null) {
            issue = KCRealm.createWithObjectId(realm, KCIssue::class.java)

            realm.insert(issue)
        }

        issue.mid = issueDto.mid
        issue.year = issueDto.year
        issue.month = issueDto.month
        issue.day = issueDto.day
        issue.date = KCDate.asDate(issueDto.date)
        // Only the first product id is kept. An empty list gives an empty identifier, which later
        // skips the product lookup.
        val productIdentifier = if (issueDto.productIds.isNotEmpty()) issueDto.productIds.first() else ""
        issue.productIdentifier = productIdentifier

        // Every issue stored this way is flagged as in the catalog.
        issue.inCatalog = true

        // Parent version
        if (issueDto.version != null) {
            // A parent version is linked only if it is already stored locally. An unknown version
            // leaves any earlier link in place.
            val version = realm.where(KCVersion::class.java).equalTo("mid", issueDto.version.mid).findFirst()

            if (version != null) {
                issue.parentVersion = version
            }
        }

        // Release PDF
        val dtoRelease = issueDto.releases.firstOrNull { it.format == "x-ml-pdf" }

        if (dtoRelease != null) {
            // An existing release of the same format is reused, so a repeated fetch updates its
            // size instead of adding another release.
            var release = KCIssue.getReleaseWithFormat(issue, dtoRelease.format)

            if (release == null) {
                release = KCRealm.createWithObjectId(realm, KCIssueRelease::class.java)
                release.format = dtoRelease.format

                realm.insert(release)
            }

            release.parentIssue = issue
            release.size = dtoRelease.size
        }

        // Runs inside the transaction after every field is written, so it works on the updated
        // issue before the commit.
        KCIssue.computeStatus(issue)

        realm.commitTransaction()
        // The realm is closed before the follow-up operations, which are enqueued and do not use
        // this instance.
        realm.close()

        // With a product id, products are retrieved first and rights are compiled afterwards.
        // Without one, the rights step runs directly.
        if (productIdentifier.isNotEmpty()) {
            retrieveProducts(productIdentifier)

        } else {
            compileRightsIfEnabled()
        }
    }

    /**
     *
     * Get the issue rights
     *
     */
    private fun compileRightsIfEnabled() {
        // When raw rights are disabled, the operation succeeds without compiling anything.
        if (mKCCtx.settings.isRawRightsEnabled) {
            val operation = KCCompileRightsOperation(mKCCtx)

            operation.issueMid = issueMid
            operation.listener = object : KCBaseOperation.Listener<KCCompileRightsOperation, KCCompileRightsOperation.Response> {
                override fun onFailure(operation: KCCompileRightsOperation?, error: KCBaseOperation.Error?) {
                    // A rights failure fails the whole operation, even though the issue was
                    // already stored.
                    triggerFailure("Unable to compile right")
                }

                override fun onSuccess(operation: KCCompileRightsOperation?, response: KCCompileRightsOperation.Response?) {
                    triggerSuccess(Response())
                }
            }

            mKCCtx.enqueueOperation(operation)
        } else {
            triggerSuccess(Response())
        }
    }

    /**
     *
     * Retrieve products
     *
     */
    private fun retrieveProducts(
            productSKU: String
    ) {
        val operation = KCRetrieveProductsOperation(mKCCtx)

        // Only the single SKU taken from the stored issue is requested.
        operation.productIdentifiers = listOf(productSKU)
        operation.listener = object : KCBaseOperation.Listener<KCRetrieveProductsOperation, KCRetrieveProductsOperation.Response> {
            override fun onFailure(operation: KCRetrieveProductsOperation?, error: KCBaseOperation.Error?) {
                // A product lookup failure ends the operation and skips the rights step.
                triggerFailure("Unable to retrieve product")
            }

            override fun onSuccess(operation: KCRetrieveProductsOperation?, response: KCRetrieveProductsOperation.Response?) {
                compileRightsIfEnabled()
            }
        }

        mKCCtx.enqueueOperation(operation)
    }

    /**
     *
     * Finish
     *
     */
    override fun finish() {
        // Result listeners are called on the main thread, and which callback runs depends on
        // whether resultError is set.
        Single.just(Any())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer<Any> { dispatchResult() },
                        Consumer<Throwable> { it.printStackTrace() }
                )
    }

    /**
     *
     * Success
     *
     */
    private fun dispatchSuccess() {
        for (listener in mKCCtx.listeners) {
            (listener as? Listener)?.onSuccessGetIssue(issueMid)
        }
    }

    /**
     *
     * Failure
     *
     */
    private fun dispatchFailure() {
        for (listener in mKCCtx.listeners) {
            (listener as? Listener)?.onFailureGetIssue(issueMid)
        }
    }

    /**
     *
     * Result
     *
     */
    private fun dispatchResult() {
        if (resultError != null) {
            dispatchFailure()
        } else {
            dispatchSuccess()
        }
    }
}
