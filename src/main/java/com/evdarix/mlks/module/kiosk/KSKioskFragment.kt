/*
 * Lists the stored titles, ordered by position, whose name contains the search text regardless of
 * case. The live Realm query and the search field both call showTitles, which filters the query
 * into shownTitles and refreshes the list. A tap on any title goes through titleClicks and opens
 * the offers menu, whichever title it was.
 */
package com.evdarix.mlks.module.kiosk

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.kiosk.search.TitleViewHolder
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

/**
 * The catalog's titles, filtered by the search field; a tapped title opens the offers.
 */
class KSKioskFragment : KSFragment() {

    /**
     * Built with the fragment object. Realm keeps the results live, so added or changed titles
     * reach titlesListener while it is registered.
     */
    private val titles: RealmResults<KCTitle> = Utils.getRealmInstance().where(KCTitle::class.java).sort("position", Sort.ASCENDING).findAll()
    /**
     * Handed to every row through bindView; whatever value it receives, its observer opens the
     * offers menu.
     */
    private val titleClicks = MutableLiveData<KCTitle>()
    private val titlesListener = RealmChangeListener<RealmResults<KCTitle>> { showTitles() }
    private var shownTitles: List<KCTitle> = emptyList()
    /**
     * Trimmed on each edit, so leading or trailing spaces don't change which titles match.
     */
    private var query = ""

    override fun getTitle(ctx: Context): String? = ctx.getString(R.string.home_menu_kiosk)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_kiosk, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = view.findViewById<RecyclerView>(R.id.kiosk_recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = object : RecyclerView.Adapter<TitleViewHolder>() {
            override fun getItemCount() = shownTitles.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                TitleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_kiosk_title, parent, false))

            override fun onBindViewHolder(holder: TitleViewHolder, position: Int) =
                holder.bindView(shownTitles[position], 0, titleClicks)
        }
        view.findViewById<EditText>(R.id.kiosk_search_edit_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                query = s.toString().trim()
                showTitles()
            }
        })
        // Bound to viewLifecycleOwner, so the observer is removed with the view and a recreated
        // view adds a fresh one.
        titleClicks.observe(viewLifecycleOwner, Observer { rootActivity.onDisplayMenuAsked(KSMenuTypeItem.OFFERS) })
        // Paired with the removal in onDestroyView, so each view registers the listener exactly
        // once.
        titles.addChangeListener(titlesListener)
        showTitles()
    }

    override fun onDestroyView() {
        titles.removeChangeListener(titlesListener)
        super.onDestroyView()
    }

    private fun showTitles() {
        // Titles with a null name never match. Example: the query "sport" keeps "Daily Sports" and
        // drops "Weekly News".
        shownTitles = titles.filter { it.name?.contains(query, ignoreCase = true) == true }
        // The view is looked up on each call because the Realm listener can also trigger this;
        // with no view, only shownTitles changes.
        view?.findViewById<RecyclerView>(R.id.kiosk_recycler)?.adapter?.notifyDataSetChanged()
    }
}
