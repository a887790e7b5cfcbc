/*
 * Shows a section header row whose title comes from the bound Data. LoginAdapter creates this
 * holder for the section layout id, which Data uses as its type.
 */
package com.evdarix.mlks.module.login.items

import android.view.View
import android.widget.TextView
import com.evdarix.mlks.R

class LoginSectionItem(itemView: View) : LoginAdapter.ViewHolder(itemView) {

    class Data(val title: String) : LoginAdapter.ItemData(R.layout.login_section_view)

    private val titleView: TextView = itemView.findViewById(R.id.login_section_title)

    override fun bind(data: LoginAdapter.ItemData) {
        val sectionData = data as Data

        // title
        titleView.text = sectionData.title
    }
}
