/*
 * Checks the consent screen opened from the drawer, the consent banner on the feeds and offers
 * screens, and what tracking services hear after a save. Stored choices are read back through the
 * preferences manager with getSync and KEY values. Navigation settles by idling the main looper
 * after each tap rather than by waiting on a condition. openConsentFromDrawer fails at once if its
 * drawer entry does not show GDPRSettingFragment.
 */
package com.evdarix.mlks.module.gdpr

import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.evdarix.TestSupport
import com.evdarix.app.model.configuration.AppConfiguration
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager.KEY
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingService
import com.evdarix.lib.mlkc.model.consents.ConsentsType
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.feed.KSFeedPagerFragment
import com.evdarix.mlks.module.kiosk.KSKioskFragment
import com.evdarix.mlks.module.offers.KsOffersFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * Consent: the settings screen from the drawer, the banner on Feeds and Offers and the tracking
 * services hearing the stored choices.
 */
class ConsentTest : TestSupport() {

    /**
     * A getter, so each use reads the app's current dependencies.
     */
    private val prefs get() = app.dependencies.preferencesManager

    private fun start() = Robolectric.buildActivity(KSRootActivity::class.java).setup().get()
        .also { a -> awaitUntil { a.supportFragmentManager.findFragmentById(R.id.fragment_container) != null } }

