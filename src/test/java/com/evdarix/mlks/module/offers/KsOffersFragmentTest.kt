/*
 * Exercises the offers screen under Robolectric. start builds the root activity and waits until
 * three KCProduct prices are stored; tests then open the offers tab or menu item and wait until
 * the progress layout is gone. They read titles, prices and link visibility in the main block, the
 * term grid and the marketing list, and tap the subscribe, included-titles and legal buttons.
 * keepTerms edits the stored KCTerm objects, and going to KIOSK and back to OFFERS rebuilds the
 * screen so it reads the edits. A paid purchase is simulated by adding a product id to
 * purchasedProductIds.
 */
package com.evdarix.mlks.module.offers

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.TestSupport
import com.evdarix.app.model.configuration.AppConfiguration
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCProduct
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.legal.KSLegalConfiguration
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.offers.includedtitles.OffersIncludedTitlesFragment
import com.evdarix.mlks.module.offers.recycler.SubscriptionsAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch

class KsOffersFragmentTest : TestSupport() {

    /**
     * Reassigned by start, openWithLegal and recreate, so the helpers always read the current
     * activity.
     */
    private lateinit var activity: KSRootActivity

    /**
     * Kept so a test can recreate the same activity as the system would.
     */
    private lateinit var controller: ActivityController<KSRootActivity>

    /** Starts the app and waits for the catalog with its three priced terms. */
    private fun start() {
        controller = Robolectric.buildActivity(KSRootActivity::class.java).setup()
        activity = controller.get()
        // The prices arrive asynchronously; count returns a Long, hence 3L.
        awaitUntil { Utils.getRealmInstance().where(KCProduct::class.java).count() == 3L }
    }

    /** Waits until the presenter filled the offers screen. */
    private fun awaitOffers() = awaitUntil { view<View>(R.id.progress_layout).visibility == View.GONE }

    private fun <V : View> view(id: Int): V = activity.findViewById(id)

    /**
     * The root defaults to the whole window; pass a row to read a view inside that row only.
     */
    private fun text(id: Int, root: View = activity.window.decorView) = root.findViewById<TextView>(id).text.toString()

