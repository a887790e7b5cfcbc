/*
 * Holds the app's shared helpers, all built from one Context when the module is created, except
 * dateManager, which is built on first access. feedsManager is built from the feedStore present at
 * construction. The repositories and articlesManager start as null and stay null until a caller
 * assigns them.
 */
package com.evdarix.dependencyinjection

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.evdarix.lib.mlkc.dependencies.managers.IArticlesManager
import com.evdarix.lib.mlkc.dependencies.managers.IFeedsManager
import com.evdarix.lib.mlkc.dependencies.managers.KCFeedsManager
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.lib.mlkc.dependencies.managers.device.DateManager
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingManager
import com.evdarix.lib.mlkc.dependencies.managers.tracking.KCTrackingManager
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository
import com.evdarix.lib.mlkc.dependencies.stores.IFeedsStore
import com.evdarix.lib.mlkc.dependencies.stores.KCFeedsStore
import com.evdarix.lib.mlkc.dependencies.stores.KCSharedPreferencesManager

class DIModule(
    val context: Context
) {

    val gson = Gson()
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    var feedStore: IFeedsStore = KCFeedsStore()
    /**
     * Kotlin's default lazy is synchronized, so one DateManager is created even under concurrent
     * first access.
     */
    val dateManager: IDateManager by lazy { DateManager() }
    val preferencesManager: PreferencesManager = KCSharedPreferencesManager(context)
    /**
     * Receives the application context rather than the context given to the module.
     */
    val trackingManager: ITrackingManager = KCTrackingManager(context.applicationContext)

    /**
     * Captures the feedStore at construction, so reassigning feedStore later does not change the
     * store this manager uses.
     */
    var feedsManager: IFeedsManager = KCFeedsManager(feedStore)

    // Repository
    var memberRepository: IMemberRepository? = null
    /**
     * Null until assigned, so readers must handle its absence.
     */
    var rightsRepository: IRightsRepository? = null

    // Managers
    var articlesManager: IArticlesManager? = null

}
