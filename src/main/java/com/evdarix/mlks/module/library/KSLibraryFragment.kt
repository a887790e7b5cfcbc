/*
 * Shows the stored issues marked hasRight, newest date first, each with a cover and a long-style
 * date, or its name when the date is null. The live Realm query drives showIssues through a change
 * listener, so store changes reach the open screen without a reload. Each view creation starts an
 * issue fetch for every stored KCVersion without waiting for it. The fallback view shows its empty
 * message whenever no issue is listed.
 */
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
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.module.base.KSFragment
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort
import java.text.DateFormat

/**
 * The stored issues the user has a right to, newest first, with cover and date. Opening it fetches
 * the issues of the stored versions, whose rights are compiled as they arrive.
 */
class KSLibraryFragment : KSFragment() {

    /**
     * Filters on hasRight being true and sorts by date descending; Realm keeps these results
     * current for the fragment's lifetime.
     */
    private val issues: RealmResults<KCIssue> = Utils.getRealmInstance().where(KCIssue::class.java).equalTo("hasRight", true).sort("date", Sort.DESCENDING).findAll()
    private val issuesListener = RealmChangeListener<RealmResults<KCIssue>> { showIssues() }
    /**
     * A plain copy made in showIssues and read by the adapter, so rows change only when it is
     * replaced and notified.
     */
    private var shownIssues: List<KCIssue> = emptyList()

    override fun getTitle(ctx: Context): String? = ctx.getString(R.string.home_menu_library)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_library, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fallbackView = view.findViewById<FallbackView>(R.id.library_fallback_view)
        fallbackView.init()
        // The empty message is set once here; showIssues only switches the view's visibility.
        fallbackView.showMessage(R.drawable.ic_fallback_empty, R.string.library_empty_title, R.string.library_empty_description)
        val recycler = view.findViewById<RecyclerView>(R.id.library_recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = shownIssues.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_library_issue, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val issue = shownIssues[position]
                val cover = holder.itemView.findViewById<ImageView>(R.id.library_issue_cover)
                Glide.with(cover).load(KCIssue.cover(issue)).into(cover)
                holder.itemView.findViewById<TextView>(R.id.library_issue_date).text =
                    issue.date?.let { DateFormat.getDateInstance(DateFormat.LONG).format(it) } ?: issue.name
            }
        }
        // Removed again in onDestroyView, so each view holds one registration.
        issues.addChangeListener(issuesListener)
        showIssues()
        // A fetch starts for every stored version each time the view is created. Nothing here
        // waits for the results; the list changes only when issuesListener sees the store change.
        Utils.getRealmInstance().where(KCVersion::class.java).findAll().forEach { KCVersion.fetchIssues(rootActivity.kcContext, it) }
    }

    override fun onDestroyView() {
        issues.removeChangeListener(issuesListener)
        super.onDestroyView()
    }

    private fun showIssues() {
        // The listener can fire while there is no view; then nothing is updated, shownIssues
        // included.
        val view = view ?: return
        shownIssues = issues.toList()
        // The fallback and the list are never shown together: an empty list shows the fallback and
        // hides the recycler, and a non-empty one does the reverse.
        view.findViewById<View>(R.id.library_fallback_view).visibility = if (shownIssues.isEmpty()) View.VISIBLE else View.GONE
        view.findViewById<RecyclerView>(R.id.library_recycler).apply {
            visibility = if (shownIssues.isEmpty()) View.GONE else View.VISIBLE
            adapter?.notifyDataSetChanged()
        }
    }
}
