package com.evdarix.mlks.module.offers

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils

import java.util.HashSet

/**
 * Collects the versions covered by this term: every version of the scoped titles,
 * the scoped versions themselves and the parent versions of the scoped issues.
 */
fun KCTerm.includedVersions(): HashSet<KCVersion> =
        HashSet<KCVersion>().apply {
            val realm = Utils.getRealmInstance()
            // Each scope entry is cast to String and throws ClassCastException if it is anything
            // else. Every title matching a mid adds its versions, and titles with no version list
            // add nothing.
            KCTerm.getScopeTitle(this@includedVersions).map { realm.where(KCTitle::class.java).equalTo("mid", it as String).findAll() }
                    .forEach { it.forEach { addAll(KCTitle.getVersions(it) ?: return@forEach) } }
            KCTerm.getScopeVersion(this@includedVersions).map { realm.where(KCVersion::class.java).equalTo("mid", it as String).findAll() }
                    .forEach { it.forEach { add(it) } }
            // Issues without a parent version are skipped rather than failing the whole
            // collection.
            KCTerm.getScopeIssue(this@includedVersions).map { realm.where(KCIssue::class.java).equalTo("mid", it as String).findAll() }
                    .forEach { it.forEach { add(it.parentVersion ?: return@forEach) } }
        }.sortedWith(VersionComparator).toCollection(LinkedHashSet())
