package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils

/**
 * Compiles the user's right to one stored issue: a free issue, or one that a term held by the
 * authenticated member covers through its title, version or issue scope. Sets hasRight and the
 * status; fails when the issue isn't stored.
 */
class KCCompileRightsOperation(
    ctx: KCContext
) : KCBaseOperation<KCCompileRightsOperation, KCCompileRightsOperation.Response>(
    ctx,
    KCBaseOperation.Worker.BACKGROUND
) {

    /**
     * Response
     */
    class Response

    var issueMid: String? = null

    /**
     * Execute
     */
    override fun execute() {
        val realm = Utils.getRealmInstance()
        val issue = realm.where(KCIssue::class.java).equalTo("mid", issueMid).findFirst()
            ?: return triggerFailure("Issue $issueMid is not stored")
        val version = issue.parentVersion
        val member = realm.where(KCMember::class.java).equalTo("isAuthenticated", true).findFirst()
        val terms = member?.rawRights.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { realm.where(KCTerm::class.java).equalTo("mid", it).findFirst() }
        // Scopes hold no empty mid, so "" matches nothing.
        val covered = terms.any {
            KCTerm.getScopeIssue(it).contains(issue.mid) ||
                KCTerm.getScopeVersion(it).contains(version?.mid ?: "") ||
                KCTerm.getScopeTitle(it).contains(version?.parentTitle?.mid ?: "")
        }
        realm.executeTransaction {
            issue.hasRight = issue.isFree || covered
            KCIssue.computeStatus(issue)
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
