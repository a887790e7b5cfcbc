package com.evdarix.mlks.module.library

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdarix.components.view.FallbackView
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.module.base.KSFragment
import io.realm.Sort
import java.text.DateFormat

/**
 * The stored issues the user has a right to, newest first, with cover and date.
 */
class KSLibraryFragment : KSFragment() {

    override fun getTitle(ctx: Context): String? = ctx.getString(R.string.home_menu_library)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_library, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val issues = Utils.getRealmInstance().where(KCIssue::class.java).equalTo("hasRight", true).sort("date", Sort.DESCENDING).findAll().toList()
        val recycler = view.findViewById<RecyclerView>(R.id.library_recycler)
        if (issues.isEmpty()) {
            val fallbackView = view.findViewById<FallbackView>(R.id.library_fallback_view)
            fallbackView.init()
            fallbackView.showMessage(R.drawable.ic_fallback_empty, R.string.library_empty_title, R.string.library_empty_description)
            fallbackView.visibility = View.VISIBLE
            recycler.visibility = View.GONE
            return
        }
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = issues.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_library_issue, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val issue = issues[position]
                val cover = holder.itemView.findViewById<ImageView>(R.id.library_issue_cover)
                Glide.with(cover).load(KCIssue.cover(issue)).into(cover)
                holder.itemView.findViewById<TextView>(R.id.library_issue_date).text =
                    issue.date?.let { DateFormat.getDateInstance(DateFormat.LONG).format(it) } ?: issue.name
            }
        }
    }
}
