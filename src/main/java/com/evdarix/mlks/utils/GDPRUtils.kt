/*
 * Shows the consent banner and lists the SDKs that a consent text may name. addGDPRBanner returns
 * early once the cookies-policy flag is stored. Otherwise it inflates the banner and wires its two
 * buttons. Accept saves the consent settings through a new GdprSettingPresenter, and settings
 * opens the consent menu. Both buttons detach the banner through removeView, which looks it up by
 * id inside the parent.
 */
package com.evdarix.mlks.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.mlks.R
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.gdpr.GdprSettingPresenter

object GDPRUtils {

    /**
     * The SDKs a consent text may list, each with its name.
     */
    enum class ConsentAPIS(@StringRes val stringRes: Int) {
        AUTHENTICATION_COOKIE(R.string.consent_api_authentication_cookie),
        ACPM(R.string.consent_api_acpm),
        FIREBASE_MESSAGING(R.string.consent_api_firebase_messaging),
        PUSH_EVDARIX(R.string.consent_api_push_evdarix),
        MEDIAMETRIE(R.string.consent_api_mediametrie),
        GOOGLE_ADS(R.string.consent_api_google_ads),
        OUTBRAIN(R.string.consent_api_outbrain),
        SMART(R.string.consent_api_smart),
        ACCENGAGE(R.string.consent_api_accengage),
        ADJUST(R.string.consent_api_adjust),
        AT_INTERNET(R.string.consent_api_at_internet),
        BATCH(R.string.consent_api_batch),
        FIREBASE_ANALYTICS(R.string.consent_api_firebase_analytics),
        EVDARIX_ANALYTICS(R.string.consent_api_evdarix_analytics),
        LOCALYTICS(R.string.consent_api_localytics),
        WONDERPUSH(R.string.consent_api_wonderpush),
        EVDARIX_CRASH(R.string.consent_api_evdarix_crash)
    }

    /**
     * Adds the consent banner at the bottom of parent until the cookies policy was shown. Each
     * screen adds its own: the leaving screen's removeView takes the first, older one.
     */
    fun addGDPRBanner(rootActivity: KSRootActivity, parent: ViewGroup) {
        val preferencesManager = (rootActivity.application as KSApplication).dependencies.preferencesManager
        // With no stored flag the default is false, so the banner shows on a first run.
        if (preferencesManager.getSync(PreferencesManager.KEY.DID_SHOW_COOKIES_POLICY, false)) return

        // attachToRoot is false, so the parent only supplies the layout params and the banner
        // joins the parent through the addView below.
        val banner = LayoutInflater.from(rootActivity).inflate(R.layout.view_gdpr_banner, parent, false)
        banner.findViewById<View>(R.id.gdpr_banner_accept).setOnClickListener {
            val presenter = GdprSettingPresenter()
            // The presenter is created on each tap, and its other-APIs text is filled before the
            // settings are saved with the same preferences manager.
            presenter.fillOtherApisText(rootActivity)
            presenter.saveGDPRSetting(rootActivity, preferencesManager)
            removeView(parent)
        }
        banner.findViewById<View>(R.id.gdpr_banner_settings).setOnClickListener {
            // The banner is removed before the consent menu is asked for, so it is already gone
            // from this screen whichever screen the menu shows.
            removeView(parent)
            rootActivity.onDisplayMenuAsked(KSMenuTypeItem.CONSENT)
        }
        parent.addView(banner)
    }

    fun removeView(parent: ViewGroup) {
        // The search covers parent and its descendants by the gdpr_banner id; when nothing
        // matches, the ?.let skips the removal and nothing changes.
        parent.findViewById<View>(R.id.gdpr_banner)?.let { parent.removeView(it) }
    }
}
