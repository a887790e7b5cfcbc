/*
 * Realm model of one version of a title, with a helper that fetches its issues from the server by
 * mid through an operation on the context's queue.
 */
package com.evdarix.lib.mlkc.model

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation

import io.realm.RealmObject

open class KCVersion : RealmObject() {

    var objectId: String? = null
    var mid: String = ""
    var name: String? = null
    var isMainVersion = false
    var parentTitle: KCTitle? = null

    companion object {

        /**
         * Fetches and stores the version's newest issues.
         */
        fun fetchIssues(
            ctx: KCContext,
            version: KCVersion,
            listener: KCBaseOperation.Listener<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response>? = null
        ) {
            val operation = KCFetchRemoteIssuesForVersionOperation(ctx, version.mid)
            // The listener is set before enqueuing, so it is in place before the worker can end
            // the operation.
            operation.listener = listener
            ctx.enqueueOperation(operation)
        }
    }
}
