/*
 * Shows one login link row: an optional description above a button, both filled from the bound
 * Data. The row's layout id serves as its item type.
 */
package com.evdarix.mlks.module.login.items

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.evdarix.mlks.R

class LoginLinkItem(itemView: View) : LoginAdapter.ViewHolder(itemView) {

    class Data(
            val description: String? = null,
            val buttonText: String,
            val buttonClickListener: (() -> Unit)
    ) : LoginAdapter.ItemData(R.layout.login_link_view)

    private val descriptionView: TextView = itemView.findViewById(R.id.login_link_description)
    private val buttonView: Button = itemView.findViewById(R.id.login_link_button)

    override fun bind(data: LoginAdapter.ItemData) {
        val linkData = data as Data

        // description view
        descriptionView.text = linkData.description
        /**
         * A null description hides the view, but an empty non-null string leaves it visible.
         */
        descriptionView.visibility = linkData.description?.let { View.VISIBLE } ?: View.GONE

        // button view
        buttonView.visibility = if (linkData.buttonText.isNotEmpty()) View.VISIBLE else View.GONE
        buttonView.text = linkData.buttonText
        /**
         * The listener is replaced on each bind, so a recycled row triggers only its current
         * item's action.
         */
        buttonView.setOnClickListener {
            linkData.buttonClickListener.invoke()
        }
    }
}
