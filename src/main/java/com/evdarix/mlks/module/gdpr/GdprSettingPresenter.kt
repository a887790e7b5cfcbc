/*
 * Works out which consent-tracked services the app configuration turns on, sorts them into
 * functioning, ads, analytics and crash groups, and renders each group as an HTML bullet list.
 * fillOtherApisText fills the four lists, then derives a text per group, one combined bullet text
 * and a space-separated name string from them. saveGDPRSetting later stores the user's three
 * choices together with that name string. The lists and strings are shared state that is only
 * appended to, so each fillOtherApisText call adds to what earlier calls built, and
 * saveGDPRSetting stores whatever allSDKS holds when it runs.
 */
package com.evdarix.mlks.module.gdpr

import android.content.Context
import androidx.annotation.StringRes
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager.KEY
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.utils.GDPRUtils
import java.util.Date

class GdprSettingPresenter {
    /**
     * Each list keeps enums in the order fillOtherApisText adds them, and that order fixes the
     * bullet order in every derived text.
     */
    private val adsConsents = arrayListOf<GDPRUtils.ConsentAPIS>()
    private val analyticsConsents = arrayListOf<GDPRUtils.ConsentAPIS>()
    private val functioningConsents = arrayListOf<GDPRUtils.ConsentAPIS>()
    private val crashConsents = arrayListOf<GDPRUtils.ConsentAPIS>()

    /**
     * Per-group texts set by fillOtherApisText; a group with no entries yields an empty string.
     */
    var adsAPI: String = ""
    var analyticsAPI: String = ""
    var functioningAPI: String = ""
    var crashReportsAPI: String = ""
    var allSDKS: String = ""
    var oldValueForAllSDKS: String = ""

    /**
     * Wraps the localized name as "<br>- name", so joined texts start with a line break instead of
     * ending with one.
     */
    internal fun Context.formatBullet(@StringRes stringRes: Int) = "<br>- ${getString(stringRes)}"

    fun fillOtherApisText(
            rootActivity: KSRootActivity
    ) = with(rootActivity.appConfiguration) {
        // Authentication cookie and Mediametrie always go to functioning, and EVDARIX_ANALYTICS
        // always goes to analytics; every other entry depends on a configuration check.
        functioningConsents.add(GDPRUtils.ConsentAPIS.AUTHENTICATION_COOKIE)
        if (!ojdURL().isNullOrEmpty()) {
            functioningConsents.add(GDPRUtils.ConsentAPIS.ACPM)
        }
        if (pushEnableNotifications()) {
            functioningConsents.add(GDPRUtils.ConsentAPIS.FIREBASE_MESSAGING)
            functioningConsents.add(GDPRUtils.ConsentAPIS.PUSH_EVDARIX)
        }
        functioningConsents.add(GDPRUtils.ConsentAPIS.MEDIAMETRIE)

        //Ads
        if (googleAdsEnabled())
            adsConsents.add(GDPRUtils.ConsentAPIS.GOOGLE_ADS)
        if (outbrainEnabled())
            adsConsents.add(GDPRUtils.ConsentAPIS.OUTBRAIN)
        if (!smartAdServerPageId(rootActivity).isNullOrBlank())
            adsConsents.add(GDPRUtils.ConsentAPIS.SMART)

        //Analytics
        if (accengageEnabled())
            analyticsConsents.add(GDPRUtils.ConsentAPIS.ACCENGAGE)
        if (!adjustAppToken().isNullOrBlank())
            analyticsConsents.add(GDPRUtils.ConsentAPIS.ADJUST)
        // Only a positive site id counts; zero or a negative id leaves AT_INTERNET out.
        if (xitiSiteID(rootActivity) > 0)
            analyticsConsents.add(GDPRUtils.ConsentAPIS.AT_INTERNET)
        if (!batchApiKey().isNullOrBlank())
            analyticsConsents.add(GDPRUtils.ConsentAPIS.BATCH)
        if (enableAnalytics()) {
            analyticsConsents.add(GDPRUtils.ConsentAPIS.FIREBASE_ANALYTICS)
        }
        analyticsConsents.add(GDPRUtils.ConsentAPIS.EVDARIX_ANALYTICS)
        if (localyticsEnabled())
            analyticsConsents.add(GDPRUtils.ConsentAPIS.LOCALYTICS)
        if (!wonderPushClientId().isNullOrBlank())
            analyticsConsents.add(GDPRUtils.ConsentAPIS.WONDERPUSH)

        // Crash
        if (isSentryEnabled())
            crashConsents.add(GDPRUtils.ConsentAPIS.EVDARIX_CRASH)

        // Group texts are built only after all four lists are complete, so each text sees its
        // group's final contents.
        functioningAPI = buildApisText(rootActivity, functioningConsents)
        analyticsAPI = buildApisText(rootActivity, analyticsConsents)
        adsAPI = buildApisText(rootActivity, adsConsents)
        crashReportsAPI = buildApisText(rootActivity, crashConsents)

        // Both combined strings read the finished lists, so these calls must come last.
        buildOldValue(rootActivity)
        appendSdkNames()
    }

