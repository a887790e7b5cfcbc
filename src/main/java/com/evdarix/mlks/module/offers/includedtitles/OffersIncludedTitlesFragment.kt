/*
 * Shows the included titles of one term in a two-column grid whose header row spans both columns.
 * newInstance fills the fields and also stores the term and version mids in the arguments.
 * onViewCreated uses the fields when they are set; otherwise it queries Realm again by those mids.
 * It then builds the grid layout and an IncludedTitlesAdapter fed with filteredVersions.
 */
package com.evdarix.mlks.module.offers.includedtitles

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.module.base.KSFragment

class OffersIncludedTitlesFragment : KSFragment() {

    /**
     * Both fields are set by newInstance and read in onViewCreated; a fragment the system recreates
     * reads them back from the arguments.
     */
    lateinit var kcTerm: KCTerm
    lateinit var filteredVersions: List<KCVersion>

    override fun getTitle(ctx: Context): String? = ctx.getString(R.string.offers_title)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_offers_included_offers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On a recreated fragment the fields are unset. findFirst()!! throws if no term with the
        // saved mid is in Realm, and mapNotNull drops versions no longer found. Example: three
        // saved mids with one missing give two rows.
        if (!::kcTerm.isInitialized) {
            val realm = Utils.getRealmInstance()
            kcTerm = realm.where(KCTerm::class.java).equalTo("mid", requireArguments().getString(TERM_MID)).findFirst()!!
            filteredVersions = requireArguments().getStringArrayList(VERSION_MIDS)!!
                .mapNotNull { realm.where(KCVersion::class.java).equalTo("mid", it).findFirst() }
        }

        // Two columns; the span lookup below must use the same count for the header to fill a row.
        val gridLayoutManager = GridLayoutManager(context, 2)
        // the header spans the whole row
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Example: with 3 versions the rows are the header, then versions 0 and 1, then
                // version 2 alone.
                return if (position == 0) 2 else 1
            }
        }
        val layoutRecycler = requireView().findViewById<RecyclerView>(R.id.included_titles_recycler)

        layoutRecycler.layoutManager = gridLayoutManager

        // The versions are assigned before the adapter is attached, because the adapter does not
        // notify changes to its list.
        val adapter = IncludedTitlesAdapter(kcTerm).apply {
            versions = filteredVersions
        }

        val adapterRecycler = requireView().findViewById<RecyclerView>(R.id.included_titles_recycler)
        adapterRecycler.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TERM_MID = "TERM_MID"
        private const val VERSION_MIDS = "VERSION_MIDS"

        /**
         * The term and versions are kept as fields, and their mids in the arguments Bundle.
         */
        fun newInstance(kcTerm: KCTerm, filteredVersions: List<KCVersion>) =
            OffersIncludedTitlesFragment().apply {
                // Setting the fields directly lets the first onViewCreated skip the Realm lookup.
                this.kcTerm = kcTerm
                this.filteredVersions = filteredVersions
                arguments = Bundle().apply {
                    putString(TERM_MID, kcTerm.mid)
                    // The mids keep the order of filteredVersions, so rebuilt rows come back in
                    // the same order.
                    putStringArrayList(VERSION_MIDS, ArrayList(filteredVersions.map { it.mid }))
                }
            }
    }
}
