/*
 * Drives the root activity under Robolectric and checks what its navigation shows. Bottom items
 * and drawer entries swap the fragment in R.id.fragment_container, start other activities, open
 * dialogs or toasts, and pass events on to tracking services. Each test begins with start(), which
 * waits until a first fragment is shown, and then acts through tapBottom and tapDrawer. The texts
 * helper flattens a view tree into its TextView strings so on-screen content can be compared. Data
 * checks read the Realm store through Utils.getRealmInstance() and run operations against
 * kcContext from TestSupport.
 */
package com.evdarix.mlks.core

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.TestSupport
import com.evdarix.app.model.configuration.AppConfiguration
import com.evdarix.lib.mlkc.dependencies.managers.tracking.KCTrackingService
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.operations.standard.KCCompileRightsOperation
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.about.KSAboutFragment
import com.evdarix.mlks.module.home.interactors.HomeDebugInteractor
import com.evdarix.mlks.module.legal.KSLegalWebViewDialogFragment
import com.evdarix.mlks.module.library.KSLibraryFragment
import com.evdarix.mlks.module.offers.KsOffersFragment
import com.evdarix.mlks.utils.KSActionsUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.DateFormat

class KSRootActivityTest : TestSupport() {

    /**
     * A configuration that switches this app's hidden items on; five bottom items fit.
     */
    class AllItemsConfiguration(context: Context) : AppConfiguration(context) {
        /**
         * newsUrlBrowser is the data of the ACTION_VIEW intent, and newsApp is the id in the
         * market link; hiddenItemsWorkWhenSwitchedOn expects both.
         */
        override fun newsUrl() = "https://www.magazine.example/actualites"
        override fun newsUrlBrowser() = "https://www.magazine.example/"
        override fun newsApp() = "com.example.journal"
        override fun rssEnabled() = false
        override fun offersEnabled() = false
        override fun memberEnableAuthentication() = false
        /**
         * Under this configuration the test taps the drawer's purchases entry and its Google login
         * entry, so both must be present.
         */
        override fun kioskAllowPurchasesRestore() = true
        override fun kioskEnableAccountSelection() = true
        override fun kioskContainsPurchases() = true
    }

    /**
     * setup() runs the activity through create, start and resume. The wait then ensures every test
     * begins with a screen already in the container.
     */
    private fun start(): KSRootActivity {
        val activity = Robolectric.buildActivity(KSRootActivity::class.java).setup().get()
        awaitUntil { current(activity) != null }
        return activity
    }

    /**
     * Null until the first fragment has been added to the main container.
     */
    private fun current(activity: KSRootActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Matches the drawer item by its visible title rather than by id, so this throws
     * NoSuchElementException when the configuration hides that entry. performIdentifierAction then
     * runs the item's action as a tap would. The trailing awaitUntil has a condition that already
     * holds; the assertions after it depend on the resulting transaction having run by then.
     */
    private fun tapDrawer(activity: KSRootActivity, titleResId: Int) {
        val menu = activity.findViewById<NavigationView>(R.id.navigation_view).menu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == activity.getString(titleResId) }
        menu.performIdentifierAction(item.itemId, 0)
        awaitUntil { true }
    }

    /**
     * The number is set as the item id, so this selects the bottom item whose id equals it.
     */
    private fun tapBottom(activity: KSRootActivity, index: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = index
        awaitUntil { true }
    }