    private fun KSRootActivity.current() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Finds the drawer entry by its visible title, which throws NoSuchElementException when the
     * entry is absent, and runs its action.
     */
    private fun KSRootActivity.openConsentFromDrawer(): View {
        val menu = findViewById<NavigationView>(R.id.navigation_view).menu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == getString(R.string.home_menu_consent) }
        menu.performIdentifierAction(item.itemId, 0)
        idle()
        assertTrue(current() is GDPRSettingFragment)
        return current()!!.requireView()
    }

    private fun KSRootActivity.tapBottom(index: Int) {
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = index
        idle()
    }

    /**
     * Runs the tasks queued on the main looper, so fragment transactions finish before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun saveStoresTheSwitchesAndTheTrackingServicesHearTheChanges() {
        val heard = mutableListOf<Pair<ConsentsType, Boolean>>()
        // A dynamic proxy handles every ITrackingService method. It records the type and flag of
        // each onConsentsChanged call and returns null from every call.
        app.dependencies.trackingManager.addService(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ITrackingService::class.java)) { _, m, args ->
            if (m.name == "onConsentsChanged") heard += args[0] as ConsentsType to args[1] as Boolean
            null
        } as ITrackingService)
        val activity = start()
        val screen = activity.openConsentFromDrawer()

        // The header must be a Spanned whose two foreground color spans both carry the same color
        // value.
        val header = screen.findViewById<TextView>(R.id.gdpr_header_description).text as Spanned
        assertTrue(header.toString().startsWith("Revue Exemple et ses partenaires"))
        assertEquals(listOf(0xFFB3122E.toInt(), 0xFFB3122E.toInt()),
            header.getSpans(0, header.length, ForegroundColorSpan::class.java).map { it.foregroundColor })
        // Each description lists its SDKs after " : ", one per line with a leading dash.
        assertTrue(screen.text(R.id.gdpr_analytics_description).contains(" : \n- Firebase Analytics\n- Statistiques Evdarix."))
        assertTrue(screen.text(R.id.gdpr_functioning_description).contains(" : \n- Cookie d'authentification\n- Médiamétrie."))
        // This configuration embeds no ad or crash SDK.
        for (id in listOf(R.id.gdpr_ads_switch, R.id.gdpr_ads_description, R.id.gdpr_crash_switch, R.id.gdpr_crash_title)) {
            assertEquals(View.GONE, screen.findViewById<View>(id).visibility)
        }

        // One click turns analytics on, and the switch's own text changes to the authorized label.
        screen.findViewById<SwitchCompat>(R.id.gdpr_analytics_switch).performClick()
        assertEquals(activity.getString(R.string.gdpr_authorized_text), screen.text(R.id.gdpr_analytics_switch))
        screen.findViewById<View>(R.id.save_button).performClick()
        idle()

        // After saving, analytics is on, ads and crash stay off, and the policy counts as shown.
        // LIST_OF_GDPR_SDKS holds the SDK names separated by spaces, with a trailing space.
        assertTrue(prefs.getSync(KEY.ANALYTICS_ENABLED, false))
        assertFalse(prefs.getSync(KEY.ADS_ENABLED, true))
        assertFalse(prefs.getSync(KEY.CRASH_REPORT_ENABLED, true))
        assertTrue(prefs.getSync(KEY.DID_SHOW_COOKIES_POLICY, false))
        assertEquals("AUTHENTICATION_COOKIE MEDIAMETRIE FIREBASE_ANALYTICS EVDARIX_ANALYTICS ", prefs.getSync(KEY.LIST_OF_GDPR_SDKS, null))
        assertTrue(activity.current() is KSKioskFragment)
        // The services hear all three consent types once each, in the order advertising,
        // analytics, crash report, with the saved values.
        assertEquals(listOf(ConsentsType.ADVERTISING to false, ConsentsType.ANALYTICS to true, ConsentsType.CRASH_REPORT to false), heard)

        // Saving the same choices again changes nothing the services would hear.
        activity.openConsentFromDrawer().findViewById<View>(R.id.save_button).performClick()
        idle()
        assertEquals(3, heard.size)
    }

    @Test
    fun sectionsFollowTheConfiguredSdksAndAcceptAllGrantsAll() {
        // Enabling Google Ads and Sentry in the configuration makes the ads and crash sections
        // visible.
        app.appConfiguration = object : AppConfiguration(app) {
            override fun googleAdsEnabled() = true
            override fun isSentryEnabled() = true
        }
        // A stored true for ADS_ENABLED shows as a checked ads switch, while crash, with no true
        // stored here, shows unchecked.
        prefs.save(KEY.ADS_ENABLED, true)
        val activity = start()
        val screen = activity.openConsentFromDrawer()

        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.gdpr_ads_switch).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.gdpr_crash_switch).visibility)
        assertTrue(screen.text(R.id.gdpr_ads_description).contains(" : \n- Google Ads."))
        assertTrue(screen.text(R.id.gdpr_crash_description).contains(" : \n- Rapports de plantage Evdarix."))
        assertTrue(screen.findViewById<SwitchCompat>(R.id.gdpr_ads_switch).isChecked)
        assertFalse(screen.findViewById<SwitchCompat>(R.id.gdpr_crash_switch).isChecked)

        screen.findViewById<View>(R.id.accept_all_button).performClick()
        idle()

        for (key in listOf(KEY.ANALYTICS_ENABLED, KEY.ADS_ENABLED, KEY.CRASH_REPORT_ENABLED, KEY.DID_SHOW_COOKIES_POLICY)) {
            assertTrue(key.name, prefs.getSync(key, false))
        }
        // The SDK list keeps the same four names as in the first test and appends GOOGLE_ADS and
        // EVDARIX_CRASH.
        assertEquals("AUTHENTICATION_COOKIE MEDIAMETRIE FIREBASE_ANALYTICS EVDARIX_ANALYTICS GOOGLE_ADS EVDARIX_CRASH ",
            prefs.getSync(KEY.LIST_OF_GDPR_SDKS, null))
        assertTrue(activity.current() is KSKioskFragment)
    }

    @Test
    fun bannerShowsOnFeedsAndOffersUntilThePolicyWasShown() {
        val activity = start()
        val container = activity.findViewById<ViewGroup>(R.id.fragment_container)
        // Counts the container's direct children that carry the banner id; a banner added twice
        // would count 2.
        val banners = { (0 until container.childCount).count { container.getChildAt(it).id == R.id.gdpr_banner } }
        assertEquals(0, banners())

        // Feeds, then Offers straight away, then another screen.
        activity.tapBottom(2)
        assertTrue(activity.current() is KSFeedPagerFragment)
        assertEquals(1, banners())
        activity.tapBottom(3)
        assertTrue(activity.current() is KsOffersFragment)
        assertEquals(1, banners())
        activity.tapBottom(0)
        assertEquals(0, banners())

        // Settings opens the consent screen without the banner; back on Feeds it shows again.
        activity.tapBottom(2)
        container.findViewById<View>(R.id.gdpr_banner_settings).performClick()
        idle()
        assertTrue(activity.current() is GDPRSettingFragment)
        assertEquals(0, banners())
        // Back pops the consent screen and returns to feeds, where the banner shows again because
        // the policy is still not marked as shown.
        activity.onBackPressed()
        idle()
        assertTrue(activity.current() is KSFeedPagerFragment)
        assertEquals(1, banners())

        // Accepting from the banner turns every key on, yet the SDK list has only this
        // configuration's four names, without ads or crash.
        container.findViewById<View>(R.id.gdpr_banner_accept).performClick()
        idle()
        assertEquals(0, banners())
        for (key in listOf(KEY.ANALYTICS_ENABLED, KEY.ADS_ENABLED, KEY.CRASH_REPORT_ENABLED, KEY.DID_SHOW_COOKIES_POLICY)) {
            assertTrue(key.name, prefs.getSync(key, false))
        }
        assertEquals("AUTHENTICATION_COOKIE MEDIAMETRIE FIREBASE_ANALYTICS EVDARIX_ANALYTICS ", prefs.getSync(KEY.LIST_OF_GDPR_SDKS, null))

        // With the policy now marked as shown, Offers has no banner.
        activity.tapBottom(3)
        assertEquals(0, banners())
    }
}
