package com.evdarix.app

import com.evdarix.app.model.configuration.AppConfiguration
import com.evdarix.dependencyinjection.DIModule
import com.evdarix.lib.mlkc.KCConfig
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.standard.KCRSSLocalFeedsOperation
import com.evdarix.mlks.core.KSApplication
import io.realm.Realm

class App : KSApplication() {

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        val configuration = AppConfiguration(this)
        appConfiguration = configuration
        kcContext = KCContext(this, KCConfig().withRawRightsEnabled(true).withIssuesByVersion(10))
        dependencies = DIModule(this)
        dependencies.trackingManager.addService(AppTrackingService(dependencies.preferencesManager))
        dependencies.trackingManager.init(this)
    }

    /**
     * Besides the catalog, syncs the stored feeds with this app's feed sources.
     */
    override fun onRootActivityStarted() {
        super.onRootActivityStarted()
        kcContext.enqueueOperation(KCRSSLocalFeedsOperation(kcContext, AppConfiguration.FEED_SOURCES))
    }
}
