/*
 * Lists subscription terms, one row each with its name, localized price and subscribe button. A
 * row also shows a link to its included titles when the term has two or more versions. Both the
 * link and the button report clicks through the shared clicker LiveData as a pair of the clicked
 * view and the term, so the observer tells them apart by the view. versionsByKCTerm is keyed by
 * term mid and is used only to decide whether the link shows.
 */
package com.evdarix.mlks.module.offers.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.mlks.R

class SubscriptionsAdapter(
    var clicker: MutableLiveData<Pair<View, KCTerm>>,
    val versionsByKCTerm: HashMap<String, ArrayList<KCVersion>>
) : RecyclerView.Adapter<SubscriptionsAdapter.SubscriptionViewHolder>() {

    /**
     * Set by the owner; assigning it does not notify the adapter.
     */
    var terms: List<KCTerm> = mutableListOf()

    override fun getItemCount(): Int {
        return terms.size
    }

    override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
        holder.bindView(terms[position], versionsByKCTerm, clicker)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_offer_subsription, parent, false)
        return SubscriptionViewHolder(v)
    }

    class SubscriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindView(
            kcTerm: KCTerm,
            versionsByKCTerm: HashMap<String, ArrayList<KCVersion>>,
            clicker: MutableLiveData<Pair<View, KCTerm>>
        ) {

            val heading = itemView.findViewById<TextView>(R.id.subscription_title)
            heading.text = kcTerm.name

            val price = itemView.findViewById<TextView>(R.id.subscription_price)
            val product = KCTerm.getProduct(kcTerm)
            // When no product is found the price text is set to null, which a TextView shows as
            // empty.
            price.text = product?.localizedPrice

            val includedTitles = itemView.findViewById<View>(R.id.subscription_included_titles)
            // only show "..see included title" if there is more than 1 title included in this subscription
            versionsByKCTerm[kcTerm.mid]?.let { versions ->
                if (versions.size >= 2) {
                    includedTitles.visibility = View.VISIBLE
                    includedTitles.setOnClickListener {
                        // postValue delivers later on the main thread; if two posts happen before
                        // delivery, only the latest pair reaches observers.
                        clicker.postValue(Pair(it, kcTerm))
                    }
                } else {
                    includedTitles.visibility = View.GONE
                }
            } ?: kotlin.run {
                includedTitles.visibility = View.GONE
            }

            val subscribe = itemView.findViewById<View>(R.id.subscription_subscribe_button)
            // The listener is replaced on every bind, so the posted pair always carries the term
            // currently in this row.
            subscribe.setOnClickListener {
                clicker.postValue(Pair(it, kcTerm))
            }
        }
    }
}
