/*
 * Deletes the most recent issue, together with every release whose parent is that issue, from the
 * local Realm store inside one transaction, then completes.
 */
package com.evdarix.mlks.module.home.interactors

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.core.utilities.model.KSIssue
import com.evdarix.mlks.module.abstracts.BaseContract

import io.reactivex.Completable

class HomeDebugInteractor(val kcContext: KCContext) : BaseContract.Interactor {
    fun deleteLastIssueDebug(): Completable = Completable.create {
        val realm = Utils.getRealmInstance()
        KSIssue.getLastIssue(kcContext)?.let {issue ->
            realm.beginTransaction()
            realm.where(KCIssueRelease::class.java)
                .equalTo("parentIssue.objectId", issue.objectId)
                .findAll()
                .deleteAllFromRealm()
            issue.deleteFromRealm()
            realm.commitTransaction()
        }
        // When there is no last issue, nothing is deleted, but the Realm is still closed and the
        // stream still completes.
        realm.close()
        it.onComplete()
    }
}
