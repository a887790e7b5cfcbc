/*
 * Boots the app: starts Realm, builds the library context and the dependency container, then swaps
 * in the app's member repository and articles manager. After that it runs the one-time password
 * re-encryption, registers and starts tracking, and subscribes tracking to consent changes. Each
 * root activity start also enqueues a feed sync with the app's sources.
 */
package com.evdarix.app

import com.evdarix.app.model.configuration.AppConfiguration
import com.evdarix.dependencyinjection.DIModule
import com.evdarix.lib.mlkc.KCConfig
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.lib.mlkc.dependencies.repository.member.KCMemberRepository
import com.evdarix.lib.mlkc.model.consents.ConsentsType
import com.evdarix.lib.mlkc.operations.migration.KCMigrateMemberEncryptionOperation
import com.evdarix.lib.mlkc.operations.standard.KCRSSLocalFeedsOperation
import com.evdarix.mlks.core.KSApplication
import io.realm.Realm

class App : KSApplication() {

    override fun onCreate() {
        super.onCreate()
        // Runs first, since the member repository and the migration operation read and write
        // Realm.
        Realm.init(this)
        appConfiguration = AppConfiguration(this)
        // Building the context also sets KCContext.current, which KCIssue.cover reads.
        kcContext = KCContext(this, KCConfig().withRawRightsEnabled(true).withIssuesByVersion(10))
        dependencies = DIModule(this)
        dependencies.memberRepository = KCMemberRepository(kcContext)
        dependencies.articlesManager = AppArticlesManager(kcContext, dependencies.feedStore)
        // Must follow DIModule, as it reads dependencies.sharedPreferences.
        migrateMemberEncryption()
        // The service is added before trackingManager.init is called.
        dependencies.trackingManager.addService(AppTrackingService(dependencies.preferencesManager))
        dependencies.trackingManager.init(this)
        observeConsents()
    }

    /**
     * Tells the tracking services each change of a stored consent (not the value at start).
     */
    private fun observeConsents() {
        // Each consent type is paired with its preference key, read with a default of false.
        mapOf(ConsentsType.ANALYTICS to PreferencesManager.KEY.ANALYTICS_ENABLED,
            ConsentsType.ADVERTISING to PreferencesManager.KEY.ADS_ENABLED,
            ConsentsType.CRASH_REPORT to PreferencesManager.KEY.CRASH_REPORT_ENABLED).forEach { (type, key) ->
            dependencies.preferencesManager.observe(key, false).skip(1)
                .subscribe { dependencies.trackingManager.onConsentsChanged(type, it) }
        }
    }

    /**
     * Re-encrypts the passwords stored with the legacy cipher, once per install.
     */
    private fun migrateMemberEncryption() {
        val preferences = dependencies.sharedPreferences
        val key = "KC_MEMBER_ENCRYPTION_MIGRATED"
        if (preferences.getBoolean(key, false)) return
        // Written before enqueuing, so later starts return early whatever the operation's outcome.
        preferences.edit().putBoolean(key, true).apply()
        kcContext.enqueueOperation(KCMigrateMemberEncryptionOperation(kcContext))
    }

    /**
     * Besides the catalog, syncs the stored feeds with this app's feed sources.
     */
    override fun onRootActivityStarted() {
        super.onRootActivityStarted()
        kcContext.enqueueOperation(KCRSSLocalFeedsOperation(kcContext, AppConfiguration.FEED_SOURCES))
    }
}