    /**
     * By default all three categories are accepted. Each choice is saved first, then logged with a
     * localized authorized or rejected text.
     */
    fun saveGDPRSetting(context: Context,
                        preferencesManager: PreferencesManager,
                        analyticsEnabled: Boolean = true,
                        adsEnabled: Boolean = true,
                        crashReportEnabled: Boolean = true
    ) {
        preferencesManager.save(KEY.ADS_ENABLED, adsEnabled)
        Log.i("GDPR :: " + context.getString(R.string.gdpr_ads_title),
                context.getString(if (adsEnabled) R.string.gdpr_authorized_text else R.string.gdpr_rejected_text))

        preferencesManager.save(KEY.ANALYTICS_ENABLED, analyticsEnabled)
        Log.i("GDPR :: " + context.getString(R.string.gdpr_analytics_title),
                context.getString(if (analyticsEnabled) R.string.gdpr_authorized_text else R.string.gdpr_rejected_text))

        preferencesManager.save(KEY.CRASH_REPORT_ENABLED, crashReportEnabled)
        Log.i("GDPR :: " + context.getString(R.string.gdpr_crash_title),
                context.getString(if (crashReportEnabled) R.string.gdpr_authorized_text else R.string.gdpr_rejected_text))

        // Besides the choices, this records that the policy was shown, the save time in epoch
        // milliseconds, and allSDKS, which is empty unless fillOtherApisText ran first.
        preferencesManager.save(KEY.DID_SHOW_COOKIES_POLICY, true)
        preferencesManager.save(KEY.LAST_TIME_CHANGED_COOKIES, Date().time)
        preferencesManager.save(KEY.LIST_OF_GDPR_SDKS, allSDKS)
    }

    /**
     * Builds space-separated enum names with a trailing space. With nothing optional configured
     * this gives "AUTHENTICATION_COOKIE MEDIAMETRIE EVDARIX_ANALYTICS ".
     */
    private fun appendSdkNames() {
        functioningConsents.forEach { allSDKS += "${it.name} " }
        analyticsConsents.forEach { allSDKS += "${it.name} " }
        adsConsents.forEach { allSDKS += "${it.name} " }
        crashConsents.forEach { allSDKS += "${it.name} " }
    }

    private fun buildOldValue(context: Context) {
        // The order here is functioning, ads, analytics, crash, unlike appendSdkNames, which puts
        // analytics before ads.
        functioningConsents.forEach { oldValueForAllSDKS += context.formatBullet(it.stringRes) }
        adsConsents.forEach { oldValueForAllSDKS += context.formatBullet(it.stringRes) }
        analyticsConsents.forEach { oldValueForAllSDKS += context.formatBullet(it.stringRes) }
        crashConsents.forEach { oldValueForAllSDKS += context.formatBullet(it.stringRes) }
    }

    /**
     * Folds the bullets left to right: [A, B] gives "<br>- A<br>- B", and an empty list returns
     * the initial "".
     */
    private fun buildApisText(context: Context, apis: ArrayList<GDPRUtils.ConsentAPIS>): String {
        return apis.fold("") { acc, elem ->
            acc + context.formatBullet(elem.stringRes)
        }
    }
}
