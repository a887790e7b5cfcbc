package com.evdarix.mlks.module.offers

import com.evdarix.lib.mlkc.model.KCVersion

import java.util.Comparator

/**
 * Orders versions by their title's position, then by the main-version flag, then by name.
 */
internal object VersionComparator : Comparator<KCVersion> {

    override fun compare(v1: KCVersion, v2: KCVersion): Int {
        // A missing parent title counts as position 0.
        val p1 = v1.parentTitle?.position ?: 0
        val p2 = v2.parentTitle?.position ?: 0
        if (p1 != p2) return p1.compareTo(p2)
        val m1 = v1.isMainVersion
        val m2 = v2.isMainVersion
        // Boolean order puts false first, so non-main versions precede main ones.
        if (m1 != m2) return m1.compareTo(m2)
        // A null name compares as empty and sorts first.
        return (v1.name ?: "").compareTo(v2.name ?: "")
    }

}