    /**
     * Recomputed on each read, so it reflects the latest fragment transaction.
     */
    private val shown get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun rows(id: Int): List<View> {
        val recycler = view<RecyclerView>(id)
        // Waits until a child is laid out for every adapter item, so the returned rows are
        // complete.
        awaitUntil { recycler.childCount == recycler.adapter!!.itemCount }
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * Null when no toast has been shown since the last ShadowToast.reset.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Every stored term becomes available only if its mid is listed; change runs on every term,
     * listed or not. For example, keepTerms("term-yearly") leaves only the yearly term available.
     */
    private fun keepTerms(vararg mids: String, change: (KCTerm) -> Unit = {}) = Utils.getRealmInstance().executeTransaction { realm ->
        realm.where(KCTerm::class.java).findAll().forEach { it.isAvailable = it.mid in mids; change(it) }
    }

    @Test
    fun offersSortTermsByPriceAndSubscribeEndsUnpaid() {
        start()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = 3
        awaitOffers()

        assertEquals("Abonnement Exemple Culture", text(R.id.main_subscription_title))
        // Ascending order puts the cheapest term, 2,99, in the main block; 4,99 and 49,99 fill the
        // grid in that order.
        assertEquals("2,99 €", text(R.id.main_subscription_price))
        assertEquals(View.GONE, view<View>(R.id.main_subscription_included_titles).visibility)
        assertEquals("i-revue-2024-03", (shown as KsOffersFragment).presenter.kcIssue?.mid)
        assertEquals(View.VISIBLE, view<View>(R.id.imageCover).visibility)
        val grid = rows(R.id.subscription_recycler)
        assertEquals(listOf("Abonnement mensuel", "Abonnement intégral annuel"), grid.map { text(R.id.subscription_title, it) })
        assertEquals(listOf("4,99 €", "49,99 €"), grid.map { text(R.id.subscription_price, it) })
        // Only the annual term covers several titles, so only its link is visible.
        assertEquals(listOf(View.GONE, View.VISIBLE), grid.map { it.findViewById<View>(R.id.subscription_included_titles).visibility })
        // A row recycled for a term of several titles shows its link.
        val recycler = view<RecyclerView>(R.id.subscription_recycler)
        (recycler.adapter as SubscriptionsAdapter).bindViewHolder(recycler.getChildViewHolder(grid[0]) as SubscriptionsAdapter.SubscriptionViewHolder, 1)
        assertEquals(View.VISIBLE, grid[0].findViewById<View>(R.id.subscription_included_titles).visibility)
        assertEquals(listOf("Le numéro du jour", "Tous les articles", "Les archives"),
            rows(R.id.marketing_offer_recycler).map { text(R.id.item_marketing_offer_title, it) })

        val notCompleted = activity.getString(R.string.offers_purchase_not_completed)
        view<View>(R.id.main_subscribe_button).performClick()
        awaitUntil { toast() == notCompleted }
        // Reset between taps so the second wait cannot be met by the first toast.
        ShadowToast.reset()
        grid[1].findViewById<View>(R.id.subscription_subscribe_button).performClick()
        awaitUntil { toast() == notCompleted }
        // A paid purchase says nothing.
        ShadowToast.reset()
        // The main term's product now counts as owned, so purchase answers true.
        kcContext.purchaseManager!!.purchasedProductIds += "com.evdarix.revue.sub.culture"
        view<View>(R.id.main_subscribe_button).performClick()
        // Checked at once, with no wait.
        assertNull(toast())

        grid[1].findViewById<View>(R.id.subscription_included_titles).performClick()
        awaitUntil { shown is OffersIncludedTitlesFragment }
        val titles = rows(R.id.included_titles_recycler)
        assertEquals("Abonnement intégral annuel", text(R.id.subscription_title, titles[0]))
        // The first row is the term's header, and each later row is one included title; the
        // comparison ignores order.
        assertEquals(setOf("Revue Exemple", "Exemple Culture"), titles.drop(1).map { text(R.id.versionTitle, it) }.toSet())
    }

    @Test
    fun singleTermHidesTheGridAndOpensItsIncludedTitles() {
        start()
        keepTerms("term-yearly")
        activity.onDisplayMenuAsked(KSMenuTypeItem.OFFERS)
        awaitOffers()

        assertEquals("Abonnement intégral annuel", text(R.id.main_subscription_title))
        // With a single term, it fills the main block and the grid is hidden.
        assertEquals(View.GONE, view<View>(R.id.subscription_recycler).visibility)
        view<View>(R.id.main_subscription_included_titles).performClick()
        awaitUntil { shown is OffersIncludedTitlesFragment }
        // One header row plus two title rows.
        assertEquals(3, rows(R.id.included_titles_recycler).size)

        // Recreated by the system, it shows the same titles.
        activity = controller.recreate().get()
        awaitUntil { shown is OffersIncludedTitlesFragment }
        assertEquals(3, rows(R.id.included_titles_recycler).size)
    }

    @Test
    fun descendingOrderAndATermOfNoStoredVersion() {
        // Overrides only the sort direction, before start, so the activity built there reads it.
        app.appConfiguration = object : AppConfiguration(app) {
            override fun sortOffersAsc() = false
        }
        start()
        activity.onDisplayMenuAsked(KSMenuTypeItem.OFFERS)
        awaitOffers()
        // Descending, the 49,99 term leads, and the grid continues with 4,99 and then 2,99.
        assertEquals("Abonnement intégral annuel", text(R.id.main_subscription_title))
        assertEquals(listOf("Abonnement mensuel", "Abonnement Exemple Culture"),
            rows(R.id.subscription_recycler).map { text(R.id.subscription_title, it) })

        // The screen still opens, without the main block, when the term's scope matches nothing.
        keepTerms("term-culture") { it.rawScopeVersion = "v-unknown" }
        activity.onDisplayMenuAsked(KSMenuTypeItem.KIOSK)
        // Leaving and reopening makes the presenter reload with the edited terms.
        activity.onDisplayMenuAsked(KSMenuTypeItem.OFFERS)
        awaitOffers()
        // The screen still finished loading, since awaitOffers returned, but shows neither a main
        // block nor a grid.
        assertEquals(View.GONE, view<View>(R.id.main_subscribe_button).visibility)
        assertEquals(View.GONE, view<View>(R.id.subscription_recycler).visibility)

        // A term of versions of several titles: the first title's version gives the cover, and the
        // included titles are linked.
        keepTerms("term-culture") { it.rawScopeVersion = "v-cuisine,v-culture,v-revue" }
        activity.onDisplayMenuAsked(KSMenuTypeItem.KIOSK)
        activity.onDisplayMenuAsked(KSMenuTypeItem.OFFERS)
        awaitOffers()
        assertEquals("i-revue-2024-03", (shown as KsOffersFragment).presenter.kcIssue?.mid)
        assertEquals(View.VISIBLE, view<View>(R.id.main_subscription_included_titles).visibility)
    }

    @Test
    fun offersShowWhenTheIssuesCannotBeFetchedAndAFetchEndingAfterLeavingIsIgnored() {
        start()
        // With no stored issues and the API unreachable, the issues cannot be fetched.
        Utils.getRealmInstance().delete(KCIssue::class.java)
        kcContext.settings.apiUrl = "http://127.0.0.1:1/"
        activity.onDisplayMenuAsked(KSMenuTypeItem.OFFERS)
        awaitOffers()
        // The offers still show, built from the stored terms.
        assertEquals("Abonnement Exemple Culture", text(R.id.main_subscription_title))

        drainWorkers()
        kcContext.settings.apiUrl = server.url
        val gate = CountDownLatch(1)
        // Queued on the API worker with the gate closed; the screen's later fetch is expected to
        // finish only after gate.countDown.
        kcContext.enqueueOperation(Drain(kcContext, KCBaseOperation.Worker.API, gate))
        activity.onDisplayMenuAsked(KSMenuTypeItem.KIOSK)
        activity.onDisplayMenuAsked(KSMenuTypeItem.OFFERS)
        awaitUntil { shown is KsOffersFragment && shown!!.view != null }
        val left = shown as KsOffersFragment
        // Nothing has loaded while the gate is closed.
        assertTrue(left.presenter.versionsByKCTerm.isEmpty())
        activity.onDisplayMenuAsked(KSMenuTypeItem.KIOSK)
        // left keeps the departed fragment, whose view must be destroyed before the gate opens.
        awaitUntil { left.view == null }
        gate.countDown()
        // The late result still fills the presenter's map after the view is gone, and nothing
        // fails for the missing view.
        awaitUntil { left.presenter.versionsByKCTerm.isNotEmpty() }
    }

    private fun legalPage(button: Int): String? {
        view<View>(button).performClick()
        awaitUntil { activity.supportFragmentManager.findFragmentByTag("legal") != null }
        val page = activity.supportFragmentManager.findFragmentByTag("legal")!!
        val url = page.requireArguments().getString("URL")
        // Removed with commitNow, so the next call's wait cannot find this page.
        activity.supportFragmentManager.beginTransaction().remove(page).commitNow()
        return url
    }

    /**
     * Null keeps the current configuration; each call builds a new activity that reads
     * app.appConfiguration.
     */
    private fun openWithLegal(legal: KSLegalConfiguration?) {
        if (legal != null) app.appConfiguration = object : AppConfiguration(app) {
            override fun getLegalConfiguration() = legal
        }
        activity = Robolectric.buildActivity(KSRootActivity::class.java).setup().get()
        activity.onDisplayMenuAsked(KSMenuTypeItem.OFFERS)
        // Waits for the group to exist, not to be visible, so the wait also ends when the group is
        // GONE.
        awaitUntil { activity.findViewById<View>(R.id.offers_legal_button_group) != null }
    }

    @Test
    fun legalButtonsFollowTheLegalConfiguration() {
        openWithLegal(null)
        assertEquals(activity.getString(R.string.home_menu_terms_of_sale), text(R.id.terms_button))
        assertEquals("https://www.magazine.example/pages/confidentialite", legalPage(R.id.privacy_button))
        assertEquals("https://www.magazine.example/pages/conditions-generales-d-utilisation", legalPage(R.id.terms_button))

        // With only a legal notice, privacy is hidden, and the terms button is relabelled and
        // opens the notice.
        openWithLegal(object : KSLegalConfiguration() {
            override fun legalNoticeUrl() = "https://www.magazine.example/pages/mentions-legales"
        })
        assertEquals(View.GONE, view<View>(R.id.privacy_button).visibility)
        assertEquals(activity.getString(R.string.home_menu_legal_notice), text(R.id.terms_button))
        assertEquals("https://www.magazine.example/pages/mentions-legales", legalPage(R.id.terms_button))

        // A configuration with no URLs hides the whole button group.
        openWithLegal(KSLegalConfiguration())
        assertEquals(View.GONE, view<View>(R.id.offers_legal_button_group).visibility)
    }
}
