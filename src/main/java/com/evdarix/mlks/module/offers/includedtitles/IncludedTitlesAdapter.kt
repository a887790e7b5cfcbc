/*
 * Shows one header row with a term's name, then one row per version with its name and the cover of
 * its earliest stored issue, found through a Realm query made while binding. Position 0 is always
 * the header, and position p from 1 on shows versions[p - 1]. getItemCount, getItemViewType and
 * onBindViewHolder must all agree on that one-row offset. The type that getItemViewType returns
 * decides which layout onCreateViewHolder inflates, and each bind method expects the views of its
 * own layout.
 */
package com.evdarix.mlks.module.offers.includedtitles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R

class IncludedTitlesAdapter(private val kcTerm: KCTerm) : RecyclerView.Adapter<IncludedTitlesAdapter.SubscriptionViewHolder>() {

    /**
     * Set by the caller before the adapter is attached; assigning it later does not notify the
     * adapter by itself.
     */
    var versions: List<KCVersion> = mutableListOf()

    companion object {
        // Any view type other than TYPE_ITEM inflates the header layout, because
        // onCreateViewHolder checks only for TYPE_ITEM.
        const val TYPE_TITLE = 0
        const val TYPE_ITEM = 1
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty versions list still gives a count of 1 and
        // shows the header alone.
        return versions.size + 1
    }

    override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
        if (position == 0)
            // A null term name is bound as an empty string, so a recycled header never keeps older
            // text.
            holder.bindHeaderTitle(kcTerm.name ?: "")
        else {
            // Example: position 3 binds versions[2].
            val offset = position - 1
            holder.bindView(versions[offset])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(if (viewType == TYPE_ITEM) R.layout.item_offer_included_titles else R.layout.item_offer_included_header, parent, false)
        return SubscriptionViewHolder(v)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_TITLE else TYPE_ITEM
    }

    class SubscriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindHeaderTitle(subscriptionName: String) {
            val heading = itemView.findViewById<TextView>(R.id.subscription_title)
            heading.text = subscriptionName
        }

        fun bindView(kcVersion: KCVersion) {

            val cover = itemView.findViewById<ImageView>(R.id.imageCover)
            val title = itemView.findViewById<TextView>(R.id.versionTitle)

            // earliest issue of this version, or null when it has none
            val issue = Utils.getRealmInstance().where(KCIssue::class.java)
                .equalTo("parentVersion.objectId", kcVersion.objectId)
                .sort("date")
                .findAll().first(null)
            // The cover is loaded only when the version has at least one issue; else a recycled
            // row's cover is cleared.
            issue?.let {
                Glide.with(cover).load(KCIssue.cover(it)).into(cover)
            } ?: Glide.with(cover).clear(cover)
            // Set on every bind, so a recycled row never keeps the previous version's name.
            title.text = kcVersion.name

        }
    }
}
