/*
 * Checks library parts without any screen. It covers date comparison and periodicity parsing, the
 * version ordering, and the realm-backed feeds manager. It also covers the shared-preferences
 * manager's observe stream and the fallback view's loading and cancel states. Each test builds its
 * own data on the store that TestSupport empties before it.
 */
package com.evdarix.lib.mlkc.dependencies

import android.view.View
import android.widget.ProgressBar
import com.evdarix.TestSupport
import com.evdarix.components.R
import com.evdarix.components.view.FallbackView
import com.evdarix.lib.mlkc.dependencies.managers.KCFeedsManager
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager.KEY
import com.evdarix.lib.mlkc.dependencies.managers.device.DateManager
import com.evdarix.lib.mlkc.dependencies.stores.KCFeedsStore
import com.evdarix.lib.mlkc.dependencies.stores.KCSharedPreferencesManager
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.KCTitlePeriodicity
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.module.offers.VersionComparator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

/**
 * The library parts the screens rest on.
 */
class LibraryPartsTest : TestSupport() {

    @Test
    fun dateAndPeriodicityRules() {
        val dates = DateManager()
        // isAfter is strict: equal dates give false, and a second date one millisecond later gives
        // true.
        assertFalse(dates.isAfter(Date(1000), Date(1000)))
        assertTrue(dates.isAfter(Date(1000), Date(1001)))
        // A date one minute past now reads as after the current date.
        assertTrue(dates.isAfterCurrentDate(dates.addDeltaToCurrentDate(60_000)))
        assertEquals(KCTitlePeriodicity.BI_WEEKLY, KCTitlePeriodicity.getKCTitlePeriodicity("biweekly"))
        // An unmatched name such as "Weekly" makes the lookup throw rather than return a default.
        assertTrue(runCatching { KCTitlePeriodicity.getKCTitlePeriodicity("Weekly") }.isFailure)
    }

    @Test
    fun versionsSortByTitlePositionThenMainFlagThenName() {
        fun version(position: Int, main: Boolean, name: String?) = KCVersion().apply {
            parentTitle = KCTitle().apply { this.position = position }
            isMainVersion = main
            this.name = name
        }
        val first = version(1, true, "Z")
        val second = version(2, false, "B")
        val third = version(2, true, null)
        val fourth = version(2, true, "A")
        // Worked order: position 1 comes first whatever its flags. Among position 2, the non-main
        // version sorts before main ones. Among the two main ones, the null name sorts before "A".
        assertEquals(listOf(first, second, third, fourth), listOf(fourth, third, second, first).sortedWith(VersionComparator))
    }

    @Test
    fun storedFeedsAndPreferences() {
        val realm = Utils.getRealmInstance()
        realm.executeTransaction {
            // Rows are inserted out of order, with a disabled feed at position 0. The listing
            // below sorts by position and leaves the disabled one out.
            listOf(Triple("b", 2, false), Triple("a", 1, false), Triple("off", 0, true)).forEach { (mid, position, disabled) ->
                it.insert(KCFeed().apply { this.mid = mid; this.position = position; this.disabled = disabled })
            }
        }
        val manager = KCFeedsManager(KCFeedsStore())
        assertEquals(listOf("a", "b"), manager.getAllFeeds(true, true).blockingGet().map { it.mid })
        // Lookup by id still finds a disabled feed.
        assertEquals("off", manager.getFeedFromId("off").blockingGet()!!.mid)
        // An unknown id gives an empty Maybe rather than an error.
        assertTrue(manager.getFeedFromId("none").isEmpty.blockingGet())

        val preferences = KCSharedPreferencesManager(app)
        val seen = mutableListOf<Boolean>()
        // observe emits the current value, false by default, then true after the save. The saves
        // to the GDPR key don't reach this stream.
        preferences.observe(KEY.ADS_ENABLED, false).subscribe { seen += it }
        preferences.save(KEY.ADS_ENABLED, true)
        preferences.save(KEY.LIST_OF_GDPR_SDKS, "BATCH")
        // After saving null, getSync returns the null default, so no value is left for the key.
        preferences.save(KEY.LIST_OF_GDPR_SDKS, null as String?)
        assertEquals(listOf(false, true), seen)
        assertNull(preferences.getSync(KEY.LIST_OF_GDPR_SDKS, null as String?))
    }

    @Test
    fun fallbackViewShowsLoadingOrItsCancelButton() {
        val fallback = FallbackView(app).apply { init() }
        fallback.showLoading()
        assertEquals(View.VISIBLE, fallback.findViewById<ProgressBar>(R.id.fallback_view_progress_bar).visibility)
        var cancelled = false
        fallback.showCancelButton { cancelled = true }
        fallback.findViewById<View>(R.id.fallback_view_cancel_button).performClick()
        // The click has already run the callback; passing null then hides the cancel button.
        fallback.showCancelButton(null)
        assertTrue(cancelled)
        assertEquals(View.GONE, fallback.findViewById<View>(R.id.fallback_view_cancel_button).visibility)
    }
}
