/*
 * Syncs the catalog from the stub server and checks the stored titles, versions, terms and priced
 * products. Running the sync twice shows that rows are updated rather than duplicated. The second
 * test shows that a member's right marks as readable only the issues of titles within the term's
 * scope.
 */
package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.TestSupport
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCProduct
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KCSyncCatalogOperationTest : TestSupport() {

    private val realm get() = Utils.getRealmInstance()

    private fun term(mid: String) = realm.where(KCTerm::class.java).equalTo("mid", mid).findFirst()!!

    private fun issue(mid: String) = realm.where(KCIssue::class.java).equalTo("mid", mid).findFirst()!!

    @Test
    fun catalogIsStoredWithPrices() {
        assertNull(run(KCSyncCatalogOperation(kcContext)).resultError)
        // A second sync updates the same rows.
        assertNull(run(KCSyncCatalogOperation(kcContext)).resultError)

        // Titles are read sorted by position, so this list states the order the server gave.
        assertEquals(listOf("Revue Exemple", "Exemple Culture", "Cuisine Exemple"),
            realm.where(KCTitle::class.java).sort("position").findAll().map { it.name })
        assertEquals("quarterly", realm.where(KCTitle::class.java).equalTo("mid", "t-culture").findFirst()!!.rawPeriodicity)
        assertEquals("t-culture", realm.where(KCVersion::class.java).equalTo("mid", "v-culture").findFirst()!!.parentTitle!!.mid)
        assertEquals(3, realm.where(KCVersion::class.java).count())

        val yearly = term("term-yearly")
        // The yearly term's scope lists the mids of the two titles it covers.
        assertEquals(listOf("t-revue", "t-culture"), KCTerm.getScopeTitle(yearly))
        assertEquals(KCTerm.Status.PURCHASABLE.toInt(), yearly.rawStatus)
        assertTrue(yearly.isAvailable)
        assertEquals("49,99 €", KCTerm.getProduct(yearly)!!.localizedPrice)
        // The price value is a Double, compared within a tolerance of 0.001.
        assertEquals(2.99, KCTerm.getProduct(term("term-culture"))!!.priceValue!!, 0.001)
        // term-archive is stored but reads as not available.
        assertFalse(term("term-archive").isAvailable)
        // Only the Google Play ids of the three sold terms are priced.
        assertEquals(3, realm.where(KCProduct::class.java).count())
    }

    @Test
    fun rightIsGrantedByTitleScopeOnly() {
        run(KCSyncCatalogOperation(kcContext))
        // The member is created directly, authenticated, with rawRights holding the mid of
        // term-monthly.
        realm.executeTransaction {
            it.createObject(KCMember::class.java).apply {
                mid = "m-lecteur"
                isAuthenticated = true
                rawRights = "term-monthly"
            }
        }

        assertNull(run(KCGetIssueOperation(kcContext, "i-revue-2024-05")).resultError)
        assertNull(run(KCGetIssueOperation(kcContext, "i-culture-2024-q2")).resultError)

        // With term-monthly, the revue issue gets the right and becomes readable, while the
        // culture issue stays without it and purchasable.
        assertTrue(issue("i-revue-2024-05").hasRight)
        assertEquals(KCIssue.Status.READABLE.ordinal, issue("i-revue-2024-05").rawStatus)
        assertFalse(issue("i-culture-2024-q2").hasRight)
        assertEquals(KCIssue.Status.PURCHASABLE.ordinal, issue("i-culture-2024-q2").rawStatus)
    }
}
