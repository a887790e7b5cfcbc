/*
 * Base for RecyclerView adapters whose items carry their own view type. Subclasses create holders
 * per view type, and this class binds the item at each position through the holder's bind.
 * replaceItems swaps the whole list and redraws every row.
 */
package com.evdarix.components.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<T : BaseAdapter.ItemData>(
    items: List<T>
) : RecyclerView.Adapter<BaseAdapter.ViewHolder<T>>() {

    abstract class ItemData(val viewType: Int)

    abstract class ViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(data: T)
    }

    var items: List<T> = items

    override fun getItemCount() = items.size

    /**
     * The item's own view type reaches the subclass's onCreateViewHolder, which picks the matching
     * holder.
     */
    override fun getItemViewType(position: Int) = items[position].viewType

    fun replaceItems(newItems: List<T>) {
        items = newItems
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        holder.bind(items[position])
    }

}
