/*
 * Binds one KCTitle into a RecyclerView row: it shows the title's name, can tint the text and
 * separator, and on click pushes that title into a caller-supplied MutableLiveData so observers
 * react.
 */
package com.evdarix.mlks.module.kiosk.search

import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.mlks.R

class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bindView(
        kcTitle: KCTitle,
        textColor: Int,
        liveDataClickListener: MutableLiveData<KCTitle>
    ) {
        // A textColor of 0 keeps the layout's own colors; any other value tints both the title
        // text and the separator.
        if (textColor != 0) {
            itemView.findViewById<TextView>(R.id.kc_title_text).setTextColor(textColor)
            itemView.findViewById<View>(R.id.viewSeparator)
                .setBackgroundColor(textColor)
        }
        itemView.findViewById<TextView>(R.id.kc_title_text).apply {
            text = kcTitle.name
        }
        // Publishes the clicked title to observers
        itemView.setOnClickListener {
            liveDataClickListener.value = kcTitle
        }
    }
}