    /**
     * Depth-first walk. A TextView, including subclasses such as EditText and Button, yields its
     * text; a ViewGroup yields its children's texts in child order; any other view and an empty
     * group yield nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun bottomAndDrawerItemsOpenTheirScreens() {
        val activity = start()
        // Three stored titles must be present before filtering, so that the one match below is out
        // of three.
        awaitUntil { Utils.getRealmInstance().where(KCTitle::class.java).count() == 3L }

        val search = activity.findViewById<EditText>(R.id.kiosk_search_edit_text)
        // Typing the query filters the kiosk list down to the single title the next assertion
        // expects.
        search.setText("culture")
        val titles = activity.findViewById<RecyclerView>(R.id.kiosk_recycler)
        // A RecyclerView with no size creates no view holders, and
        // findViewHolderForAdapterPosition would then return null.
        titles.measure(0, 0)
        titles.layout(0, 0, 320, 400)
        assertEquals(1, titles.adapter!!.itemCount)
        titles.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        awaitUntil { current(activity) is KsOffersFragment }

        // A bottom item replaces the screen without a back stack entry, while the drawer's About
        // entry below adds one. This is why pressing home at the end lands on the library.
        tapBottom(activity, 1)
        assertTrue(current(activity) is KSLibraryFragment)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertTrue(activity.getString(R.string.library_empty_title) in texts(activity.findViewById(R.id.library_fallback_view)))
        assertTrue(activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.getItem(1).isChecked)

        tapDrawer(activity, R.string.home_menu_about)
        assertTrue(current(activity) is KSAboutFragment)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(activity.getString(R.string.home_menu_about), activity.title)
        // The version string is formatted into about_version, so the shown text must equal that
        // formatted resource.
        assertTrue(activity.getString(R.string.about_version, "1.0") in texts(activity.findViewById(R.id.fragment_container)))

        // The toolbar home item pops the About entry, returning to the library that was shown
        // before it.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        awaitUntil { true }
        assertTrue(current(activity) is KSLibraryFragment)
    }

    @Test
    fun theLibraryListsTheIssuesTheSignedInMembersTermsCoverNewestFirst() {
        val activity = start()
        awaitUntil { Utils.getRealmInstance().where(KCVersion::class.java).count() == 3L }
        tapBottom(activity, 1)
        awaitUntil { Utils.getRealmInstance().where(KCIssue::class.java).count() == 6L }
        // Same worker as the rights the Library queued: once this one ran, theirs have too.
        run(KCCompileRightsOperation(kcContext).apply { issueMid = "i-revue-2024-05" })
        // Before anyone signs in, none of the six issues is shown and the empty fallback stays
        // visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.library_fallback_view).visibility)

        KSActionsUtils.loginMember(activity, "lecteur@example.com", "exemple123")
        // Any toast is taken as the end of the sign-in attempt.
        awaitUntil { ShadowToast.getLatestToast() != null }
        // Leaving the library and opening it again makes it list the member's issues, three of the
        // six.
        tapBottom(activity, 0)
        tapBottom(activity, 1)
        val issues = activity.findViewById<RecyclerView>(R.id.library_recycler)
        awaitUntil { issues.adapter!!.itemCount == 3 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.library_fallback_view).visibility)
        issues.measure(0, 0)
        issues.layout(0, 0, 320, 2000)
        val newest = Utils.getRealmInstance().where(KCIssue::class.java).equalTo("mid", "i-revue-2024-05").findFirst()!!
        // The first row must hold exactly one text, the newest issue's date in the default
        // locale's long format; this is how newest-first order is checked. single() fails if the
        // row shows more than one text.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(newest.date!!), texts(issues.getChildAt(0)).single())
    }

    @Test
    fun hiddenItemsWorkWhenSwitchedOn() {
        // Set before start so the activity is built with all five bottom items.
        app.appConfiguration = AllItemsConfiguration(app)
        val activity = start()
        val shadow = shadowOf(activity)
        val bottom = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        assertEquals(5, bottom.size())

        tapBottom(activity, 2)
        assertEquals(WebActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        tapBottom(activity, 3)
        assertEquals(Intent.ACTION_VIEW to "https://www.magazine.example/", shadow.nextStartedActivity.let { it.action to it.dataString })
        tapBottom(activity, 4)
        assertEquals("market://details?id=com.example.journal", shadow.nextStartedActivity.dataString)
        // Item 4 only launches an intent and is not left checked.
        assertFalse(bottom.getItem(4).isChecked)

        tapDrawer(activity, R.string.home_menu_purchases)
        awaitUntil { ShadowToast.getLatestToast() != null }
        // With nothing to restore, the purchases entry ends in a toast with
        // purchases_restore_nothing.
        assertEquals(activity.getString(R.string.purchases_restore_nothing), ShadowToast.getTextOfLatestToast())

        // Gives the shadow AccountManager one Google-type account for the Google login entry. The
        // test then waits until a device id appears in default shared preferences.
        shadowOf(AccountManager.get(app)).addAccount(Account("lecteur@gmail.com", "com.google"))
        tapDrawer(activity, R.string.home_menu_login_google)
        @Suppress("DEPRECATION")
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        awaitUntil { preferences.getString(KCUpdateDeviceIdFromGoogleAccountOperation.KEY_DEVICE_ID, null) != null }
    }

    @Test
    fun legalPageShowsItsUrlOrTheOfflineMessage() {
        val activity = start()
        tapDrawer(activity, R.string.home_menu_legal_notice)
        // The dialog is looked up by its tag "legal"; the cast fails if another fragment holds
        // that tag.
        val dialog = activity.supportFragmentManager.findFragmentByTag("legal") as KSLegalWebViewDialogFragment
        val webView = dialog.requireView().findViewById<WebView>(R.id.customWebView)
        // While online, the dialog loads the configured legal notice URL into its WebView.
        assertEquals(app.appConfiguration.legalConfiguration.legalNoticeUrl(), shadowOf(webView).lastLoadedUrl)
        dialog.dismiss()

        // With no active network, the next legal page shows the no-network text instead of loading
        // a URL.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        tapDrawer(activity, R.string.home_menu_privacy_policy)
        val offline = activity.supportFragmentManager.findFragmentByTag("legal") as KSLegalWebViewDialogFragment
        // The message lives in the dialog window's decor view rather than in the activity's views,
        // so the walk starts there.
        assertTrue(activity.getString(R.string.ks_core_popup_no_network_connection_text) in texts(offline.dialog!!.window!!.decorView))
    }

    @Test
    fun eventsReachTrackingServicesBetweenStartAndStop() {
        val heard = mutableListOf<Any>()
        // Records every event the tracking manager passes on to this service.
        app.dependencies.trackingManager.addService(object : KCTrackingService() {
            override fun onTrackEvent(event: Any) {
                heard += event
            }
        })
        // setup() leaves the activity resumed, so the first event is sent while it is started.
        val controller = Robolectric.buildActivity(KSRootActivity::class.java).setup()
        val event = KSEvent(KSEvent.Event.RSS_FEED)
        controller.get().ksEvents.onNext(event)
        // After pause and stop, events on ksEvents must no longer reach the services; the list is
        // compared by equality and must hold only the first event.
        controller.pause().stop()
        controller.get().ksEvents.onNext(KSEvent(KSEvent.Event.RSS_FEED, mapOf("after" to "stop")))
        assertEquals(listOf<Any>(event), heard)
    }

    @Test
    fun debugDeletesTheNewestIssueWithItsReleases() {
        run(KCFetchRemoteIssuesForVersionOperation(kcContext, "v-revue"))
        val realm = Utils.getRealmInstance()
        val count = realm.where(KCIssue::class.java).count()
        // The newest issue is chosen by date. maxByOrNull returns null only for an empty store,
        // which the !! turns into a failure.
        val newest = realm.where(KCIssue::class.java).findAll().maxByOrNull { it.date!! }!!
        HomeDebugInteractor(kcContext).deleteLastIssueDebug().blockingAwait()
        assertEquals(count - 1, realm.where(KCIssue::class.java).count())
        // Every remaining issue must be strictly older, so a second issue with the same newest
        // date would fail this check.
        assertTrue(realm.where(KCIssue::class.java).findAll().all { it.date!!.before(newest.date) })
        // Releases whose parentIssue was the deleted issue must be gone as well.
        assertEquals(0L, realm.where(KCIssueRelease::class.java).equalTo("parentIssue.objectId", newest.objectId).count())
    }

}
