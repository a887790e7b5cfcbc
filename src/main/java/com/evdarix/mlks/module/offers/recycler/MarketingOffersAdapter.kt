/*
 * Shows marketing items in a single view type, one row per item, each with a title, a subtitle and
 * an image taken from a drawable resource id. Every bind sets all three views, so a recycled row
 * never keeps an earlier item's content.
 */
package com.evdarix.mlks.module.offers.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evdarix.mlks.R
import com.evdarix.mlks.models.KSOffersMarketingItem

class MarketingOffersAdapter(
    val items: ArrayList<KSOffersMarketingItem>
) : RecyclerView.Adapter<MarketingOffersAdapter.MarketingOfferViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MarketingOfferViewHolder, position: Int) {
        holder.bindView(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarketingOfferViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_marketing_offer, parent, false)
        return MarketingOfferViewHolder(v)
    }

    class MarketingOfferViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindView(item: KSOffersMarketingItem) {

            // apply only scopes the findViewById calls to this row's view.
            itemView.apply {

                val title = this.findViewById<TextView>(R.id.item_marketing_offer_title)
                title.text = item.titleText

                val subTitle = this.findViewById<TextView>(R.id.item_marketing_offer_subtitle)
                subTitle.text = item.subTitleText

                val image = this.findViewById<ImageView>(R.id.item_marketing_offer_image)
                // imageRes must be a drawable resource id; it is loaded straight into the view
                // without Glide.
                image.setImageResource(item.imageRes)

            }

        }

    }
}
