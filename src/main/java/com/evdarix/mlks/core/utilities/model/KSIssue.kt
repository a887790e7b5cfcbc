package com.evdarix.mlks.core.utilities.model

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.utilities.Utils

import io.realm.Sort

object KSIssue {

    /**
     * The newest stored issue by date, or null when none is stored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getLastIssue(kcContext: KCContext): KCIssue? =
        Utils.getRealmInstance().where(KCIssue::class.java).sort("date", Sort.DESCENDING).findFirst()
}
