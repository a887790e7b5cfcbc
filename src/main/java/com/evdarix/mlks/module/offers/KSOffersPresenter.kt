/*
 * Loads purchasable subscription terms from Realm and maps each term's mid to the versions it
 * covers. Before building that map, it checks that the first term's first version has a stored
 * paid issue, fetching that version's issues remotely if not. loadData starts the flow and
 * processTerms either finishes it with listener.fillViews or hands off to the fetch, whose
 * callbacks rerun processTerms on the main looper. didFetchIssue limits this to one fetch, so the
 * second pass always reaches fillViews.
 */
package com.evdarix.mlks.module.offers

import android.os.Handler
import android.os.Looper

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation
import com.evdarix.lib.mlkc.utilities.Utils

import io.realm.Sort

import java.util.HashSet

class KSOffersPresenter(
        private val kcContext: KCContext,
        val listener: KsOffersViewListener) {
    var kcTerms: List<KCTerm>? = null
    /**
     * Earliest-dated issue of the first version that is not a preview, add-in or free issue; null
     * when none is stored.
     */
    var kcIssue: KCIssue? = null
    /**
     * Once true, processTerms builds the map even if kcIssue is still null, which prevents an
     * endless fetch-and-retry loop.
     */
    var didFetchIssue = false

    /**
     * Entries are overwritten on each processTerms pass; a list may hold the same version more
     * than once.
     */
    var versionsByKCTerm: HashMap<String, ArrayList<KCVersion>> = HashMap()

    fun loadData() {

        kcTerms =
                Utils
                        .getRealmInstance()
                        .where(KCTerm::class.java)
                        .equalTo("isAvailable", true)
                        .equalTo("rawStatus", KCTerm.Status.PURCHASABLE.toInt())
                        .equalTo("kind", "subscription").findAll()
                        .toList()
        processTerms()
    }

    private fun fetchMissingIssues() {
        // A version with no stored issue is fetched through the two-argument overload, whose end
        // is not awaited, so fillViews runs right after. A version listed under several terms is
        // checked once per listing.
        versionsByKCTerm.values.forEach { versions ->
            versions.forEach { version ->
                if (Utils.getRealmInstance()
                                .where(KCIssue::class.java)
                                .equalTo("parentVersion.objectId", version.objectId)
                                .sort("date")
                                .findFirst() == null)
                KCVersion.fetchIssues(kcContext, version)
            }
        }
    }

    private fun processTerms() {
        // Only the first term and the first of its VersionComparator-sorted versions decide
        // whether a fetch is needed; with no terms or versions the views are filled with an empty
        // map.
        val version = kcTerms?.firstOrNull()
                ?.includedVersions()?.firstOrNull()

        if (version == null) {
            listener.fillViews()
            return
        }

        kcIssue = Utils.getRealmInstance().where(KCIssue::class.java)
                .equalTo("isPreview", false)
                .equalTo("isAddIn", false)
                .equalTo("isFree", false)
                .equalTo("parentVersion.objectId", version.objectId)
                .sort("date", Sort.ASCENDING)
                .findFirst()

        // No paid issue stored yet: fetch the issues of the version once, then process again
        if (kcIssue == null && !didFetchIssue) {
            fetchIssuesForVersion(version)
            return
        }

        // Reached with kcIssue null when the earlier fetch brought no paid issue.
        kcTerms?.forEach { kcTerm ->

            versionsByKCTerm[kcTerm.mid] = kcTerm
                    .findVersionsForTerm()
        }

        fetchMissingIssues()
        listener.fillViews()
    }

    /**
     * Scans every stored version and issue against the three raw scope fields and adds each match
     * without deduplication. For example, a version under a scoped title that is also named in
     * rawScopeVersion ends up in the list twice, unlike the set built by includedVersions.
     */
    private fun KCTerm.findVersionsForTerm(): ArrayList<KCVersion> {
        val versions = ArrayList<KCVersion>()

        val allVersions = Utils.getRealmInstance().where(KCVersion::class.java).findAll()
        val allIssues = Utils.getRealmInstance().where(KCIssue::class.java).findAll()

        // find versions
        allVersions.map { version ->

            if (version.parentTitle?.mid?.let { this.rawScopeTitle?.contains(it) } == true)
                versions.add(version)
        }
        allVersions.map { version ->

            if (this.rawScopeVersion?.contains(version.mid) == true)
                versions.add(version)
        }
        allIssues.map { issue ->

            if (this.rawScopeIssue?.contains(issue.mid) == true && issue.parentVersion != null)
                versions.add(issue.parentVersion!!)
        }

        return versions
    }

    private fun fetchIssuesForVersion(kcVersion: KCVersion) {
        // Set before fetching, so the rerun once the fetch ends goes on to map terms even if no
        // paid issue arrived.
        didFetchIssue = true
        // Success and failure both rerun processTerms, and because didFetchIssue is already true
        // that pass cannot fetch again.
        KCVersion.fetchIssues(kcContext, kcVersion,
            object : KCBaseOperation.Listener<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response> {
                override fun onSuccess(operation: KCFetchRemoteIssuesForVersionOperation?, response: KCFetchRemoteIssuesForVersionOperation.Response?) {
                    // Heard on the operation's worker thread; the views are filled on the main one.
                    Handler(Looper.getMainLooper()).post { processTerms() }
                }

                override fun onFailure(operation: KCFetchRemoteIssuesForVersionOperation?, error: KCBaseOperation.Error?) {
                    Handler(Looper.getMainLooper()).post { processTerms() }
                }
            }
        )
    }
}

/**
 * Collects the versions covered by this term: every version of the scoped titles,
 * the scoped versions themselves and the parent versions of the scoped issues.
 */
fun KCTerm.includedVersions(): HashSet<KCVersion> =
        HashSet<KCVersion>().apply {
            // The HashSet drops duplicates from the three sources, then the sorted result is
            // copied into a LinkedHashSet, which keeps VersionComparator order.
            val realm = Utils.getRealmInstance()
            // Each scope entry is cast to String, and a title whose getVersions returns null is
            // skipped.
            KCTerm.getScopeTitle(this@includedVersions).map { realm.where(KCTitle::class.java).equalTo("mid", it as String).findAll() }
                    .forEach { it.forEach { addAll(KCTitle.getVersions(it) ?: return@forEach) } }
            KCTerm.getScopeVersion(this@includedVersions).map { realm.where(KCVersion::class.java).equalTo("mid", it as String).findAll() }
                    .forEach { it.forEach { add(it) } }
            // Issues without a parent version are skipped.
            KCTerm.getScopeIssue(this@includedVersions).map { realm.where(KCIssue::class.java).equalTo("mid", it as String).findAll() }
                    .forEach { it.forEach { add(it.parentVersion ?: return@forEach) } }
        }.sortedWith(VersionComparator).toCollection(LinkedHashSet())
