/*
 * Runs the issue operations against the stub publisher server and checks what lands in the realm
 * store. One fetched issue must carry its date parts, product id, a single PDF release, a priced
 * product and a purchasable status. The listener must hear start on the main thread, then success.
 * An empty mid must fail with no request, and an unknown mid must fail with nothing stored. A
 * second fetch must update the same rows, and issues must be fetched for a version.
 */
package com.evdarix.lib.mlkc.operations.standard

import android.os.Looper

import com.evdarix.TestSupport
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCProduct
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCDate

import io.realm.Sort

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class KCGetIssueOperationTest : TestSupport() {

    /**
     * A getter, so each use asks Utils for the instance again.
     */
    private val realm get() = Utils.getRealmInstance()

    private fun issues() = realm.where(KCIssue::class.java).findAll()

    private fun releases() = realm.where(KCIssueRelease::class.java).findAll()

    @Test
    fun issueIsStoredWithReleaseProductAndRight() {
        val heard = mutableListOf<String>()
        kcContext.addListener(object : KCGetIssueOperation.Listener {
            // Records whether the start callback ran on the main looper; the assertion below
            // expects true.
            override fun onStartGetIssue(issueMid: String) { heard += "start $issueMid ${Looper.myLooper() == Looper.getMainLooper()}" }
            override fun onSuccessGetIssue(issueMid: String) { heard += "success $issueMid" }
            override fun onFailureGetIssue(issueMid: String) { heard += "failure $issueMid" }
        })

        assertNull(run(KCGetIssueOperation(kcContext, "i-revue-2024-04")).resultError)
        // Listener calls can arrive after run returns, so the looper is run until both are heard.
        awaitUntil { heard.size == 2 }

        assertEquals(listOf("start i-revue-2024-04 true", "success i-revue-2024-04"), heard)
        val issue = issues().single()
        // The date "2024-04-01" is split into year 2024, month 4 and day 1 on the stored issue.
        assertEquals(listOf(2024, 4, 1), listOf(issue.year, issue.month, issue.day))
        assertEquals(KCDate.asDate("2024-04-01"), issue.date)
        assertEquals("com.evdarix.revue.issue.2024.04", issue.productIdentifier)
        // Only the PDF release is asked for and stored.
        val release = releases().single()
        assertEquals("x-ml-pdf", release.format)
        assertEquals(19000000L, release.size)
        assertEquals(issue, release.parentIssue)
        // The product row is matched to the issue through its productIdentifier and carries the
        // localized price string.
        assertEquals("5,99 €", realm.where(KCProduct::class.java).equalTo("identifier", issue.productIdentifier).findFirst()!!.localizedPrice)
        // No member is in the store for this test, and the issue has no right and stays
        // purchasable.
        assertFalse(issue.hasRight)
        assertEquals(KCIssue.Status.PURCHASABLE.ordinal, issue.rawStatus)
    }

    @Test
    fun emptyMidFailsWithoutRequest() {
        // The request count is taken first, so an unchanged count shows the empty mid is refused
        // before any server call.
        val before = server.requests.size

        assertNotNull(run(KCGetIssueOperation(kcContext, "")).resultError)
        assertEquals(before, server.requests.size)
    }

    @Test
    fun unknownMidFails() {
        assertNotNull(run(KCGetIssueOperation(kcContext, "i-missing")).resultError)
        assertEquals(0, issues().size)
    }

    @Test
    fun secondFetchUpdatesTheSameIssueAndRelease() {
        run(KCGetIssueOperation(kcContext, "i-culture-2024-q1"))
        // The managed release read after the first fetch must be the only one after the second, so
        // no duplicate row was added.
        val release = releases().single()

        assertNull(run(KCGetIssueOperation(kcContext, "i-culture-2024-q1")).resultError)
        assertEquals(1, issues().size)
        assertEquals(listOf(release), releases().toList())
    }

    @Test
    fun versionIssuesAreFetched() {
        // The catalog is synced first, so the version v-revue is in the store before its issues
        // are fetched.
        run(KCSyncCatalogOperation(kcContext))
        // With the setting at 2, the two revue issues are stored; the query sorts them newest
        // first by date.
        kcContext.settings.issuesByVersion = 2

        assertNull(run(KCFetchRemoteIssuesForVersionOperation(kcContext, "v-revue")).resultError)
        val stored = realm.where(KCIssue::class.java).sort("date", Sort.DESCENDING).findAll()
        assertEquals(listOf("i-revue-2024-05", "i-revue-2024-04"), stored.map { it.mid })
        assertEquals(listOf("v-revue", "v-revue"), stored.map { it.parentVersion?.mid })
        assertEquals(2, releases().count { it.format == "x-ml-pdf" })
    }
}
