/*
 * Keeps the stored issues of one version in step with the API. execute sends an issue/list
 * request, and its callback parses the body with Gson and passes the issue DTOs to storeIssues.
 * storeIssues upserts every issue and its PDF release in one transaction. After that, when raw
 * rights are enabled, execute enqueues one KCCompileRightsOperation per issue and reports success.
 * The rights operations come last because each one looks up its issue by mid and fails when the
 * issue isn't stored.
 */
package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.dtos.GetIssueDto
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCDate
import com.evdarix.lib.mlkc.utilities.general.KCRealm

import com.google.gson.Gson

/**
 * Fetches the version's newest issues (settings.issuesByVersion of them) and stores or updates
 * them by mid, with their parent version and PDF release, then compiles their rights when enabled.
 */
class KCFetchRemoteIssuesForVersionOperation(
    ctx: KCContext,
    val versionMid: String
) : KCBaseOperation<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response>(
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
        // This check runs before any request is built, so an empty mid causes no network call.
        if (versionMid.isEmpty()) return triggerFailure("Version mid is not set")
        val operation = KCAPIRequestOperation(mKCCtx, "issue", "list")
        operation.addParam("version", versionMid)
        operation.addParam("limit", mKCCtx.settings.issuesByVersion)
        operation.addParam("accept_formats", listOf(PDF))
        operation.addParam("with_product_ids", listOf(mKCCtx.settings.paymentServiceProvider))
        operation.addParam("with_parents", true)
        // storeIssues runs before any rights operation is enqueued, because each rights operation
        // reads the stored issue and its parent version.
        operation.send(this) { body ->
            val issueDtos = Gson().fromJson(body, GetIssueDto::class.java).value
            storeIssues(issueDtos)
            if (mKCCtx.settings.isRawRightsEnabled) issueDtos.forEach {
                mKCCtx.enqueueOperation(KCCompileRightsOperation(mKCCtx).apply { issueMid = it.mid })
            }
            triggerSuccess(Response())
        }
    }

    private fun storeIssues(issueDtos: List<GetIssueDto.IssueDto>) {
        val realm = Utils.getRealmInstance()
        realm.executeTransaction {
            // The version is looked up once for the whole batch. When it isn't stored, the issues
            // are still saved and keep the parent they already had, or none.
            val version = realm.where(KCVersion::class.java).equalTo("mid", versionMid).findFirst()
            for (issueDto in issueDtos) {
                // This is an upsert by mid: a stored issue is updated in place, and a new one gets
                // a fresh UUID objectId from KCRealm.
                val issue = KCRealm.findOrCreate(realm, KCIssue::class.java, "mid", issueDto.mid)
                issue.mid = issueDto.mid
                issue.year = issueDto.year
                issue.month = issueDto.month
                issue.day = issueDto.day
                issue.date = KCDate.asDate(issueDto.date)
                // Only the first product id is kept. With none, the identifier is an empty string,
                // not null.
                issue.productIdentifier = issueDto.productIds.firstOrNull() ?: ""
                issue.inCatalog = true
                if (version != null) issue.parentVersion = version
                // Only the first PDF release of the DTO is used. The issue's existing PDF release
                // is reused when there is one, so repeated fetches update it and don't add
                // another.
                issueDto.releases.firstOrNull { it.format == PDF }?.let { dtoRelease ->
                    val release = KCIssue.getReleaseWithFormat(issue, PDF)
                        ?: KCRealm.createWithObjectId(realm, KCIssueRelease::class.java)
                    release.format = PDF
                    release.parentIssue = issue
                    release.size = dtoRelease.size
                }
                // The status is recomputed after the release is attached, in the same transaction.
                KCIssue.computeStatus(issue)
            }
        }
        // The instance is closed after the transaction has committed.
        realm.close()
    }

    /**
     * Finish
     */
    override fun finish() {

    }

    companion object {
        private const val PDF = "x-ml-pdf"
    }
}
