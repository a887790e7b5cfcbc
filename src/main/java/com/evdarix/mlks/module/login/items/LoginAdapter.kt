/*
 * Feeds login items to a list adapter. Each item's type is a layout resource id, and
 * onCreateViewHolder inflates that layout and picks the holder that matches it. The nested
 * abstract ItemData and ViewHolder classes fix the generic types used by every login row.
 */
package com.evdarix.mlks.module.login.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evdarix.components.recyclerview.BaseAdapter
import com.evdarix.mlks.R

class LoginAdapter(items: List<ItemData>) : BaseAdapter<LoginAdapter.ItemData>(items.toMutableList()) {

    abstract class ItemData(type: Int) : BaseAdapter.ItemData(type)

    abstract class ViewHolder(itemView: View) : BaseAdapter.ViewHolder<ItemData>(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseAdapter.ViewHolder<ItemData> {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)

        /**
         * A view type outside the three login layouts throws instead of creating a holder.
         */
        return when (viewType) {
            R.layout.login_mail_view -> LoginMailItem(view)
            R.layout.login_section_view -> LoginSectionItem(view)
            R.layout.login_link_view -> LoginLinkItem(view)
            else -> throw RuntimeException("LoginAdapter: onCreateViewHolder: error: item not recognized: $viewType")
        }
    }
}
